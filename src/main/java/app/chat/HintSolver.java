/*
 * Computes a move hint for one seat of a PlayerState on a background thread and reports back
 * through a Handler. start stores a command and a reply handler, then spawns a thread that
 * executes run. Command 1002 calls solve, which picks a move either by rules (mode 0) or by a
 * timed random-deal simulation (any other mode), copies it into state.selection and posts message
 * 1002 with seat in arg1. Command 1003 only waits 2000 ms and posts message 1003. state and seat
 * must be set before start.
 */
package app.chat;

import android.os.Handler;
import android.os.Message;

import app.cards.ByteUtils;
import app.cards.PlayerState;

public final class HintSolver implements Runnable {
	public PlayerState state;

	public Handler replyTo;

	public int mode = 1;
	public int command = 0;
	public byte seat = 0;

	public final void solve() {
		byte[] move;

		// compute the move
		if (mode != 0) {
			move = solveFast();
		}
		else {
			move = solveNoSearch();
		}

		// copy the chosen move to the selection
		try {
			// A failing copy, such as one from a null move, is swallowed so the reply message is
			// still sent.
			System.arraycopy(move, 0, state.selection, 0, move.length);
		}
		catch (Exception ex) {
		}

		if (replyTo != null) {
			Message msg = Message.obtain();
			// The what value repeats the command, so the receiver can tell hint replies from 1003
			// pause replies.
			msg.what = 1002;
			msg.arg1 = seat;
			replyTo.sendMessage(msg);
		}

		// Once command is 1000, a later run without a new start matches neither branch and does
		// nothing.
		command = 1000;
	}

	/**
	 * The choice depends on the group size the state currently asks for. With none set, it tries
	 * four, then the 6-3 pair, then the K-k pair, then three, two and finally a single. With a
	 * size set, it tries that size with false and falls back to the same call with true. The
	 * result is read from history[0] after historyCount was reset.
	 */
	private byte[] solveNoSearch() {
		state.historyCount = 0;

		if (state.getGroupCount() == 0) {
			if (state.chooseFour(seat, false))
				;
			else if (PlayerState.containsPattern(state.hands[seat], "63")) {
				// Unused slots hold 99, the same value that marks an empty hand slot elsewhere.
				state.setSelection(
						PlayerState.symbolToIndex("6"),
						PlayerState.symbolToIndex("3"),
						(byte)99,
						(byte)99
				);

				state.recordHistory(state.selection);
			}
			else if (PlayerState.containsPattern(state.hands[seat], "KK")) {
				state.setSelection(
						PlayerState.symbolToIndex("K"),
						PlayerState.symbolToIndex("k"),
						(byte)99,
						(byte)99
				);

				state.recordHistory(state.selection);
			}
			else if (state.chooseThree(seat, false))
				;
			else if (state.chooseTwo(seat, false))
				;
			else
				state.chooseSingle(seat, false);
		}
		else if (state.getGroupCount() == 1) {
			if (state.chooseSingle(seat, false))
				;
			else
				state.chooseSingle(seat, true);
		}
		else if (state.getGroupCount() == 2) {
			if (state.chooseTwo(seat, false))
				;
			else
				state.chooseTwo(seat, true);
		}
		else if (state.getGroupCount() == 3) {
			if (state.chooseThree(seat, false))
				;
			else
				state.chooseThree(seat, true);
		}
		else if (state.getGroupCount() == 4) {
			if (state.chooseFour(seat, false))
				;
			else
				state.chooseFour(seat, true);
		}

		return state.history[0];
	}

