/*
 * Callback a search reports each examined top-level move to.
 */
package game.search;

/** 思考中の進捗を通知する */
public interface SearchListener {
	void onProgress(int piece, int score, int bestPiece, int alpha, int percent);
}
