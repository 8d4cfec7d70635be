package app.chat;

import java.util.LinkedList;

public final class CardStack {
	public final String label;

	public final int index;
	public int score;

	public final LinkedList moves;

	/**
	 * Starts with the given move, whose score is copied once.
	 */
	public CardStack(int index, String label, Channel move) {
		this.index = index;
		this.label = label;
		this.score = move.index;

		moves = new LinkedList();
		moves.add(move);
	}
}
