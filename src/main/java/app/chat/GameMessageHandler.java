/*
 * A single Handler that runs UI actions for one of four targets chosen by the constructor: a table
 * state, the application object, a splash screen, or a solo game. The kind field picks the branch
 * of handleMessage, msg.what picks the action inside it, and arg1, arg2 and obj carry a payload
 * whose type depends on what. The table state, application and splash screen are held weakly, and
 * the solo game strongly. For network play, kind 1 with what 11 decodes a JSON event into the
 * current table's input buffer. It then applies a move, writes or reads a full-state snapshot in
 * one shared field order, or updates the seat list.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.codec.JsonCodec;
import net.syribex.android.skydog.GameRoomActivity;
import net.syribex.android.skydog.MainActivity;
import net.syribex.android.skydog.MessageActivity;
import net.syribex.android.skydog.NetGameActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.free.SplashScreen;
import app.cards.PlayerState;
import app.cards.PacketWriter;
import app.cards.PacketBuffer;
import app.cards.ByteUtils;

import org.json.JSONObject;

/**
 * Extends Handler so that messages posted from other threads run handleMessage on the looper that
 * the handler is bound to.
 */
public final class GameMessageHandler extends Handler {
	/**
	 * Fixed at construction: 0 is the table state, 1 the application, 2 the splash screen and 3
	 * the solo game; any value other than 0, 1 or 2 reaches the default branch.
	 */
	public final int kind;
	/**
	 * Must agree with kind, because handleMessage casts it unchecked; a mismatch fails with a
	 * ClassCastException.
	 */
	public final Object target; // weak reference to GameTableState, GameApplication or SplashScreen; SoloGame is held directly

