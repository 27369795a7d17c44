package game.search;

/** プレイヤー */
public interface Player {

	String getName();

	boolean isHuman();

	boolean isComputer();

	/** Asks a move in progress to end as soon as it can. */
	void stop();
}
