/*
 * Shared base for the board games: it holds a 64-byte board indexed y * 8 + x, defines the figure
 * codes, and supplies counting, debug and AI depth helpers. Subclasses supply the rules through
 * ResetField, MakeMove/TestMove, IsValidSource, GetGameStatus and the recursive GetBestStep
 * search. MakeAIMove drives that search on a copy of the board for the black side (white ==
 * false). Only cells where x + y is odd are used, so every scan starts each row at x = 1 - (y & 1)
 * and steps by 2.
 */
package game;

public abstract class BoardGame
{
	/**
	 * Board given by the caller: the constructor stores this array and does not copy it. Cell (x,
	 * y) is at index y * 8 + x and holds one of the five codes below.
	 */
	protected byte[] field = null;

	protected static final int AI_MAX_NUM_ITERS = 50000;
	protected static final int AI_MAX_NUM_NESTING = 9;
	/**
	 * Score that marks a C_best_step holding no move; see Reset and IsValid.
	 */
	protected static final int INVALID_SCORE = -10000;

	public static final byte EMPTY = 0x0;
	public static final byte WHITE_PAWN = 0x01;
	public static final byte BLACK_PAWN = 0x02;
	public static final byte WHITE_QUEEN = 0x03;
	public static final byte BLACK_QUEEN = 0x04;

	
	//=================================================================================================================
	protected static void DebugMove(String prefix, byte[] field, int src_x, int src_y, int dst_x, int dst_y, String suffix)
	{
		// Prints the move in board notation, with column a..h taken from x and row 1..8 from y +
		// 1. For example, a white pawn moving from (1, 2) to (2, 3) prints "Wp: b3-c4" after the
		// prefix.
		byte p = field[src_y * 8 + src_x];

		System.out.println("* " + prefix +
			(IsWhite(p) ? "W" : "B") +
			(IsQueen(p) ? "Q" : "p") +
			": " +
			(char)('a' + src_x) + (src_y + 1) + "-" +
			(char)('a' + dst_x) + (dst_y + 1) + ": " + suffix);
	}

	//=================================================================================================================
	protected static boolean IsQueen(byte obj) { return obj == WHITE_QUEEN || obj == BLACK_QUEEN; }
	protected static boolean IsWhite(byte obj) { return obj == WHITE_QUEEN || obj == WHITE_PAWN; }

	//=================================================================================================================
	protected int NumFigures(boolean white)
	{
		int count = 0;

		for (int y = 0; y < 8; y++)
		{
			// x = 1 - (y & 1) starts even rows at column 1 and odd rows at column 0, so only the
			// 32 playable cells are visited.
			for (int x = 1 - (y & 1); x < 8; x += 2)
			{
				byte p = field[y * 8 + x];

				switch (p)
				{
					case BLACK_PAWN:
					case BLACK_QUEEN:
						if (!white) count++;
						break;

					case WHITE_PAWN:
					case WHITE_QUEEN:
						if (white) count++;
						break;
				} // switch
			} // x
		} // y

		return count;
	}


	//=================================================================================================================
	public class C_best_step
	{
		/**
		 * A move from (sx, sy) to (dx, dy) with its score; cont_step points to the follow-up jump
		 * of a multi-jump, or is null.
		 */
		int sx,sy;
		int dx,dy;
		int score;
		C_best_step cont_step;

		//-------------------------------------------------------------------------------------------------------------
		C_best_step()
		{
		}

		/**
		 * Shallow copy: cont_step is shared with src, not duplicated.
		 */
		C_best_step(C_best_step src)
		{
			sx = src.sx;
			sy = src.sy;
			dx = src.dx;
			dy = src.dy;
			score = src.score;
			cont_step = src.cont_step;
		}
		
		//-------------------------------------------------------------------------------------------------------------
		public void Reset()
		{
			cont_step = null;
			score = INVALID_SCORE;
		}

		//-------------------------------------------------------------------------------------------------------------
		public boolean IsValid()
		{
			return score != INVALID_SCORE;
		}
	}


	//=================================================================================================================
	class MoveResult
	{
		/**
		 * continuous is set when the moved piece must jump again in the same turn; err holds the
		 * message when valid is false.
		 */
		boolean valid;
		boolean continuous;
		String err;
	}


	//=================================================================================================================
	protected BoardGame(byte[] field)
	{
		this.field = field;
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected void ClearField()
	{
		for (int i = 0; i < 8 * 8; i++)
			field[i] = EMPTY;
	}

	public abstract void ResetField();

	//=================================================================================================================
	public int GetInitCursorX() { return 0; }
	public int GetInitCursorY() { return 0; }

	//=================================================================================================================
	public abstract MoveResult MakeMove(int src_x, int src_y, int dst_x, int dst_y, boolean white);
	public abstract MoveResult TestMove(int src_x, int src_y, int dst_x, int dst_y, boolean white);

	//=================================================================================================================
	public abstract int GetGameStatus(boolean white);

	//=================================================================================================================
	protected abstract C_best_step GetBestStep(byte[] field, boolean white, int recurs_level, boolean debug, boolean is_max_level);

	//-----------------------------------------------------------------------------------------------------------------
	public C_best_step MakeAIMove()
	{
		// The search applies and undoes moves on the board it is given, so working on a copy
		// leaves the live board untouched.
		byte[] field2 = new byte[64];

		// Make a copy of current field
		System.arraycopy(field, 0, field2, 0, 64);

		int num_levels = 0;
		// A pawn counts 2 and a queen 4. These sums serve as branching estimates per ply.
		int white_weight = 0, black_weight = 0;

		for (int y = 0; y < 8; y++)
		{
			for (int x = 1 - (y & 1); x < 8; x += 2)
			{
				switch (field[y * 8 + x])
				{
					case WHITE_PAWN:
						white_weight += 2;
						break;

					case WHITE_QUEEN:
						white_weight += 4;
						break;

					case BLACK_PAWN:
						black_weight += 2;
						break;

					case BLACK_QUEEN:
						black_weight += 4;
						break;
				} // switch
			} // x
		} // y

		// Depth estimate: start from black's weight, then multiply alternately by white's and
		// black's weight per ply until the product reaches AI_MAX_NUM_ITERS or the depth reaches
		// 9. With 12 pawns each (weight 24) the product runs 24, 576, 13824, 331776, giving 3
		// levels. If either weight is 0, the product stays 0 and the depth goes to 9.
		int num_steps = black_weight;

		while (num_steps < AI_MAX_NUM_ITERS && num_levels < AI_MAX_NUM_NESTING)
		{
			num_levels++;
			num_steps *= (num_levels & 1) == 1 ? white_weight : black_weight;
		}

		return GetBestStep(field2, false, num_levels, false, true);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public abstract MoveResult IsValidSource(int src_x, int src_y, boolean white);
}
