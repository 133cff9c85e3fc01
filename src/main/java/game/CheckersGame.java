/*
 * Implements the checkers variant on the shared board: player move checks, the forced-jump rule,
 * end-of-game detection and the AI search. MakeMove and TestMove share MakeOrTestMove, which
 * checks a move and, unless only testing, applies it with its capture and promotion. GetBestStep
 * is a recursive search that scores each legal move and subtracts the opponent's best reply. Each
 * recursion level writes its result into a preallocated step_data slot, and cont_src hands a piece
 * that must keep jumping to the next call. GetGameStatus and MakeAIMove both run GetBestStep and
 * read those shared slots.
 */
package game;

import java.util.Random;

public class CheckersGame extends BoardGame
{
	/**
	 * Heuristic weights summed per move in GetBestStep. SCORE_OPPONENT_DEAD is added when the
	 * opponent has no reply, and subtracted when a forced continuation jump finds no move.
	 */
	protected static final int SCORE_MOVE_PAWN = 40;
	protected static final int SCORE_MOVE_QUEEN = 10;
	protected static final int SCORE_RANDOM_MASK = 7;
	protected static final int SCORE_LEAVE_FRONT_ROW = -20;
	protected static final int SCORE_KEEP_X_BORDER = 10;
	protected static final int SCORE_JUMP_PAWN = 100;
	protected static final int SCORE_JUMP_QUEEN = 200;
	protected static final int SCORE_QUEEN_PROMOTE = 3 * 20;
	protected static final int SCORE_OPPONENT_DEAD = 300;

	protected Random rnd = new Random();
	/**
	 * One result slot per recursion level (index = recurs_level). MakeAIMove caps the depth at
	 * AI_MAX_NUM_NESTING = 9, so indices 0..9 fit.
	 */
	protected C_best_step step_data[] = new C_best_step[10];
	/**
	 * Cell of the piece that must go on with a multi-jump, taken and cleared by the next
	 * GetBestStep; -1 lets every piece move.
	 */
	private int cont_src = -1;

	protected final static String err_play_on_white = "Play on white cells!";
	protected final static String err_dst_must_be_free = "Dest must be free!";
	protected final static String err_forward = "Pawns move forward!";
	protected final static String err_diagonal = "Move diagonally!";
	protected final static String err_jump = "You must jump!";
	protected final static String err_white = "Move with white!";
	protected final static String err_adjacent = "Move to adjacent cell!";


	//=================================================================================================================
	protected static void Debug(String text)
	{
        System.out.println("* " + text);
	}


	//=================================================================================================================
	public CheckersGame(byte[] _field)
	{
		super(_field);

		for (int i = 0; i < step_data.length; i++)
			step_data[i] = new C_best_step();

		rnd.setSeed(System.currentTimeMillis());
	}

	//=================================================================================================================
	public void ResetField()
	{
		ClearField();

		// Fills the playable cells of rows 0-2 with white pawns and rows 5-7 with black pawns, 12
		// each. Each row starts on the column where x + y is odd, for example row 0 at x = 1, 3,
		// 5, 7.
		for (int i = 0; i < 4; i++)
		{
			field[ 0 + i * 2 + 1] = WHITE_PAWN;
			field[ 8 + i * 2 + 0] = WHITE_PAWN;

			field[48 + i * 2 + 1] = BLACK_PAWN;
			field[56 + i * 2 + 0] = BLACK_PAWN;

			field[16 + i * 2 + 1] = WHITE_PAWN;
			field[40 + i * 2 + 0] = BLACK_PAWN;
		}
	}

	//=================================================================================================================
	public int GetInitCursorX() { return 1; }
	public int GetInitCursorY() { return 2; }

