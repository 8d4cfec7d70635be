/*
 * Turns the room's refresh button back on when run, and silently ignores any exception raised
 * while doing so.
 */
package app.chat;

import net.syribex.android.skydog.GameRoomActivity;

/**
 * Re-enables the room's refresh button.
 */
public final class EnableButtonTask implements Runnable {

	public final GameRoomActivity room;

	public EnableButtonTask(GameRoomActivity room) {

		this.room = room;
	}

	public final void run() {

		try {
			
			room.refreshButton.setEnabled(true);
		}
		catch (Exception e) {
		}
	}
}
