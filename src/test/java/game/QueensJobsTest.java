/*
 * Plays the game end to end on a headless MicroEmulator. startPhone launches the MIDlet once and
 * keeps its MIDlet, Display and canvas in static fields that every test shares, so each test
 * starts from the screen and board the one before left. Keys go straight into the canvas's
 * keyPressed on the test thread, while menu choices go through the MIDlet's commandAction, and
 * waitUntil polls for changes that the AI and the display make on their own threads. State is
 * checked by reading the canvas's private fields by reflection, so renaming a field or mode
 * constant breaks these tests.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import lcg.C_sprite_engine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs as a phone user runs them: MicroEmulator starts the MIDlet once, and the tests play on
 * in name order on the same game, the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueensJobsTest
{
    /**
     * Raw key codes handed to keyPressed; the canvas maps them to its own actions, so they must
     * match the codes it expects.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, MENU = -6, EXIT = -7;

    private static QueensMain midlet;
    private static Display display;
    private static QueensCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Runs the named MIDlet inside this JVM with the system class loader, so the MIDlet's
        // classes are the test's own and the casts below can hold.
        Headless.main(new String[] {"--appclassloader", "system", "game.QueensMain"});
        midlet = (QueensMain) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Making the canvas current happens asynchronously, so wait for it before casting.
        waitUntil(() -> display.getCurrent() instanceof QueensCanvas);
        canvas = (QueensCanvas) display.getCurrent();
    }

    //=================================================================================================================
    private static void waitUntil(Callable<Boolean> condition) throws Exception
    {
        // The AI plays and the display changes screens on their own threads.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20))
        {
            // Polls every 20 ms and fails once 30 seconds pass without the condition turning true;
            // a condition that throws fails the test at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static Object get(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there, not inherited; setAccessible opens private fields, and static fields such as the
        // mode constants read the same way.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void assertState(QueensCanvas c, String mode, int... cursor_and_from) throws Exception
    {
        // The mode is named by its constant, such as "MODE_LOGO", which is read from the canvas
        // and compared with the current mode field; the name doubles as the failure message.
        assertEquals(mode, get(c, mode), get(c, "mode"));
        String[] names = {"cursor_x", "cursor_y", "from_x", "from_y"};
        // Values are matched in the order cursor_x, cursor_y, from_x, from_y, so passing two
        // checks only the cursor, and passing more than four throws.
        for (int i = 0; i < cursor_and_from.length; i++)
        {
            assertEquals(names[i], cursor_and_from[i], get(c, names[i]));
        }
    }

    private static void press(int... keys)
    {
        for (int key : keys)
        {
            // Calls the handler directly and synchronously; work the canvas hands to another
            // thread, such as the AI's move, is not finished on return, hence the waitForMode
            // calls after moves.
            canvas.keyPressed(key);
        }
    }

    private static void waitForMode(String mode) throws Exception
    {
        waitUntil(() -> get(canvas, "mode").equals(get(canvas, mode)));
    }

    private static void show(Displayable screen) throws Exception
    {
        waitUntil(() -> display.getCurrent() == screen);
    }

    private static void select(List list, int index) throws Exception
    {
        // setCurrent only requests a switch, so wait until the list is really shown, so that the
        // command arrives in the order a user's would.
        show(list);
        list.setSelectedIndex(index, true);
        // Fires the implicit list's select command as the emulator does when an item is picked.
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    private static Alert selectAlert(List menu, int index) throws Exception
    {
        select(menu, index);
        waitUntil(() -> display.getCurrent() instanceof Alert);
        return (Alert) display.getCurrent();
    }

    private static void dismiss(Alert alert)
    {
        // As the emulator does when the user presses the alert's soft key.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    private static void newGameFromMenu(int type) throws Exception
    {
        // Item 1 is the new-game entry, whose text job5 checks, and the type list's index equals
        // the GAME_TYPE constant.
        press(MENU);
        select(midlet.menu, 1);
        select(midlet.menu_type, type);
        show(canvas);
    }

    private static int count(byte[] field, byte piece)
    {
        int n = 0;
        for (byte cell : field)
        {
            n += (cell == piece) ? 1 : 0;
        }
        return n;
    }

    private static void paintScreen()
    {
        // Paints a 176 x 208 offscreen frame on the test thread, which job2 relies on to stall one
        // repaint.
        canvas.paint(Image.createImage(176, 208).getGraphics());
    }

    //=================================================================================================================
    @Test
    public void job1StartShowsTheLogoAndFireGivesThePlayersTurnOnB3() throws Exception
    {
        assertState(canvas, "MODE_LOGO");
        // Painting the logo checks that a frame draws without throwing.
        paintScreen();
        press(FIRE);
        // FIRE leaves the logo with the cursor on B3: x 1 is column B, y 2 is row 3, and the board
        // index is y * 8 + x.
        assertState(canvas, "MODE_WAIT_FROM", 1, 2);
        paintScreen();
    }

    @Test
    public void job2CheckersMoveIsAnsweredByTheAiAndAnErrorWaitsForAKey() throws Exception
    {
        byte[] before = canvas.board_game.field.clone();
        // From B3, FIRE picks the piece, RIGHT and UP move the cursor to C4 (2, 3), and FIRE moves
        // there; the AI answers on its own thread.
        press(FIRE, RIGHT, UP, FIRE);
        waitForMode("MODE_WAIT_FROM");
        byte[] after = canvas.board_game.field;
        assertEquals(BoardGame.EMPTY, after[2 * 8 + 1]);
        assertEquals(BoardGame.WHITE_PAWN, after[3 * 8 + 2]);
        // Exactly one black cell changes and the count stays 12, so the AI made one plain step and
        // took nothing.
        int black_left = 0;
        for (int i = 0; i < 64; i++)
        {
            black_left += (before[i] == BoardGame.BLACK_PAWN && after[i] != before[i]) ? 1 : 0;
        }
        assertEquals(1, black_left);
        assertEquals(12, count(after, BoardGame.BLACK_PAWN));

        // The cursor stays on C4 after the move, so UP reaches the empty C5 (2, 4), and FIRE there
        // raises the error.
        press(UP, FIRE);
        assertState(canvas, "MODE_ERROR");
        assertEquals("This field is empty!", get(canvas, "curr_err"));
        press(DOWN);
        // The cursor is still at (2, 4), so the key that clears an error is spent on clearing it
        // and does not move the cursor.
        assertState(canvas, "MODE_WAIT_FROM", 2, 4);

        // D5 to E6; a key while the AI's A8 flashes repaints with A8 hidden, and that frame is
        // held until the AI has had time to move.
        Arrays.fill(after, BoardGame.EMPTY);
        // after is the live board array, not a copy, so these writes set up the position that the
        // canvas and the AI play on.
        after[4 * 8 + 3] = BoardGame.WHITE_PAWN;
        after[7 * 8 + 0] = BoardGame.BLACK_PAWN;
        // From C5: RIGHT to D5, FIRE, then UP and RIGHT to E6, and FIRE.
        press(RIGHT, FIRE, UP, RIGHT, FIRE);
        waitForMode("MODE_FLASH_AI_FROM");
        press(DOWN);
        C_sprite_engine shipped = canvas.spr_eng;
        // The replacement puts the real engine back on its first Paint, so only one sprite call
        // sleeps for 2 s.
        canvas.spr_eng = new C_sprite_engine("/resources/spr.png", "/resources/spr.txt")
        {
            public void Paint(Graphics g, int spr, int x, int y)
            {
                canvas.spr_eng = shipped;
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ex)
                {
                }
            }
        };
        paintScreen();
        waitForMode("MODE_WAIT_FROM");
        // The AI's only piece went from A8 to B7 (1, 6).
        assertEquals(BoardGame.EMPTY, after[7 * 8 + 0]);
        assertEquals(BoardGame.BLACK_PAWN, after[6 * 8 + 1]);
    }

    @Test
    public void job3JumpersChosenInTheMenuStartsItsBoardAndTheAiAnswers() throws Exception
    {
        newGameFromMenu(QueensCanvas.GAME_TYPE_JUMPERS);
        assertEquals(QueensCanvas.GAME_TYPE_JUMPERS, canvas.GetGameType());
        // A new game opens on the logo, which FIRE leaves.
        press(FIRE);
        byte[] start = new byte[64];
        for (int i = 0; i < 4; i++)
        {
            // For i = 0, indices 1 and 8 (B1, A2) get white and 49 and 56 (B7, A8) get black; each
            // later i moves two cells right along rows 1, 2, 7 and 8.
            start[1 + i * 2] = start[8 + i * 2] = BoardGame.WHITE_PAWN;
            start[49 + i * 2] = start[56 + i * 2] = BoardGame.BLACK_PAWN;
        }
        assertArrayEquals(start, canvas.board_game.field);

        // B1 jumps its own piece on C2 to D3.
        press(FIRE, RIGHT, RIGHT, UP, UP, FIRE);
        waitForMode("MODE_WAIT_FROM");
        byte[] after = canvas.board_game.field;
        // D3 is index 2 * 8 + 3 = 19.
        assertEquals(BoardGame.WHITE_PAWN, after[2 * 8 + 3]);
        // Both counts stay 8 because jumping one's own piece removes nothing.
        assertEquals(8, count(after, BoardGame.WHITE_PAWN));
        assertEquals(8, count(after, BoardGame.BLACK_PAWN));
        // Indices 40 to 63 are rows 6 to 8, so a change there shows that the AI moved a black
        // piece.
        assertFalse(Arrays.equals(Arrays.copyOfRange(start, 40, 64), Arrays.copyOfRange(after, 40, 64)));
    }

    @Test
    public void job4RulesShowTheCurrentTypeAndAboutTheCopyright() throws Exception
    {
        press(MENU);
        List menu = midlet.menu;
        // Item 2 shows the rules of the current game type, jumpers since job3; item 3 is About.
        Alert rules = selectAlert(menu, 2);
        assertEquals("Jumpers rules", rules.getTitle());
        assertTrue(rules.getString().contains("no figures are removed"));
        // The next select waits for the menu, so dismissing must lead back to it, or the test
        // times out.
        dismiss(rules);

        Alert about = selectAlert(menu, 3);
        assertEquals("About Queens", about.getTitle());
        assertTrue(about.getString().startsWith("Copyright (c) Sample Studio."));
        dismiss(about);
        // Item 0 leaves the menu for the canvas.
        select(menu, 0);
        show(canvas);
    }

    @Test
    public void job5MenuTypeListShowsTheCurrentTypeGoesBackAndStartsTheChosenType() throws Exception
    {
        byte[] before = canvas.board_game.field.clone();
        // A new Command instance, so this passes only if commandAction recognises Back by
        // something other than identity.
        Command back = new Command("Back", Command.BACK, 1);
        press(MENU);
        List menu = midlet.menu;
        // The new-game entry names the current game type.
        assertEquals("New game: Jumpers", menu.getString(1));
        select(menu, 1);
        List types = midlet.menu_type;
        show(types);
        // The type list opens with the current type selected.
        assertEquals(QueensCanvas.GAME_TYPE_JUMPERS, types.getSelectedIndex());
        midlet.commandAction(back, types);
        show(menu);
        midlet.commandAction(back, menu);
        show(canvas);
        // Backing out of both lists leaves the board untouched.
        assertArrayEquals(before, canvas.board_game.field);

        newGameFromMenu(QueensCanvas.GAME_TYPE_CHECKERS);
        assertEquals(QueensCanvas.GAME_TYPE_CHECKERS, canvas.GetGameType());
        // A new game returns to the logo with the full opening position.
        assertState(canvas, "MODE_LOGO");
        assertEquals(12, count(canvas.board_game.field, BoardGame.WHITE_PAWN));
        assertEquals(12, count(canvas.board_game.field, BoardGame.BLACK_PAWN));
    }

    @Test
    public void job6ExitDuringAMultiJumpErrorSavesAndTheNextStartResumesOnce() throws Exception
    {
        newGameFromMenu(QueensCanvas.GAME_TYPE_JUMPERS);
        press(FIRE);
        // B1 jumps its own piece on C2 to D3, from where it can jump E4 next.
        byte[] field = canvas.board_game.field;
        // field is the live board, so this empties it and places white on B1, C2 and E4 and black
        // on A8.
        Arrays.fill(field, BoardGame.EMPTY);
        field[0 * 8 + 1] = field[1 * 8 + 2] = field[3 * 8 + 4] = BoardGame.WHITE_PAWN;
        field[7 * 8 + 0] = BoardGame.BLACK_PAWN;
        press(FIRE, RIGHT, RIGHT, UP, UP, FIRE);
        // The jump lands on D3 with a further jump over E4 open, so the game waits for the next
        // destination, with both cursor and from at (3, 2).
        assertState(canvas, "MODE_WAIT_TO_MULTI_JUMP", 3, 2, 3, 2);
        // FIRE on D3 itself is no legal destination for the continuing jump.
        press(FIRE);
        assertState(canvas, "MODE_ERROR_MULTI_JUMP");
        byte[] saved = field.clone();

        press(EXIT);
        // Exiting saves to a single record store named "game".
        assertEquals(Arrays.asList("game"), Arrays.asList(RecordStore.listRecordStores()));
        // A new QueensMain reads that store while building its canvas; the game resumes waiting
        // for the jump, not in the error mode.
        QueensCanvas resumed = (QueensCanvas) get(new QueensMain(), "canvas");
        assertEquals(QueensCanvas.GAME_TYPE_JUMPERS, resumed.GetGameType());
        assertTrue(resumed.board_game instanceof JumpersGame);
        assertArrayEquals(saved, resumed.board_game.field);
        assertState(resumed, "MODE_WAIT_TO_MULTI_JUMP", 3, 2, 3, 2);

        // listRecordStores gives null when no store exists, so resuming deleted the save and it is
        // used only once.
        assertNull(RecordStore.listRecordStores());
        QueensCanvas next = (QueensCanvas) get(new QueensMain(), "canvas");
        assertEquals(QueensCanvas.GAME_TYPE_CHECKERS, next.GetGameType());
        // With nothing saved, a new MIDlet starts checkers at the logo.
        assertState(next, "MODE_LOGO");
    }

    @Test
    public void job7SpritesPaintAtTheirHotspotAndRefuseNumbersOutOfRange() throws Exception
    {
        Image screen = Image.createImage(20, 20);
        Graphics g = screen.getGraphics();
        C_sprite_engine shipped = new C_sprite_engine("/resources/spr.png", "/resources/spr.txt");
        for (int row = 0; row < 8; row++)
        {
            for (int value = 0; value <= 4; value++)
            {
                // Indices row * 8 + 0 to 4, such as 0..4, 8..12 and 56..60, all name sprites of
                // nonzero width, as do 64 and 65.
                assertTrue(shipped.GetSpriteWidth(row * 8 + value) > 0);
            }
        }
        assertTrue(shipped.GetSpriteWidth(64) > 0 && shipped.GetSpriteWidth(65) > 0);
        try
        {
            // Index 66 lies past the last sprite and ends in ArrayIndexOutOfBoundsException rather
            // than drawing nothing.
            shipped.Paint(g, 66, 0, 0);
            fail("sprite 66 painted");
        }
        catch (ArrayIndexOutOfBoundsException expected)
        {
        }

        // The cursor block, 4 x 4 with its hotspot at (-2, -3), painted at (5, 5) covers 7..10 x 8..11.
        C_sprite_engine hotspot = new C_sprite_engine("/resources/spr.png", "/sprites/hotspot.txt");
        hotspot.BeginPaint(g);
        hotspot.Paint(g, 0, 5, 5);
        hotspot.EndPaint(g);
        int[] pixels = new int[20 * 20];
        screen.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        // Pixels are row-major, so (7, 8), the block's top-left, is index 8 * 20 + 7; pixels[0] is
        // untouched background at (0, 0).
        int cursor_colour = pixels[8 * 20 + 7];
        assertNotEquals(pixels[0], cursor_colour);
        assertEquals(cursor_colour, pixels[11 * 20 + 10]);
        // (6, 8) and (10, 12) sit just left of and just below the block.
        assertEquals(pixels[0], pixels[8 * 20 + 6]);
        assertEquals(pixels[0], pixels[12 * 20 + 10]);
        try
        {
            // A sprite list naming a sprite beyond the sheet fails in the constructor, not at
            // paint time.
            new C_sprite_engine("/resources/spr.png", "/sprites/out_of_range.txt");
            fail("sprite 1 of 1 read");
        }
        catch (ArrayIndexOutOfBoundsException expected)
        {
        }
    }
}
