/*
 * Runs the play screen of a four-in-a-row game between two players, each either a human or a
 * computer search, and draws it through GameView. Turns follow one loop: playTurn picks player1
 * when board.currentTurn() is 2 and player2 otherwise. A human turn waits for a board touch and a
 * computer turn searches on a BackgroundTask; both end in animateMove, whose UI-thread finish
 * plays the move and calls advanceTurn to loop again until finishGame. Undo, hint and the
 * end-of-game display use the same pattern: a background task sleeps and publishes frames, and
 * board is changed only in UI-thread callbacks. Tasks share board, the volatile cancelled flag
 * that most steps check before acting, and gameLock, which each holds while it animates or
 * searches.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.settings.AdRequests;
import app.settings.CommonUtil;
import app.settings.GameSettingsStore;
import app.settings.ScoreStore;

import game.search.GameBoard;
import game.search.HumanPlayer;
import game.search.Player;
import game.search.SearchPlayer;

@SuppressLint("NewApi")
public class GameActivity extends FragmentActivity {
	
	/**
	 * Ids read from the game settings when a game starts; they are saved to the instance state so
	 * the same players can be rebuilt after recreation.
	 */
	private String player1Id;
	private String player2Id;
	private Player player1 = null;
	private Player player2 = null;
	/**
	 * Game in progress. It is replaced by startNewGame and onRestoreInstanceState, and task
	 * callbacks compare it by reference to drop updates meant for a board that has since been
	 * replaced.
	 */
	private GameBoard board = null;
	
	/**
	 * Held by each background task while it sleeps, animates or searches. As a result, the start
	 * task of a new or resumed game cannot lower cancelled until a running task has let go of it.
	 */
	private final Object gameLock = new Object();
	
	/**
	 * Set in onCreate so that only the first onResume chooses between restoring and starting
	 * fresh; later resumes keep the current board.
	 */
	private boolean firstResume = false;
	/**
	 * True once onRestoreInstanceState has rebuilt a game from saved state; abandonGame clears it.
	 */
	private boolean restored = false;
	
	/**
	 * Raised by abandonGame and cancelPlayers so that running tasks and search listeners stop; the
	 * start tasks of startNewGame and resumeGame lower it again.
	 */
	private volatile boolean cancelled = false;
	/**
	 * True only while a human player may drop a piece; board touches and the hint button depend on
	 * it.
	 */
	private volatile boolean awaitingMove = false;
	/**
	 * Code of the open confirmation dialog: 1 new game, 2 leave, 3 undo, 4 hint, and 0 for none.
	 * Any non-zero value blocks board touches.
	 */
	private volatile int dialogAction = 0;
	// 2 = player 1 moves first, 3 = player 2 moves first
	private int firstTurn = 3;
	/**
	 * Wins counted in this session for each player. A count goes up when a move ends the game and
	 * down when undo reopens a won game.
	 */
	private int p1WinCount = 0;
	private int p2WinCount = 0;
	/**
	 * True when startNewGame found the players neither both human nor both computer; finishGame
	 * then records the result. Undo or hint clears it for the rest of the game.
	 */
	private boolean scoreSaving = false;
	/**
	 * Column picked by the current touch, committed when the finger lifts; null when the touch is
	 * off the board or dropCell finds no cell in that column.
	 */
	private Integer pendingColumn = null;
	
	// Sounds
	private SoundPool soundPool = null;
	/**
	 * Ids returned by SoundPool.load; all are reset to 0 when the pool is released.
	 */
	private int moveSoundId = 0;
	private int undoSoundId = 0;
	private int bellSoundId = 0;
	private int clapSoundId = 0;
	private int aaahSoundId = 0;
	
	/**
	 * Ad shown inside the confirmation dialog; it stays null when ads are not supported, so each
	 * use checks for null or for a loaded ad.
	 */
	private AdView rectangleAdView = null;
	/**
	 * Set by the ad listener; the dialog shows the rectangle ad only while this is true.
	 */
	private boolean rectangleAdLoaded = false;
	
	private GameView getGameView() {
		return findViewById(R.id.gameView);
	}
	
	private void clearHintMove() {
		final GameView gameView = getGameView();
		gameView.clearHoverCell();
	}
	
	private void clearMessage() {
		final GameView gameView = getGameView();
		gameView.clearMessage();
	}
	
	/**
	 * Resetting dialogAction to 0 lets onBoardTouch accept touches again, and the controls blocked
	 * by showConfirmDialog become clickable again.
	 */
	private void hideDialog() {
		findViewById(R.id.dialogContainer).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtDialogSubMsg).setVisibility(View.GONE);
		if (rectangleAdView != null) {
			rectangleAdView.setVisibility(View.GONE);
		}
		findViewById(R.id.gameView).setClickable(true);
		findViewById(R.id.btnNewGame).setClickable(true);
		findViewById(R.id.btnUndo).setClickable(true);
		findViewById(R.id.btnHint).setClickable(true);
		findViewById(R.id.btnBack).setClickable(true);
		dialogAction = 0;
	}
	
	/**
	 * Makes every control under the dialog unclickable until hideDialog runs, then picks the
	 * message for the action. Actions 1 and 2 share the abandon message, and the rectangle ad is
	 * shown only for the four known actions, and only when one has loaded.
	 */
	private void showConfirmDialog(final int action) {
		dialogAction = action;
		findViewById(R.id.dialogContainer).setVisibility(View.VISIBLE);
		findViewById(R.id.gameView).setClickable(false);
		findViewById(R.id.btnNewGame).setClickable(false);
		findViewById(R.id.btnUndo).setClickable(false);
		findViewById(R.id.btnHint).setClickable(false);
		findViewById(R.id.btnBack).setClickable(false);
		boolean shouldShowAd = false;
		switch (dialogAction) {
			case 1:
				((TextView) findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_abandon_game);
				shouldShowAd = true;
				break;
			case 2:
				((TextView) findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_abandon_game);
				shouldShowAd = true;
				break;
			case 3:
				((TextView) findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_undo);
				shouldShowAd = true;
				break;
			case 4:
				((TextView) findViewById(R.id.txtDialogMsg)).setText(R.string.game_dialog_confirm_hint);
				shouldShowAd = true;
				break;
			default:
				((TextView) findViewById(R.id.txtDialogMsg)).setText("");
				break;
		}
		findViewById(R.id.txtDialogSubMsg).setVisibility(View.GONE);
		if (shouldShowAd && rectangleAdLoaded && AdRequests.isSupported()) {
			rectangleAdView.setVisibility(View.VISIBLE);
		} else if (rectangleAdView != null) {
			rectangleAdView.setVisibility(View.GONE);
		}
		findViewById(R.id.dialog).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears both the stored column and the piece preview drawn by the view.
	 */
	private void clearPendingMove() {
		pendingColumn = null;
		final GameView gameView = getGameView();
		gameView.clearDragPoint();
		gameView.clearPrepareMoveX();
	}
	
	private void clearProgress() {
		final GameView gameView = getGameView();
		gameView.clearProgress();
	}
	
	/**
	 * Shows the stored rating beside the human only when one side is human and the other a
	 * computer; other pairings show no rating.
	 */
	private void updatePlayerNames() {
		final GameView gameView = getGameView();
		gameView.startGame(player1.getName(), player2.getName());
		if ((player1.isHuman()) && (player2.isComputer())) {
			gameView.setScores(ScoreStore.getRate(this), null);
		} else if ((player1.isComputer()) && (player2.isHuman())) {
			gameView.setScores(null, ScoreStore.getRate(this));
		} else {
			gameView.setScores(null, null);
		}
	}
	
	/**
	 * Undo and hint start disabled; updateBoardView enables them once a game is shown.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindButtons() {
		findViewById(R.id.btnDialogOk).setOnClickListener(this::onDialogOkClick);
		findViewById(R.id.btnDialogCancel).setOnClickListener(this::onDialogCancelClick);
		findViewById(R.id.btnNewGame).setOnClickListener(this::onNewGameClick);
		findViewById(R.id.btnUndo).setOnClickListener(this::onUndoClick);
		setUndoEnabled(false);
		findViewById(R.id.btnHint).setOnClickListener(this::onHintClick);
		setHintEnabled(false);
		findViewById(R.id.btnBack).setOnClickListener(this::onBackClick);
		getGameView().setOnTouchListener(this::onBoardTouch);
	}
	
	/**
	 * Carries out the action the dialog was opened for, closing the dialog first in every branch.
	 * After actions 1, 3 and 4, a new rectangle ad is requested for the next dialog; leaving the
	 * screen needs none.
	 */
	private void onDialogOkClick(final View view) {
		if (cancelled) {
			return;
		}
		switch (dialogAction) {
			case 1:
				hideDialog();
				// abandonGame raises cancelled so the old game's tasks quit; startNewGame's start
				// task lowers it after it has waited for gameLock.
				abandonGame();
				startNewGame();
				loadRectangleAd();
				break;
			case 2:
				hideDialog();
				finish();
				break;
			case 3:
				hideDialog();
				undoMove();
				loadRectangleAd();
				break;
			case 4:
				hideDialog();
				requestHint();
				loadRectangleAd();
				break;
			default:
				hideDialog();
				break;
		}
	}
	
	private void onDialogCancelClick(final View view) {
		if (cancelled) {
			return;
		}
		hideDialog();
		loadRectangleAd();
	}
	
	/**
	 * Asks for confirmation only when a move has been played and the game is not over; otherwise
	 * the game is replaced at once.
	 */
	private void onNewGameClick(final View view) {
		if (cancelled) {
			return;
		}
		if ((board != null) && (board.topMove() >= 0) && (!board.isOver())) {
			showConfirmDialog(1);
		} else {
			abandonGame();
			startNewGame();
		}
	}
	
	/**
	 * In a scored game, undo and hint need confirmation because both clear scoreSaving, so the
	 * game will not be recorded.
	 */
	private void onUndoClick(final View view) {
		if (cancelled) {
			return;
		}
		if (scoreSaving) {
			showConfirmDialog(3);
		} else {
			undoMove();
		}
	}
	
	private void onHintClick(final View view) {
		if (cancelled) {
			return;
		}
		if (scoreSaving) {
			showConfirmDialog(4);
		} else {
			requestHint();
		}
	}
	
	private void onBackClick(final View view) {
		if (cancelled) {
			return;
		}
		if ((board != null) && (board.topMove() >= 0) && (!board.isOver())) {
			showConfirmDialog(2);
		} else {
			finish();
		}
	}
	
	/**
	 * Every path returns true so the view consumes the event. Touches are ignored while cancelled,
	 * while a dialog is open, or when no human is to move.
	 */
	private boolean onBoardTouch(final View view, final MotionEvent event) {
		if (cancelled) {
			return true;
		}
		if (dialogAction != 0) {
			return true;
		}
		if (!awaitingMove) {
			return true;
		}
		// Down and move only preview a column. The piece is dropped on up or cancel, using the
		// last previewed column.
		final int action = (event.getAction() & MotionEvent.ACTION_MASK);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				final int[] cell = getGameView().getCellAt(event.getX(), event.getY());
				if (cell == null) {
					return true;
				}
				final int x = cell[0];
				final int y = cell[1];
				// Columns 0 to 6 and rows -1 to 7 count as the board area, so a touch just outside
				// the grid vertically still picks a column; anything else clears the preview.
				if ((x < 0) || (x > 6) || (y < -1) || (y > 7)) {
					clearPendingMove();
					getGameView().invalidate();
					return true;
				}
				// dropCell gives the cell a piece in this column would land in; a negative result
				// means there is no such cell, and the preview is cleared.
				final int move = board.dropCell(x);
				if (move < 0) {
					clearPendingMove();
					getGameView().invalidate();
					return true;
				}
				previewMove(move);
				getGameView().invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pendingColumn == null) {
					clearPendingMove();
					getGameView().invalidate();
					return true;
				}
				// The column is checked again with dropCell before the drop. awaitingMove is
				// cleared first so further touches are ignored while the piece falls.
				final int column = pendingColumn;
				final int targetCell = board.dropCell(column);
				if (targetCell >= 0) {
					awaitingMove = false;
					animateMove(targetCell);
					getGameView().invalidate();
					return true;
				}
				clearPendingMove();
				getGameView().invalidate();
				return true;
			default:
				return true;
		}
	}
	
	/**
	 * Called after each dialog closes so a fresh ad is ready for the next one; does nothing
	 * without ad support.
	 */
	private void loadRectangleAd() {
		if (rectangleAdView != null) {
			rectangleAdView.loadAd(AdRequests.buildAdRequest());
		}
	}
	
	/**
	 * Any earlier pool is released before a new one is made. Below API 21, the stream-type
	 * constructor is used because SoundPool.Builder and AudioAttributes do not exist there; both
	 * pools allow 10 streams.
	 */
	private void loadSounds() {
		if (soundPool != null) {
			soundPool.release();
		}
		if (Build.VERSION.SDK_INT < 21) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		} else {
			final AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
			soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(10)
				.build();
		}
		moveSoundId = soundPool.load(this, R.raw.move, 1);
		undoSoundId = soundPool.load(this, R.raw.undo, 1);
		bellSoundId = soundPool.load(this, R.raw.game_end_bell, 1);
		clapSoundId = soundPool.load(this, R.raw.game_end_clap, 1);
		aaahSoundId = soundPool.load(this, R.raw.game_end_aaah, 1);
	}
	
	/**
	 * Called on pause. While the pool is null, playSound does nothing until onResume loads the
	 * sounds again.
	 */
	private void releaseSounds() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		moveSoundId = 0;
		undoSoundId = 0;
		bellSoundId = 0;
		clapSoundId = 0;
		aaahSoundId = 0;
	}
	
	/**
	 * A disabled button keeps the same grey with a lower alpha byte, 0x77 against 0xEE, so it
	 * looks dimmed.
	 */
	private void setHintEnabled(final boolean enabled) {
		final Button btnHint = findViewById(R.id.btnHint);
		if (enabled) {
			btnHint.setEnabled(true);
			btnHint.setTextColor(0xEECCCCCC);
		} else {
			btnHint.setEnabled(false);
			btnHint.setTextColor(0x77CCCCCC);
		}
	}
	
	private void setUndoEnabled(final boolean enabled) {
		final Button btnUndo = findViewById(R.id.btnUndo);
		if (enabled) {
			btnUndo.setEnabled(true);
			btnUndo.setTextColor(0xEECCCCCC);
		} else {
			btnUndo.setEnabled(false);
			btnUndo.setTextColor(0x77CCCCCC);
		}
	}
	
	/**
	 * Drops a piece into the given cell. The background side only publishes positions and plays
	 * feedback, while onPostExecute plays the move on board and hands over to the next turn. Each
	 * UI callback skips its work if cancelled is set or if board is no longer the board this task
	 * began with.
	 */
	private void animateMove(final int cell) {
		if (cancelled) {
			return;
		}
		final int endX = GameBoard.columnOf(cell);
		final int endY = GameBoard.rowOf(cell);
		final GameBoard taskBoard = this.board;
		new BackgroundTask<Double[], Void>() {
			
			@Override
			protected Void doInBackground() {
				if (cancelled) {
					setCancelled(false);
					return null;
				}
				synchronized (gameLock) {
					double x = endX;
					double y = -1.0f;
					boolean end = false;
					while (!end) {
						if (cancelled) {
							setCancelled(false);
							return null;
						}
						// The piece starts at row -1 and falls about 0.8 rows every 20 ms, clamped
						// at its target row. For endY 5, the frames are -0.2, 0.6, 1.4, 2.2, 3.0,
						// 3.8, 4.6 and then 5.
						y = y + 0.8f;
						if (y > endY) {
							y = endY;
							end = true;
						}
						publishProgress(new Double[] {y, x});
						sleepQuietly(20);
					}
					playSound(moveSoundId);
					vibrate(25);
					// bounce the piece a few times before it settles
					int div = endY + 3;
					// div starts at endY + 3 and drops by 3, so each bounce is lower and shorter,
					// with x jittered by up to 0.1. For endY 5, div runs 8, 5, 2, lifting the
					// piece 0.6, 0.45 and 0.3 rows and holding each position for 45, 30 and 15 ms.
					while (div >= 0) {
						if (cancelled) {
							setCancelled(false);
							return null;
						}
						y = endY - div / 20.0 - 0.2;
						x = endX + (Math.random() - 0.5) * 0.2;
						publishProgress(new Double[] {y, x});
						sleepQuietly(5 + div * 5);
						y = endY;
						x = endX + (Math.random() - 0.5) * 0.2;
						publishProgress(new Double[] {y, x});
						sleepQuietly(5 + div * 5);
						div -= 3;
					}
					// A short pause before the lock is released and onPostExecute places the
					// piece.
					sleepQuietly(50);
				}
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				if (cancelled) {
					return;
				}
				if (taskBoard != board) {
					return;
				}
				// The drawn board is refreshed without the falling piece, and the drag point is
				// set above the target column at row -1, where the first frame starts.
				updateBoardView(false);
				clearPendingMove();
				clearHintMove();
				final GameView gameView = getGameView();
				gameView.setDragPoint(endX, -1.0f);
				gameView.invalidate();
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				if (cancelled) {
					return;
				}
				if (taskBoard != board) {
					return;
				}
				// The move becomes part of board only here, after the animation. A win is counted
				// once: winner 1 counts for player 1 and -1 for player 2.
				board.play(cell);
				if (taskBoard.isOver()) {
					final int winner = GameActivity.this.board.winner();
					if (winner == 1) {
						p1WinCount = p1WinCount + 1;
					} else if (winner == -1) {
						p2WinCount = p2WinCount + 1;
					}
				}
				clearPendingMove();
				// advanceTurn runs playTurn, which either asks the next player to move or, if this
				// move ended the game, runs finishGame.
				advanceTurn();
				getGameView().invalidate();
			}
			
			@Override
			protected void onProgressUpdate(final Double[] progress) {
				if (cancelled) {
					return;
				}
				if (taskBoard != board) {
					return;
				}
				final double y = progress[0].doubleValue();
				final double x = progress[1].doubleValue();
				final GameView gameView = getGameView();
				gameView.setDragPoint((float) x, (float) y);
				gameView.invalidate();
			}
			
		}.execute();
	}
	
	/**
	 * Shows an existing game again after a pause or a restore, or starts one if any part is
	 * missing. The start task waits for gameLock so any task of the paused game has finished
	 * before cancelled is lowered. playTurn(true) shows a finished game's result at once, without
	 * animation.
	 */
	private void resumeGame() {
		if ((board == null) || (player1 == null) || (player2 == null)) {
			startNewGame();
			return;
		}
		updatePlayerNames();
		updateBoardView(true);
		clearHintMove();
		clearProgress();
		clearMessage();
		clearPendingMove();
		new BackgroundTask<Void, Void>() {
			
			@Override
			protected Void doInBackground() {
				synchronized (gameLock) {
					sleepQuietly(500);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				cancelled = false;
				playTurn(true);
				getGameView().invalidate();
			}
			
		}.execute();
	}
	
	/**
	 * Copies board.cells into the view's cell array and sets the turn marker, the win counts, and
	 * the undo and hint buttons.
	 */
	private void updateBoardView(final boolean repaint) {
		final GameView gameView = getGameView();
		if (board.isOver()) {
			gameView.resetTurn();
		} else {
			gameView.setTurn(board.currentTurn());
		}
		gameView.setCounts(p1WinCount, p2WinCount);
		System.arraycopy(board.cells, 0, gameView.getCell(), 0, gameView.getCell().length);
		boolean undoable = false;
		// Undo is offered only on a human's turn with a move played. Against a computer, one undo
		// goes back to the human's previous turn, so it also needs a second move: the copy is
		// undone once and must still have a move.
		if ((awaitingMove) && (board.topMove() >= 0)) {
			if ((player1 instanceof HumanPlayer) && (player2 instanceof HumanPlayer)) {
				undoable = true;
			} else {
				final GameBoard copy = new GameBoard(this.board);
				copy.undo();
				if (copy.topMove() >= 0) {
					undoable = true;
				}
			}
		}
		// On a finished game, undo stays available whenever a human takes part. With two computers
		// it follows undoable, which is false then because playTurn clears awaitingMove before
		// finishGame.
		if (!board.isOver()) {
			setUndoEnabled(undoable);
		} else {
			if (((player1 instanceof HumanPlayer)) || ((player2 instanceof HumanPlayer))) {
				setUndoEnabled(true);
			} else {
				setUndoEnabled(undoable);
			}
		}
		setHintEnabled(awaitingMove);
		if (repaint) {
			gameView.invalidate();
		}
	}
	
	/**
	 * Reads the players and the first-move setting, builds a fresh board and decides whether this
	 * game is scored. As in resumeGame, the start task holds gameLock for 500 ms before lowering
	 * cancelled and calling playTurn.
	 */
	private void startNewGame() {
		final Context context = getApplicationContext();
		player1Id = GameSettingsStore.getPlayer1(context);
		player2Id = GameSettingsStore.getPlayer2(context);
		final Player[] players = CommonUtil.createPlayers(context, player1Id, player2Id);
		player1 = players[0];
		player2 = players[1];
		final String firstMove = GameSettingsStore.getFirstMove(context);
		// A setting of player1 or player2 fixes who starts; any other value alternates from the
		// previous game. firstTurn starts at 3, so with alternation the first game gives the first
		// move to player 1 (2) and the next to player 2 (3).
		if ("player1".equals(firstMove)) {
			firstTurn = 2;
		} else if ("player2".equals(firstMove)) {
			firstTurn = 3;
		} else if (firstTurn == 3) {
			firstTurn = 2;
		} else {
			firstTurn = 3;
		}
		board = new GameBoard(firstTurn);
		if ((player1.isHuman()) && (player2.isHuman())) {
			scoreSaving = false;
		} else if ((player1.isComputer()) && (player2.isComputer())) {
			scoreSaving = false;
		} else {
			scoreSaving = true;
		}
		updatePlayerNames();
		updateBoardView(true);
		clearHintMove();
		clearProgress();
		clearMessage();
		clearPendingMove();
		new BackgroundTask<Void, Void>() {
			
			@Override
			protected Void doInBackground() {
				synchronized (gameLock) {
					sleepQuietly(500);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				cancelled = false;
				playTurn(false);
				getGameView().invalidate();
			}
			
		}.execute();
	}
	
	/**
	 * Takes back moves with a rising animation until a human is to move. With two humans that is
	 * one move. Against a computer that moved last, both its move and the human's move before it
	 * are taken back. With two computers, every move is taken back.
	 */
	private void undoMove() {
		if (cancelled) {
			return;
		}
		// Clearing awaitingMove blocks touches and the hint button during the animation; clearing
		// scoreSaving means an undone game is never recorded.
		awaitingMove = false;
		scoreSaving = false;
		updateBoardView(false);
		clearPendingMove();
		clearHintMove();
		clearProgress();
		final GameBoard taskBoard = this.board;
		new BackgroundTask<Double[], Void>() {
			
			@Override
			protected Void doInBackground() {
				if (cancelled) {
					setCancelled(false);
					return null;
				}
				synchronized (gameLock) {
					while (taskBoard.topMove() >= 0) {
						if (cancelled) {
							setCancelled(false);
							return null;
						}
						playSound(undoSoundId);
						vibrate(25);
						final int move = taskBoard.topMove();
						double y = GameBoard.rowOf(move);
						final double x = GameBoard.columnOf(move);
						boolean end = false;
						while (!end) {
							if (cancelled) {
								setCancelled(false);
								return null;
							}
							// The piece rises one row every 20 ms until it is above -6. From row 3
							// that takes 10 frames, ending at -7.
							y = y - 1.0f;
							if (y < -6.0f) {
								end = true;
							}
							publishProgress(new Double[] {y, x});
							sleepQuietly(20);
						}
						// A null progress makes the UI thread pop the move from the shared board;
						// taskBoard is that same board, so the later topMove and currentTurn reads
						// here see the pop.
						publishProgress(null);
						sleepQuietly(600);
						// stop once it is a human player's turn again
						final int turn = taskBoard.currentTurn();
						if (((turn == 2) && (player1 instanceof HumanPlayer)) ||
							((turn == 3) && (player2 instanceof HumanPlayer))) {
							break;
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				if (cancelled) {
					return;
				}
				// advanceTurn then asks the player now to move, normally the human the loop
				// stopped for.
				advanceTurn();
				getGameView().invalidate();
			}
			
			@Override
			protected void onProgressUpdate(final Double[] progress) {
				if (cancelled) {
					return;
				}
				if (taskBoard != board) {
					return;
				}
				final GameView gameView = getGameView();
				// A null progress is the signal to pop the move. If the game had ended, the win it
				// counted is taken back and the winning line's highlight is removed before undo.
				if (progress == null) {
					if (taskBoard.isOver()) {
						final int winner = board.winner();
						if (winner == 1) {
							p1WinCount = p1WinCount - 1;
						} else if (winner == -1) {
							p2WinCount = p2WinCount - 1;
						}
						gameView.clearHighlights();
					}
					board.undo();
					clearPendingMove();
					updateBoardView(false);
					gameView.clearDragPoint();
					gameView.invalidate();
				} else {
					final double y = progress[0].doubleValue();
					final double x = progress[1].doubleValue();
					gameView.getCell()[taskBoard.topMove()] = 1;
					gameView.setDragPoint((float) x, (float) y);
					gameView.setTurn(taskBoard.turnAfterMove());
					gameView.invalidate();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Stops the searches of computer players and raises cancelled; the flag stays up until the
	 * next start or resume task lowers it. Unlike cancelPlayers, it also clears restored.
	 */
	private void abandonGame() {
		cancelled = true;
		if (player1 instanceof SearchPlayer) {
			player1.stop();
		}
		if (player2 instanceof SearchPlayer) {
			player2.stop();
		}
		getGameView().recycleBitmaps();
		restored = false;
	}
	
	/**
	 * Used on a pause that is not finishing; the game state is kept so onResume can carry on with
	 * resumeGame.
	 */
	private void cancelPlayers() {
		cancelled = true;
		if (player1 instanceof SearchPlayer) {
			player1.stop();
		}
		if (player2 instanceof SearchPlayer) {
			player2.stop();
		}
		getGameView().recycleBitmaps();
	}
	
	/**
	 * Runs a level 10 search for the side to move and marks its chosen cell on the view without
	 * playing it. The search receives a board built from the current one. Afterwards, advanceTurn
	 * gives the turn back to the human, since awaitingMove was cleared here.
	 */
	private void requestHint() {
		if (cancelled) {
			return;
		}
		awaitingMove = false;
		scoreSaving = false;
		final SearchPlayer hintPlayer = SearchPlayer.forLevel("hintPlayer", 10);
		updateBoardView(false);
		clearPendingMove();
		updateProgress(0);
		final GameBoard taskBoard = this.board;
		new BackgroundTask<Integer, Integer>() {
			
			// Once cancelled is raised, stops the search; otherwise forwards its progress value to
			// the UI thread. The other listener arguments are not used.
			private void onSearchProgress(
				final SearchPlayer player,
				@SuppressWarnings("unused")
				final int piece,
				@SuppressWarnings("unused")
				final int score,
				@SuppressWarnings("unused")
				final int bestPiece,
				@SuppressWarnings("unused")
				final int alpha,
				final int progress
			) {
				if (cancelled) {
					setCancelled(false);
					player.stop();
					return;
				}
				publishProgress(Integer.valueOf(progress));
			}
			
			@Override
			protected Integer doInBackground() {
				if (cancelled) {
					setCancelled(false);
					return null;
				}
				synchronized (gameLock) {
					hintPlayer.setListener((piece, score, bestPiece, alpha, progress) ->
						onSearchProgress(hintPlayer, piece, score, bestPiece, alpha, progress));
					sleepQuietly(200);
					return Integer.valueOf(hintPlayer.chooseMove(new GameBoard(taskBoard)));
				}
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				if (cancelled) {
					return;
				}
				if (result == null) {
					return;
				}
				hintPlayer.setListener(null);
				updateProgress(100);
				showHintMove(board.currentTurn(), result.intValue());
				advanceTurn();
				getGameView().invalidate();
			}
			
			@Override
			protected void onProgressUpdate(final Integer progress) {
				if (cancelled) {
					return;
				}
				updateProgress(progress.intValue());
				getGameView().invalidate();
			}
			
		}.execute();
	}
	
	/**
	 * Records the column and draws the piece at row -1 above it, which is where animateMove starts
	 * a drop.
	 */
	private void previewMove(final int move) {
		final int column = GameBoard.columnOf(move);
		final GameView gameView = getGameView();
		gameView.setDragPoint(column, -1.0f);
		gameView.setPrepareMoveX(column);
		gameView.invalidate();
		pendingColumn = column;
	}
	
	private void updateProgress(final int progress) {
		getGameView().setProgress(progress);
	}
	
	private void showHintMove(final int turn, final int cell) {
		final GameView gameView = getGameView();
		gameView.setHoverCell(turn, cell);
	}
	
	private void showResult(final String msg, final String msg1, final String msg2, final String msg3, final int alpha) {
		final GameView gameView = getGameView();
		gameView.setMessage(msg, msg1, msg2, msg3, alpha);
	}
	
	/**
	 * Decides the next step: clears awaitingMove, stops if cancelled, finishes a game that is
	 * over, and otherwise hands the turn to player 1 when currentTurn is 2 or to player 2 for any
	 * other value. A player that is neither HumanPlayer nor SearchPlayer gets no turn.
	 */
	private void playTurn(final boolean resumeBetweenTurn) {
		awaitingMove = false;
		if (cancelled) {
			return;
		}
		if (board.isOver()) {
			finishGame(resumeBetweenTurn);
			return;
		}
		clearMessage();
		final Player player = (board.currentTurn() == 2) ? player1 : player2;
		if (player instanceof HumanPlayer) {
			enableHumanTurn((HumanPlayer) player);
		} else if (player instanceof SearchPlayer) {
			runComputerTurn((SearchPlayer) player);
		}
	}
	
	/**
	 * Only sets up input; the move itself comes from onBoardTouch.
	 */
	private void enableHumanTurn(final HumanPlayer humanPlayer) {
		if (cancelled) {
			return;
		}
		awaitingMove = true;
		updateBoardView(false);
		clearProgress();
		clearPendingMove();
	}
	
	/**
	 * Searches on a background task while the view shows progress, then passes the chosen cell to
	 * animateMove, which plays it.
	 */
	private void runComputerTurn(final SearchPlayer computerPlayer) {
		if (cancelled) {
			return;
		}
		updateBoardView(false);
		updateProgress(0);
		new BackgroundTask<Integer, Integer>() {
			
			private void onSearchProgress(
				final SearchPlayer player,
				@SuppressWarnings("unused")
				final int piece,
				@SuppressWarnings("unused")
				final int score,
				@SuppressWarnings("unused")
				final int bestPiece,
				@SuppressWarnings("unused")
				final int alpha,
				final int progress
			) {
				if (cancelled) {
					setCancelled(false);
					player.stop();
					return;
				}
				publishProgress(Integer.valueOf(progress));
			}
			
			@Override
			protected Integer doInBackground() {
				if (cancelled) {
					setCancelled(false);
					return null;
				}
				synchronized (gameLock) {
					computerPlayer.setListener((piece, score, bestPiece, alpha, progress) ->
						onSearchProgress(computerPlayer, piece, score, bestPiece, alpha, progress));
					sleepQuietly(200);
					return Integer.valueOf(computerPlayer.chooseMove(new GameBoard(board)));
				}
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				if (cancelled) {
					return;
				}
				if (result == null) {
					return;
				}
				computerPlayer.setListener(null);
				updateProgress(100);
				getGameView().invalidate();
				animateMove(result.intValue());
			}
			
			@Override
			protected void onProgressUpdate(final Integer progress) {
				if (cancelled) {
					return;
				}
				updateProgress(progress.intValue());
				getGameView().invalidate();
			}
			
		}.execute();
	}
	
	/**
	 * Called when a move, undo or hint finishes; always asks for a turn without the resume
	 * shortcut.
	 */
	private void advanceTurn() {
		playTurn(false);
	}
	
	/**
	 * The result of recordGameResult decides whether the shown rating is refreshed, using the same
	 * rules as updatePlayerNames. scoreSaving is cleared either way, so calling finishGame again
	 * on a resumed finished game does not record it twice.
	 */
	private void saveScores() {
		if (ScoreStore.recordGameResult(this, board, player1, player2)) {
			final GameView gameView = getGameView();
			if ((player1.isHuman()) && (player2.isComputer())) {
				gameView.setScores(ScoreStore.getRate(this), null);
			} else if ((player1.isComputer()) && (player2.isHuman())) {
				gameView.setScores(null, ScoreStore.getRate(this));
			} else {
				gameView.setScores(null, null);
			}
		}
		scoreSaving = false;
	}
	
	/**
	 * Records a scored game, builds the result and score messages, finds the winning line and
	 * shows them. After a resume the result appears at once; otherwise a task first fades in the
	 * highlight, plays a sound and then fades in the message.
	 */
	private void finishGame(final boolean resumeBetweenTurn) {
		AdRequests.setFlag(true);
		int oldRate = 0;
		boolean scoreUpdated = false;
		if (scoreSaving) {
			oldRate = ScoreStore.getRate(this);
			saveScores();
			scoreUpdated = true;
		}
		String resultMessage = null;
		String scoreMessage1 = null;
		String scoreMessage2 = null;
		String scoreMessage3 = null;
		int resultSound = 0;
		final int winner = board.winner();
		// Message and sound depend on who won and who is human. A computer beating a human gives
		// the cpu-wins text and sound 2. A human win gives sound 1, with you-win against a
		// computer or the player text against a human. A computer beating a computer, or a draw,
		// gives sound 0.
		if (winner == 1) {
			if (!(player1 instanceof HumanPlayer)) {
				if ((player2 instanceof HumanPlayer)) {
					resultMessage = getString(R.string.game_msg_cpu_wins);
					resultSound = 2;
				} else {
					resultMessage = getString(R.string.game_msg_player1_wins);
					resultSound = 0;
				}
			} else if ((player2 instanceof HumanPlayer)) {
				resultMessage = getString(R.string.game_msg_player1_wins);
				resultSound = 1;
			} else {
				resultMessage = getString(R.string.game_msg_you_win);
				resultSound = 1;
			}
		} else if (winner == -1) {
			if (!(player2 instanceof HumanPlayer)) {
				if ((player1 instanceof HumanPlayer)) {
					resultMessage = getString(R.string.game_msg_cpu_wins);
					resultSound = 2;
				} else {
					resultMessage = getString(R.string.game_msg_player2_wins);
					resultSound = 0;
				}
			} else if ((player1 instanceof HumanPlayer)) {
				resultMessage = getString(R.string.game_msg_player2_wins);
				resultSound = 1;
			} else {
				resultMessage = getString(R.string.game_msg_you_win);
				resultSound = 1;
			}
		} else {
			resultMessage = getString(R.string.game_msg_draw);
			resultSound = 0;
		}
		// The rating change is the new rate minus the rate read before saving; computePercent may
		// return null, which is shown as 0.
		if (scoreUpdated) {
			scoreMessage1 = getString(R.string.game_msg_score_updated);
			final int newRate = ScoreStore.getRate(this);
			scoreMessage2 = String.format(getString(R.string.game_msg_rating), Integer.valueOf(newRate), Integer.valueOf(newRate - oldRate));
			final int[] scores = ScoreStore.getTotalScores(this);
			Integer rate = ScoreStore.computePercent(scores[0], scores[1], scores[2]);
			if (rate == null) {
				rate = Integer.valueOf(0);
			}
			scoreMessage3 = String.format(getString(R.string.game_msg_score), Integer.valueOf(scores[0]), Integer.valueOf(scores[1]), Integer.valueOf(scores[2]), rate);
		} else {
			scoreMessage1 = null;
			scoreMessage2 = null;
			scoreMessage3 = null;
		}
		int[] winLine = null;
		// The winning line is the first entry of GameBoard.LINES whose lineCounts show 4 in either
		// slot.
		if (winner != 0) {
			int i = 0;
			while (i < GameBoard.LINES.length) {
				final int[] count = board.lineCounts(i);
				if (count[0] == 4 || count[1] == 4) {
					winLine = GameBoard.LINES[i];
					break;
				}
				i++;
			}
		}
		updateBoardView(false);
		clearProgress();
		final String msg = resultMessage;
		final String msg1 = scoreMessage1;
		final String msg2 = scoreMessage2;
		final String msg3 = scoreMessage3;
		final int[] highlight = winLine;
		final int code = resultSound;
		// After a resume, the result is shown at alpha 200 with no animation or sound.
		if (resumeBetweenTurn) {
			if (cancelled) {
				return;
			}
			showResult(msg, msg1, msg2, msg3, 200);
			getGameView().invalidate();
		} else {
			new BackgroundTask<Integer, Void>() {
				@Override
				protected Void doInBackground() {
					if (cancelled) {
						setCancelled(false);
						return null;
					}
					synchronized (gameLock) {
						if (highlight != null) {
							int p = 0;
							// Highlight phase: p goes 0, 5, ..., 45 every 20 ms and is drawn at
							// strength p * 2, so 0 to 90. This phase is skipped when there is no
							// winning line, as after a draw.
							while (p < 50) {
								if (cancelled) {
									setCancelled(false);
									return null;
								}
								publishProgress(Integer.valueOf(p));
								sleepQuietly(20);
								p += 5;
							}
						}
						// Sound code 1 plays the clap, 2 plays the aaah sound, and anything else
						// rings the bell.
						if (code == 1) {
							playSound(clapSoundId);
						} else if (code == 2) {
							playSound(aaahSoundId);
						} else {
							playSound(bellSoundId);
						}
						// Message phase: p 50 updates the win counts, then 60 to 90 fade the
						// message in at (p - 50) * 4, that is 40 to 160. Finally, 100 brings it to
						// 200, the same alpha onPostExecute uses.
						int p = 50;
						while (p < 100) {
							if (cancelled) {
								setCancelled(false);
								return null;
							}
							publishProgress(Integer.valueOf(p));
							sleepQuietly(25);
							p += 10;
						}
						publishProgress(Integer.valueOf(100));
						sleepQuietly(200);
					}
					return null;
				}
				@Override
				protected void onPostExecute(final Void result) {
					if (cancelled) {
						return;
					}
					showResult(msg, msg1, msg2, msg3, 200);
					getGameView().invalidate();
				}
				@Override
				protected void onProgressUpdate(final Integer progress) {
					if (cancelled) {
						return;
					}
					final GameView gameView = getGameView();
					if (progress.intValue() < 50) {
						gameView.setHighlights(highlight, progress.intValue() * 2);
					} else if (progress.intValue() == 50) {
						gameView.setCounts(p1WinCount, p2WinCount);
					} else {
						gameView.setCounts(p1WinCount, p2WinCount);
						showResult(msg, msg1, msg2, msg3, (progress.intValue() - 50) * 4);
					}
					getGameView().invalidate();
				}
			}.execute();
		}
	}
	
	/**
	 * An interrupted or failed sleep is only logged, so the wait may end early; callers go on as
	 * if it had finished.
	 */
	private void sleepQuietly(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final Exception e) {
			Log.e("sleep", "failed to sleep", e);
		}
	}
	
	/**
	 * Loads the banner and rectangle ads only when AdRequests supports them, and the listener
	 * keeps rectangleAdLoaded in step with the last load. The game itself starts in onResume, not
	 * here.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		firstResume = true;
		restored = false;
		if (AdRequests.isSupported()) {
			((AdView) findViewById(R.id.bannerAdView)).loadAd(AdRequests.buildAdRequest());
			rectangleAdView = findViewById(R.id.rectangleAdView);
			rectangleAdView.setVisibility(View.GONE);
			rectangleAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(@NonNull LoadAdError error) {
					super.onAdFailedToLoad(error);
					rectangleAdLoaded = false;
				}
				@Override
				public void onAdLoaded() {
					rectangleAdLoaded = true;
				}
			});
			loadRectangleAd();
		}
		bindButtons();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// abandonGame stops any searches and raises cancelled before the ads and views are torn
		// down.
		abandonGame();
		((AdView) findViewById(R.id.bannerAdView)).destroy();
		if (rectangleAdView != null) {
			rectangleAdView.destroy();
		}
		try {
			CommonUtil.cleanupView(findViewById(R.id.gameViewContainer));
		} catch (final Exception e) {
			Log.e("onDestroy", "failed to cleanup gameViewContainer", e);
		}
	}
	
	/**
	 * Back first closes an open dialog, then asks before leaving a game in progress; otherwise the
	 * default back handling runs.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dialogAction != 0) {
				hideDialog();
				return true;
			}
			if ((board != null) && (board.topMove() >= 0) && (!board.isOver())) {
				showConfirmDialog(2);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideDialog();
		// A finishing activity drops the game; otherwise the players are only cancelled so
		// resumeGame can continue with the same board. Sounds are released in both cases.
		if (isFinishing()) {
			abandonGame();
		} else {
			cancelPlayers();
		}
		releaseSounds();
	}
	
	/**
	 * Android calls this before onResume, so restored is set in time for the first onResume to
	 * pick resumeGame. The board is built for firstTurn and then overwritten with the saved cells,
	 * turn and undo stack, and the players are rebuilt from their saved ids.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restored = false;
		if (savedInstanceState.getBoolean("restorable")) {
			final Context context = getApplicationContext();
			player1Id = savedInstanceState.getString("player1Id");
			player2Id = savedInstanceState.getString("player2Id");
			final Player[] players = CommonUtil.createPlayers(context, player1Id, player2Id);
			player1 = players[0];
			player2 = players[1];
			firstTurn = savedInstanceState.getInt("firstTurn");
			board = new GameBoard(firstTurn);
			System.arraycopy(savedInstanceState.getIntArray("board.cell"), 0, board.cells, 0, board.cells.length);
			board.turn = savedInstanceState.getInt("board.turn");
			System.arraycopy(savedInstanceState.getIntArray("board.undoStack"), 0, board.undoStack, 0, board.undoStack.length);
			board.undoSp = savedInstanceState.getInt("board.undoSp");
			p1WinCount = savedInstanceState.getInt("p1WinCount");
			p2WinCount = savedInstanceState.getInt("p2WinCount");
			scoreSaving = savedInstanceState.getBoolean("scoreSaving");
			restored = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		hideDialog();
		loadSounds();
		if (firstResume) {
			firstResume = false;
			if (restored) {
				resumeGame();
			} else {
				startNewGame();
			}
		} else {
			resumeGame();
		}
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// restorable is written as false first and set to true only after every other key has been
		// put.
		outState.putBoolean("restorable", false);
		outState.putString("player1Id", player1Id);
		outState.putString("player2Id", player2Id);
		outState.putInt("firstTurn", firstTurn);
		outState.putIntArray("board.cell", board.cells);
		outState.putInt("board.turn", board.turn);
		outState.putIntArray("board.undoStack", board.undoStack);
		outState.putInt("board.undoSp", board.undoSp);
		outState.putInt("p1WinCount", p1WinCount);
		outState.putInt("p2WinCount", p2WinCount);
		outState.putBoolean("scoreSaving", scoreSaving);
		outState.putBoolean("restorable", true);
	}
	
	/**
	 * Does nothing while the pool is released, as between onPause and onResume. It is also called
	 * from background tasks; the sound setting is checked on every call, and failures are only
	 * logged.
	 */
	public void playSound(final int soundResId) {
		if (soundPool == null) {
			return;
		}
		try {
			if (CommonUtil.isSoundEnabled(getApplicationContext())) {
				soundPool.play(soundResId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		} catch (final Exception e) {
			Log.e("sound", "failed to play sound", e);
		}
	}
	
	/**
	 * From API 26, a one-shot VibrationEffect with default amplitude is used; older versions take
	 * the duration directly. Any failure is logged and ignored.
	 */
	public void vibrate(final long ms) {
		try {
			if (CommonUtil.isVibrationEnabled(getApplicationContext())) {
				final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(ms);
				}
			}
		} catch (final Exception e) {
			Log.e("vibrate", "failed to vibrate", e);
		}
	}
	
}
