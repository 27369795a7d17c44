/*
 * Chooses moves with a depth-limited minimax search that uses alpha-beta-style cutoffs. chooseMove
 * picks the depth and mode, builds candidates, runs search, and reads back bestMove, which the top
 * call of search writes. evaluate and search both read candidates, so chooseMove must fill it
 * before either runs. Early and middle moves use a depth drawn at random from the level's tables.
 * Near the end the search goes to the full number of moves left, and in sure-win mode it stops at
 * the first winning move.
 */
package game.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 探索型AIプレイヤー
 * 終盤は必勝読み、さらに残り手数が少なければ完全読みを行う
 */
public class SearchPlayer implements Player {

	private final int level;
	private final String name;
	private final int[] earlyDepths;    // 序盤の探索深さ候補
	private final int[] midDepths;      // 中盤の探索深さ候補
	private final int sureWinLimit;     // この残り手数以下で「必勝読み」に切り替え
	private final int exhaustiveLimit;  // この残り手数以下で「完全読み」に切り替え

	/**
	 * Volatile so that a stop() from another thread is seen by the search loop between moves.
	 */
	private volatile boolean stopRequested = false;
	private int bestMove = -1;
	/**
	 * Indexes into GameBoard.LINES for the lines that lack one of the two counts, rebuilt on every
	 * chooseMove.
	 */
	private int[] candidates = null;
	private long totalExpanded = 0;  // 累計展開ノード数
	private long totalLeaves = 0;    // 累計葉ノード数
	private long expandedNodes = 0;  // 一手のthink中の展開ノード数
	private long leafNodes = 0;      // 一手のthink中の葉ノード数
	private SearchListener listener = null;
	/**
	 * One buffer is shared by every node: each node copies the sorted order into its own pieces
	 * array before recursing, so deeper nodes may clear it.
	 */
	private final ArrayList<int[]> sortBuffer = new ArrayList<int[]>();
	private static final Comparator<int[]> SCORE_ORDER = (a, b) -> compareByScore(a, b);

	public SearchPlayer(int level, String name, int[] earlyDepths, int[] midDepths, int sureWinLimit, int exhaustiveLimit) {
		this.level = level;
		this.name = name;
		this.earlyDepths = earlyDepths;
		this.midDepths = midDepths;
		this.sureWinLimit = sureWinLimit;
		this.exhaustiveLimit = exhaustiveLimit;
	}

	/**
	 * Each table holds ten depths picked uniformly, so repeats act as weights: level 1 early has
	 * four zeros, giving a 40% chance of a random move.
	 */
	public static SearchPlayer forLevel(String name, int level) {
		SearchPlayer player;
		switch(level){
			case 1:  player = new SearchPlayer(level, name, new int[]{0,0,0,0,1,1,1,1,1,1}, new int[]{0,0,0,0,0,0,1,1,1,1}, 1,  1); break;
			case 2:  player = new SearchPlayer(level, name, new int[]{0,0,1,1,1,1,1,2,2,2}, new int[]{0,0,0,0,0,1,1,2,2,2}, 1,  1); break;
			case 3:  player = new SearchPlayer(level, name, new int[]{0,1,1,1,1,1,2,2,2,2}, new int[]{0,0,0,0,1,1,2,2,2,2}, 2,  1); break;
			case 4:  player = new SearchPlayer(level, name, new int[]{1,1,1,1,1,1,2,2,2,2}, new int[]{0,0,0,1,2,2,2,3,3,3}, 4,  2); break;
			case 5:  player = new SearchPlayer(level, name, new int[]{1,1,1,2,2,2,2,3,3,3}, new int[]{0,0,1,1,2,2,2,3,3,3}, 6,  4); break;
			case 6:  player = new SearchPlayer(level, name, new int[]{1,1,2,2,3,3,3,4,4,4}, new int[]{0,1,2,2,3,3,3,4,4,4}, 8,  6); break;
			case 7:  player = new SearchPlayer(level, name, new int[]{2,2,3,3,3,4,4,4,5,5}, new int[]{2,2,3,3,4,4,5,5,6,6}, 10, 8); break;
			case 8:  player = new SearchPlayer(level, name, new int[]{4,4,4,4,5,5,6,6,7,7}, new int[]{6,6,6,6,7,7,7,7,8,8}, 12, 10); break;
			case 9:  player = new SearchPlayer(level, name, new int[]{6,6,6,6,7,7,7,7,8,8}, new int[]{7,7,7,7,8,8,8,8,9,9}, 14, 12); break;
			case 10: player = new SearchPlayer(level, name, new int[]{7,7,7,7,8,8,8,8,9,9}, new int[]{9,9,10,10,10,10,11,11,11,11}, 16, 14); break;
			// Any other level, including zero or negative, gets level 10's settings, and getLevel
			// then returns 10.
			default: player = forLevel(name, 10); break;
		}
		return player;
	}