	/**
	 * Kind 0 handles only the 1002 and 1003 table messages; the weak reference lets the table
	 * state be collected while messages are still queued.
	 */
	public GameMessageHandler(GameTableState callback) {    // for GameTableState
		this.kind = 0;
		this.target = new WeakReference<GameTableState>(callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void handleMessage(Message msg) {
		switch (kind) {
			case 0: {
				// Handles GameTableState UI interaction

				GameTableState state = ((WeakReference<GameTableState>) target).get();
				// Once the table state is collected, messages are dropped without calling super.
				if (state == null)
					break;

				// Exceptions are swallowed here, so a failing step ends the message silently.
				try {
					// 1003 follows a completed group: the dealer becomes the source seat recorded
					// for the current group index, and then the hand either ends or play
					// continues.
					if (msg.what == 1003) {
						// Clears the flag that the what 11 path sets when a trick completes, so
						// the robot-seat check on what 14 may resume play.
						state.started = false;
						PlayerState gameState = state.state;
						state.dealer = gameState.groupSources[gameState.getGroupIndex()];

						state.invalidateView();

						// When hasEightTiles holds, the streak is updated and this round's
						// nextScores are added to the four running totals; otherwise processUpdate
						// continues play.
						if (state.state.hasEightTiles()) {
							GameActivity gameActivity = state.activity.netGameActivity;
							if (gameActivity != null)
								gameActivity.playSound(2);

							state.state.updateStreak();
							for (byte i = 0; i < 4; ++i) {
								state.scores[i] += state.state.nextScores[i];
							}
						} else {
							state.processUpdate();
						}
					} else if (msg.what == 1002) {
						byte seat = (byte) msg.arg1;

						// send selection
						byte[] selection = state.state.selection;
						PacketBuffer output = state.outputBuffer;
						// The output buffer is shared across sends, so its lengths are reset
						// before writing; otherwise earlier bytes would go out too.
						output.resetLengths();
						for (byte tile: selection) {
							output.writeByte(tile);
						}

						byte[] data = PacketWriter.encodePacket(33, (byte) 4, seat, output);
						state.connection.sendPacket(data);
					}
				} catch (Exception ex) {
				}
				break;
			}
			case 1: {
				// Handles GameApplication UI interaction

				GameApplication obj = ((WeakReference<GameApplication>) target).get();

				ChatLog chatLog;

				// The label lets error paths inside the chain break out straight to
				// super.handleMessage and skip the remaining work.
				handled:
				if (msg.what == 0) {
					// what 0 shows the error text in obj, but only while a login activity exists.
					if (obj.chatLog.loginActivity != null) obj.chatLog.loginActivity.showError((String) msg.obj);
				} else if (msg.what == 1) {
					// what 1 updates one player row, if a room activity exists; exceptions from
					// the update are ignored.
					chatLog = obj.chatLog;
					Channel channelObj = (Channel) msg.obj;
					if (channelObj != null) {
						try {
							if (chatLog.app.gameRoomActivity != null)
								chatLog.app.gameRoomActivity.updatePlayer(channelObj);
						} catch (Exception ignored) {
						}
					}
				} else if (msg.what == 2) {
					// what 2 removes a player row; failures, including a missing room activity,
					// are only logged.
					chatLog = obj.chatLog;
					Channel channelObj = (Channel) msg.obj;
					try {
						chatLog.app.gameRoomActivity.removePlayer(channelObj);
					} catch (Exception e) {
						Log.e(".removePlayerFromList", e.toString());
					}
				} else if (msg.what == 3) {
					// what 3 applies a whole player list and skips null entries.
					chatLog = obj.chatLog;
					PlayerList playerList = (PlayerList) msg.obj;
					if (playerList != null && chatLog.app.gameRoomActivity != null) {
						for (int i = 0; i < playerList.items.length; ++i) {
							if (playerList.items[i] != null)
								chatLog.app.gameRoomActivity.updatePlayer(playerList.items[i]);
						}
					}
				} else if (msg.what == 4) {
					chatLog = obj.chatLog;
					Channel channelObj = (Channel) msg.obj;
					try {
						chatLog.app.gameRoomActivity.updatePlayer(channelObj);
					} catch (Exception ignored) {
					}
				} else if (msg.what == 5) {
					// table removed (status 0) or changed
					chatLog = obj.chatLog;
					PlayerList table = (PlayerList) msg.obj;
					if (table != null) {
						GameRoomActivity roomActivity = chatLog.app.gameRoomActivity;
						if (roomActivity != null) {
							if (table.mode == 0) {
								for (int i = 0; i < roomActivity.tableList.size(); i++) {
									// Rows are HashMaps whose "id" entry is compared with
									// tableLabel; the loop stops at the first match, so only one
									// row is removed.
									if (((String) ((HashMap) roomActivity.tableList.get(i)).get("id"))
											.equals(GameRoomActivity.tableLabel(table))) {
										roomActivity.tableList.remove(i);
										BaseAdapter adapter = roomActivity.tableAdapter;
										if (adapter != null)
											adapter.notifyDataSetChanged();
										roomActivity.tablePanel.invalidate();
										break;
									}
								}
							} else {
								// Any mode other than 0 updates or adds the table through
								// updateTable.
								roomActivity.updateTable(table);
							}
						}
					}
				} else if (msg.what == 6) {
					if (obj.gameRoomActivity != null) {
						obj.gameRoomActivity.updateButtons();
					}
				} else if (msg.what == 7) {
					// what 7 stores a chat line. The list is newest first: a new line goes in at
					// index 0 and the oldest is evicted from the end, keeping at most 50; at 50
					// entries, one is dropped before the new one is added.
					chatLog = obj.chatLog;
					if (chatLog != null) {
						String text = (String) msg.obj;
						ArrayList messages = chatLog.messages;
						// keep at most 50 entries, newest first
						if (messages.size() >= 50)
							messages.remove(messages.size() - 1);
						// Any exception while building the entry skips storing it, but the refresh
						// and toast below still run.
						try {
							HashMap<String, String> map = new HashMap<>();
							map.put("msg", text);
							// own messages are tagged with "[name]"
							if (text.contains("[" + chatLog.connection.self.name + "]")) {
								map.put("left", "Y");
							} else {
								map.put("left", "N");
							}
							messages.add(0, map);
						} catch (Exception ignored) {
						}
					}

					MessageActivity messageActivity = obj.messageActivity;
					if (messageActivity != null)
						messageActivity.refresh();

					obj.showToast((String) msg.obj);
				} else if (msg.what == 8) {
					// what 8 sets the chat output button's text.
					Activity msgActivity = obj.messageActivity;
					if (msgActivity != null)
						((Button) msgActivity.findViewById(R.id.chat_output)).setText((String) msg.obj);
				} else if (msg.what == 9) {
					// what 9 enables the button passed in obj when arg1 is 1 and disables it
					// otherwise.
					if (msg.obj != null)
						((Button) msg.obj).setEnabled(msg.arg1 == 1);
				} else if (msg.what == 10) {

					// what 10 carries a full JSON state. The first one creates the table state and
					// registers it as currentGame before applying the JSON, then opens
					// NetGameActivity from the room activity; later ones only apply the state.
					if (obj.currentGame == null) {
						// start local game activity
						GameTableState newGame = new GameTableState(obj);
						obj.currentGame = newGame;
						newGame.handleJsonState((String) msg.obj);

						GameRoomActivity roomActivity = obj.gameRoomActivity;
						Intent intent = new Intent();
						intent.setClass(roomActivity, NetGameActivity.class);
						roomActivity.startActivity(intent);
					} else
						((GameTableState) obj.currentGame).handleJsonState((String) msg.obj);
				} else if (msg.what == 11) {
					// what 11 is one game event: play_mode selects the action and the_player names
					// the seat it concerns. The other fields are decoded into the table's input
					// buffer, whose read positions are rewound so the readers below start at the
					// first value.
					GameTableState currentGame = (GameTableState) obj.currentGame;
					String json = (String) msg.obj;
					ServerConnection connection = currentGame.connection;
					PacketBuffer input = currentGame.inputBuffer;
					byte playMode;
					byte thePlayer;
					try {
						JSONObject object = new JSONObject(json);
						playMode = (byte) object.getInt("play_mode");
						thePlayer = (byte) object.getInt("the_player");
						JsonCodec.decode(object, input);
						input.resetReadPositions();
					} catch (Exception e) {
						e.printStackTrace();
						connection.disconnect();
						break handled;
					}

					// joining is set by a play_mode 2 event that names this client's slot, and
					// cleared once a play_mode 3 snapshot is read; until then moves, rule updates
					// and mode 2 are ignored.
					boolean syncing = currentGame.joining;
					// while syncing only full state and seat updates are taken
					if (!syncing || playMode == 3 || playMode == 6 || playMode == 7) {
						int[] scores = currentGame.scores;
						boolean[] flags = currentGame.ruleOptions;
						if (playMode == 4) {
							currentGame.robotPlaying = false;
							// The move bytes are read only when the mover is another seat or this
							// client is waiting; they are sorted before recordSelection stores
							// them.
							if (currentGame.seat != thePlayer || currentGame.waiting) {
								byte[] selection = currentGame.state.selection;
								input.readBytes(selection, selection.length);
								currentGame.state.currentSeat();
								ByteUtils.insertionSort(currentGame.state.selection);
								PlayerState gameState = currentGame.state;
								gameState.recordSelection(gameState.selection);
								GameActivity gameActivity = currentGame.activity.netGameActivity;
								if (gameActivity != null)
									gameActivity.playSound(1);
							}

							byte next;
							// A complete trick sets started and makes the group's source seat the
							// dealer; otherwise the turn passes on, so a dealer of 3 becomes
							// (3+1)%4 = 0.
							if (currentGame.state.isTrickComplete()) {
								currentGame.started = true;
								PlayerState gameState = currentGame.state;
								next = gameState.groupSources[gameState.getGroupIndex()];
							} else {
								next = (byte) ((currentGame.dealer + 1) % 4);
							}
							currentGame.dealer = next;

							// send the full state to a player waiting for it
							if (currentGame.ready && currentGame.dealer == currentGame.seat) {
								currentGame.ready = false;
								PacketBuffer output = currentGame.outputBuffer;
								output.resetLengths();
								output.writeByte(currentGame.state.seatWind);
								output.writeByte(currentGame.state.streak);
								byte[][] hands = currentGame.state.hands;
								for (int i = 0; i < hands.length; i++) {
									for (int k = 0; k < hands[i].length; k++) {
										output.writeByte(hands[i][k]);
									}
								}
								for (int i = 0; i < flags.length; i++) {
									output.writeByte(flags[i] ? (byte) 1 : (byte) 0);
								}
								output.writeByte(currentGame.state.turnIndex);
								for (byte point : currentGame.state.groupCounts) {
									output.writeByte(point);
								}
								byte[][][] tricks = currentGame.state.melds;
								for (int i = 0; i < tricks.length; i++) {
									for (int k = 0; k < tricks[i].length; k++) {
										byte[] trick = tricks[i][k];
										for (int n = 0; n < trick.length; n++) {
											output.writeByte(trick[n]);
										}
									}
								}
								boolean[][] playedFlags = currentGame.state.faceDown;
								for (int i = 0; i < playedFlags.length; i++) {
									boolean[] row = playedFlags[i];
									for (int k = 0; k < row.length; k++) {
										output.writeByte(row[k] ? (byte) 1 : (byte) 0);
									}
								}
								for (byte seat : currentGame.state.groupSources) {
									output.writeByte(seat);
								}
								// The ints follow all the byte fields, in the same order in which
								// the reader calls readInt and readInts.
								output.writeInt(currentGame.turn);
								int[] roundScores = currentGame.state.scores;
								for (int i = 0; i < roundScores.length; i++) {
									output.writeInt(roundScores[i]);
								}
								int[] nextScores = currentGame.state.nextScores;
								for (int i = 0; i < nextScores.length; i++) {
									output.writeInt(nextScores[i]);
								}
								for (int i = 0; i < scores.length; i++) {
									output.writeInt(scores[i]);
								}
								connection.sendPacket(PacketWriter.encodePacket(33, (byte) 3, currentGame.dealer, output));
							}

							currentGame.invalidateView();
							// A completed trick starts the solver with code 1003 and the table's
							// uiHandler; otherwise processUpdate continues the turn.
							if (currentGame.state.isTrickComplete()) {
								currentGame.solver.start(1003, currentGame.uiHandler);
							} else {
								currentGame.processUpdate();
							}
						} else {
							GameApplication app = currentGame.activity;
							if (playMode != 10) {
								// play_mode 2 marks the host as ready to send a snapshot, and
								// marks this client as joining when the event names its slot.
								if (playMode == 2) {
									if (currentGame.isHost)
										currentGame.ready = true;
									if (connection.self.slot == thePlayer)
										currentGame.joining = true;
								} else if (playMode == 3) {
									// Only a client that is still joining applies a snapshot; the
									// dealer is taken from the_player.
									if (syncing) {
										currentGame.dealer = thePlayer;
										currentGame.state.seatWind = input.readByte();
										currentGame.state.streak = input.readByte();
										input.readByteArrays(currentGame.state.hands);
										input.readBooleans(flags);
										currentGame.state.turnIndex = input.readByte();
										byte[] trickPoints = currentGame.state.groupCounts;
										input.readBytes(trickPoints, trickPoints.length);
										byte[][][] tricks = currentGame.state.melds;
										for (int i = 0; i < tricks.length; i++) {
											for (int k = 0; k < tricks[i].length; k++) {
												byte[] trick = tricks[i][k];
												for (int n = 0; n < trick.length; n++) {
													// Meld bytes are read straight from the buffer's
													// array, and byteReadPos is advanced for each one.
													trick[n] = input.bytes[input.byteReadPos++];
												}
											}
										}
										boolean[][] playedFlags = currentGame.state.faceDown;
										for (int i = 0; i < playedFlags.length; i++) {
											input.readBooleans(playedFlags[i]);
										}
										byte[] playerOrder = currentGame.state.groupSources;
										input.readBytes(playerOrder, playerOrder.length);
										currentGame.turn = input.readInt();
										input.readInts(currentGame.state.scores);
										input.readInts(currentGame.state.nextScores);
										input.readInts(scores);

										// rebuild the points per seat from the completed tricks
										PlayerState gameState = currentGame.state;
										byte[] seatPoints = gameState.seatCounts;
										ByteUtils.fill(seatPoints, (byte) 0);
										for (byte i = 0; ; i++) {
											int count = gameState.turnIndex;
											byte lastTrick;
											if (count < 3) {
												lastTrick = -1;
											} else {
												count -= 3;
												lastTrick = (byte) (count / 4);
											}
											if (i > lastTrick) {
												currentGame.joining = false;
												break;
											}
											// An index or seat out of range makes the snapshot
											// inconsistent, so the connection is dropped rather
											// than writing outside seatPoints.
											if (i >= gameState.groupSources.length || i >= gameState.groupCounts.length
													|| gameState.groupSources[i] < 0
													|| gameState.groupSources[i] >= seatPoints.length) {
												connection.disconnect();
												break handled;
											}
											seatPoints[gameState.groupSources[i]] += gameState.groupCounts[i];
										}
										currentGame.invalidateView();
									}
								} else {
									PlayerList tableInfo = currentGame.table;
									// play_mode 6 is the whole waiting list: a count, then that
									// many flag bytes, then that many names. The count is checked
									// against both arrays.
									if (playMode == 6) {
										byte count = input.readByte();
										if (count < 0 || count > tableInfo.flags.length
												|| count > tableInfo.labels.length) {
											connection.disconnect();
											break handled;
										}
										input.readBytes(tableInfo.flags, count);
										String[] seatNames = tableInfo.labels;
										for (int i = 0; i < count; i++) {
											seatNames[i] = input.strings[input.stringReadPos++];
										}
										currentGame.refreshPlayers();
									} else if (playMode == 7) {
										// play_mode 7 is one seat's entry: its index, a flag byte
										// and a name. The index is checked before either array is
										// written, and a toast announces the player.
										byte index = input.readByte();
										if (index < 0 || index >= tableInfo.flags.length
												|| index >= tableInfo.labels.length) {
											connection.disconnect();
											break handled;
										}
										tableInfo.flags[index] = input.readByte();
										tableInfo.labels[index] = input.readString();
										currentGame.refreshPlayers();
										NetGameActivity gameActivity = app.netGameActivity;
										if (gameActivity != null) {
											Toast.makeText(gameActivity, tableInfo.labels[index] + " is waiting to join...",
													Toast.LENGTH_SHORT).show();
										}
										currentGame.invalidateView();
									}
								}
							} else {
								// play_mode 10 carries the rule flags. The rule dialog opens for
								// other seats, or for this client while it is waiting.
								input.readBooleans(flags);
								if (thePlayer != currentGame.seat || currentGame.waiting) {
									NetGameActivity gameActivity = app.netGameActivity;
									if (gameActivity != null)
										gameActivity.showRuleDialog(false);
								}
								currentGame.processUpdate();
							}
						}
					}
				} else if (msg.what == 12) {
					GameTableState currentGame = (GameTableState) obj.currentGame;
					currentGame.leaveGame();
				} else if (msg.what == 13) {
					// what 13 reads the turn, dealer and phase directly from the connection stream
					// while holding readLock. endRead is called on both the success path and the
					// failure path.
					GameTableState currentGame = (GameTableState) obj.currentGame;
					synchronized (currentGame.connection.readLock) {
						try {
							currentGame.turn = currentGame.connection.input.readInt();
							currentGame.dealer = currentGame.connection.input.readByte();
							currentGame.phase = currentGame.connection.input.readByte();
						} catch (IOException e) {
							currentGame.connection.disconnect();
							currentGame.connection.endRead();
							break handled;
						}
						currentGame.connection.endRead();
					}
					currentGame.invalidateView();
				} else if (msg.what == 14) {
					if (obj.currentGame != null) {
						GameTableState currentGame = (GameTableState) obj.currentGame;
						byte seat = (byte) msg.arg2;
						if (seat == -1) {
							currentGame.refreshPlayers();
							// a seat fell to a robot: the host, maybe a new one, plays it if on turn (not in a
							// round's pause nor after the hand)
							currentGame.updateFlags();
							if (!currentGame.started && !currentGame.state.hasEightTiles())
								currentGame.processUpdate();
						} else {
							byte selfSeat = currentGame.connection.self.slot;
							GameApplication app = currentGame.activity;
							// When the joining seat is this client's slot, a slot below
							// table.count plays itself; a higher slot takes the seat given by
							// table.kinds and starts out waiting.
							if (selfSeat == seat) {
								int humanSeats = currentGame.table.count;
								if (selfSeat < humanSeats) {
									currentGame.seat = selfSeat;
									currentGame.waiting = false;
								} else {
									currentGame.seat = currentGame.table.kinds[selfSeat];
									currentGame.waiting = true;
								}

								// Screen seats must be recomputed before the view refreshes its
								// play state and redraws.
								currentGame.computeScreenSeats();

								if (app.netGameActivity != null) {
									View gameView = app.netGameActivity.gameView;
									if (gameView != null) {
										app.netGameActivity.gameView.updatePlayState();
										gameView.invalidate();
									}
								}
							}

							// recalc seat computer-flags
							currentGame.state.seatHuman[0] = (currentGame.table.items[0] != null);
							// A seat counts as human exactly when the table holds a player item
							// for it.
							currentGame.state.seatHuman[1] = (currentGame.table.items[1] != null);
							currentGame.state.seatHuman[2] = (currentGame.table.items[2] != null);
							currentGame.state.seatHuman[3] = (currentGame.table.items[3] != null);
							currentGame.updateFlags();
							// Clears the waiting entry that play_mode 7 stored for this seat.
							currentGame.table.flags[seat] = 0;
							currentGame.table.labels[seat] = null;
							currentGame.refreshPlayers();
							currentGame.invalidateView();

							chatLog = app.chatLog;
							String notice = currentGame.table.items[seat].name + " joins the game.";
							try {
								// The notice is prefixed with this client's own direction name,
								// not the name of the joining seat.
								chatLog.logNotice("[" + GamePlayer.DIRECTION_NAMES[chatLog.connection.self.slot] + "]: " +
										notice);
							} catch (Exception ignored) {
							}
						}
					}
				} else if (msg.what == 15) {
					// what 15 asks for confirmation: seat, inviter id and this client's index are
					// written to chatLog.packet first. The buttons then pass codes 4, 3 and 2 to
					// ChatMenuListener with the same chatLog.
					chatLog = obj.chatLog;
					int inviterId = msg.arg1;
					byte seat = (byte) msg.arg2;

					PacketBuffer output = chatLog.packet;
					output.resetLengths();
					output.writeByte(seat);
					output.writeInt(inviterId);
					output.writeInt(chatLog.connection.self.index);
					AlertDialog.Builder alert = new AlertDialog.Builder(chatLog.app.gameRoomActivity);
					alert.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Confirm Action")
							.setMessage(
									ByteUtils.replacePlaceholders(
											chatLog.app.getString(R.string.dialog_confirm_boot_content),
											Channel.getById(inviterId).name, GamePlayer.DIRECTION_NAMES[seat]))
							.setPositiveButton("Accept", new ChatMenuListener(chatLog, 4))
							.setNeutralButton("Reject", new ChatMenuListener(chatLog, 3))
							.setNegativeButton("Ignore", new ChatMenuListener(chatLog, 2))
							.show();
				} else if (msg.what == 16) {
					// what 16 closes everything through the room activity, if it exists.
					GameRoomActivity gameRoom = obj.gameRoomActivity;
					if (gameRoom != null)
						gameRoom.closeAll();
				} else if (msg.what == 17) {

					// what 17 is an invitation: obj holds the channel name and password. The
					// dialog opens on the first existing activity among messages, net game and
					// game room.
					chatLog = obj.chatLog;
					if (chatLog != null) {
						int channelId = msg.arg1;
						int inviterId = msg.arg2;
						String[] names = (String[]) msg.obj;
						String channelName = names[0];
						String channelPassword = names[1];

						Channel inviter = Channel.getById(inviterId);
						if (inviter != null) {
							GameApplication app = chatLog.app;
							Activity activity = app.messageActivity;
							if (activity == null) {
								activity = app.netGameActivity;
								if (activity == null) {
									activity = app.gameRoomActivity;
								}
							}
							if (activity != null) {
								// The invitation fields are stored only when a dialog can be
								// shown; the dialog is not cancelable, so it must be accepted or
								// rejected.
								chatLog.inviteChannelId = channelId;
								chatLog.inviterId = inviterId;
								chatLog.inviteChannelName = channelName;
								chatLog.invitePassword = channelPassword;
								AlertDialog.Builder alert = new AlertDialog.Builder(activity);
								alert.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.dialog_confirm_join_title)
										.setMessage(ByteUtils.replacePlaceholders(
												app.getString(R.string.dialog_confirm_join_content),
												inviter.name, channelName))
										.setPositiveButton("Accept", new ChatMenuListener(chatLog, 1))
										.setNeutralButton("Reject", new ChatMenuListener(chatLog, 0))
										.setCancelable(false)
										.show();
							}
						}
					}
				} else if (msg.what == 18) {
					// what 18 shows obj as a toast through the application.
					obj.showToast((String) msg.obj);
				} else if (msg.what == 19) {
					// what 19 shows obj as an HTML toast, only while the main activity exists.
					String text = (String) msg.obj;
					if (text != null) {
						MainActivity mainActivity = obj.mainActivity;
						if (mainActivity != null)
							Toast.makeText(mainActivity, Html.fromHtml(text), Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 20) {
					// what 20 reads bit flags from arg1: 1 clears the player and table lists, 2
					// refreshes the room header, and 4 refreshes the rooms. A mask of 5 clears
					// both lists and refreshes the rooms; exceptions are swallowed.
					chatLog = obj.chatLog;
					if (chatLog != null) {
						int notifyMask = msg.arg1;
						try {
							GameRoomActivity roomActivity = chatLog.app.gameRoomActivity;
							if ((notifyMask & 1) != 0) {
								// clear player list
								roomActivity.playerList.clear();
								roomActivity.refreshPlayers();
								if (roomActivity.playerAdapter != null)
									roomActivity.playerAdapter.notifyDataSetChanged();

								// clear table list
								roomActivity.tableList.clear();
								roomActivity.refreshTables();
								if (roomActivity.tableAdapter != null)
									roomActivity.tableAdapter.notifyDataSetChanged();
							}

							if ((notifyMask & 2) != 0)
								roomActivity.updateRoomHeader();

							if ((notifyMask & 4) != 0)
								roomActivity.refreshRooms();
						} catch (Exception ignored) {
						}
					}
				}
				// Reached by every kind 1 message, including those that broke out through the
				// label.
				super.handleMessage(msg);
				break;
			}
			case 2: {
				// Handles SplashScreen UI interaction

				SplashScreen screen = ((WeakReference<SplashScreen>) target).get();
				if (screen == null)
					break;
				// what 0 replaces the splash with MainActivity; what 1 only finishes; what 2 sets
				// the bitmap in obj; what 3 sets the progress text.
				if (msg.what == 0) {
					screen.finish();

					Intent intent = new Intent();
					intent.setClass(screen, MainActivity.class);
					screen.startActivity(intent);
				} else if (msg.what == 1) {
					screen.finish();
				} else if (msg.what == 2) {
					try {
						ImageView splash_image = (ImageView) screen.findViewById(R.id.image_view);
						splash_image.setImageBitmap((Bitmap) msg.obj);
					} catch (Exception ignored) {
					}
				} else if (msg.what == 3) {
					try {
						TextView splash_text = (TextView) screen.findViewById(R.id.label_progress);
						splash_text.setText((String) msg.obj);
					} catch (Exception ignored) {
					}
				}
				super.handleMessage(msg);
				break;
			}
			default: {
				// Handles SoloGame UI interaction

				SoloGame soloGame = (SoloGame) target;
				// Without a state, the solo game only passes the message to super.
				if (soloGame.state == null) {
					super.handleMessage(msg);
					break;
				}

				// 1002 applies the selection locally through applyMove instead of sending it.
				if (msg.what == 1002) {
					soloGame.applyMove(soloGame.state.selection);
				} else if (msg.what == 1003) {
					soloGame.started = false;

					try {
						soloGame.activity.soloGameActivity.gameView.invalidate();
					} catch (Exception ignored) {
					}

					// At hand end the phase becomes 2, the streak and totals are updated, the turn
					// count grows by one, and deal starts the next hand; otherwise refresh
					// continues play.
					if (soloGame.state.hasEightTiles()) {
						GameActivity gameActivity = soloGame.activity.soloGameActivity;
						if (gameActivity != null)
							gameActivity.playSound(2);

						soloGame.phase = 2;
						soloGame.state.updateStreak();
						for (int i = 0; i < 4; ++i) {
							soloGame.scores[i] += soloGame.state.nextScores[i];
						}
						++soloGame.turn;

						soloGame.deal();
					} else
						soloGame.refresh();
				}
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Kind 1 serves every message from 0 to 20; the weak reference lets the application object be
	 * collected.
	 */
	public GameMessageHandler(GameApplication callback) { // for GameApplication
		this.kind = 1;
		this.target = new WeakReference<GameApplication>(callback); // weak reference
	}

	/**
	 * Held strongly, so queued messages keep the solo game reachable until they are handled.
	 */
	public GameMessageHandler(SoloGame callback) {
		this.kind = 3;
		this.target = callback;
	}

	/**
	 * Kind 2 drives the splash screen; a collected screen makes its messages be dropped.
	 */
	public GameMessageHandler(SplashScreen callback) {
		this.kind = 2;
		this.target = new WeakReference<SplashScreen>(callback);
	}

}
