/*
 * Checks the checkers and jumpers rules directly on CheckersGame and JumpersGame over hand-built
 * 64-cell boards, without the canvas or the emulator. Each game works on the array it is given, so
 * results are read straight from that array after MakeMove. In MakeMove, IsValidSource and
 * GetGameStatus the boolean picks the side, true for white and false for black in every call here.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules that both games rest on, over a plain board.
 */
public class RulesTest
{
    private static final byte W = BoardGame.WHITE_PAWN, B = BoardGame.BLACK_PAWN;
    private static final byte WQ = BoardGame.WHITE_QUEEN, BQ = BoardGame.BLACK_QUEEN;

    /** A board holding the given (x, y, piece) triples. */
    private static byte[] board(int... x_y_piece)
    {
        byte[] field = new byte[64];
        for (int i = 0; i < x_y_piece.length; i += 3)
        {
            // Index is y * 8 + x, so board(1, 2, W) puts a white pawn at B3, index 17; a later
            // triple for the same cell overwrites an earlier one, and a length that is not a
            // multiple of three throws.
            field[x_y_piece[i + 1] * 8 + x_y_piece[i]] = (byte) x_y_piece[i + 2];
        }
        return field;
    }

    //=================================================================================================================
    @Test
    public void checkersCaptureIsForcedRemovesTheJumpedPieceAndContinuesOnlyWithTheSamePiece()
    {
        // B3 can take C4 and then E6; F3 could take G4.
        byte[] field = board(1, 2, W, 2, 3, B, 4, 5, B, 5, 2, W, 6, 3, B);
        CheckersGame game = new CheckersGame(field);
        // F3 to E4 is a plain step while B3 has a capture open, so it is refused.
        assertEquals("You must jump!", game.MakeMove(5, 2, 4, 3, true).err);

        BoardGame.MoveResult result = game.MakeMove(1, 2, 3, 4, true);
        assertTrue(result.valid);
        // The captured C4, index 26, is emptied, and continuous is set because D5 can go on over
        // E6.
        assertEquals(BoardGame.EMPTY, field[3 * 8 + 2]);
        assertTrue(result.continuous);

        result = game.MakeMove(3, 4, 5, 6, true);
        assertTrue(result.valid);
        assertEquals(BoardGame.EMPTY, field[5 * 8 + 4]);
        // From F7 no further capture is open, so the turn ends.
        assertFalse(result.continuous);
    }

    @Test
    public void checkersPawnsGoForwardOnlyQueensBothWaysAndPawnsPromoteOnTheFarRow()
    {
        byte[] field = board(3, 4, W, 5, 4, WQ, 1, 6, W, 2, 1, B);
        CheckersGame game = new CheckersGame(field);
        // White pawns move toward higher y, so D5 to C4 goes backward; the white queen on F5 may
        // make the same backward step.
        assertEquals("Pawns move forward!", game.MakeMove(3, 4, 2, 3, true).err);
        assertTrue(game.MakeMove(5, 4, 4, 3, true).valid);
        assertTrue(game.MakeMove(1, 6, 0, 7, true).valid);
        // Reaching y 7 turns the white pawn into a queen, as reaching y 0 does for black.
        assertEquals(WQ, field[7 * 8 + 0]);
        assertTrue(game.MakeMove(2, 1, 1, 0, false).valid);
        assertEquals(BoardGame.BLACK_QUEEN, field[1]);
    }

    @Test
    public void checkersRefusesBadSourcesAndBadMoves()
    {
        byte[] field = board(0, 1, W, 1, 2, W, 5, 6, B);
        CheckersGame game = new CheckersGame(field);
        assertEquals("This field is empty!", game.IsValidSource(3, 4, true).err);
        assertEquals("Move with white!", game.IsValidSource(5, 6, true).err);
        // A2's only forward cell, B3, holds its own piece, and the other diagonal lies off the
        // board.
        assertEquals("No valid move!", game.IsValidSource(0, 1, true).err);
        assertTrue(game.IsValidSource(1, 2, true).valid);

        assertEquals("Dest must be free!", game.MakeMove(0, 1, 1, 2, true).err);
        assertEquals("Move diagonally!", game.MakeMove(1, 2, 4, 3, true).err);
        // A two-cell diagonal with nothing to capture is refused as not adjacent.
        assertEquals("Move to adjacent cell!", game.MakeMove(1, 2, 3, 4, true).err);
        assertEquals("Move with white!", game.MakeMove(5, 6, 4, 5, true).err);
    }