	//-----------------------------------------------------------------------------------------------------------------
    protected boolean CanJump(byte[] field, int x, int y, boolean white, boolean need_enemy)
    {
    	boolean queen;
    	byte obj = field[y * 8 + x];

    	if (obj == EMPTY || IsWhite(obj) != white)
    		return false;

    	queen = IsQueen(obj);

    	// Jump up and down
    	for (int delta_y = -2; delta_y <= 2; delta_y += 4)
    	{
    		// Pawns only jump forward, which is up (delta_y > 0) for white and down for black;
    		// queens try both directions.
    		if (!queen && (delta_y > 0) != white)
    			continue;

    		int dst_y = y + delta_y;

    		if (dst_y < 0 || dst_y > 7)
    			continue;

			// Jump left and right
	    	for (int i = 0; i < 2; i++)
	    	{
	    		int delta_x = i == 0 ? -2 : 2;
	    		int dst_x = x + delta_x;

	    		if (dst_x < 0 || dst_x > 7)
	    			continue;

	    		if (field[dst_y * 8 + dst_x] != EMPTY)
	    			continue;

	    		// The jumped cell is the midpoint and must hold an opposing figure; for example, a
	    		// jump from (1, 2) to (3, 4) passes over (2, 3).
	    		byte opp = field[(y + delta_y / 2) * 8 + x + delta_x / 2];

	    		if (opp == EMPTY || IsWhite(opp) == white)
	    			continue;

	    		return true;
	    	} // i
        } // delta_y

	    return false;
    }

