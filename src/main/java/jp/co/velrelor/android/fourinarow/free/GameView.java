/*
 * Draws a seven-by-six disk-drop board and two side status panels as a custom Android view, with
 * the current game state set from outside through setters. onMeasure derives the board, grid,
 * panel, progress bar and message rectangles from the view size and sets sized. startGame resets
 * all display state, drops cached bitmaps and sets started, and nothing draws until both flags are
 * set. onDraw layers a cached board-back image, then the disks and highlights, then a cached
 * board-front frame, so disks appear inside the holes. Each cached bitmap is built lazily on first
 * draw from resources scaled to the current cell size, and recycleBitmaps frees them and clears
 * started.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.settings.CommonUtil;

import game.search.GameBoard;

import java.util.Arrays;

public class GameView extends View {
	/**
	 * Shared decode options: inScaled false keeps resources at their stored pixel size instead of
	 * density-scaling them, so loadScaledBitmap resizes once to exact target dimensions, and
	 * ARGB_8888 keeps the alpha channel of disk and hole images.
	 */
	private static final Options decodeOptions = new Options();
	static {
		decodeOptions.inScaled              = false;
		decodeOptions.inPreferredConfig     = Config.ARGB_8888;
	}
	
	/**
	 * Set by onMeasure once a non-zero size has produced the layout rectangles; every drawing and
	 * bitmap method returns early while it is false.
	 */
	private boolean sized;
	/**
	 * Set by startGame and cleared by recycleBitmaps; together with sized it gates drawing, bitmap
	 * creation and getCellAt.
	 */
	private boolean started;

	/**
	 * boardRect bounds the board images in view pixels; gridRect is the 7 by 6 cell area inside
	 * it, inset by the board margin on each side.
	 */
	private final Rect   boardRect  = new Rect();
	private final Rect   gridRect   = new Rect();
	/**
	 * Side of one grid cell in pixels; disks, hole images and all cell positions scale from it.
	 */
	private int cellSize            = 0;
	
	private final RectF  leftPanel  = new RectF();
	private final RectF  rightPanel = new RectF();
	private final RectF  leftBar    = new RectF();
	private final RectF  rightBar   = new RectF();
	private final RectF  messageBox = new RectF();
	
	private String leftName         = null;
	private String rightName        = null;
	/**
	 * A null score hides the points text in that panel.
	 */
	private Integer leftScore       = null;
	private Integer rightScore      = null;
	/**
	 * 2 marks the left (yellow) side's turn and 3 the right (red) side's; other values highlight
	 * neither panel.
	 */
	private int     turn            = 1;
	/**
	 * Percentage shown in the active side's progress bar; -1 hides the bar and 0 shows it empty.
	 */
	private int     progress        = 0;
	/**
	 * Both counts must be zero or more for the corner badges to be drawn; clearCounts sets them to
	 * -1.
	 */
	private int     leftCount       = 0;
	private int     rightCount      = 0;
	private int     hoverPlayer;
	/**
	 * Board index of the translucent preview disk drawn above the grid, or -1 for none.
	 */
	private int     hoverCell       = -1;
	/**
	 * Position in cell units, not pixels, relative to the grid's top-left corner; onDraw
	 * multiplies it by cellSize.
	 */
	private PointF  dragPoint       = null;
	/**
	 * Column shaded across the full grid height, or a negative value for none.
	 */
	private int     prepareMoveX;
	
	/**
	 * Per-cell state read from GameBoard.firstCell to GameBoard.lastCell: 2 draws a yellow disk, 3
	 * a red one and other values nothing; resetCells fills it with 1.
	 */
	private final int[]  cells      = new int[65];
	private int[] highlightCells    = null;
	/**
	 * Highlight circle radius in 800ths of a cell.
	 */
	private int   highlightRadius   = 0;

	private String  message         = null;
	private String  messageLine1    = null;
	private String  messageLine2    = null;
	private String  messageLine3    = null;
	/**
	 * Alpha from 0 to 255 applied to the message box, its border and its text.
	 */
	private int     messageAlpha    = 0;

	/**
	 * viewHeight ends as the height passed to setMeasuredDimension, not the raw measured height.
	 */
	private int     viewWidth;
	private int     viewHeight;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sized = false;
		started = false;

		setFocusable(true);
	}

	// Cache
	private Bitmap boardBackCache   = null;
	/**
	 * Caches built on first use in onDraw and released by recycleBitmaps; a null field means the
	 * bitmap is rebuilt on the next draw.
	 */
	private Bitmap boardFrontCache  = null;
	private Bitmap yellowBadge      = null;
	private Bitmap redBadge         = null;
	private Bitmap yellowDisk       = null;
	private Bitmap redDisk          = null;
	
	// Reused Paint objects
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * drawPaint and tempRect are shared by every onDraw call so it creates no Paint or RectF per
	 * frame; settings left by one drawing section carry into the next unless reset.
	 */
	private final Paint drawPaint = new Paint();
	private final RectF tempRect = new RectF();

	/**
	 * Returns a new bitmap of exactly dstWidth by dstHeight, either filter-scaled or a mutable
	 * copy; the decoded source is recycled in both branches, so the caller owns only the result
	 * and must recycle it. Returns null before sizing and start.
	 */
	private Bitmap loadScaledBitmap(int resId, int dstWidth, int dstHeight) {
		Bitmap src;
		Bitmap dst;

		if (!sized || !started) {
			return null;
		}

		src = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
		if (src.getWidth() != dstWidth || src.getHeight() != dstHeight) {
			dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
			src.recycle();
		} else {
			// Same size: copy so the result is mutable and separate from the source recycled on
			// the next line.
			dst = src.copy(src.getConfig(), true);
			src.recycle();
		}

		return dst;
	}

	/**
	 * Value 1 draws nothing in onDraw, since only 2 and 3 produce disks.
	 */
	public void resetCells() {
		Arrays.fill(cells, 1);
	}
	
	public void clearHoverCell() {
		hoverCell = -1;
	}
	
	public void clearMessage() {
		message = null;
		messageLine1 = null;
		messageLine2 = null;
		messageLine3 = null;
	}
	
	public void clearDragPoint() {
		dragPoint = null;
	}
	
	public void clearPrepareMoveX() {
		prepareMoveX = -1;
	}
	
	public void clearProgress() {
		progress = -1;
	}
	
	public void resetTurn() {
		turn = 1;
	}
	
	/**
	 * Returns the live array, not a copy, so writes by the caller show on the next draw.
	 */
	public int[] getCell() {
		return cells;
	}
	
	public void clearCounts() {
		leftCount = -1;
		rightCount = -1;
	}
	
	public void clearHighlights() {
		highlightCells = null;
	}
	
	/**
	 * Renders the hole backs into a transparent board-sized bitmap, one image per cell at one
	 * pixel larger than a cell.
	 */
	public Bitmap createBoardBackBitmap() {
		Bitmap back, disk;

		if (!sized || !started) {
			return null;
		}
		back = Bitmap.createBitmap(boardRect.width(), boardRect.height(), Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		
		disk = loadScaledBitmap(R.drawable.board_hole_back, cellSize + 1, cellSize + 1);
		
		// Grid offset inside the board bitmap; it equals the board margin.
		int left = gridRect.left - boardRect.left;
		int top = gridRect.top - boardRect.top;
		
		// Holes are shifted toward the centre: columns 0 to 2 move right by 8% of a cell and 4 to
		// 6 left, rows 0 to 2 move down by 2% and rows 4 and 5 up, while column 3 and row 3 stay
		// put. With cellSize 100, cell (0,0) lands at left+8, top+2 and cell (6,5) at left+592,
		// top+498.
		final float Z = cellSize * .08f;
		final float LZ = .25f * Z;
		float zx, zy;
		
		for(int x = 0; x < 7; x++) {
			for(int y = 0; y < 6; y++) {
				zx = .0f;
				zy = .0f;
				
				if (x < 3) {
					zx = Z;
				}
				else if (x > 3) {
					zx = -Z;
				}
				
				if (y < 3) {
					zy = LZ;
				}
				else if (y > 3) {
					zy = -LZ;
				}

				canvas.drawBitmap(disk, left + cellSize * x + zx, top + cellSize * y + zy, bitmapPaint);
			}
		}
		
		disk.recycle();
		return back;
	}
	
	/**
	 * Renders the board frame, edge strips and corners around the grid plus a hole-front image on
	 * every cell, then the app name, into a transparent board-sized bitmap that onDraw paints over
	 * the disks.
	 */
	public Bitmap createBoardFrontBitmap() {
		Bitmap front, edge_t, edge_l, edge_lt, edge_lb,  edge_r, edge_rt, edge_rb, edge_b, disk;

		if (!sized || !started) {
			return null;
		}
		front = Bitmap.createBitmap(boardRect.width(), boardRect.height(), Config.ARGB_8888);
		Canvas canvas = new Canvas(front);
		
		int left = gridRect.left - boardRect.left;
		int top = gridRect.top - boardRect.top;
		// Edge thickness is 80% of the margin, so the frame stays inside it; a margin of 54 gives
		// 43.
		int e_size = (int)(.8f * left);
		
		edge_t  = loadScaledBitmap(R.drawable.board_edge_t,  cellSize, e_size);
		edge_b  = loadScaledBitmap(R.drawable.board_edge_b,  cellSize, e_size);
		edge_lt = loadScaledBitmap(R.drawable.board_edge_lt, e_size, e_size);
		edge_l  = loadScaledBitmap(R.drawable.board_edge_l,  e_size, cellSize);
		edge_lb = loadScaledBitmap(R.drawable.board_edge_lb, e_size, e_size);
		edge_rt = loadScaledBitmap(R.drawable.board_edge_rt, e_size, e_size);
		edge_r  = loadScaledBitmap(R.drawable.board_edge_r,  e_size, cellSize);
		edge_rb = loadScaledBitmap(R.drawable.board_edge_rb, e_size, e_size);
		disk    = loadScaledBitmap(R.drawable.board_hole_front, cellSize, cellSize);
		
		for(int x = 0; x < 7; x++) {
			for(int y = 0; y < 6; y++) {
				// Top and bottom strips go on rows 0 and 5 of each column, side strips on columns
				// 0 and 6 of each row, and corners where both apply, all placed just outside the
				// grid.
				if (y == 0) {
					canvas.drawBitmap(edge_t, left + cellSize * x, top + cellSize * y - edge_t.getHeight(), bitmapPaint);
				}
				else if (y == 5) {
					canvas.drawBitmap(edge_b, left + cellSize * x, top + cellSize * y + cellSize, bitmapPaint);
				}
				if (x == 0) {
					canvas.drawBitmap(edge_l, left + cellSize * x - edge_l.getWidth(), top + cellSize * y, bitmapPaint);
					
					if (y == 0) {
						canvas.drawBitmap(edge_lt, left + cellSize * x - edge_lt.getWidth(), top + cellSize * y - edge_lt.getHeight(), bitmapPaint);
					}
					else if (y == 5) {
						canvas.drawBitmap(edge_lb, left + cellSize * x - edge_lt.getWidth(), top + cellSize * y + cellSize, bitmapPaint);
					}
				}
				if (x == 6) {
					canvas.drawBitmap(edge_r, left + cellSize * x + cellSize, top + cellSize * y, bitmapPaint);
					
					if (y == 0) {
						canvas.drawBitmap(edge_rt, left + cellSize * x + cellSize, top + cellSize * y - edge_rt.getHeight(), bitmapPaint);
					}
					else if (y == 5) {
						canvas.drawBitmap(edge_rb, left + cellSize * x + cellSize, top + cellSize * y + cellSize, bitmapPaint);
					}
				}
				canvas.drawBitmap(disk, left + cellSize * x, top + cellSize * y, bitmapPaint);
			}
		}
		
		// recycle
		edge_t.recycle();
		// Source images are no longer needed once drawn; the front bitmap holds the pixels.
		edge_b.recycle();
		edge_l.recycle();
		edge_lt.recycle();
		edge_lb.recycle();
		edge_r.recycle();
		edge_rt.recycle();
		edge_rb.recycle();
		disk.recycle();

		// App name in half-transparent white, right-aligned on the grid's right edge below the
		// grid, sized from the margin (top equals it here). With a margin of 54, text size is
		// about 19 and the baseline about 35 below the grid.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(.36f * top);
		p.setColor(0x7FFFFFFF);
		p.setStyle(Style.FILL_AND_STROKE);
		p.setStrokeWidth(0.f);
		p.setTextScaleX(1.40f);
		p.setTextAlign(Align.RIGHT);
		p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		canvas.drawText(CommonUtil.getAppName(getContext()).toUpperCase(), left + cellSize * 7, top + cellSize * 6 + .64f * top, p);

		return front;
	}
	
	/**
	 * Badge side is 30% of the panel width capped at 1.2 times the panel height: a 500 by 200
	 * panel gives 150, a 500 by 100 panel gives 120.
	 */
	public Bitmap createYellowBadge() {
		int size;
		
		if (!sized || !started) {
			return null;
		}
		size = (int)(.3f * leftPanel.width());
		if (size > 1.2f * leftPanel.height()) {
			size = (int)(1.2f * leftPanel.height());
		}
		return loadScaledBitmap(R.drawable.disk_yellow, size, size);
	}

	/**
	 * One cell square, so a disk fills a grid cell when drawn at the cell's top-left corner.
	 */
	public Bitmap createYellowDisk() {
		if (!sized || !started) {
			return null;
		}
		return loadScaledBitmap(R.drawable.disk_yellow, cellSize, cellSize);
	}
	
	public Bitmap createRedBadge() {
		int size;
		
		if (!sized || !started) {
			return null;
		}
		size = (int)(.3f * rightPanel.width());
		if (size > 1.2f * rightPanel.height()) {
			size = (int)(1.2f * rightPanel.height());
		}
		return loadScaledBitmap(R.drawable.disk_red, size, size);
	}
	
	public Bitmap createRedDisk() {
		if (!sized || !started) {
			return null;
		}
		return loadScaledBitmap(R.drawable.disk_red, cellSize, cellSize);
	}

	/**
	 * Paints back to front: board back, side panels, turn frame and progress bar, names and
	 * scores, count badges, hover preview, column shading, dragged disk, placed disks, highlight
	 * circles, board front, then the message box.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!sized || !started) {
			return;
		}

		// Reuse paint object
		Paint p = drawPaint;
		
		int left = gridRect.left;
		int top = gridRect.top;
		
		final RectF rf = tempRect;
		final RectF leftBar = this.leftBar;
		final RectF rightBar = this.rightBar;
		
		// Board
		if (boardBackCache == null) {
			boardBackCache = createBoardBackBitmap();
		}
		canvas.drawBitmap(boardBackCache, boardRect.left, boardRect.top, bitmapPaint);

		// Left Right
		if (yellowBadge == null) {
			yellowBadge = createYellowBadge();
		}
		if (redBadge == null) {
			redBadge = createRedBadge();
		}

		p.setAntiAlias(true);
		p.setColor(0x33999999);
		p.setStyle(Style.FILL_AND_STROKE);
		canvas.drawRoundRect(leftPanel, 4f, 4f, p);
		canvas.drawRoundRect(rightPanel, 4f, 4f, p);
		
		p.setColor(0xFFAAAAAA);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(1.0f);
		canvas.drawRoundRect(leftPanel, 4f, 4f, p);
		canvas.drawRoundRect(rightPanel, 4f, 4f, p);
		
		// The active side gets a brighter frame and, when progress is 0 or more, a dark bar; a
		// positive value fills that share with a lighter top 40% band. With a 200-pixel bar and
		// progress 50, the fill is 100 pixels wide.
		if (turn == 2) {
			p.setColor(0xFFAABB00);
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(2f);
			canvas.drawRoundRect(leftPanel, 4f, 4f, p);
			
			if (progress >= 0) {
				p.setColor(0xFF222222);
				p.setStyle(Style.FILL_AND_STROKE);
				canvas.drawRect(leftBar, p);
				
				if (progress > 0) {
					rf.set(leftBar.left, leftBar.top, leftBar.left + leftBar.width() * progress / 100f, leftBar.bottom);
					p.setColor(0xFFAAAA00);
					canvas.drawRect(rf, p);
					rf.bottom = leftBar.top + leftBar.height() * .4f;
					p.setColor(0xFFBBBB00);
					canvas.drawRect(rf, p);
				}
			}
		}
		else if (turn == 3) {
			p.setColor(0xFFAABB00);
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(2f);
			canvas.drawRoundRect(rightPanel, 4f, 4f, p);
			
			if (progress >= 0) {
				p.setColor(0xFF222222);
				p.setStyle(Style.FILL_AND_STROKE);
				canvas.drawRect(rightBar, p);
				
				if (progress > 0) {
					rf.set(rightBar.left, rightBar.top, rightBar.left + rightBar.width() * progress / 100f, rightBar.bottom);
					p.setColor(0xFFAAAA00);
					canvas.drawRect(rf, p);
					rf.bottom = rightBar.top + rightBar.height() * .4f;
					p.setColor(0xFFBBBB00);
					canvas.drawRect(rf, p);
				}
			}
		}
		
		// Names are drawn only when both are set; each score is drawn only when non-null, to the
		// right of its name.
		if (leftName != null && rightName != null) {
			p.setTextSize(.10f * leftPanel.width());
			p.setTextAlign(Align.LEFT);
			p.setColor(0xFFEEEEEE);
			p.setStyle(Style.FILL_AND_STROKE);
			p.setStrokeWidth(.5f);
			canvas.drawText(leftName, leftPanel.left + leftPanel.width() * .30f, leftPanel.top + leftPanel.height() * .45f, p);
			canvas.drawText(rightName, rightPanel.left + rightPanel.width() * .06f, rightPanel.top + rightPanel.height() * .45f, p);
			
			if(leftScore != null) {
				p.setTextSize(.075f * leftPanel.width());
				p.setTextAlign(Align.LEFT);
				canvas.drawText(leftScore + " pts.", leftPanel.left + leftPanel.width() * .64f, leftPanel.top + leftPanel.height() * .45f, p);
			}
			if(rightScore != null) {
				p.setTextSize(.075f * rightPanel.width());
				canvas.drawText(rightScore + " pts.", rightPanel.left + rightPanel.width() * .4f, rightPanel.top + rightPanel.height() * .45f, p);
			}
		}
		
		// Badges sit in the view's top corners with the count centred at 65% of badge height; text
		// size follows the yellow badge width for both.
		if (leftCount >= 0 && rightCount >= 0) {
			canvas.drawBitmap(yellowBadge, 0, 0, bitmapPaint);
			canvas.drawBitmap(redBadge, viewWidth - redBadge.getWidth(), 0, bitmapPaint);
			p.setTextSize(.45f * yellowBadge.getWidth());
			p.setStyle(Style.FILL_AND_STROKE);
			p.setTextAlign(Align.CENTER);
			p.setStrokeWidth(.5f);
			p.setColor(0xFF000000);
			canvas.drawText(String.format("%d", leftCount), .5f * yellowBadge.getWidth(), .65f * yellowBadge.getHeight(), p);
			p.setColor(0xFFEEEEEE);
			canvas.drawText(String.format("%d", rightCount), viewWidth - .5f * redBadge.getWidth(), .65f * redBadge.getHeight(), p);
		}
		// Disks
		if (yellowDisk == null) {
			yellowDisk = createYellowDisk();
		}
		if (redDisk == null) {
			redDisk = createRedDisk();
		}
		
		float width = this.cellSize;
		
		// Preview disk one cell above the grid in the hovered column at alpha 100, then alpha
		// returns to 255 so later draws are opaque; player 2 shows yellow, any other value red.
		if (hoverCell >= 0) {
			p.setStyle(Style.FILL_AND_STROKE);
			p.setAlpha(100);
			canvas.drawBitmap(
					hoverPlayer == 2 ? yellowDisk : redDisk,
					left + width * GameBoard.columnOf(hoverCell),
					top - width,
					p);
			p.setAlpha(255);
		}

		if (prepareMoveX >= 0) {
			p.setStyle(Style.FILL_AND_STROKE);
			p.setColor(0x33CCCCCC);
			rf.set(left + width * prepareMoveX, top, left + width * (prepareMoveX + 1), top + width * 6);
			canvas.drawRoundRect(rf, .0f, .0f, p);
		}
		
		// The dragged disk's colour follows the current turn: yellow for 2, red otherwise.
		if (dragPoint != null) {
			canvas.drawBitmap(
					turn == 2 ? yellowDisk : redDisk,
					left + width * dragPoint.x,
					top + width * dragPoint.y,
					bitmapPaint);
		}

		// 2 is a yellow disk, 3 a red one
		for (int i = GameBoard.firstCell; i <= GameBoard.lastCell; i++) {
			if (cells[i] == 2) {
				canvas.drawBitmap(
						yellowDisk,
						left + width * GameBoard.columnOf(i),
						top + width * GameBoard.rowOf(i),
						bitmapPaint);
			}
			else if (cells[i] == 3) {
				canvas.drawBitmap(
						redDisk,
						left + width * GameBoard.columnOf(i),
						top + width * GameBoard.rowOf(i),
						bitmapPaint);
			}
		}
		
		// Each highlight is a translucent blue circle centred on its cell; the radius uses integer
		// arithmetic, so cellSize 138 with highlightRadius 400 gives 138*400/800 = 69 pixels, half
		// a cell.
		if (highlightCells != null) {
			int x, y;
			
			p.setAntiAlias(true);
			p.setColor(0xBB0033FF);
			for (int i = 0; i < highlightCells.length; i++) {
				x = GameBoard.columnOf(highlightCells[i]);
				y = GameBoard.rowOf(highlightCells[i]);
				canvas.drawCircle(
						left + width * (x + .5f),
						top + width * (y + .5f),
						cellSize * highlightRadius / 800,
						p);
			}
		}
		
		// Board
		if (boardFrontCache == null) {
			boardFrontCache = createBoardFrontBitmap();
		}
		// Drawn after the disks and highlights, so the hole frames overlap them.
		canvas.drawBitmap(boardFrontCache, boardRect.left, boardRect.top, bitmapPaint);

		// messageAlpha is applied again after each setColor, because setColor replaces the paint's
		// alpha.
		if (message != null) {
			p.setAntiAlias(true);
			p.setColor(0xFF444444);
			p.setAlpha(messageAlpha);
			p.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRoundRect(messageBox, 8f, 8f, p);
			p.setColor(0xFFAABB00);
			p.setAlpha(messageAlpha);
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(2f);
			canvas.drawRoundRect(messageBox, 8f, 8f, p);

			p.setColor(0xFFFFFFFF);
			p.setAlpha(messageAlpha);
			p.setStrokeWidth(0.f);
			p.setStyle(Style.FILL_AND_STROKE);
			p.setTextAlign(Align.CENTER);
			p.setTextSize(.30f * messageBox.height());
			
			// Starts at 30% of the box height and shrinks by 10% per step until breakText fits the
			// whole heading into 80% of the box width.
			while (p.breakText(message, true, .8f * messageBox.width(), null) < message.length()) {
				p.setTextSize(p.getTextSize() * .9f);
			}
			
			float boxTop = messageBox.top;
			float cx = messageBox.centerX();
			float cy = messageBox.centerY();

			// Lines are used in order up to the first null, and any line after a null one is not
			// drawn. A heading alone is centred vertically; with more lines the heading moves up
			// and the lines use a smaller size starting at 10% of box height, shrunk until every
			// shown line fits.
			if (messageLine1 == null) {
				canvas.drawText(message, cx, cy + .5f * p.getTextSize(), p);
			}
			else if (messageLine2 == null) {
				canvas.drawText(message, cx, cy, p);
				
				p.setTextSize(.10f * messageBox.height());
				while (p.breakText(messageLine1, true, .8f * messageBox.width(), null) < messageLine1.length()) {
					p.setTextSize(p.getTextSize() * .9f);
				}
				canvas.drawText(messageLine1, cx, cy + 2.5f * p.getTextSize(), p);
			}
			else if (messageLine3 == null) {
				// Heading baseline is halfway between box top and centre, plus half the text size.
				canvas.drawText(message, cx, .5f * (boxTop + cy + p.getTextSize()), p);

				p.setTextSize(.10f * messageBox.height());
				while (p.breakText(messageLine1, true, .8f * messageBox.width(), null) < messageLine1.length()
						|| p.breakText(messageLine2, true, .8f * messageBox.width(), null) < messageLine2.length()) {
					p.setTextSize(p.getTextSize() * .9f);
				}
				canvas.drawText(messageLine1, cx, cy + 1.5f * p.getTextSize(), p);
				canvas.drawText(messageLine2, cx, cy + 3.5f * p.getTextSize(), p);
			}
			else {
				canvas.drawText(message, cx, .5f * (boxTop + cy + p.getTextSize()), p);

				p.setTextSize(.10f * messageBox.height());
				while (p.breakText(messageLine1, true, .8f * messageBox.width(), null) < messageLine1.length()
						|| p.breakText(messageLine2, true, .8f * messageBox.width(), null) < messageLine2.length()
						|| p.breakText(messageLine3, true, .8f * messageBox.width(), null) < messageLine3.length()) {
					p.setTextSize(p.getTextSize() * .9f);
				}
				canvas.drawText(messageLine1, cx, cy + 1.0f * p.getTextSize(), p);
				canvas.drawText(messageLine2, cx, cy + 2.5f * p.getTextSize(), p);
				canvas.drawText(messageLine3, cx, cy + 4.0f * p.getTextSize(), p);
			}
		}
	}

	/**
	 * Reserves 50dp at the bottom, gives the panels a top band between 45dp and a fifth of the
	 * width, fits a square board below it, then trims the height. With width 1080, height 1920 and
	 * scaled density 3: viewHeight 1770, top 690 capped to 216, margin 54, cellSize 138, board
	 * from 262 to 1198, grid 54,316 to 1026,1144, measured height 1484.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// A zero size leaves sized false, so nothing is drawn or hit-tested.
		if (viewWidth <= 0 || viewHeight <= 0) {
			sized = false;
			return;
		}

		viewHeight -= dpToPx(50.f);
		int top = viewHeight - viewWidth;
		final int limit = viewWidth / 5;
		int minTop = dpToPx(45.f);

		if (top > limit) {
			top = limit;
		}
		if (top < minTop) {
			top = minTop;
		}
		// Board width is the smaller of the view width and the height left below the top band; the
		// bottom is set once cellSize is known.
		if (viewWidth < viewHeight - top) {
			boardRect.set(0, top, viewWidth, 0);
		}
		else {
			boardRect.set(0, top, viewHeight - top, 0);
		}
		int boardMargin = boardRect.width() / 20;
		// Integer division can leave up to 6 pixels unused at the grid's right: 972/7 gives 138,
		// covering 966.
		cellSize = (boardRect.width() - boardMargin * 2) / 7;
		boardRect.top += cellSize / 3;
		// Board height is two margins plus six rows of cells.
		boardRect.bottom = boardRect.top + (boardMargin * 2) + (cellSize * 6);
		gridRect.set(boardRect.left + boardMargin, boardRect.top + boardMargin, boardRect.right - boardMargin, boardRect.bottom - boardMargin);
		
		// Panels split the top band at the centre with small gaps; each bar spans half its panel's
		// width between 60% and 80% of its height.
		leftPanel.set(10f, 6f, viewWidth * .5f - 4f, top - 2f);
		rightPanel.set(viewWidth * .5f + 4f, 6f, viewWidth - 6f, top - 2f);
		
		leftBar.set(
				leftPanel.left + leftPanel.width() * .32f,
				leftPanel.top + leftPanel.height() * .60f,
				leftPanel.left + leftPanel.width() * .82f,
				leftPanel.top + leftPanel.height() * .80f);
		rightBar.set(
				rightPanel.left + rightPanel.width() * .08f,
				rightPanel.top + rightPanel.height() * .60f,
				rightPanel.left + rightPanel.width() * .58f,
				rightPanel.top + rightPanel.height() * .80f);
		// The board inset by 12% of its width on each side and 22% of its height at top and
		// bottom.
		messageBox.set(
				boardRect.left + boardRect.width() * .12f,
				boardRect.top + boardRect.height() * .22f,
				boardRect.right - boardRect.width() * .12f,
				boardRect.bottom - boardRect.height() * .22f);

		// Extra height below the board is halved, so the view ends midway between the board bottom
		// and the available height.
		if (viewHeight > boardRect.bottom) {
			viewHeight = (viewHeight + boardRect.bottom) / 2;
		}

		setMeasuredDimension(viewWidth, viewHeight);

		sized = true;
	}

	/**
	 * Frees each cached bitmap not already recycled and nulls its field so onDraw rebuilds it;
	 * clearing started stops all drawing until startGame runs again.
	 */
	public void recycleBitmaps() {
		if (boardBackCache != null && !boardBackCache.isRecycled()) {
			boardBackCache.recycle();
		}
		boardBackCache = null;
		
		if (boardFrontCache != null && !boardFrontCache.isRecycled()) {
			boardFrontCache.recycle();
		}
		boardFrontCache = null;

		if (yellowBadge != null && !yellowBadge.isRecycled()) {
			yellowBadge.recycle();
		}
		yellowBadge = null;

		if (redBadge != null && !redBadge.isRecycled()) {
			redBadge.recycle();
		}
		redBadge = null;
		
		if (yellowDisk != null && !yellowDisk.isRecycled()) {
			yellowDisk.recycle();
		}
		yellowDisk = null;

		if (redDisk != null && !redDisk.isRecycled()) {
			redDisk.recycle();
		}
		redDisk = null;

		
		started = false;
	}

	/**
	 * Uses scaledDensity, so the result also follows the font scale; adding .5 before truncating
	 * rounds to the nearest pixel, so 50dp at 3.0 gives 150.
	 */
	public int dpToPx(float dp) {
		return (int)(dp * getResources().getDisplayMetrics().scaledDensity + .5f); 
	}

	/**
	 * Caches are dropped first so they are rebuilt for the current size, then every display field
	 * returns to empty: scores null, turn 1, progress and counts -1, no drag, hover, shading,
	 * highlights or message, all cells 1.
	 */
	public void startGame(String left, String right) {
		recycleBitmaps();
		leftName = left;
		rightName = right;
		setScores(null, null);
		resetTurn();
		clearProgress();
		clearCounts();
		clearPrepareMoveX();
		clearDragPoint();
		resetCells();
		clearHighlights();
		clearMessage();
		clearHoverCell();
		started = true;
	}
	
	public void setPrepareMoveX(int value) {
		prepareMoveX = value;
	}
	
	public void setProgress(int percent) {
		progress = percent;
	}
	
	public void setTurn(int value) {
		turn = value;
	}
	
	/**
	 * cell is a board index given to GameBoard.columnOf, or negative to hide the preview.
	 */
	public void setHoverCell(int player, int cell) {
		hoverPlayer = player;
		hoverCell = cell;
	}
	
	public void setMessage(String text, String line1, String line2, String line3, int alpha) {
		message = text;
		messageLine1 = line1;
		messageLine2 = line2;
		messageLine3 = line3;
		messageAlpha = alpha;
	}
	
	/**
	 * In cell units from the grid's top-left: 2.5, -1 puts the disk's corner halfway across column
	 * 2, one row above the grid.
	 */
	public void setDragPoint(float x, float y) {
		dragPoint = new PointF(x, y);
	}
	
	public void setScores(Integer left, Integer right) {
		leftScore = left;
		rightScore = right;
	}
	
	/**
	 * A negative value hides both badges.
	 */
	public void setCounts(int leftValue, int rightValue) {
		leftCount = leftValue;
		rightCount = rightValue;
	}
	
	/**
	 * The array is kept by reference, not copied; a radius of 400 gives circles half a cell in
	 * radius.
	 */
	public void setHighlights(int[] highlights, int radius) {
		highlightCells = highlights;
		highlightRadius = radius;
	}
	
	/** Grid column and row under a view position */
	public int[] getCellAt(float ax, float ay) {
		// Returns column then row; floor keeps points left of or above the grid negative instead
		// of truncating to 0, and results past the grid are not clamped. With grid left 54 and
		// cellSize 138, x 300 gives column 1.
		if (!sized || !started) {
			return null;
		}
		ax -= gridRect.left;
		ay -= gridRect.top;
		return new int[] { (int) Math.floor(ax / cellSize), (int) Math.floor(ay / cellSize) };
	}

}
