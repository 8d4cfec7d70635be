package app.chat;

import java.util.LinkedList;

public final class CardStack {
	public final String label;

	public final int index;
	public int ownerId;

	public final LinkedList members;

	/**
	 * Starts with the given owner as its only member; the owner id is copied once.
	 */
	public CardStack(int index, String label, Channel owner) {
		this.index = index;
		this.label = label;
		this.ownerId = owner.index;

		members = new LinkedList();
		members.add(owner);
	}
}
