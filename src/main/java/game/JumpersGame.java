package game;

public class JumpersGame extends CheckersGame
{
	JumpersGame( byte[] _field )
	{
		super(_field);
		SCORE_MOVE_PAWN = 100;
		// A win is worth ten plain moves: 1000.
		SCORE_WIN = SCORE_MOVE_PAWN * 10;
	} // end of JumpersGame()

	public void ResetField()
	{
		ClearField();
		// White pawns fill the odd-parity cells of rows 0 and 1, and black pawns those of rows 6
		// and 7.
		for( int i = 0; i < 4; i++ )
		{
			field[ 0+1+i*2] = WHITE_PAWN;
			field[ 8+0+i*2] = WHITE_PAWN;
			field[48+1+i*2] = BLACK_PAWN;
			field[56+0+i*2] = BLACK_PAWN;
		}
	} // end of ResetField()

	public int GetInitCursorX()  { return 1; } // end of GetInitCursorX
	public int GetInitCursorY()  { return 0; } // end of GetInitCursorY

	/**
	 * With need_enemy false, own pieces may be jumped as well. Only forward jumps count.
	 */
	protected boolean CanJump( byte[] field, int sx, int sy, boolean is_white, boolean need_enemy )
	{
		byte cur_cell = field[sy*8+sx];
		if( cur_cell == EMPTY )
			return false;
		if( IsWhite( cur_cell ) != is_white )
			return false;
		for( int ddy=-2; ddy<=2; ddy+=4 )
		{
			if( (ddy > 0) != is_white )
				continue;
			if( sy + ddy < 0 || sy + ddy > 7 )
				continue;

			for( int i = 0; i < 2; i++ )
			{
				int dx = i == 0 ? -2 : 2;
				if( sx + dx < 0 || sx + dx > 7 )
					continue;
				if( field[ (sy + ddy)*8 + sx + dx] != EMPTY )
					continue;
				cur_cell = field[ (sy + ddy/2)*8 + sx + dx/2];
				if( cur_cell == EMPTY )
					continue;
				if( !need_enemy )
					return true;
				if( IsWhite( cur_cell ) != is_white )
					return true;
			}
		}
		return false;
	} // end of CanJump()

	protected MoveResult MakeOrTestMove( int sx, int sy, int dx, int dy, boolean is_white, boolean test_only )
	{
		MoveResult res = new MoveResult();
		res.valid = false;
		res.continuous = false;

		// x+y must be odd, which matches the cells ResetField fills.
		if( ((dx ^ dy) & 1) != 1 )
		{
			res.err = "Play on white cells!";
			return res;
		}

		if( field[dy*8+dx] != EMPTY )
		{
			res.err = "Dest must be free!";
			return res;
		}

		byte src_cell = field[sy*8+sx];
		if( IsWhite( src_cell ) != is_white )
		{
			res.err = "Move with white!";
			return res;
		}
		boolean any_can_jump = CanAnyJump( field, is_white, true );
		boolean was_jump = false;
		switch( dy-sy )
		{
		case -2:
		case  2:
			if( ((dy-sy) > 0) != is_white )
			{
				res.err = "Pawns move forward!";
				return res;
			}
			if( dx - sx != 2 && dx - sx != -2 )
			{
				res.err = "Move diagonally!";
				return res;
			}
			int mx = sx + (dx-sx)/2;
			int my = sy + (dy-sy)/2;
			// The cell jumped over may hold a piece of either colour.
			if( field[my*8+mx] == EMPTY )
			{
				res.err = "Move to adjacent cell!";
				return res;
			}
			was_jump = true;
			break;
		case -1:
			if( is_white )
			{
				res.err = "Pawns move forward!";
				return res;
			}
			if( dx - sx != 1 && dx - sx != -1 )
			{
				res.err = "Move diagonally!";
				return res;
			}
			if( any_can_jump )
			{
				res.err = "You must jump!";
				return res;
			}
			break;
		case  1:
			if( !is_white )
			{
				res.err = "Pawns move forward!";
				return res;
			}
			if( dx - sx != 1 && dx - sx != -1 )
			{
				res.err = "Move diagonally!";
				return res;
			}
			if( any_can_jump )
			{
				res.err = "You must jump!";
				return res;
			}
			break;
		default:
			res.err = "Move to adjacent cell!";
			return res;
		}

		if( !test_only )
		{
			field[ dy*8+dx ] = src_cell;
			field[ sy*8+sx ] = EMPTY;
			// Jumped pieces stay on the board, and a chain may go on over any piece, own or enemy.
			if( any_can_jump || was_jump )
				res.continuous = CanJump( field, dx, dy, is_white, false );
		}
		res.valid = true;
		return res;
	} // end of MakeOrTestMove()

