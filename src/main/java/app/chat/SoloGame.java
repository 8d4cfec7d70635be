/*
 * Runs a game on one device in which every seat other than this player's is moved by the hint
 * solver. deal shuffles the tile indexes, gives four seats eight sorted tiles each, and calls
 * refresh. refresh either starts a 1002 solver job for the current seat, with handler as the reply
 * target, or updates the solo view on this player's turn. applyMove records a move, redraws, plays
 * the snap sound, and then either starts a 1003 pause once the trick is complete or refreshes for
 * the next turn.
 */
package app.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cards.ByteUtils;

public final class SoloGame extends GamePlayer {
	public final GameMessageHandler handler;

	public SoloGame(Context context) {
		super(context);

		handler = new GameMessageHandler(this);

		// Mode 0 selects rule-based hints, and any other value selects the simulation.
		solver.mode = GameApplication.playEngine;

		computeScreenSeats();
	}

	public final void release() {
		state = null;

		solver = null;

		if (activity.currentGame == this)
			activity.currentGame = null;
	}

	public final void refresh() {
		if (seat != state.currentSeat()) {
			solver.seat = state.currentSeat();
			solver.start(1002, handler);
		}
		else {
			GameApplication app;
			byte i;

			app = activity;
			if (app.soloGameActivity != null) {
				// When the group size equals the number of tiles this seat still holds, every
				// remaining tile is copied into the view's drag selection at its hand position.
				if (state.getGroupCount() > 0 && state.countTiles(seat) == state.getGroupCount()) {
					for (i = (byte)0; i < state.hands[seat].length; ++i) {
						if (state.hands[seat][i] != 99)
							app.soloGameActivity.gameView.m_drag_select[i] = state.hands[seat][i];
					}
				}

				app.soloGameActivity.gameView.updatePlayState();
			}

			updateMyTurn();
		}
	}

	public final void deal() {
		myTurn = false;
		partner = (byte)1;

		state.reset();

		byte[] indexes = state.indexes;

		// lastIndex marks the end of the shuffled range, and the shuffle runs only when there is
		// more than one index.
		state.lastIndex = (byte)(indexes.length - 1);

		if (state.lastIndex > 0 && state.lastIndex < indexes.length) {
			byte i;
			List<Byte> list;

			list = new ArrayList<Byte>();
			for (i = (byte)0; i <= state.lastIndex; ++i)
				list.add(Byte.valueOf(indexes[i]));

			Collections.shuffle(list);

			for (i = (byte)0; i <= state.lastIndex; ++i)
				indexes[i] = list.get(i).byteValue();
		}

		byte seatI, i;

		for (seatI = (byte)0; seatI < 4; ++seatI) {
			for (i = (byte)0; i < 8; ++i) {
				// Seat s takes indexes s*8 to s*8+7; for example, seat 2 gets entries 16 to 23.
				state.hands[seatI][i] = indexes[seatI * 8  + i];
			}

			ByteUtils.insertionSort(state.hands[seatI]);
		}

		if (turn == 0) {
			// The seat wind is the sum of each seat's lowest sorted tile modulo 4. For example,
			// 3+10+5+7=25 gives 1. The streak restarts here as well.
			int code = state.hands[0][0] + state.hands[1][0] + state.hands[2][0] + state.hands[3][0];
			state.seatWind = (byte)(code % 4);
			state.streak = 0;
		}

		refresh();
	}

	public final void applyMove(byte[] move) {
		GameActivity activity;

		state.recordSelection(move);
		// started is only ever set here, never cleared.
		if (state.isTrickComplete())
			started = true;

		try {
			this.activity.soloGameActivity.gameView.invalidate();
		}
		catch (Exception ex) {
			;
		}

		if ((activity = this.activity.soloGameActivity) != null)
			activity.playSound(1);

		if (state.isTrickComplete())
			solver.start(1003, handler);
		else
			refresh();
	}
}
