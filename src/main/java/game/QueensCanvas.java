/*
 * Runs a board game on a fixed 176×208 layout: the player moves with keys and the game object
 * picks the other side's moves. A mode byte drives everything. keyPressed and MakeAction move it
 * through the player's choice of source and destination. The background thread in run flips a
 * blink flag every 200 ms, repaints, and calls MakeAIMove while the mode is thinking. paint reads
 * the mode to choose texts, markers and which piece to flash. The 64-byte field array is shared
 * with the game object and locked during drawing and AI moves, and SaveGame and LoadGame keep
 * board and state in a record store between runs.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import lcg.C_sprite_engine;

public class QueensCanvas extends FullCanvas implements Runnable
{
    private Display display;
    private QueensMain midlet;

    /**
     * Layout size that all drawing coordinates assume; paint centres this area on larger screens,
     * e.g. a 240-pixel-wide screen gives offs_x = (240 - 176) / 2 = 32.
     */
    final int SCREEN_SX = 176;
    final int SCREEN_SY = 208;

    /**
     * Game states read by paint, keyPressed, MakeAction and the AI thread; SaveGame writes them as
     * one byte and LoadGame reads that byte back as stored.
     */
    private static final byte MODE_WAIT_FROM           = 0;
    private static final byte MODE_WAIT_TO             = 1;
    private static final byte MODE_THINKING            = 2;
    private static final byte MODE_ERROR               = 3;
    private static final byte MODE_LOGO                = 4;
    private static final byte MODE_FLASH_AI_FROM       = 5;
    private static final byte MODE_FLASH_AI_TO         = 6;
    private static final byte MODE_WIN                 = 7;
    private static final byte MODE_LOST                = 8;
    private static final byte MODE_WAIT_TO_MULTI_JUMP  = 9;
    private static final byte MODE_ERROR_MULTI_JUMP    = 10;

    /**
     * The menu's type list selects by these values, so checkers stays 0 and jumpers 1, in the
     * order the list is filled.
     */
    public static final byte GAME_TYPE_CHECKERS        = 0;
    public static final byte GAME_TYPE_JUMPERS         = 1;

    /**
     * Board cells in row-major order, index y * 8 + x; the same array is handed to the game
     * object, so its moves and LoadGame both write here, and paint and the AI thread lock on it.
     */
    private byte[] field;
    private Image  board;
    private Image  img_logo;
    private int    cursor_x;
    private int    cursor_y;
    /**
     * Source square of the player's pending move or of the AI step being shown.
     */
    private int    from_x;
    private int    from_y;
    /**
     * Destination of the AI step being shown, flashed in MODE_FLASH_AI_TO.
     */
    private int    think_dest_x;
    private int    think_dest_y;
    /**
     * Flash phase, flipped every 200 ms by the background thread and set to false after each key
     * press.
     */
    private boolean cursor_blink = false;
    private byte   game_type;
    private byte   mode;
    /**
     * Message shown in the error modes, set only through SetErrMode.
     */
    private String curr_err;

    C_sprite_engine spr_eng;
    BoardGame       board_game;

    public QueensCanvas(Display display, QueensMain midlet)
    {
        this.midlet = midlet;
        this.display = display;
        // A failed resource load is only printed and construction goes on.
        try
        {
            spr_eng = new C_sprite_engine("/resources/spr.png", "/resources/spr.txt");
            board = Image.createImage("/resources/playfield.png");
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        // The array must exist before SetGameType, which hands it to the game object, and NewGame
        // needs that object in turn.
        field = new byte[64];
        SetGameType(GAME_TYPE_CHECKERS);
        NewGame();
    }

    /**
     * Builds a new game object over the same field array; callers then run NewGame or, in
     * LoadGame, fill the board from storage. An unknown type is only printed, keeping the previous
     * game object while game_type holds the unknown value.
     */
    public void SetGameType(byte new_game_type)
    {
        game_type = new_game_type;
        switch (game_type)
        {
            case GAME_TYPE_CHECKERS:
                board_game = new CheckersGame(field);
                break;
            case GAME_TYPE_JUMPERS:
                board_game = new JumpersGame(field);
                break;
            default:
                System.err.println("Invalid game type: " + new_game_type);
                break;
        }
    }

    public byte GetGameType()
    {
        return game_type;
    }

    /**
     * Resets the board, then shows the logo first; if the logo image cannot be read, the game
     * starts straight in MODE_WAIT_FROM.
     */
    public void NewGame()
    {
        ResetField();
        mode = MODE_WAIT_FROM;
        try
        {
            img_logo = Image.createImage("/resources/logo.png");
            mode = MODE_LOGO;
        }
        catch (IOException e)
        {
        }
    }

    private static void Debug(final String message)
    {
        System.out.println("* " + message);
    }

    private static void Debug(final int int_value)
    {
        Debug("" + int_value);
    }

    /**
     * Lets the game object lay out its starting board and cursor, and clears the stored source and
     * AI destination.
     */
    private void ResetField()
    {
        board_game.ResetField();
        cursor_x = board_game.GetInitCursorX();
        cursor_y = board_game.GetInitCursorY();
        from_x = 0;
        from_y = 0;
        think_dest_x = 0;
        think_dest_y = 0;
    }

    /**
     * Maps a cell to its screen x on the perspective board: each row has an equal left and right
     * margin offs_x, and the eight columns spread over the width between them. For row 0, offs_x =
     * 17 gives 17 + 142 * x / 7, so column 7 lands at 159; row 7 with offs_x = 48 spans 48 to 128.
     * Rows outside 0 to 7 get no margin.
     */
    private int GetFieldScreenX(int x, int y)
    {
        int offs_x;
        switch (y)
        {
            case 0:
                offs_x = 17;
                break;
            case 1:
                offs_x = 24;
                break;
            case 2:
                offs_x = 29;
                break;
            case 3:
                offs_x = 35;
                break;
            case 4:
                offs_x = 39;
                break;
            case 5:
                offs_x = 43;
                break;
            case 6:
                offs_x = 46;
                break;
            case 7:
                offs_x = 48;
                break;
            default:
                offs_x = 0;
        }
        return offs_x + (SCREEN_SX - offs_x - offs_x) * x / 7;
    }

    /**
     * Maps a row to its screen y: row 0 sits lowest at 96 + 76 = 172 and row 7 highest at 98. A
     * row outside 0 to 7 is left unchanged, so the result is 96 + y.
     */
    int GetFieldScreenY(int y)
    {
        switch (y)
        {
            case 0:
                y = 76;
                break;
            case 1:
                y = 61;
                break;
            case 2:
                y = 46;
                break;
            case 3:
                y = 35;
                break;
            case 4:
                y = 24;
                break;
            case 5:
                y = 17;
                break;
            case 6:
                y = 9;
                break;
            case 7:
                y = 2;
                break;
        }
        y = 96 + y;
        return y;
    }

    /**
     * The cursor sprite is picked by row as cursor_y * 8, the first sprite of that row's block of
     * eight.
     */
    private void DrawCursor(Graphics g, int offs_x, int offs_y)
    {
        int x = GetFieldScreenX(cursor_x, cursor_y);
        int y = GetFieldScreenY(cursor_y);
        spr_eng.Paint(g, cursor_y * 8 + 0, offs_x + x, offs_y + y);
    }

    /**
     * The sprite number is the figure value plus row * 8, so each row has its own block of
     * sprites. White and black figures get separate vertical shifts, which paint uses to make one
     * colour bob.
     */
    private void DrawFigure(
            Graphics g, byte figure, int x, int y, int white_offs_y, int black_offs_y, int offs_x, int offs_y)
    {
        int sx = GetFieldScreenX(x, y);
        int sy = GetFieldScreenY(y);
        int spr_number = figure + y * 8;
        int offs_figure_y;
        if (BoardGame.IsWhite(figure))
        {
            offs_figure_y = white_offs_y;
        }
        else
        {
            offs_figure_y = black_offs_y;
        }
        spr_eng.Paint(g, spr_number, offs_x + sx, offs_y +(sy + offs_figure_y));
    }

    /**
     * Rows go from 7 down to 0, top of the screen to bottom, so figures lower on screen are
     * painted over those above. Only cells with x + y odd are visited: even rows start at x = 1,
     * odd rows at x = 0, stepping by 2.
     */
    private void DrawAllFigures(Graphics g, int white_offs_y, int black_offs_y, int offs_x, int offs_y)
    {
        byte figure;
        for (int y = 7; y >= 0; --y)
        {
            for (int x = 1 - (y & 1); x < 8; x += 2)
            {
                if ((figure = field[y * 8 + x]) != BoardGame.EMPTY)
                {
                    DrawFigure(g, figure, x, y, white_offs_y, black_offs_y, offs_x, offs_y);
                }
            }
        }
    }

    /**
     * Column becomes a letter and row a digit, e.g. x = 2, y = 4 gives C5.
     */
    private static String GetPositionText(int x, int y)
    {
        return "" + (char)('A' + x) + (char)('1' + y);
    }

    /**
     * Centred text is anchored at x = 88, half of 176; otherwise it sits at x = 2 with anchor 0,
     * which MIDP treats as top left. The black copy, one pixel right and down, is drawn first so
     * the white text lies on top of it.
     */
    private void PaintGameText(Graphics g, int offs_x, int offs_y, String game_text, boolean h_center)
    {
        int x = offs_x + (h_center ? 88 : 2);
        int align = h_center ? (Graphics.TOP | Graphics.HCENTER) : 0;
        // Draw shadow:
        g.setColor(0x000000);
        g.drawString(game_text, x + 1, offs_y + 3, align);
        // Draw text:
        g.setColor(0xffffffff);
        g.drawString(game_text, x, offs_y + 2, align);
    }

    protected void paint(Graphics g)
    {
        int offs_x;
        int offs_y;
        int screen_sx = this.getWidth();
        int screen_sy = this.getHeight();
        // The single | makes both assignments run every time; with || the assignment to offs_y
        // would be skipped whenever offs_x is non-zero. The black fill covers the border around a
        // centred layout.
        if (((offs_x = (screen_sx - SCREEN_SX) / 2) != 0) | ((offs_y = (screen_sy - SCREEN_SY) / 2) != 0))
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, screen_sx, screen_sy);
        }
        // The logo screen shows only the image and a blinking sprite and skips the board.
        if (mode == MODE_LOGO)
        {
            g.drawImage(img_logo, offs_x, offs_y, 0);
            if (cursor_blink)
            {
                spr_eng.BeginPaint(g);
                spr_eng.Paint(g, 64, offs_x + 88, offs_y + 124);
                spr_eng.EndPaint(g);
            }
            return;
        }
        g.drawImage(board, offs_x, offs_y, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Text & cursor:
        boolean game_text_is_drawn = false;
        boolean is_cursor_drawn = false;
        boolean mark_possible_from = false;
        boolean mark_game_over = false;
        // Cell to leave out of this frame, -1 for none; the offsets that follow shift white and
        // black figures vertically.
        int hide_def_x = -1;
        int hide_def_y = -1;
        int offs_white = 0;
        int offs_black = 0;
        String game_text = "";
        switch (mode)
        {
            case MODE_WAIT_FROM:
                is_cursor_drawn = true;
                game_text += "Your move from: ";
                // The position text appears only in the blink phase, so it flashes.
                if (cursor_blink)
                {
                    game_text += GetPositionText(cursor_x, cursor_y);
                }
                game_text_is_drawn = true;
                mark_possible_from = board_game.IsValidSource(cursor_x, cursor_y, true).valid;
                break;
            case MODE_WAIT_TO:
            case MODE_WAIT_TO_MULTI_JUMP:
                game_text += "From: " + (char)('A' + from_x) + (char)('1' + from_y) + " to: ";
                is_cursor_drawn = true;
                if (cursor_blink)
                {
                    hide_def_x = from_x;
                    hide_def_y = from_y;
                    game_text += GetPositionText(cursor_x, cursor_y);
                }
                game_text_is_drawn = true;
                // The marker shows on a valid destination and also on the source square itself,
                // where fire cancels the selection in MODE_WAIT_TO.
                mark_possible_from = board_game.TestMove(from_x, from_y, cursor_x, cursor_y, true).valid;
                mark_possible_from |= (from_x == cursor_x) && (from_y == cursor_y);
                break;
            // The AI's source piece is hidden on alternate frames and its square named on the
            // others.
            case MODE_FLASH_AI_FROM:
                game_text += "Moving from ";
                if (cursor_blink)
                {
                    game_text += GetPositionText(from_x, from_y);
                }
                else
                {
                    hide_def_x = from_x;
                    hide_def_y = from_y;
                }
                game_text_is_drawn = true;
                break;
            case MODE_FLASH_AI_TO:
                game_text += "Moving from " + GetPositionText(from_x, from_y) + " to ";
                if (cursor_blink)
                {
                    game_text += GetPositionText(think_dest_x, think_dest_y);
                }
                else
                {
                    hide_def_x = think_dest_x;
                    hide_def_y = think_dest_y;
                }
                game_text_is_drawn = true;
                break;
            case MODE_ERROR:
            case MODE_ERROR_MULTI_JUMP:
                if (cursor_blink)
                {
                    PaintGameText(g, offs_x, offs_y, curr_err, false);
                }
                break;
            // Win: in the blink phase white gets +2 and black -2; falling through, black gets +2
            // more, so only white figures move, by 2. A loss alone gives black +2, so only black
            // figures move.
            case MODE_WIN:
                if (cursor_blink)
                {
                    offs_white += 2;
                    offs_black -= 2;
                }
                // falls through
            case MODE_LOST:
                mark_game_over = cursor_blink;
                PaintGameText(g, offs_x, offs_y,
                    (mode == MODE_WIN)? "You have won the game!" : "You lost!", true);
                if (cursor_blink)
                {
                    offs_black += 2;
                }
                break;
            case MODE_THINKING:
                game_text = "Considering...";
                game_text_is_drawn = true;
                break;
        }
        if (game_text_is_drawn)
        {
            PaintGameText(g, offs_x, offs_y, game_text, false);
        }
        spr_eng.BeginPaint(g);
        if (is_cursor_drawn)
        {
            DrawCursor(g, offs_x, offs_y);
        }
        byte old_figure_value = 0;
        // Blanks one piece just for this frame so it flashes. The cell is restored right after
        // drawing, and the AI thread waits for that before it moves or reads the board.
        synchronized (field)
        {
            if (hide_def_x != -1)
            {
                int pos = hide_def_y * 8 + hide_def_x;
                old_figure_value = field[pos];
                field[pos] = BoardGame.EMPTY;
            }
            DrawAllFigures(g, offs_white, offs_black, offs_x, offs_y);
            if (hide_def_x != -1)
            {
                field[hide_def_y * 8+hide_def_x] = old_figure_value;
            }
        }
        // The marker is placed 4 pixels right of the cursor cell and above it by the cursor
        // sprite's height plus 2, then nudged one pixel left and down in the blink phase.
        if (mark_possible_from)
        {
            int x = GetFieldScreenX(cursor_x, cursor_y) + 4;
            int y = GetFieldScreenY(cursor_y) - spr_eng.GetSpriteHeight(
                cursor_y * 8 + 0) - 2;
            if (cursor_blink)
            {
                --x;
                ++y;
            }
            spr_eng.Paint(g, 65, offs_x + x, offs_y + y);
        }
        if (mark_game_over)
        {
            spr_eng.Paint(g, 64, offs_x + 88, offs_y + 34);
        }
        spr_eng.EndPaint(g);
    }

    private void SetWinMode(boolean player_won)
    {
        mode = player_won? MODE_WIN : MODE_LOST;
    }

    /**
     * Remembers whether the error came during a chained jump, so dismissing it returns to that
     * jump rather than to choosing a new piece.
     */
    private void SetErrMode(String err)
    {
        curr_err = err;
        mode = (mode == MODE_WAIT_TO_MULTI_JUMP)?
            MODE_ERROR_MULTI_JUMP : MODE_ERROR;
    }

    /**
     * Acts on fire in the current mode. Choosing a piece leads to MODE_WAIT_TO. A legal move then
     * either continues a chained jump from the landing square, ends the game, or hands over to the
     * AI thread by setting MODE_THINKING.
     */
    private void MakeAction()
    {
        switch (mode)
        {
            case MODE_WAIT_FROM:
                BoardGame.MoveResult move_result;
                move_result = board_game.IsValidSource(cursor_x, cursor_y, true);
                if (move_result.valid)
                {
                    from_x = cursor_x;
                    from_y = cursor_y;
                    mode = MODE_WAIT_TO;
                }
                else
                {
                    SetErrMode(move_result.err);
                }
                break;
            case MODE_WAIT_TO:
            case MODE_WAIT_TO_MULTI_JUMP:
                move_result = board_game.MakeMove(from_x, from_y, cursor_x, cursor_y, true);
                if (move_result.valid)
                {
                    // -1 means the game goes on; any other status ends it, and 0 counts as the
                    // player's win.
                    int game_status = board_game.GetGameStatus(false);
                    if (game_status == -1)
                    {
                        // A move flagged continuous is followed by another jump of the same piece,
                        // so its landing square becomes the new source.
                        if (move_result.continuous)
                        {
                            from_x = cursor_x;
                            from_y = cursor_y;
                            mode = MODE_WAIT_TO_MULTI_JUMP;
                        }
                        else
                        {
                            mode = MODE_THINKING;
                        }
                    }
                    else
                    {
                        SetWinMode(game_status == 0);
                    }
                }
                else
                {
                    // Fire on the source square cancels the selection, but only before any jump;
                    // during a chained jump the same press shows the error instead.
                    if ((from_x == cursor_x) && (from_y == cursor_y) && (mode == MODE_WAIT_TO))
                    {
                        mode = MODE_WAIT_FROM;
                    }
                    else
                    {
                        SetErrMode(move_result.err);
                    }
                }
                break;
            case MODE_LOGO:
                mode = MODE_WAIT_FROM;
                // Drops the canvas's reference to the logo image once it is no longer shown.
                img_logo = null;
                break;
            case MODE_WIN:
            case MODE_LOST:
                NewGame();
                break;
            case MODE_ERROR:
                mode = MODE_WAIT_FROM;
                break;
            case MODE_ERROR_MULTI_JUMP:
                mode = MODE_WAIT_TO_MULTI_JUMP;
                break;
        }
    }

    /**
     * The post-decrement compares the old value, so moving left from column 0 wraps to 7; the
     * other three moves wrap the same way at 0 and 8.
     */
    private void MoveLeft()
    {
        if (cursor_x-- == 0)
        {
            cursor_x = 7;
        }
    }

    private void MoveRight()
    {
        if (++cursor_x == 8)
        {
            cursor_x = 0;
        }
    }

    private void MoveDown()
    {
        if (cursor_y-- == 0)
        {
            cursor_y = 7;
        }
    }

    private void MoveUp()
    {
        if (++cursor_y == 8)
        {
            cursor_y = 0;
        }
    }

    /**
     * Key code -7 saves and exits through the midlet, and -6 opens its menu; both work in every
     * mode, including while the AI is thinking.
     */
    public void keyPressed(int key_code)
    {
        if (key_code == -7)
        {
            try
            {
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            }
            catch (MIDletStateChangeException ex)
            {
            }
            return;
        }
        if (key_code == -6)
        {
            midlet.ShowMenu();
            return;
        }
        switch (mode)
        {
            case MODE_WAIT_FROM:
            case MODE_WAIT_TO:
            case MODE_WAIT_TO_MULTI_JUMP:
                // Game actions are tried first; keys that map to no direction or fire fall back to
                // the number pad, where 1, 3, 7 and 9 move diagonally.
                switch (getGameAction(key_code))
                {
                    case Canvas.UP:
                        MoveUp();
                        break;
                    case Canvas.DOWN:
                        MoveDown();
                        break;
                    case Canvas.LEFT:
                        MoveLeft();
                        break;
                    case Canvas.RIGHT:
                        MoveRight();
                        break;
                    case Canvas.FIRE:
                        MakeAction();
                        break;
                    default:
                        switch (key_code)
                        {
                            case Canvas.KEY_NUM2:
                                MoveUp();
                                break;
                            case Canvas.KEY_NUM8:
                                MoveDown();
                                break;
                            case Canvas.KEY_NUM4:
                                MoveLeft();
                                break;
                            case Canvas.KEY_NUM6:
                                MoveRight();
                                break;
                            case Canvas.KEY_NUM5:
                                MakeAction();
                                break;
                            case Canvas.KEY_NUM7:
                                MoveLeft();
                                MoveDown();
                                break;
                            case Canvas.KEY_NUM9:
                                MoveRight();
                                MoveDown();
                                break;
                            case Canvas.KEY_NUM1:
                                MoveLeft();
                                MoveUp();
                                break;
                            case Canvas.KEY_NUM3:
                                MoveRight();
                                MoveUp();
                                break;
                        }
                }
                break;
            // In the error modes any key dismisses the message.
            case MODE_ERROR:
            case MODE_ERROR_MULTI_JUMP:
                MakeAction();
                break;
            case MODE_WIN:
            case MODE_LOST:
            case MODE_LOGO:
                switch (getGameAction(key_code))
                {
                    case Canvas.FIRE:
                        MakeAction();
                        break;
                }
                break;
        }
        // Starting the steady phase after each key keeps cursor and texts visible right after
        // input.
        cursor_blink = false;
        repaint();
    }

    /**
     * Writes a fresh store of two records: the 64 field bytes, then six bytes of type, cursor,
     * source square and mode. Clearing first means the new records get ids 1 and 2, which LoadGame
     * reads. Nothing is saved while the logo is shown.
     */
    public void SaveGame()
    {
        ClearSaveGame();
        if (mode != MODE_LOGO)
        {
            RecordStore game_storage = null;
            try
            {
                game_storage = RecordStore.openRecordStore("game", true);
                game_storage.addRecord(field, 0, field.length);
                byte[] record2 = new byte[6];
                int pos = 0;
                record2[pos++] = game_type;
                record2[pos++] = (byte)cursor_x;
                record2[pos++] = (byte)cursor_y;
                record2[pos++] = (byte)from_x;
                record2[pos++] = (byte)from_y;
                // Passing states are saved as stable ones. An error returns to its waiting mode,
                // and the end of an AI flash, with the move already applied, becomes the player's
                // turn. The start of an AI flash or thinking becomes MODE_THINKING, so the AI
                // picks its move again from the saved board. Other modes are stored as they are.
                byte mode_to_save = mode;
                switch (mode_to_save)
                {
                    case MODE_WAIT_FROM:
                    case MODE_ERROR:
                    case MODE_FLASH_AI_TO:
                        mode_to_save = MODE_WAIT_FROM;
                        break;
                    case MODE_ERROR_MULTI_JUMP:
                        mode_to_save = MODE_WAIT_TO_MULTI_JUMP;
                        break;
                    case MODE_FLASH_AI_FROM:
                    case MODE_THINKING:
                        mode_to_save = MODE_THINKING;
                        break;
                }
                record2[pos++] = mode_to_save;
                game_storage.addRecord(record2, 0, pos);
                game_storage.closeRecordStore();
            }
            catch (Exception ex)
            {
                // A save that could not be written whole is closed and dropped, so no half of it
                // is resumed.
                System.err.println(ex);
                try
                {
                    if (game_storage != null)
                    {
                        game_storage.closeRecordStore();
                    }
                }
                catch (Exception close_ex)
                {
                }
                ClearSaveGame();
            }
        }
    }

    /**
     * Reads the board straight into the shared field array, so the game object sees it, and
     * rebuilds the game object only if the saved type differs. The stored mode replaces the logo
     * mode, and a saved MODE_THINKING makes the background thread move once started. The store is
     * then deleted, so a save is resumed once; with no store, the exception is printed and the
     * current game stays.
     */
    public void LoadGame()
    {
        try
        {
            RecordStore game_storage = RecordStore.openRecordStore("game", false);
            game_storage.getRecord(1, field, 0);
            byte[] record2 = game_storage.getRecord(2);
            int pos = 0;
            byte new_game_type = record2[pos++];
            if (game_type != new_game_type)
            {
                SetGameType(new_game_type);
            }
            cursor_x = record2[pos++];
            cursor_y = record2[pos++];
            from_x = record2[pos++];
            from_y = record2[pos++];
            mode = record2[pos++];
            game_storage.closeRecordStore();
            ClearSaveGame();
        }
        catch (Exception ex)
        {
            System.err.println(ex);
        }
    }

    /**
     * Deleting a store that does not exist throws; that is ignored.
     */
    public void ClearSaveGame()
    {
        try
        {
            RecordStore.deleteRecordStore("game");
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Shows the canvas and starts the background thread that blinks, repaints and runs the AI.
     */
    public void start()
    {
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * An interruption is only logged and cuts the pause short.
     */
    private static void Sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ex)
        {
            Debug("sleep failed");
        }
    }

    /**
     * Loops with 200 ms ticks. The AI runs on this same thread, so the loop pauses while
     * MakeAIMove animates, and that method does its own blinking.
     */
    public void run()
    {
        while (true)
        {
            Sleep(200);
            cursor_blink = !cursor_blink;
            repaint();
            switch (mode)
            {
                case MODE_THINKING:
                    MakeAIMove();
                    break;
            }
        }
    }

    private void MakeAIMove()
    {
        // A step that is not valid means the AI has no move, which counts as the player's win.
        BoardGame.C_best_step best_step = board_game.MakeAIMove();
        if (!best_step.IsValid())
        {
            SetWinMode(true);
            return;
        }
        // Steps of a chained jump are linked through cont_step. For each step the source flashes
        // for 6 ticks of 200 ms, three blinks in 1.2 s, before the move is applied; after the last
        // step the destination flashes for 2 ticks.
        while (best_step != null)
        {
            from_x = best_step.sx;
            from_y = best_step.sy;
            think_dest_x = best_step.dx;
            think_dest_y = best_step.dy;
            cursor_blink = true;
            mode = MODE_FLASH_AI_FROM;
            for (int i = 0; i < 3 * 2; ++i)
            {
                Sleep(200);
                cursor_blink = !cursor_blink;
                repaint();
            }
            boolean valid;
            synchronized (field)
            {
                valid = board_game.MakeMove(best_step.sx, best_step.sy, best_step.dx, best_step.dy, false).valid;
            }
            if (!valid)
            {
                return;
            }
            best_step = best_step.cont_step;
            if (best_step == null)
            {
                mode = MODE_FLASH_AI_TO;
                for (int i = 0; i < 2; ++i)
                {
                    Sleep(200);
                    cursor_blink = !cursor_blink;
                    repaint();
                }
            }
        }
        // The status is read under the lock like the move; -1 hands the turn back to the player.
        int game_status;
        synchronized (field)
        {
            game_status = board_game.GetGameStatus(true);
        }
        if (game_status != -1)
        {
            SetWinMode(game_status == 0);
        }
        else
        {
            mode = MODE_WAIT_FROM;
        }
    }
}