	/**
	 * Returns one uniformly chosen entry; the index is clamped to the last slot.
	 */
	private int pickRandom(int[] v){
		int idx = (int)(Math.random() * v.length);
		if(idx >= v.length) idx = v.length - 1;
		return v[idx];
	}

	// 手番側から見た盤面評価 (t: 自分の石数, d: 相手の石数, e: 空きマスがすべて直ちに置けるか)
	private int evaluate(GameBoard board){
		int side = board.turn;
		int total = 0;
		int[] cuts = this.candidates;
		int le = cuts.length;
		// The two branches are mirror images: for side 2, cells holding 2 count as own (t) and 3
		// as the opponent's (d); otherwise the roles swap.
		if(side == 2){
			for(int i = 0; i < le; ++i){
				int[] pos = GameBoard.LINES[cuts[i]];
				int[] pn  = board.cells;
				int t = 0; int d = 0; int e = 1;
				// e starts at 1 only if the cell one ROW_STRIDE past the first non-stone cell is
				// not 1, and any later empty cell can clear it.
				if(pn[pos[0]] == 2) { t = 1; e = 1; }
				else if(pn[pos[0]] == 3) { d = +1; e = 1; }
				else if(pn[pos[0] + GameBoard.ROW_STRIDE] != 1) { d = 0; e = 1; }
				else { d = 0; e = 0; }
				// A line holding stones of both values is dropped at once by continue and adds
				// nothing.
				if(pn[pos[1]] == 2) { if(d > 0) continue; else ++t; }
				else if(pn[pos[1]] == 3) { if(t > 0) continue; else ++d; }
				else if(e != 0) { if(pn[pos[1] + GameBoard.ROW_STRIDE] == 1) e = 0; }
				if(pn[pos[2]] == 2) { if(d > 0) continue; else ++t; }
				else if(pn[pos[2]] == 3) { if(t > 0) continue; else ++d; }
				else if(e != 0) { if(pn[pos[2] + GameBoard.ROW_STRIDE] == 1) e = 0; }
				if(pn[pos[3]] == 2) { if(d > 0) continue; else ++t; }
				else if(pn[pos[3]] == 3) { if(t > 0) continue; else ++d; }
				else if(e != 0) { if(pn[pos[3] + GameBoard.ROW_STRIDE] == 1) e = 0; }
				// Own-only lines score: three with e set +100000, three otherwise +100, two with e
				// set +1000 if both end cells hold 1 else +100, anything else +t.
				if(d == 0){
					if(t == 3) total += e != 0 ? 100000 : 100;
					else if(t == 2 && e != 0) total += (pn[pos[0]] == 1 && pn[pos[3]] == 1) ? 1000 : 100;
					else total += t;
				}
				else if(t == 0){
					// Four opponent stones ends the evaluation: with 5 moves left it returns
					// -10000005, with 2 left -10000002.
					if(d == 4) return -10000000 - board.remainingMoves();
					else if(d == 3) total -= e != 0 ? 1000 : 100;
					else if(d == 2 && e != 0) total -= (pn[pos[0]] == 1 && pn[pos[3]] == 1) ? 100 : 10;
					else total -= d;
				}
			}
		} else {
			for(int i = 0; i < le; ++i){
				int[] pos = GameBoard.LINES[cuts[i]];
				int[] pn  = board.cells;
				int t = 0; int d = 0; int e = 1;
				if(pn[pos[0]] == 3) { t = 1; e = 1; }
				else if(pn[pos[0]] == 2) { d = +1; e = 1; }
				else if(pn[pos[0] + GameBoard.ROW_STRIDE] != 1) { d = 0; e = 1; }
				else { d = 0; e = 0; }
				if(pn[pos[1]] == 3) { if(d > 0) continue; else ++t; }
				else if(pn[pos[1]] == 2) { if(t > 0) continue; else ++d; }
				else if(e != 0) { if(pn[pos[1] + GameBoard.ROW_STRIDE] == 1) e = 0; }
				if(pn[pos[2]] == 3) { if(d > 0) continue; else ++t; }
				else if(pn[pos[2]] == 2) { if(t > 0) continue; else ++d; }
				else if(e != 0) { if(pn[pos[2] + GameBoard.ROW_STRIDE] == 1) e = 0; }
				if(pn[pos[3]] == 3) { if(d > 0) continue; else ++t; }
				else if(pn[pos[3]] == 2) { if(t > 0) continue; else ++d; }
				else if(e != 0) { if(pn[pos[3] + GameBoard.ROW_STRIDE] == 1) e = 0; }
				if(d == 0){
					if(t == 3) total += e != 0 ? 100000 : 100;
					else if(t == 2 && e != 0) total += (pn[pos[0]] == 1 && pn[pos[3]] == 1) ? 1000 : 100;
					else total += t;
				}
				else if(t == 0){
					if(d == 4) return -10000000 - board.remainingMoves();
					else if(d == 3) total -= e != 0 ? 1000 : 100;
					else if(d == 2 && e != 0) total -= (pn[pos[0]] == 1 && pn[pos[3]] == 1) ? 100 : 10;
					else total -= d;
				}
			}
		}
		return total;
	}