    @Test
    public void aSideWithNoMoveLosesAndFullGoalRowsWinJumpers()
    {
        // With the side to move stuck or without pieces, the status is 0 when that side is black
        // and 1 when it is white.
        assertEquals(0, new CheckersGame(board(1, 2, W)).GetGameStatus(false));
        // The white pawn on A6 is blocked by B7 and C8.
        assertEquals(1, new CheckersGame(board(0, 5, W, 1, 6, B, 2, 7, B)).GetGameStatus(true));
        // In jumpers too: black on A2 can only step onto B1, and the jump over B1 would leave the
        // board.
        assertEquals(0, new JumpersGame(board(1, 0, W, 0, 1, B)).GetGameStatus(false));

        byte[] white_home = new byte[64];
        byte[] black_home = new byte[64];
        for (int i = 0; i < 4; i++)
        {
            white_home[49 + i * 2] = white_home[56 + i * 2] = W;
            black_home[1 + i * 2] = black_home[8 + i * 2] = B;
        }
        // White filling black's start cells gives 0 and black filling white's gives 1; the extra
        // pieces on D5 and E4 keep both colours on each board.
        black_home[4 * 8 + 3] = white_home[3 * 8 + 4] = W;
        white_home[4 * 8 + 3] = B;
        assertEquals(0, new JumpersGame(white_home).GetGameStatus(true));
        assertEquals(1, new JumpersGame(black_home).GetGameStatus(false));
    }

    @Test
    public void checkersAiTakesAnOpenCaptureWithMovesThatMakeMoveAccepts()
    {
        byte[] field = board(2, 5, B, 3, 4, W, 6, 1, W, 5, 6, B);
        CheckersGame game = new CheckersGame(field);
        BoardGame.C_best_step step = game.MakeAIMove();
        // The black pawn on C6 must take D5, landing two rows lower on E4.
        assertEquals(2, step.sy - step.dy);
        for (; step != null; step = step.cont_step)
        {
            // Each step of the chain, replayed as black, must be accepted by MakeMove, so the AI
            // proposes only moves the rules allow.
            assertTrue(game.MakeMove(step.sx, step.sy, step.dx, step.dy, false).valid);
        }
        assertEquals(BoardGame.EMPTY, field[4 * 8 + 3]);

        // The queen on B3 takes C4 and can go on over E6, which the pawn on D7 could take too.
        field = board(1, 2, BQ, 2, 3, W, 3, 6, B, 4, 5, W);
        for (step = new CheckersGame(field).MakeAIMove(); step.cont_step != null; step = step.cont_step)
        {
            // Each continuation must start on the cell where the previous step landed.
            assertEquals(step.dx + step.dy * 8, step.cont_step.sx + step.cont_step.sy * 8);
        }
    }

    //=================================================================================================================
    @Test
    public void jumpersJumpOverOwnPieceRemovesNothingAndAJumpOverAnEnemyIsForced()
    {
        byte[] field = board(1, 0, W, 2, 1, W, 6, 7, B);
        JumpersGame game = new JumpersGame(field);
        // Jumping its own C2 leaves C2 on the board.
        assertTrue(game.MakeMove(1, 0, 3, 2, true).valid);
        assertEquals(W, field[1 * 8 + 2]);

        field = board(3, 2, W, 4, 3, B, 0, 1, W, 6, 7, B);
        game = new JumpersGame(field);
        // D3 can jump black's E4, so both picking A2 and stepping from it are refused.
        assertEquals("You must jump!", game.IsValidSource(0, 1, true).err);
        assertEquals("You must jump!", game.MakeMove(0, 1, 1, 2, true).err);
        assertTrue(game.MakeMove(3, 2, 5, 4, true).valid);
        // The jumped black piece on E4 stays.
        assertEquals(B, field[3 * 8 + 4]);
    }

    @Test
    public void jumpersAiScoresNoWinForAStepThatEmptiesAGoalCell()
    {
        // Black holds seven of white's start cells; H1 is free, and B6 is far away.
        byte[] field = board(1, 0, B, 3, 0, B, 5, 0, B, 0, 1, B, 2, 1, B, 4, 1, B, 6, 1, B, 2, 5, B, 5, 6, W);
        // A win adds 1000 to a step's 100.
        assertTrue(new JumpersGame(field).GetBestStep(field, false, 0, false, true).score < 1000);
    }
}