	public BoardGame.MoveResult IsValidSource( int sx, int sy, boolean is_white )
	{
		MoveResult res = new MoveResult();
		res.valid = false;

		byte cur_cell = field[sy*8+sx];
		if( cur_cell == EMPTY )
		{
			res.err = "This field is empty!";
			return res;
		}
		if( IsWhite(cur_cell) != is_white )
		{
			res.err = "Move with "+(is_white?"white":"black")+"!";
			return res;
		}

		// While an enemy piece can be jumped, only pieces able to jump one may be picked.
		if( CanAnyJump( field, is_white, true ) )
		{
			if( !CanJump( field, sx, sy, is_white, true ) )
			{
				res.err = "You must jump!";
				return res;
			}
			res.valid = true;
			return res;
		}

		for( int ddy=-2; ddy<=2; ddy++ )
		{
			if( ddy == 0 )
				continue;
			if( (ddy > 0) != is_white )
				continue;

			if( sy + ddy < 0 || sy + ddy > 7 )
				continue;
			int ady = Math.abs(ddy);
			for( int i =0; i < 2; i++ )
			{
				int ddx = i == 0 ? -ady : ady;
				if( sx + ddx < 0 || sx + ddx > 7 )
					continue;
				if( field[ (sy+ddy)*8 + sx+ddx ] != EMPTY )
					continue;
				if( ady == 2 && field[ (sy+ddy/2)*8 + sx+ddx/2 ] == EMPTY )
					continue;
				res.valid = true;
			}
			if( res.valid )
				break;
		}
		if( !res.valid )
			res.err = "No valid move!";
		return res;
	} // end of IsValidSource()

	/**
	 * White wins by holding all eight of black's starting cells (rows 6 and 7) with white pawns,
	 * and black by holding white's starting cells with black pawns.
	 */
	private static boolean IsWinner( byte[] field, boolean is_white )
	{
		if( is_white )
			return field[56] == WHITE_PAWN && field[58] == WHITE_PAWN &&
				field[60] == WHITE_PAWN && field[62] == WHITE_PAWN &&
				field[49] == WHITE_PAWN && field[51] == WHITE_PAWN &&
				field[53] == WHITE_PAWN && field[55] == WHITE_PAWN;
		else
			return field[1] == BLACK_PAWN && field[3] == BLACK_PAWN &&
				field[5] == BLACK_PAWN && field[7] == BLACK_PAWN &&
				field[8] == BLACK_PAWN && field[10] == BLACK_PAWN &&
				field[12] == BLACK_PAWN && field[14] == BLACK_PAWN;
	} // end of IsWinner()

	/**
	 * Returns 0 once white has won, 1 once black has, and -1 while play goes on. A side left with
	 * no move loses.
	 */
	public int GetGameStatus( boolean is_white )
	{
		if( IsWinner( field, true ) )
			return 0;
		if( IsWinner( field, false ) )
			return 1;
		// Depth 0 does no lookahead; it only shows whether any move exists.
		GetBestStep( field, is_white, 0, false, true );
		if( step_data[0].IsValid() )
			return -1;
		else
			return is_white ? 1 : 0;
	} // end of GetGameStatus()