	private static int compareByScore(int[] a, int[] b) {
		return a[1] - b[1];
	}

	/**
	 * Clamps the level to 1..10, so level 0 gives 980 and level 12 gives 1900.
	 */
	public static int thinkTimeMillis(int level){
		int[] times = new int[]{980, 1050, 1150, 1250, 1350, 1450, 1560, 1670, 1780, 1900};
		int idx = level - 1;
		if(idx < 0) idx = 0;
		if(idx >= 10) idx = 9;
		return times[idx];
	}

	/**
	 * alpha and best act as the lower and upper bounds; the maximizer raises alpha, the minimizer
	 * lowers best, and side fixes which player maximizes.
	 */
	private int search(boolean isTop, int side, GameBoard board, int depth, int alpha, int best, int mode) {
		if (depth == 0) {
			++leafNodes;
			// evaluate scores for the player to move, so the value is negated when that is not
			// side.
			return board.turn == side ? evaluate(board) : -evaluate(board);
		}
		if (board.remainingMoves() == 0) {
			++leafNodes;
			return board.turn == side ? evaluate(board) : -evaluate(board);
		}
		int ncuts = candidates.length;
		for (int i = 0; i < ncuts; ++i) {
			int[] src = board.lineCounts(candidates[i]);
			// A candidate line with four in either count is terminal and is scored without
			// expanding.
			if (src[0] == 4 || src[1] == 4) {
				++leafNodes;
				return board.turn == side ? evaluate(board) : -evaluate(board);
			}
		}
		int[] pieces = board.legalMoves();
		int np = pieces.length;
		// Above depth 2, moves are sorted ascending by evaluate after playing them, so the
		// lowest-scoring positions are searched first to tighten cutoffs sooner.
		if (depth > 2) {
			ArrayList<int[]> pairs = sortBuffer;
			pairs.clear();
			for (int i = 0; i < np; ++i) {
				int piece = pieces[i];
				board.play(piece);
				int score = evaluate(board);
				board.undo();
				pairs.add(new int[]{piece, score});
			}
			Collections.sort(pairs, SCORE_ORDER);
			for (int i = 0; i < np; ++i)
				pieces[i] = pairs.get(i)[0];
		}
		boolean maxim = board.turn == side;
		int ab = maxim ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		int piece = -1;
		int bestPiece = -1;
		expandedNodes += np;
		for (int i = 0; i < np; ++i) {
			piece = pieces[i];
			board.play(piece);
			int score = search(false, side, board, depth - 1, alpha, best, mode);
			board.undo();
			if (isTop && listener != null)
				listener.onProgress(piece, score, bestPiece, ab, (int)((double)(i + 1) / np * 100.0));
			if (maxim) {
				// In sure-win mode (1) the first score favorable to the mover ends the loop.
				if (mode == 1 && score > 0) { ab = score; bestPiece = piece; break; }
				else if (score > ab || score == ab && Math.random() < 0.3) {
					ab = score; alpha = ab; bestPiece = piece;
				}
				// Cutoff: once the maximizer's value exceeds the minimizer's bound, the remaining
				// moves cannot change the parent's choice.
				if (ab > best) break;
			} else {
				if (mode == 1 && score < 0) { ab = score; bestPiece = piece; break; }
				else if (score < ab || score == ab && Math.random() < 0.3) {
					ab = score; best = ab; bestPiece = piece;
				}
				if (ab < alpha) break;
			}
			// 中断時は直前に調べた手を採用する
			if (stopRequested) { ab = score; bestPiece = piece; break; }
		}
		// With no legal moves bestPiece stays -1, and ab stays at Integer.MIN_VALUE or MAX_VALUE.
		if (isTop) bestMove = bestPiece;
		return ab;
	}

