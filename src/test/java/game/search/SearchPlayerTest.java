package game.search;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearchPlayerTest {

	@Test
	public void takesTheWinningMove() {
		// Player 1 has three across the bottom; it is player 1's turn.
		GameBoard board = GameBoardTest.play(0, 0, 1, 1, 2, 6);
		int move = SearchPlayer.forLevel("cpu", 5).chooseMove(board);
		assertEquals(GameBoard.cellAt(3, 5), move);
	}

	@Test
	public void blocksTheOpponentsFour() {
		// Player 1 has three up column 4; player 2 must block on top of them.
		GameBoard board = GameBoardTest.play(4, 0, 4, 6, 4);
		int move = SearchPlayer.forLevel("cpu", 5).chooseMove(board);
		assertEquals(GameBoard.cellAt(4, 2), move);
	}

	@Test
	public void finishedBoardGivesNoMove() {
		GameBoard board = GameBoardTest.play(GameBoardTest.DRAW);
		assertNull(SearchPlayer.forLevel("cpu", 1).chooseMove(board));
	}
}
