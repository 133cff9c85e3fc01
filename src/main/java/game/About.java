/*
 * Keeps the game's fixed help texts and shows them on a given MIDP Display as alerts: a credits
 * text through ShowAbout(Display), and one of two rule texts through ShowRules, chosen by game
 * variant. Both public methods go through the private three-argument ShowAbout, which builds the
 * alert and makes it current.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public class About
{
	/**
	 * Private constructor: the class offers only static methods, and no instance can be created
	 * from outside it.
	 */
	private About()	{}

    private static String copyright =
        "Copyright (c) Sample Studio.\n" +
        "www.sample-studio.example.";

    /**
     * Rules for the variant where jumped figures are removed and pawns become queens.
     */
    private static String rules_checkers =
        "The game is played on chessboard, on white cells only." +
        " Player has pink, AI opponent has gray figures.\n" +
        "Figures move diagonally only, by one cell, or two cells if jumping over opponent's figure." +
        " The destination field must be empty. When a pawn reaches the opposite side of the board," +
        " it changes to queen.\n" +
        "Pawns move forward only, queens may move also backwards.\n" +
        "Opponent's figure is eliminated by jumping over it to empty field behind the figure.\n" +
        "If there's possibility to jump over opponent's figure, players must do so." +
        " The goal is to eliminate all opponent's figures by jumping over them. \n\n";

    /**
     * Rules for the variant where jumps remove nothing, and the first side to fill the far two
     * rows wins.
     */
    private static String rules_jumpers =
        "The game is played on chessboard, on white cells only." +
        " Player has pink, AI opponent has gray pawns.\n" +
        "Figures move diagonally only, by one cell, or two cells if jumping." +
        " The destination field must be empty. Players may jump over own or opponent's" +
        " figures, but no figures are removed from the board." +
        " If there's possibility to jump over opponent's figure, players must do so." +
        " The goal is to move own figures to last two rows of the opposite side of playfield." +
        " Whichever player makes it sooner wins. \n\n";


    //=================================================================================================================
    private static void ShowAbout(Display display, String caption, String text)
    {
        Alert alert = new Alert(caption);
        // Alert.FOREVER keeps the alert on screen until the user dismisses it, so a long rule text
        // is not cut off by a timeout.
        alert.setTimeout(Alert.FOREVER);
        alert.setString(text);

        // Replaces the current screen with the alert; MIDP returns to the screen that was current
        // once the alert is dismissed.
        display.setCurrent(alert);
    }

    //=================================================================================================================
    public static void ShowAbout(Display display)
    {
        ShowAbout(display, "About Queens", copyright);
    }

    //=================================================================================================================
    public static void ShowRules(Display display, byte variant)
    {
        // GAME_TYPE_CHECKERS shows rules_checkers under the "Queens rules" caption; every other
        // value shows rules_jumpers under "Jumpers rules".
        ShowAbout(display, variant == QueensCanvas.GAME_TYPE_CHECKERS ? "Queens rules" : "Jumpers rules",
                           variant == QueensCanvas.GAME_TYPE_CHECKERS ? rules_checkers : rules_jumpers);
    }
}
