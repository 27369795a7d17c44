/*
 * Checks GameBoard's rules: four in a row in each direction wins, a full board without four is a
 * draw, a full column takes no more pieces, and undo and the copy constructor keep separate state.
 * Boards are built by playing columns in turn from a board where player 1 moves first.
 */
package game.search;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameBoardTest {

	/** Plays the columns in turn, from a board where player 1 moves first. */
	public static final int[] DRAW = {4, 3, 6, 0, 1, 4, 5, 5, 1, 1, 5, 0, 1, 6, 0, 1, 5, 5, 1, 0, 4, 6, 3, 2, 6, 6, 0, 4, 6, 5, 2, 0, 4, 2, 4, 2, 2, 2, 3, 3, 3, 3};

	/**
	 * Shared with SearchPlayerTest to build positions from column lists.
	 */
	static GameBoard play(int... columns) {
		GameBoard board = new GameBoard(2);
		for(int column : columns) board.play(board.dropCell(column));
		return board;
	}

	@Test
	public void fourInEachDirectionWins() {
		// winner gives 1 for player 1 and -1 for player 2.
		assertEquals(1, play(0, 0, 1, 1, 2, 2, 3).winner());           // across the bottom row
		assertEquals(-1, play(0, 1, 0, 1, 0, 1, 2, 1).winner());       // up column 1
		assertEquals(1, play(0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3).winner()); // rising to the right
		assertEquals(1, play(6, 5, 5, 4, 4, 3, 4, 3, 3, 0, 3).winner()); // rising to the left
		// Unfinished games give winner 9; six moves leave 36 of the 42 cells.
		GameBoard board = play(0, 0, 1, 1, 2, 2);
		assertFalse(board.isOver());
		assertEquals(9, board.winner());
		assertEquals(36, board.remainingMoves());
	}

	@Test
	public void fullBoardWithoutFourIsDraw() {
		// DRAW fills all 42 cells with no four: winner 0 and no legal move.
		GameBoard board = play(DRAW);
		assertEquals(0, board.remainingMoves());
		assertEquals(0, board.winner());
		assertEquals(0, board.legalMoves().length);
	}

	@Test
	public void fullColumnTakesNoMoreAndUndoRestores() {
		// Six pieces fill column 3, so dropCell gives -1 and six legal moves remain, one for each
		// other column.
		GameBoard board = play(3, 3, 3, 3, 3, 3);
		assertEquals(-1, board.dropCell(3));
		assertEquals(6, board.legalMoves().length);
		assertFalse(board.isLegal(GameBoard.cellAt(3, 0)));
		int top = board.topMove();
		// Rows count from the top, so the last piece in a full column sits in row 0.
		assertEquals(0, GameBoard.rowOf(top));
		assertEquals(3, GameBoard.columnOf(top));
		assertEquals(3, board.turnAfterMove());
		// Undoing the sixth move frees the top cell again and leaves the undo stack at 5.
		board.undo();
		assertEquals(top, board.dropCell(3));
		assertTrue(board.isLegal(top));
		assertEquals(3, board.currentTurn());
		assertEquals(5, board.undoSp);
		// The copy has its own cells and undo stack: undoing it leaves the board's cell at column
		// 3, row 1 holding piece 2, while the copy's returns to 1, the empty value.
		GameBoard copy = new GameBoard(board);
		copy.undo();
		assertEquals(5, board.undoSp);
		assertEquals(2, board.cells[GameBoard.cellAt(3, 1)]);
		assertEquals(1, copy.cells[GameBoard.cellAt(3, 1)]);
	}
}
