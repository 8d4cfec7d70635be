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

import codec.JsonCodec;
import net.syribex.android.skydog.GameRoomActivity;
import net.syribex.android.skydog.MainActivity;
import net.syribex.android.skydog.MessageActivity;
import net.syribex.android.skydog.NetGameActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.free.SplashScreen;
import protocol.GameState;
import protocol.PacketBuilder;
import protocol.PacketWriter;
import protocol.PlayerColor;
import protocol.ProtocolConstants;
import protocol.ProtocolUtil;

import org.json.JSONObject;

public final class GameMessageHandler extends Handler {
	public final int kind;
	public final Object target; // weak reference to GameTableState, GameApplication or SplashScreen; SoloGame is held directly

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
				if (state == null)
					break;

				try {
					if (msg.what == 1003) {
						state.started = false;
						GameState gameState = state.state;
						state.dealer = gameState.playerOrder[gameState.getSeatWind()];

						state.invalidateView();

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
						PacketWriter output = state.secondaryColor;
						output.resetLengths();
						for (byte tile: selection) {
							output.writeByte(tile);
						}

						byte[] data = PacketBuilder.encodePacket(33, (byte) 4, seat, output);
						state.gameConnection.sendPacket(data);
					}
				} catch (Exception ex) {
				}
				break;
			}
			case 1: {
				// Handles GameApplication UI interaction

				GameApplication obj = ((WeakReference<GameApplication>) target).get();

				ChatLog chatLog;

				handled:
				if (msg.what == 0) {
					obj.chatLog.loginActivity.showMessage((String) msg.obj);
				} else if (msg.what == 1) {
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
					chatLog = obj.chatLog;
					Channel channelObj = (Channel) msg.obj;
					try {
						chatLog.app.gameRoomActivity.removePlayer(channelObj);
					} catch (Exception e) {
						Log.e(".removePlayerFromList", e.toString());
					}
				} else if (msg.what == 3) {
					chatLog = obj.chatLog;
					TableInfo playerList = (TableInfo) msg.obj;
					if (playerList != null && chatLog.app.gameRoomActivity != null) {
						for (int i = 0; i < playerList.players.length; ++i) {
							if (playerList.players[i] != null)
								chatLog.app.gameRoomActivity.updatePlayer(playerList.players[i]);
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
					TableInfo table = (TableInfo) msg.obj;
					if (table != null) {
						GameRoomActivity roomActivity = chatLog.app.gameRoomActivity;
						if (roomActivity != null) {
							if (table.status == 0) {
								for (int i = 0; i < roomActivity.tableList.size(); i++) {
									if (((String) ((HashMap) roomActivity.tableList.get(i)).get("id"))
											.equals(GameRoomActivity.getTableId(table))) {
										roomActivity.tableList.remove(i);
										BaseAdapter adapter = roomActivity.tableAdapter;
										if (adapter != null)
											adapter.notifyDataSetChanged();
										roomActivity.tableView.invalidate();
										break;
									}
								}
							} else {
								roomActivity.updateTable(table);
							}
						}
					}
				} else if (msg.what == 6) {
					if (obj.gameRoomActivity != null) {
						obj.gameRoomActivity.updateButtons();
					}
				} else if (msg.what == 7) {
					chatLog = obj.chatLog;
					if (chatLog != null) {
						String text = (String) msg.obj;
						ArrayList messages = chatLog.messages;
						// keep at most 50 entries, newest first
						if (messages.size() >= 50)
							messages.remove(messages.size() - 1);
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
					Activity msgActivity = obj.messageActivity;
					if (msgActivity != null)
						((Button) msgActivity.findViewById(R.id.button_msg_get)).setText((String) msg.obj);
				} else if (msg.what == 9) {
					if (msg.obj != null)
						((Button) msg.obj).setEnabled(msg.arg1 == 1);
				} else if (msg.what == 10) {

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
					GameTableState currentGame = (GameTableState) obj.currentGame;
					String json = (String) msg.obj;
					GameConnection connection = currentGame.gameConnection;
					PacketWriter input = currentGame.inPacket;
					byte playMode;
					byte thePlayer;
					try {
						JSONObject object = new JSONObject(json);
						playMode = (byte) object.getInt("play_mode");
						thePlayer = (byte) object.getInt("the_player");
						JsonCodec.toPacket(object, input);
						input.resetRead();
					} catch (Exception e) {
						e.printStackTrace();
						connection.disconnect();
						break handled;
					}

					boolean syncing = currentGame.syncing;
					// while syncing only full state and seat updates are taken
					if (!syncing || playMode == 3 || playMode == 6 || playMode == 7) {
						int[] scores = currentGame.scores;
						boolean[] flags = currentGame.seatFlags;
						if (playMode == 4) {
							if (currentGame.seat != thePlayer || currentGame.waiting) {
								byte[] selection = currentGame.state.selection;
								input.readBytes(selection, selection.length);
								currentGame.state.prepareMove();
								GameState.sortTiles(currentGame.state.selection);
								GameState gameState = currentGame.state;
								gameState.playSelection(gameState.selection);
								GameActivity gameActivity = currentGame.activity.netGameActivity;
								if (gameActivity != null)
									gameActivity.playSound(1);
							}

							byte next;
							if (currentGame.state.isTurnOver()) {
								currentGame.started = true;
								GameState gameState = currentGame.state;
								next = gameState.playerOrder[gameState.getSeatWind()];
							} else {
								next = (byte) ((currentGame.dealer + 1) % 4);
							}
							currentGame.dealer = next;

							// send the full state to a player waiting for it
							if (currentGame.pendingSync && currentGame.dealer == currentGame.seat) {
								currentGame.pendingSync = false;
								PacketWriter output = currentGame.secondaryColor;
								output.resetLengths();
								output.writeByte(currentGame.state.firstPlayer);
								output.writeByte(currentGame.state.currentPlayer);
								byte[][] hands = currentGame.state.hands;
								for (int i = 0; i < hands.length; i++) {
									for (int k = 0; k < hands[i].length; k++) {
										output.writeByte(hands[i][k]);
									}
								}
								for (int i = 0; i < flags.length; i++) {
									output.writeByte(flags[i] ? (byte) 1 : (byte) 0);
								}
								output.writeByte(currentGame.state.playCount);
								for (byte point : currentGame.state.trickPoints) {
									output.writeByte(point);
								}
								byte[][][] tricks = currentGame.state.tricks;
								for (int i = 0; i < tricks.length; i++) {
									for (int k = 0; k < tricks[i].length; k++) {
										byte[] trick = tricks[i][k];
										for (int n = 0; n < trick.length; n++) {
											output.writeByte(trick[n]);
										}
									}
								}
								boolean[][] playedFlags = currentGame.state.playedFlags;
								for (int i = 0; i < playedFlags.length; i++) {
									boolean[] row = playedFlags[i];
									for (int k = 0; k < row.length; k++) {
										output.writeByte(row[k] ? (byte) 1 : (byte) 0);
									}
								}
								for (byte seat : currentGame.state.playerOrder) {
									output.writeByte(seat);
								}
								output.writeInt(currentGame.roundCount);
								int[] roundScores = currentGame.state.roundScores;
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
								connection.sendPacket(PacketBuilder.encodePacket(33, (byte) 3, currentGame.dealer, output));
							}

							currentGame.invalidateView();
							if (currentGame.state.isTurnOver()) {
								currentGame.handler.sendDelayed(1003, currentGame.postDelay);
							} else {
								currentGame.processUpdate();
							}
						} else {
							GameApplication app = currentGame.activity;
							if (playMode != 10) {
								if (playMode == 2) {
									if (currentGame.host)
										currentGame.pendingSync = true;
									if (connection.self.seat == thePlayer)
										currentGame.syncing = true;
								} else if (playMode == 3) {
									if (syncing) {
										currentGame.dealer = thePlayer;
										currentGame.state.firstPlayer = input.readByte();
										currentGame.state.currentPlayer = input.readByte();
										input.readByteMatrix(currentGame.state.hands);
										input.readBooleans(flags);
										currentGame.state.playCount = input.readByte();
										byte[] trickPoints = currentGame.state.trickPoints;
										input.readBytes(trickPoints, trickPoints.length);
										byte[][][] tricks = currentGame.state.tricks;
										for (int i = 0; i < tricks.length; i++) {
											for (int k = 0; k < tricks[i].length; k++) {
												byte[] trick = tricks[i][k];
												for (int n = 0; n < trick.length; n++) {
													trick[n] = input.bytes[input.bytePos++];
												}
											}
										}
										boolean[][] playedFlags = currentGame.state.playedFlags;
										for (int i = 0; i < playedFlags.length; i++) {
											input.readBooleans(playedFlags[i]);
										}
										byte[] playerOrder = currentGame.state.playerOrder;
										input.readBytes(playerOrder, playerOrder.length);
										currentGame.roundCount = input.readInt();
										input.readInts(currentGame.state.roundScores);
										input.readInts(currentGame.state.nextScores);
										input.readInts(scores);

										// rebuild the points per seat from the completed tricks
										GameState gameState = currentGame.state;
										byte[] seatPoints = gameState.seatPoints;
										ProtocolUtil.fill(seatPoints, (byte) 0);
										for (byte i = 0; ; i++) {
											int count = gameState.playCount;
											byte lastTrick;
											if (count < 3) {
												lastTrick = -1;
											} else {
												count -= 3;
												lastTrick = (byte) (count / 4);
											}
											if (i > lastTrick) {
												currentGame.syncing = false;
												break;
											}
											if (i >= gameState.playerOrder.length || i >= gameState.trickPoints.length
													|| gameState.playerOrder[i] < 0
													|| gameState.playerOrder[i] >= seatPoints.length) {
												connection.disconnect();
												break handled;
											}
											seatPoints[gameState.playerOrder[i]] += gameState.trickPoints[i];
										}
										currentGame.invalidateView();
									}
								} else {
									TableInfo tableInfo = currentGame.tableInfo;
									if (playMode == 6) {
										byte count = input.readByte();
										if (count < 0 || count > tableInfo.seatStates.length
												|| count > tableInfo.seatNames.length) {
											connection.disconnect();
											break handled;
										}
										input.readBytes(tableInfo.seatStates, count);
										String[] seatNames = tableInfo.seatNames;
										for (int i = 0; i < count; i++) {
											seatNames[i] = input.strings[input.stringPos++];
										}
										currentGame.refreshPlayers();
									} else if (playMode == 7) {
										byte index = input.readByte();
										if (index < 0 || index >= tableInfo.seatStates.length
												|| index >= tableInfo.seatNames.length) {
											connection.disconnect();
											break handled;
										}
										tableInfo.seatStates[index] = input.readByte();
										tableInfo.seatNames[index] = input.readString();
										currentGame.refreshPlayers();
										NetGameActivity gameActivity = app.netGameActivity;
										if (gameActivity != null) {
											Toast.makeText(gameActivity, tableInfo.seatNames[index] + " is waiting to join...",
													Toast.LENGTH_SHORT).show();
										}
										currentGame.invalidateView();
									}
								}
							} else {
								input.readBooleans(flags);
								if (thePlayer != currentGame.seat || currentGame.waiting) {
									NetGameActivity gameActivity = app.netGameActivity;
									if (gameActivity != null)
										gameActivity.enableInput(false);
								}
								currentGame.processUpdate();
							}
						}
					}
				} else if (msg.what == 12) {
					GameTableState currentGame = (GameTableState) obj.currentGame;
					currentGame.leaveGame();
				} else if (msg.what == 13) {
					GameTableState currentGame = (GameTableState) obj.currentGame;
					synchronized (currentGame.gameConnection.readLock) {
						try {
							currentGame.roundCount = currentGame.gameConnection.input.readInt();
							currentGame.dealer = currentGame.gameConnection.input.readByte();
							currentGame.phase = currentGame.gameConnection.input.readByte();
						} catch (IOException e) {
							currentGame.gameConnection.disconnect();
							currentGame.gameConnection.endRead();
							break handled;
						}
						currentGame.gameConnection.endRead();
					}
					currentGame.invalidateView();
				} else if (msg.what == 14) {
					if (obj.currentGame != null) {
						GameTableState currentGame = (GameTableState) obj.currentGame;
						byte seat = (byte) msg.arg2;
						if (seat == -1) {
							currentGame.refreshPlayers();
						} else {
							byte selfSeat = currentGame.gameConnection.self.seat;
							GameApplication app = currentGame.activity;
							if (selfSeat == seat) {
								int humanSeats = currentGame.tableInfo.humanCount;
								if (selfSeat < humanSeats) {
									currentGame.seat = selfSeat;
									currentGame.waiting = false;
								} else {
									currentGame.seat = currentGame.tableInfo.seatMap[selfSeat];
									currentGame.waiting = true;
								}

								currentGame.computeSeatNeighbors();

								if (app.netGameActivity != null) {
									app.netGameActivity.gameView.redraw();
									View gameView = app.netGameActivity.gameView;
									if (gameView != null)
										gameView.invalidate();
								}
							}

							// recalc seat computer-flags
							currentGame.state.seatOpen[0] = (currentGame.tableInfo.players[0] != null);
							currentGame.state.seatOpen[1] = (currentGame.tableInfo.players[1] != null);
							currentGame.state.seatOpen[2] = (currentGame.tableInfo.players[2] != null);
							currentGame.state.seatOpen[3] = (currentGame.tableInfo.players[3] != null);
							currentGame.updateFlags();
							currentGame.tableInfo.seatStates[seat] = 0;
							currentGame.tableInfo.seatNames[seat] = null;
							currentGame.refreshPlayers();
							currentGame.invalidateView();

							chatLog = app.chatLog;
							String notice = currentGame.tableInfo.players[seat].name + " joins the game.";
							try {
								chatLog.logNotice("[" + ProtocolConstants.SEAT_NAMES[chatLog.connection.self.color.index] + "]: " +
										notice);
							} catch (Exception ignored) {
							}
						}
					}
				} else if (msg.what == 15) {
					chatLog = obj.chatLog;
					int idOut = msg.arg1;
					byte ord = (byte) msg.arg2;

					PacketWriter output = chatLog.packet;
					output.resetLengths();
					output.writeByte(ord);
					output.writeInt(idOut);
					output.writeInt(chatLog.connection.self.playerId);
					AlertDialog.Builder alert = new AlertDialog.Builder(chatLog.app.gameRoomActivity);
					alert.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Confirm Action")
							.setMessage(
									ProtocolUtil.replacePlaceholders(
											chatLog.app.getString(R.string.dialog_confirm_boot_content),
											Channel.getById(idOut).name, ProtocolConstants.SEAT_NAMES[ord]))
							.setPositiveButton("Accept", new ChatMenuListener(chatLog, 4))
							.setNeutralButton("Reject", new ChatMenuListener(chatLog, 3))
							.setNegativeButton("Ignore", new ChatMenuListener(chatLog, 2))
							.show();
				} else if (msg.what == 16) {
					GameRoomActivity gameRoom = obj.gameRoomActivity;
					if (gameRoom != null)
						gameRoom.closeAll();
				} else if (msg.what == 17) {

					chatLog = obj.chatLog;
					if (chatLog != null) {
						int playerId = msg.arg1;
						int tableId = msg.arg2;
						String[] names = (String[]) msg.obj;
						String ownerName = names[0];
						String playerName = names[1];

						PlayerColor player = Channel.getById(tableId);
						if (player != null) {
							GameApplication app = chatLog.app;
							Activity activity = app.messageActivity;
							if (activity == null) {
								activity = app.netGameActivity;
								if (activity == null) {
									activity = app.gameRoomActivity;
								}
							}
							if (activity != null) {
								chatLog.tableIndex = playerId;
								chatLog.seatIndex = tableId;
								chatLog.targetName = ownerName;
								chatLog.targetText = playerName;
								AlertDialog.Builder alert = new AlertDialog.Builder(activity);
								alert.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.dialog_confirm_join_title)
										.setMessage(ProtocolUtil.replacePlaceholders(
												app.getString(R.string.dialog_confirm_join_content),
												player.name, ownerName))
										.setPositiveButton("Accept", new ChatMenuListener(chatLog, 1))
										.setNeutralButton("Reject", new ChatMenuListener(chatLog, 0))
										.setCancelable(false)
										.show();
							}
						}
					}
				} else if (msg.what == 18) {
					obj.showToast((String) msg.obj);
				} else if (msg.what == 19) {
					String text = (String) msg.obj;
					if (text != null) {
						MainActivity mainActivity = obj.mainActivity;
						if (mainActivity != null)
							Toast.makeText(mainActivity, Html.fromHtml(text), Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 20) {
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
				super.handleMessage(msg);
				break;
			}
			case 2: {
				// Handles SplashScreen UI interaction

				SplashScreen screen = ((WeakReference<SplashScreen>) target).get();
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

				SoloGame this_game = (SoloGame) target;
				if (this_game.state == null) {
					super.handleMessage(msg);
					break;
				}

				if (msg.what == 1002) {
					this_game.applyMove(this_game.state.selection);
				} else if (msg.what == 1003) {
					this_game.started = false;

					try {
						this_game.app.soloGameActivity.gameView.invalidate();
					} catch (Exception ignored) {
					}

					if (this_game.state.hasEightTiles()) {
						GameActivity gameActivity = this_game.app.soloGameActivity;
						if (gameActivity != null)
							gameActivity.playSound(2);

						this_game.phase = 2;
						this_game.state.updateStreak();
						for (int i = 0; i < 4; ++i) {
							this_game.scores[i] += this_game.state.nextScores[i];
						}
						++this_game.moveCount;

						this_game.deal();
					} else
						this_game.refresh();
				}
				super.handleMessage(msg);
				break;
			}
		}
	}

	public GameMessageHandler(GameApplication callback) { // for GameApplication
		this.kind = 1;
		this.target = new WeakReference<GameApplication>(callback); // weak reference
	}

	public GameMessageHandler(SoloGame callback) {
		this.kind = 3;
		this.target = callback;
	}

	public GameMessageHandler(SplashScreen callback) {
		this.kind = 2;
		this.target = new WeakReference<SplashScreen>(callback);
	}

}