	// plays every candidate move out on random deals of the unseen tiles and returns the best scoring one
	private byte[] solveFast() {
		long timeStart, timeStop;
		// stateHint gets a fresh copy of the real state for each simulated deal, and stateWork
		// gets a copy of stateHint for each candidate. Simulated play therefore runs only on
		// copies.
		PlayerState stateHint = new PlayerState(), stateWork = new PlayerState();
		byte[] selectionOld, tilesOrdered = new byte[24];
		byte[] tilesNeeded = new byte[4];
		int[] score = null;
		int round, iterations, bestIndex, pos, value, s;
		byte i, j, k, l, responsibleIndex;

		timeStart = System.currentTimeMillis();

		// copyTo writes the receiver into its argument: stateHint becomes a snapshot of the real
		// state.
		state.copyTo(stateHint);

		// record the possible moves of the current seat
		state.historyCount = 0;

		round = state.roundIndex();
		responsibleIndex = state.currentSeat();

		// selectionOld is the same array as state.selection, not a copy, and each candidate below
		// is recorded from it.
		selectionOld = state.selection;

		// Singles are taken from every occupied hand slot. In the final turn every group size is
		// listed; otherwise only the size the current group needs.
		if (state.isFinalTurn() || state.getGroupCount() == 1) {
			for (i = (byte)0; i < 8; ++i) {
				if (state.hands[responsibleIndex][i] != 99) {
					state.setSelection(state.hands[responsibleIndex][i], (byte)99, (byte)99, (byte)99);
					state.recordHistory(selectionOld);
				}
			}
		}

		if (state.isFinalTurn() || state.getGroupCount() == 2) {
			// Combinations use strictly increasing slots i<j<k<l, so each is listed once. A full
			// 8-tile hand yields 28 pairs, 56 triples or 70 quads before filtering.
			for (i = (byte)0; i < 7; ++i) {
				if (state.hands[responsibleIndex][i] != 99) {
					for (j = (byte)1; j < 8; ++j) {
						if (j > i && state.hands[responsibleIndex][j] != 99) {
							state.setSelection(state.hands[responsibleIndex][i], state.hands[responsibleIndex][j], (byte)99, (byte)99);
							// In the final turn a pair or triple is kept only when matchesPattern
							// accepts it.
							if (!state.isFinalTurn() || PlayerState.matchesPattern(selectionOld)) {
								state.recordHistory(selectionOld);
							}
						}
					}
				}
			}
		}

		if (state.isFinalTurn() || state.getGroupCount() == 3) {
			for (i = (byte)0; i < 6; ++i) {
				if (state.hands[responsibleIndex][i] != 99) {
					// in the final turn the search stops at the first tile other than A to D
					if (PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'A' && PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'B' && PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'C' && PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'D' && state.isFinalTurn())
						break;

					for (j = (byte)1; j < 7; ++j) {
						if (j > i && state.hands[responsibleIndex][j] != 99) {
							for (k = (byte)2; k < 8; ++k) {
								if (k > j && state.hands[responsibleIndex][k] != 99) {
									state.setSelection(state.hands[responsibleIndex][i], state.hands[responsibleIndex][j], state.hands[responsibleIndex][k], (byte)99);
									if (!state.isFinalTurn() || PlayerState.matchesPattern(selectionOld)) {
										state.recordHistory(selectionOld);
									}
								}
							}
						}
					}
				}
			}
		}

		if (state.isFinalTurn() || state.getGroupCount() == 4) {
			for (i = (byte)0; i < 5; ++i) {
				if (state.hands[responsibleIndex][i] != 99) {
					// in the final turn the search stops at the first tile other than A to D
					if (PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'A' && PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'B' && PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'C' && PlayerState.SYMBOLS[state.hands[responsibleIndex][i]] != 'D' && state.isFinalTurn())
						break;

					for (j = (byte)1; j < 6; ++j) {
						if (j > i && state.hands[responsibleIndex][j] != 99) {
							for (k = (byte)2; k < 7; ++k) {
								if (k > j && state.hands[responsibleIndex][k] != 99) {
									for (l = (byte)3; l < 8; ++l) {
										if (l > k && state.hands[responsibleIndex][l] != 99) {
											state.setSelection(state.hands[responsibleIndex][i], state.hands[responsibleIndex][j], state.hands[responsibleIndex][k], state.hands[responsibleIndex][l]);
											// Quads are filtered differently: they are kept
											// whenever the current round's group count is nonzero,
											// and must match the pattern only when it is zero.
											if (state.groupCounts[round] != 0 || PlayerState.matchesPattern(selectionOld)) {
												state.recordHistory(selectionOld);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Scores are kept one per recorded candidate, in history order, so the winning position
		// indexes history directly.
		score = new int[state.historyCount];
		for (pos = 0; pos < score.length; ++pos)
			score[pos] = 0;

		// run games: play the 4 hands till completion, many times, for 2s at most
		for (iterations = 0; iterations < 1000; ++iterations) {

			// Each iteration restarts from the real state. The other seats' hand tiles and
			// face-down meld tiles are pooled in tilesOrdered, their hands are emptied to 99, and
			// tilesNeeded keeps how many hand tiles each seat held.
			state.copyTo(stateHint);

			responsibleIndex = stateHint.currentSeat();

			s = 0;
			for (k = (byte)0; k < 4;++k) {
				if (k != responsibleIndex) {
					l = (byte)0;

					for (j = (byte)0; j < 8; ++j) {
						if (stateHint.hands[k][j] != 99) {
							++l;
							tilesOrdered[s++] = stateHint.hands[k][j];
							stateHint.hands[k][j] = 99;
						}
					}
					tilesNeeded[k] = l;

					for (j = (byte)0; j < 8; ++j) {
						if (stateHint.faceDown[k][j]) {
							for (i = (byte)0; i < stateHint.groupCounts[j]; ++i)
								tilesOrdered[s++] = stateHint.melds[k][j][i];
						}
					}
				}
			}

			// Only the first s entries hold pooled tiles, and shuffling that range randomizes the
			// deal.
			ByteUtils.shuffleRange(tilesOrdered, 0, s);

			// For each other seat, the pool is sorted by ORDER_WEIGHT and the part from s/2 onward
			// is reshuffled. Hand tiles are then popped from the end, the rest is re-sorted with
			// the opposite flag, and face-down meld slots are popped next. s shrinks with every
			// tile dealt, so the pool empties as seats are served.
			for (k = (byte)0; k < 4; ++k) {
				if (k != responsibleIndex) {
					ByteUtils.sortByTable(tilesOrdered, s - 1, true, PlayerState.ORDER_WEIGHT);

					ByteUtils.shuffleRange(tilesOrdered, (s / 2), (s / 2));

					// deal the tiles this seat holds in hand
					for (j = (byte)0; j < tilesNeeded[k]; ++j)
						stateHint.hands[k][j] = tilesOrdered[--s];

					ByteUtils.sortByTable(tilesOrdered, s - 1, false, PlayerState.ORDER_WEIGHT);

					for (j = (byte)0; j < 8; ++j) {
						if (stateHint.faceDown[k][j]) {
							for (i = (byte)0; i < stateHint.groupCounts[j]; ++i)
								stateHint.melds[k][j][i] = tilesOrdered[--s];
						}
					}

					// Dealt hands are re-sorted, matching how deal sorts the real hands.
					ByteUtils.insertionSort(stateHint.hands[k]);
				}
			}

			// Every candidate is played on the same deal, so within one iteration candidates face
			// identical hidden tiles.
			for (value = 0; value < state.historyCount; ++value) {
				stateHint.copyTo(stateWork);
				stateWork.recordSelection(state.history[value]);

				// The game continues with the same rule-based choices as solveNoSearch, for
				// whichever seat is current, until hasEightTiles ends it.
				while (!stateWork.hasEightTiles()) {
					responsibleIndex = stateWork.currentSeat();
					stateWork.historyCount = 0;
					selectionOld = stateWork.selection;

					if (stateWork.getGroupCount() == 0) {
						if (stateWork.chooseFour(responsibleIndex, false))
							;
						else if (PlayerState.containsPattern(stateWork.hands[responsibleIndex], "63")) {
							stateWork.setSelection(
									PlayerState.symbolToIndex("6"),
									PlayerState.symbolToIndex("3"),
									(byte)99,
									(byte)99
									);

							stateWork.recordHistory(selectionOld);
						}
						else if (PlayerState.containsPattern(stateWork.hands[responsibleIndex], "KK")) {
							stateWork.setSelection(
									PlayerState.symbolToIndex("K"),
									PlayerState.symbolToIndex("k"),
									(byte)99,
									(byte)99
									);

							stateWork.recordHistory(selectionOld);
						}
						else if (stateWork.chooseThree(responsibleIndex, false))
							;
						else if (stateWork.chooseTwo(responsibleIndex, false))
							;
						else
							stateWork.chooseSingle(responsibleIndex, false);
					}
					else if (stateWork.getGroupCount() == 1) {
						if (stateWork.chooseSingle(responsibleIndex, false))
							;
						else
							stateWork.chooseSingle(responsibleIndex, true);
					}
					else if (stateWork.getGroupCount() == 2) {
						if (stateWork.chooseTwo(responsibleIndex, false))
							;
						else
							stateWork.chooseTwo(responsibleIndex, true);
					}
					else if (stateWork.getGroupCount() == 3) {
						if (stateWork.chooseThree(responsibleIndex, false))
							;
						else
							stateWork.chooseThree(responsibleIndex, true);
					}
					else if (stateWork.getGroupCount() == 4) {
						if (stateWork.chooseFour(responsibleIndex, false))
							;
						else
							stateWork.chooseFour(responsibleIndex, true);
					}

					// If the chooser recorded nothing, the work state's selection array is applied
					// unchanged.
					if (stateWork.historyCount > 0)
						System.arraycopy(stateWork.history[0], 0, selectionOld, 0, 4);

					stateWork.recordSelection(selectionOld);
				}

				stateWork.updateStreak();
				// Only the hinted seat's next score is summed, so the candidate that does best for
				// that seat over all deals wins.
				score[value] += stateWork.nextScores[seat];
			}

			timeStop = System.currentTimeMillis();

			if (timeStop - timeStart >= 2000)
				break;
		}

		// Ties keep the earliest candidate, because only a strictly higher total replaces the
		// best.
		for (bestIndex = 0, value = score[0], pos = 1; pos < score.length; ++pos)
			if (score[pos] > value) {
				bestIndex = pos;
				value = score[pos];
			}

		return state.history[bestIndex];
	}

	public final void start(int command, Handler handler) {
		// run() holds this same lock for its whole body, so jobs never overlap and start waits
		// while one runs.
		synchronized ("") {
			// The fields are set before the thread starts, and run reads them under the same lock.
			this.command = command;
			this.replyTo = handler;
			new Thread(this).start();
		}
	}

	@Override
	public final void run() {
		synchronized ("") {
			if (command == 1002) {
				solve();
			}
			else if (command == 1003) {
				long duration;

				// This branch sends to replyTo without a null check, so start must be given a
				// handler for command 1003.
				duration = 2000;
				if (duration >= 0) {
					try {
						Thread.sleep(duration);
					}
					catch (InterruptedException ex) {
					}
				}

				Message msg = Message.obtain();
				msg.what = 1003;
				replyTo.sendMessage(msg);
			}
		}
	}
}
