/*
 * Starts the game as a MIDlet: it builds the canvas, restores any saved game, shows the canvas on
 * start and saves when destroyed. The canvas calls ShowMenu, which builds a main menu and a
 * game-type list; commandAction handles choices from both and returns to the canvas when done.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class QueensMain extends MIDlet implements CommandListener
{
    private Display display = Display.getDisplay(this);
    private QueensCanvas canvas = new QueensCanvas(display, this);

    List menu;
    List menu_type;

    public QueensMain()
    {
        // The canvas exists here because field initialisers run before the constructor body; a
        // loaded game replaces the logo mode, so a restored game skips the logo.
        canvas.LoadGame();
    }

    public void startApp() throws MIDletStateChangeException
    {
        canvas.start();
    }

    public void pauseApp()
    {
    }

    /**
     * Saves the game whenever the app is destroyed, including through the exit key and the menu's
     * Exit.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        canvas.SaveGame();
    }

    /**
     * Builds both lists anew on each call. The type list's selected index is the current type
     * code, which matches because checkers is 0 and jumpers 1, in append order.
     */
    public void ShowMenu()
    {
        menu = new List("Queens menu", List.IMPLICIT);
        menu_type = new List("Game type:", List.IMPLICIT);
        Command command_ok = new Command("OK", Command.OK, 1);
        menu.addCommand(command_ok);
        menu_type.addCommand(command_ok);
        Command command_back = new Command("Back", Command.BACK, 1);
        menu.addCommand(command_back);
        menu_type.addCommand(command_back);
        menu.append("Continue", null);
        byte game_type = canvas.GetGameType();
        menu.append("New game: " + ((game_type == QueensCanvas.GAME_TYPE_CHECKERS)?
            "Checkers" : "Jumpers"), null);
        menu.append("Rules", null);
        menu.append("About", null);
        menu.append("Exit", null);
        menu.setCommandListener(this);
        menu_type.setCommandListener(this);
        display.setCurrent(menu);
        menu_type.append("Checkers", null);
        menu_type.append("Jumpers", null);
        menu_type.setSelectedIndex(game_type, true);
    }

    /**
     * OK and a selection in an implicit list, which arrives as a SCREEN-type command, are handled
     * together; close decides whether to return to the canvas.
     */
    public void commandAction(Command c, Displayable d)
    {
        boolean close = false;
        switch (c.getCommandType())
        {
            case Command.OK:
            case Command.SCREEN:
                close = false;
                if (d == menu)
                {
                    switch (menu.getSelectedIndex())
                    {
                        case 0:
                            close = true;
                            break;
                        case 1:
                            // New game goes through the type list; its choice sets the type and
                            // restarts in the branch below.
                            display.setCurrent(menu_type);
                            break;
                        case 2:
                            About.ShowRules(display, canvas.GetGameType());
                            break;
                        case 3:
                            About.ShowAbout(display);
                            break;
                        case 4:
                            try
                            {
                                destroyApp(false);
                                notifyDestroyed();
                            }
                            catch (MIDletStateChangeException ex)
                            {
                            }
                            break;
                    }
                }
                else
                {
                    switch (menu_type.getSelectedIndex())
                    {
                        case 0:
                            canvas.SetGameType(QueensCanvas.GAME_TYPE_CHECKERS);
                            break;
                        case 1:
                            canvas.SetGameType(QueensCanvas.GAME_TYPE_JUMPERS);
                            break;
                    }
                    canvas.NewGame();
                    close = true;
                }
                break;
            // Back from the main menu returns to the game; back from the type list returns to the
            // main menu. Falling into default does nothing more.
            case Command.BACK:
                close = false;
                if (d == menu)
                {
                    close = true;
                }
                else
                {
                    display.setCurrent(menu);
                }
            default:
                break;
        }
        // Returning to the canvas drops both lists; ShowMenu builds new ones next time.
        if (close)
        {
            display.setCurrent(canvas);
            menu = null;
            menu_type = null;
        }
    }
}