	//-----------------------------------------------------------------------------------------------------------------
    protected boolean CanAnyJump(byte[] field, boolean white, boolean need_enemy)
    {
        for (int y = 0; y < 8; y++)
        {
            for (int x = 1 - (y & 1); x < 8; x += 2)
            {
                // Returns true as soon as any piece of that colour has a capture; this drives the
                // forced-jump rule.
                if (CanJump(field, x, y, white, need_enemy))
                    return true;
            } // x
        } // y

        return false;
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected MoveResult MakeOrTestMove(int src_x, int src_y, int dst_x, int dst_y, boolean white, boolean only_check)
	{
		// Checks run in a fixed order and the first failure sets err, so the message reflects the
		// earliest rule broken: target cell colour, free target, piece colour, then direction,
		// diagonal, forced jump and capture.
		MoveResult result = new MoveResult();
		result.valid = false;
		result.continuous = false;

		// Check if dst field is on white cell
		if (((dst_x ^ dst_y) & 1) != 1)
		{
			result.err = err_play_on_white;
			return result;
		}

		// Check if dst field is empty
		if (field[dst_y * 8 + dst_x] != EMPTY)
		{
			result.err = err_dst_must_be_free;
			return result;
		}

		// Check if moving to right color
		byte obj = field[src_y * 8 + src_x];
		if (IsWhite(obj) != white)
		{
			result.err = err_white;
			return result;
		}

        // Computed on the board before the move. When it is true, every one-step move is refused,
        // which makes capturing compulsory.
        boolean can_jump = CanAnyJump(field, white, true);

        int delta_x = dst_x - src_x;
        int delta_y = dst_y - src_y;

        // delta_y selects the kind of move: ±1 is a plain step and ±2 a jump; any other distance
        // is rejected with err_adjacent.
        switch (delta_y)
        {
            case 1: // One step to higher row: forward for white, only queen for black
            	if (!IsQueen(obj) && !white)
            	{
					result.err = err_forward;
					return result;
				}

            	if (delta_x != 1 && delta_x != -1)
            	{
            		result.err = err_diagonal;
            		return result;
            	}

            	if (can_jump)
            	{
					result.err = err_jump;
					return result;
				}
                break;

            case -1: // One step to lower row: forward for black, only queen for white
            	if (!IsQueen(obj) && white)
            	{
					result.err = err_forward;
					return result;
				}

            	if (delta_x != 1 && delta_x != -1)
            	{
            		result.err = err_diagonal;
            		return result;
            	}

            	if (can_jump)
            	{
					result.err = err_jump;
					return result;
				}
                break;

            case -2:
            case 2: // Jumping forwards and backwards
            	if (!IsQueen(obj) && (delta_y > 0) != white)
            	{
					result.err = err_forward;
					return result;
				}

            	if (delta_x != 2 && delta_x != -2)
            	{
            		result.err = err_diagonal;
            		return result;
            	}

                {
                    // The captured figure sits at the midpoint. It is removed only when actually
                    // moving, so TestMove leaves the board as it was.
                    int opp_x = src_x + delta_x / 2;
                    int opp_y = src_y + delta_y / 2;
                    byte opp = field[opp_y * 8 + opp_x];

                    if (opp == EMPTY || IsWhite(opp) == white)
                	{
						result.err = err_adjacent;
						return result;
                    }

                    if (!only_check)
                    {
                    	field[opp_y * 8 + opp_x] = EMPTY;
                    }

                    break;
                }

            default:
            	result.err = err_adjacent;
            	return result;
        } // switch

	    // Valid move

	    if (!only_check)
	    {
	    	// Check for promotion
	    	if (!IsQueen(obj))
	    	{
	    		// A pawn landing on either edge row becomes a queen of its own colour before it is
	    		// placed.
	    		if (dst_y == 0 || dst_y == 7)
	    			obj = IsWhite(obj) ? WHITE_QUEEN : BLACK_QUEEN;
	    	}

	    	field[dst_y * 8 + dst_x] = obj;
	    	field[src_y * 8 + src_x] = EMPTY;

	    	// can_jump being true means this move had to be a jump, so continuous tells the caller
	    	// that the same piece can capture again and the turn is not over.
	    	if (can_jump)
	    		result.continuous = CanJump(field, dst_x, dst_y, white, false);
	    }

	    result.valid = true;
		return result;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public MoveResult MakeMove(int src_x, int src_y, int dst_x, int dst_y, boolean white)
	{
		return MakeOrTestMove(src_x, src_y, dst_x, dst_y, white, false);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public MoveResult TestMove(int src_x, int src_y, int dst_x, int dst_y, boolean white)
	{
		return MakeOrTestMove(src_x, src_y, dst_x, dst_y, white, true);
	}

	//=================================================================================================================
	public int GetGameStatus(boolean white)
	{
		// Returns 0 when black (white == false) has no legal move, 1 when white has none, and -1
		// otherwise; black is checked first, so 0 is returned if both are stuck. Level 0 with
		// debug off only scores moves and does not touch the board.
		GetBestStep(field, false, 0, false, true);
		if (!step_data[0].IsValid())
			return 0;

		GetBestStep(field, true, 0, false, true);
		if (!step_data[0].IsValid())
			return 1;

		return -1;
	}

	//=================================================================================================================
	protected C_best_step GetBestStep(byte[] field, boolean white, int recurs_level, boolean debug, boolean is_max_level)
	{
    	// Reuses this level's slot, so a result returned from a deeper call is overwritten by the
    	// search for the next sibling move. For that reason a continuation is copied into a new
    	// C_best_step before it is kept.
    	C_best_step max = step_data[recurs_level];
    	C_best_step cstep;

    	max.Reset();
    	// Takes and clears the continuation constraint at once, so it restricts only this call and
    	// not the deeper calls it makes.
    	int only_src = cont_src;
    	cont_src = -1;

    	boolean can_jump = CanAnyJump(field, white, false);

    	for (int src_y = 0; src_y < 8; src_y++)
    	{
    		for (int src_x = 1 - (src_y & 1); src_x < 8; src_x += 2)
    		{
    			byte obj = field[src_y * 8 + src_x];
    			if (obj == EMPTY || IsWhite(obj) != white || only_src != -1 && only_src != src_y * 8 + src_x)
    				continue;

    			boolean queen = IsQueen(obj);
    			// If any capture exists, y_step 4 makes delta_y visit only -2 and 2, so only jumps
    			// are generated. Otherwise y_step 1 visits -2..2 and skips 0.
    			int y_step = can_jump ? 4 : 1;

        		for (int delta_y = -2; delta_y <= 2; delta_y += y_step)
        		{
            		if (delta_y == 0 || !queen && (delta_y > 0) != white)
            			continue;

            		int dst_y = src_y + delta_y;

            		if (dst_y < 0 || dst_y > 7)
            			continue;

                	for (int i = 0; i < 2; i++)
                	{
                		int abs_delta_y = Math.abs(delta_y);
                		// delta_x mirrors |delta_y|, so every target is diagonal: one cell away
                		// for steps, two for jumps.
                		int delta_x = i == 0 ? -abs_delta_y : abs_delta_y;

                		int dst_x = src_x + delta_x;

                		if (dst_x < 0 || dst_x > 7)
                		{
                			continue;
                		}

                		if (field[dst_y * 8 + dst_x] != EMPTY)
                		{
                			continue;
                		}

                		byte opp = EMPTY;
                        if (abs_delta_y == 2)
                        {
                    		opp = field[(src_y + delta_y / 2) * 8 + src_x + delta_x / 2];

	                		if (opp == EMPTY || IsWhite(opp) == white)
	                		{
	                			continue;
	                		}
                        }

                        C_best_step step = null;
                        // Example: a black pawn jumping from (3, 2) to (1, 0) over a white pawn at
                        // (2, 1) scores 40 + 60 for promotion + 100 for the capture = 200 before
                        // any recursion.
                        int base_score = queen ? SCORE_MOVE_QUEEN : SCORE_MOVE_PAWN;
                        int score = base_score;

                        if (!queen)
                        {
                        	if (dst_y == 0 || dst_y == 7)
                        		score += SCORE_QUEEN_PROMOTE;

                        	if (src_y == 0 || src_y == 7)
                        		score += SCORE_LEAVE_FRONT_ROW;

                        	if (dst_x == 0 || dst_x == 7)
                    			score += SCORE_KEEP_X_BORDER;
                        }

                        if (opp != EMPTY)
                        {
                        	score += IsQueen(opp) ? SCORE_JUMP_QUEEN : SCORE_JUMP_PAWN;
                        }

                    	// At level 0 with debug off, the move is scored only from its own features
                    	// and the board is left alone. Deeper levels apply the move, recurse and
                    	// then undo it.
                    	if (recurs_level != 0 || debug)
                    	{
                    		// Apply the step
                    		field[dst_y * 8 + dst_x] = !queen && (dst_y == 0 || dst_y == 7) ? (white ? WHITE_QUEEN : BLACK_QUEEN) : obj;
                    		field[src_y * 8 + src_x] = EMPTY;
                    		if (opp != EMPTY)
                    			field[(src_y + delta_y / 2) * 8 + src_x + delta_x / 2] = EMPTY;

                    		// Search recursively
                    		if (recurs_level != 0)
                    		{
		                        // After a capture, if another capture is available, the same side
		                        // moves again, with cont_src limiting the next call to that piece.
		                        // The continuation's score is added to this move, and its step is
		                        // kept as cont_step.
		                        if (opp != EMPTY && CanJump(field, dst_x, dst_y, white, false))
		                        {
		                            cont_src = dst_y * 8 + dst_x;
		                            cstep = GetBestStep(field, white, recurs_level - 1, debug, false);

		                            if (!cstep.IsValid())
		                            {
		                            	score -= SCORE_OPPONENT_DEAD;
		                            }
		                            else
		                            {
		                                score += cstep.score;
		                                step = new C_best_step(cstep);
		                            }
		                        }
		                        else
		                        {
		                            // Otherwise the opponent replies: its best score is
		                            // subtracted, and if it has no move at all this move gains
		                            // SCORE_OPPONENT_DEAD.
		                            cstep = GetBestStep(field, !white, recurs_level - 1, debug, false);

		                            if (cstep.score == INVALID_SCORE)
		                            	score += SCORE_OPPONENT_DEAD;
		                            else
		                            	score -= cstep.score;
		                        }
                    		}

	                		// Undo step
	                		field[dst_y * 8 + dst_x] = EMPTY;
	                		// Restores the original piece, so a pawn promoted while the move was
	                		// applied goes back to being a pawn; the captured figure is also put
	                		// back.
	                		field[src_y * 8 + src_x] = obj;
	                		if (opp != EMPTY)
	                			field[(src_y + delta_y / 2) * 8 + src_x + delta_x / 2] = opp;
                    	} // recurs_level != 0 || debug

                        // Plain moves without any other scoring get a small random bonus
                        if (score == base_score)
                        	score += rnd.nextInt() & SCORE_RANDOM_MASK;

                        if (debug)
                        {
                        	String prefix = "";
                        	int lvl = recurs_level;

                        	// Indents two spaces per level below AI_MAX_NUM_NESTING, so deeper
                        	// searches print further right.
                        	for (; lvl < AI_MAX_NUM_NESTING; lvl++)
                        		prefix = prefix + "  ";

                            DebugMove(prefix, field, src_x, src_y, dst_x, dst_y, "" + score);
                        }

                        // Only a strictly higher score replaces the best, so among equal scores
                        // the first move in scan order (row 0 upward, left to right) stays. The
                        // 0..7 random bonus on plain moves varies which move that is.
                        if (max.score < score)
                        {
                            max.score = score;

                            max.sx = src_x;
                            max.sy = src_y;
                            max.dx = dst_x;
                            max.dy = dst_y;
                            // step is null unless this move continued into a further jump.
                            max.cont_step = step;
                        }
                    } // i
        		} // delta_y
    		} // src_x
    	} // src_y

    	return max;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public C_best_step MakeAIMove()
	{
		boolean debug = false;
		C_best_step max;
		byte[] field2 = new byte[64];

		// Make a copy of current field
		System.arraycopy(field, 0, field2, 0, 8 * 8);

		// Uses the same depth estimate as BoardGame.MakeAIMove. The loop always runs at least
		// once, so num_levels is between 1 and 9.
		int num_levels = 0;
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

		int num_steps = black_weight;

		while (num_steps < AI_MAX_NUM_ITERS && num_levels < AI_MAX_NUM_NESTING)
		{
			num_levels++;
			num_steps *= (num_levels & 1) == 1 ? white_weight : black_weight;
		}

		if (debug)
			System.out.println("nest count: " + num_levels);

		GetBestStep(field2, false, num_levels, debug, true);
		// The result is the step_data slot for that depth, returned by reference, so the next
		// MakeAIMove can overwrite it; read it before searching again. It is invalid when black
		// has no move.
		max = step_data[num_levels];

		if (debug && max.IsValid())
			DebugMove("--- Moving: ", field, max.sx, max.sy, max.dx, max.dy, "(score: " + max.score + ") ---");

		return max;
	}

	//=================================================================================================================
	public MoveResult IsValidSource(int x, int y, boolean white)
	{
		MoveResult result = new MoveResult();
		result.valid = false;

		byte obj = field[y * 8 + x];
		if (obj == EMPTY)
		{
			result.err = "This field is empty!";
			return result;
		}

		if (IsWhite(obj) != white)
		{
			result.err = "Move with " + (white ? "white" : "black") + "!";
			return result;
		}

		// While any capture exists, only a piece that can itself capture may be picked.
		if (CanAnyJump(field, white, true))
		{
			if (!CanJump(field, x, y, white, false))
			{
				result.err = "You must jump!";
				return result;
			}

			result.valid = true;
			return result;
		}

		boolean queen = IsQueen(obj);

		// Otherwise the piece needs an empty diagonal neighbour in an allowed direction: up for
		// white pawns, down for black pawns, and either way for queens.
		for (int delta_y = -1; delta_y <= 1; delta_y++)
		{
			if (delta_y == 0 || !queen && (delta_y > 0) != white)
				continue;
			
			int dst_y = y + delta_y;

			if (dst_y < 0 || dst_y > 7)
				continue;

			for (int i = 0; i < 2; i++)
			{
				int delta_x = i == 0 ? -Math.abs(delta_y) : Math.abs(delta_y);

				int dst_x = x + delta_x;
				if (dst_x < 0 || dst_x > 7)
					continue;

            	if (field[dst_y * 8 + dst_x] != EMPTY)
            		continue;

            	result.valid = true;
            	break;
			}

			if (result.valid)
				break;
		}

		if (!result.valid)
			result.err = "No valid move!";

		return result;
	}
}
