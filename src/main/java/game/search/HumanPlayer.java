/*
 * Represents a human player whose name is set once through create and which always reports itself
 * as human.
 */
package game.search;

/** 人間プレイヤー */
public class HumanPlayer implements Player {

	private String name = null;
	private Thread worker = null;

	private HumanPlayer() {}

	public static HumanPlayer create(String name) {
		HumanPlayer human = new HumanPlayer();
		human.name = name;
		return human;
	}

	@Override
	public void stop() {
		synchronized(this){
			// Interrupts the worker only when one is set and still running; otherwise stop does
			// nothing.
			if(worker != null && worker.isAlive()) worker.interrupt();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isHuman() {
		return true;
	}

	@Override
	public boolean isComputer() {
		return false;
	}
}