	@Override
	public boolean isHuman() {
		return false;
	}

	@Override
	public boolean isComputer() {
		return true;
	}

	@Override
	public void stop() {
		stopRequested = true;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public void setListener(SearchListener l) {
		listener = l;
	}

	/**
	 * Returns null when no moves remain or the chosen move is not legal.
	 */
	public Integer chooseMove(GameBoard board) {
		if(board.remainingMoves() == 0) return null;
		bestMove = -1;
		expandedNodes = 0;
		leafNodes = 0;
		int leftPieceBefore = board.remainingMoves();
		int depth;
		int mode = 0;
		// Exhaustive mode (2) searches every remaining move with no early win exit; sure-win mode
		// (1) also goes to full depth but stops at the first winning line.
		if(leftPieceBefore <= exhaustiveLimit){
			depth = leftPieceBefore;
			mode = 2;
		} else if(leftPieceBefore <= sureWinLimit){
			depth = leftPieceBefore;
			mode = 1;
		} else {
			// The count is an int, so this holds for 33 or fewer moves left, which use midDepths.
			if(leftPieceBefore < 33.6){
				depth = pickRandom(midDepths);
			} else {
				depth = pickRandom(earlyDepths);
			}
		}
		ArrayList<Integer> cuts = new ArrayList<Integer>();
		for(int i = 0; i < GameBoard.LINES.length; ++i){
			int[] v = board.lineCounts(i);
			int t = v[0], d = v[1];
			// Keeps only lines with a zero in either count, since lines with both nonzero are
			// skipped by evaluate anyway.
			if(t == 0 || d == 0) cuts.add(i);
		}
		candidates = new int[cuts.size()];
		for(int i = 0; i < cuts.size(); ++i) candidates[i] = cuts.get(i);
		if(depth == 0){
			// 探索深さ0ならランダムに打つ
			int[] moves = board.legalMoves();
			int n = moves.length;
			int idx = (int)(Math.random() * n);
			// Guards the index against falling past the end; it is reset to 0.
			if(idx >= n) idx = 0;
			bestMove = moves[idx];
			stopRequested = false;
			if(listener != null) listener.onProgress(bestMove, 0, bestMove, 0, 100);
		} else {
			stopRequested = false;
			search(true, board.currentTurn(), board, depth, Integer.MIN_VALUE, Integer.MAX_VALUE, mode);
			// Cleared again so that a stop which arrived during this search does not cut the next
			// one short.
			stopRequested = false;
			totalExpanded += expandedNodes;
			totalLeaves += leafNodes;
		}
		// Catches the -1 left when search found no move.
		if(!board.isLegal(bestMove)) return null;
		return bestMove;
	}
}