	private void GetFigureScore( byte[] field, boolean is_white, int sx, int sy, int depth )
	{
		C_best_step cur_bs = step_data[depth];

		boolean any_can_jump = CanAnyJump( field, is_white, false );

		// jumps are tried first; simple steps only when no piece can jump
		int dy = is_white ? 2 : -2;
		int step = -dy;
		if( !any_can_jump )
			step /= 2;
		// With no jump available, white tries dy 2 then 1. With a jump available it tries dy 2
		// only.
		for( ; dy != 0; dy += step )
		{
			int ady = Math.abs(dy);
			if( sy + dy < 0 || sy + dy > 7 )
				continue;

			for( int i = 0; i < 2; i++ )
			{
				int dx = i == 0 ? -ady : ady;
				if( sx + dx < 0 || sx + dx > 7 )
					continue;

				if( field[ (sy+dy)*8 + sx + dx ] != EMPTY )
					continue;

				if( ady == 2 && field[ (sy+dy/2)*8 + sx+dx/2 ] == EMPTY )
					continue;
				C_best_step cont_bs = null;
				int my_sc = SCORE_MOVE_PAWN * ady;
				int old_my_sc = my_sc;
				boolean win = false;

				// A win can only be completed near the goal rows, so the test runs only there. The
				// source cell is empty during the test and put back after it.
				if( is_white ? sy + dy >= 5 : sy + dy <= 2 )
				{
					field[ (sy+dy)*8 + sx+dx ] = field[ sy*8+sx ];
					field[ sy*8+sx ] = EMPTY;
					win = IsWinner( field, is_white );
					field[ sy*8+sx ] = field[ (sy+dy)*8 + sx+dx ];
					field[ (sy+dy)*8 + sx+dx ] = EMPTY;
				}
				if( win )
					my_sc += SCORE_WIN;
				else if( depth != 0 )
				{
					field[ (sy+dy)*8 + sx+dx ] = field[ sy*8+sx ];
					field[ sy*8+sx] = EMPTY;
					step_data[ depth-1 ].Reset();
					// After a jump that can chain over any piece, the same side moves again one
					// level down. A chain that finds no step there costs SCORE_OPPONENT_DEAD.
					if( ady == 2 && CanJump( field, sx+dx, sy+dy, is_white, false ) )
					{
						GetFigureScore( field, is_white, sx+dx, sy+dy, depth - 1 );
						if( !step_data[depth - 1].IsValid() )
							my_sc -= SCORE_OPPONENT_DEAD;
						else
						{
							my_sc += step_data[ depth - 1 ].score;
							// Kept apart from step_data[depth-1], which later searches at that
							// depth reuse.
							cont_bs = new C_best_step( step_data[depth - 1] );
						}
					}
					else
					{
						C_best_step opp_bs = GetBestStep( field, !is_white, depth - 1, false, false );
						// A reply score of INVALID_SCORE is taken to mean the opponent has no move,
						// which earns a SCORE_OPPONENT_DEAD bonus.
						if( opp_bs.score == INVALID_SCORE )
							my_sc += SCORE_OPPONENT_DEAD;
						else
							my_sc -= opp_bs.score;
					}
					// Undo in reverse order. The search shares one field array, so every trial
					// move must be taken back.
					field[ sy*8+sx] = field[ (sy+dy)*8 + sx+dx ];
					field[ (sy+dy)*8 + sx+dx ] = EMPTY;
				}
				// A random 0..7 breaks ties between moves whose score the lookahead left
				// unchanged.
				if( my_sc == old_my_sc )
					my_sc += rnd.nextInt() & SCORE_RANDOM_MASK;
				if( cur_bs.score < my_sc )
				{
					cur_bs.score = my_sc;
					cur_bs.sx = sx;
					cur_bs.sy = sy;
					cur_bs.dx = sx+dx;
					cur_bs.dy = sy+dy;
					cur_bs.cont_step = cont_bs;
				}
			} // end of dx loop
		} // end of dy loop

	} // end of GetFigureScore()

	/**
	 * The result lives in step_data[depth] and is overwritten by the next call at that depth.
	 */
	protected C_best_step GetBestStep( byte[] field, boolean is_white, int depth, boolean debug, boolean is_max_level )
	{
		C_best_step cur_bs = step_data[ depth ];
		cur_bs.Reset();

		for( int sy = 0; sy < 8; sy++ )
			for( int sx = (sy & 1) == 0 ? 1 : 0; sx < 8; sx += 2 )
			{
				byte figure = field[sy*8+sx];
				if( figure == EMPTY )
					continue;
				if( IsWhite( figure ) != is_white )
					continue;
				GetFigureScore( field, is_white, sx, sy, depth );
			}
		return cur_bs;
	} // end of GetBestStep()

	private final int SCORE_WIN;
	private final int SCORE_MOVE_PAWN;
	
} // end of JumpersGame
