package game.search;

/**
 * 盤面: 7 columns by 6 rows, row 0 at the top. Cell = row * ROW_STRIDE + column; the column at
 * index 7 of each stride and the cells below the bottom row are border cells, never 1, so a read
 * one ROW_STRIDE below the bottom row sees a filled cell.
 * Cell values: 1 empty, 2 player 1 (yellow), 3 player 2 (red).
 */
public class GameBoard {

	public static final int COLUMNS = 7;
	public static final int ROWS = 6;
	public static final int ROW_STRIDE = 8;
	public static final int firstCell = 0;
	public static final int lastCell = (ROWS - 1) * ROW_STRIDE + COLUMNS - 1;
	private static final int BORDER = 0;
	private static final int EMPTY = 1;

	/** Every line of four cells, ends first and last. */
	public static final int[][] LINES = createLines();

	public final int[] cells = new int[65];
	/** The side to move, 2 or 3. */
	public int turn;
	public final int[] undoStack = new int[ROWS * COLUMNS];
	public int undoSp = 0;

	public GameBoard(int firstTurn) {
		for(int i = 0; i < cells.length; ++i)
			cells[i] = (i <= lastCell && columnOf(i) < COLUMNS) ? EMPTY : BORDER;
		turn = firstTurn;
	}

	public GameBoard(GameBoard src) {
		System.arraycopy(src.cells, 0, cells, 0, cells.length);
		System.arraycopy(src.undoStack, 0, undoStack, 0, undoStack.length);
		turn = src.turn;
		undoSp = src.undoSp;
	}

	private static int[][] createLines() {
		// {column step, row step}: right, down, down-right, down-left
		int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {-1, 1}};
		int[][] lines = new int[69][];
		int n = 0;
		for(int[] d : dirs)
			for(int y = 0; y < ROWS; ++y)
				for(int x = 0; x < COLUMNS; ++x){
					int ex = x + 3 * d[0], ey = y + 3 * d[1];
					if(ex < 0 || ex >= COLUMNS || ey >= ROWS) continue;
					int[] line = new int[4];
					for(int k = 0; k < 4; ++k) line[k] = cellAt(x + k * d[0], y + k * d[1]);
					lines[n++] = line;
				}
		return lines;
	}

	public static int cellAt(int column, int row) {
		return firstCell + row * ROW_STRIDE + column;
	}

	public static int columnOf(int cell) {
		return (cell - firstCell) % ROW_STRIDE;
	}

	public static int rowOf(int cell) {
		return (cell - firstCell) / ROW_STRIDE;
	}

	/** Places the side to move on the cell and passes the turn. */
	public void play(int cell) {
		cells[cell] = turn;
		undoStack[undoSp++] = cell;
		turn = 5 - turn;
	}

	public void undo() {
		cells[undoStack[--undoSp]] = EMPTY;
		turn = 5 - turn;
	}

	/** The last move played, -1 when there is none. */
	public int topMove() {
		return undoSp > 0 ? undoStack[undoSp - 1] : -1;
	}

	/** The side that made the top move. */
	public int turnAfterMove() {
		return 5 - turn;
	}

	public int currentTurn() {
		return turn;
	}

	/** The cell a piece dropped in the column lands on, -1 when the column is full. */
	public int dropCell(int column) {
		if(column < 0 || column >= COLUMNS) return -1;
		for(int y = ROWS - 1; y >= 0; --y)
			if(cells[cellAt(column, y)] == EMPTY) return cellAt(column, y);
		return -1;
	}

	public int[] legalMoves() {
		int[] moves = new int[COLUMNS];
		int n = 0;
		for(int x = 0; x < COLUMNS; ++x){
			int cell = dropCell(x);
			if(cell >= 0) moves[n++] = cell;
		}
		return java.util.Arrays.copyOf(moves, n);
	}

	public boolean isLegal(int cell) {
		return cell >= firstCell && cell <= lastCell && cells[cell] == EMPTY
				&& cells[cell + ROW_STRIDE] != EMPTY;
	}

	public int remainingMoves() {
		return ROWS * COLUMNS - undoSp;
	}

	/** {pieces of 2, pieces of 3} on line i */
	public int[] lineCounts(int i) {
		int[] count = new int[2];
		for(int cell : LINES[i]){
			if(cells[cell] == 2) ++count[0];
			else if(cells[cell] == 3) ++count[1];
		}
		return count;
	}

	/** 1 player 1 won, -1 player 2 won, 0 a draw, 9 while not over */
	public int winner() {
		for(int i = 0; i < LINES.length; ++i){
			int[] count = lineCounts(i);
			if(count[0] == 4) return 1;
			if(count[1] == 4) return -1;
		}
		return remainingMoves() == 0 ? 0 : 9;
	}

	public boolean isOver() {
		return winner() != 9;
	}
}
