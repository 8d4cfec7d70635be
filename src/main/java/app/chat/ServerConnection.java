/*
 * Keeps one socket session with the game server. A dedicated thread runs run(), which reads each
 * frame header and then does one of three things: it hands frame 38 to gameRoster, it lets the UI
 * thread read frame 35 from the shared input stream, or it fills inBuffer and dispatches the frame
 * through handleFrame and updateTable. Those methods change the shared session state (self, room,
 * its tables and their seats) under locks on room and table.items, and they report each change as
 * a UI message. Outgoing packets go through sendPacket, and disconnect stops the reader by
 * clearing thread, which run() compares with its own thread on every pass.
 */
package app.chat;

import android.content.Intent;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.syribex.android.skydog.GameRoomActivity;
import net.syribex.android.skydog.LoginActivity;

/**
 * The client's link to the game server. StartupThread opens the socket and starts a thread on this
 * object; run() then reads the server's frames (int id, short length, then the frame) and posts
 * what they change to the UI through owner.app.sendUiMessage.
 */
public final class ServerConnection implements Runnable {

	public final ChatLog owner;

	public Socket socket;
	public DataInputStream input;
	public DataOutputStream output;
	/**
	 * run() loops only while this field holds the thread that runs it. Setting it to null or to
	 * another thread therefore stops the old reader once its current frame or blocking read ends.
	 */
	public volatile Thread thread;
	public KeepAliveThread heartbeat;
	public ChannelHandler gameRoster;

	public boolean active = false;
	/**
	 * Set true only by the login frame (0/1). When the read loop ends, this flag decides whether
	 * the loss is reported to the user or the connection just detaches.
	 */
	public volatile boolean loggedIn = false;
	public volatile String serverName = null;

	/**
	 * Stays -1 until the login frame supplies the player id.
	 */
	public int serverId = -1;
	public Channel self;
	public ViewTintHelper room;
	public ArrayList roomList = new ArrayList();
	public final PacketBuffer outBuffer = new PacketBuffer(80, 80, 80);
	public int chatPlayerId = -1;
	public int chatChannelId = -1;
	/**
	 * Holds the names checked against an inviter's name in frame 43. Invitations from a listed
	 * name are dropped without any UI message.
	 */
	public final List ignoreList = new ArrayList();

	public final Object readLock = new Object();
	/**
	 * True from the moment the reader posts UI message 13 for frame 35 until endRead runs. While
	 * it is true, the reader leaves the input stream to the UI thread.
	 */
	public boolean readPending = false;

	// incoming frames, used by the reader thread only
	public final PacketBuffer inBuffer = new PacketBuffer(80, 80, 80);

	public ServerConnection(ChatLog owner) {

		this.owner = owner;
	}

	/**
	 * A null packet is ignored. Each packet is handed to its own OutputWriteTask, so the caller
	 * never writes to the socket itself.
	 */
	public final void sendPacket(byte[] packet) {

		if (packet == null)
			return;

		new OutputWriteTask(this).execute((Object[]) new byte[][] { packet });
	}

	/**
	 * Stops the reader and the heartbeat and closes the socket. Safe to call more than once.
	 */
	public final void disconnect() {

		// Clearing thread first makes run() leave both its read loop and its frame-35 wait at
		// their next check.
		thread = null;
		active = false;
		loggedIn = false;

		// The field is read once into a local, so the null check and the calls below act on the
		// same heartbeat object.
		KeepAliveThread beat = heartbeat;
		if (beat != null) {
			beat.running = false;
			beat.interrupt();
			heartbeat = null;
		}

		Socket s = socket;
		if (s != null) {
			try {
				// Closing the socket makes a read blocked in run() throw, which ends the loop. An
				// IOException on close is ignored.
				s.close();
			} catch (IOException e) {
			}
		}

		// A reader still inside the loop then fails on in.readInt with a NullPointerException,
		// which run() catches like any other end of the stream.
		input = null;
	}

	/**
	 * Table action 3 (start) for the own table and seat.
	 */
	public final void sendStartRequest() {

		// Needs self to be seated: self.presence gives the table key and self.slot the seat.
		// updateTable enables the start control only in that case.
		sendPacket(PacketWriter.buildStatePacket(self.presence.key, (byte) 3, (byte) 18, self.slot));
	}

	/**
	 * Called by the UI thread once it has read the hand status that follows a frame 35.
	 */
	public final void endRead() {

		synchronized (readLock) {
			readPending = false;
			// notifyAll wakes the reader blocked in readLock.wait in run(). It must come only
			// after the UI thread has finished its own reads, or both threads would read the
			// stream at once.
			readLock.notifyAll();
		}
	}

	public final void run() {

		try {
			while (thread == Thread.currentThread()) {

				DataInputStream in = input;
				int id = in.readInt();
				// The length is read but not used; each handler must consume exactly the bytes its
				// frame carries.
				in.readShort(); // total length

				if (id == 38) {
					// gameRoster reads frame 38's body straight from the stream.
					gameRoster.handlePacket();
				} else if (id == 35) {
					// the UI thread reads int, byte, byte from input itself (msg 13)
					synchronized (readLock) {
						// readPending is set and message 13 posted while readLock is held. endRead
						// needs the same lock, so it cannot run before wait releases it, and the
						// wake-up cannot be missed.
						readPending = true;
						owner.app.sendUiMessage(null, 13, 0, 0);
						while (readPending && thread == Thread.currentThread()) {
							// The one-second timeout makes the loop recheck thread, so a
							// disconnect during the wait ends it within about a second.
							readLock.wait(1000);
						}
					}
				} else {
					byte unit = in.readByte();
					in.readByte(); // entity
					inBuffer.readFrom(in);
					// Read positions go back to the start so handleFrame reads this frame's values
					// rather than continuing from the last frame.
					inBuffer.resetReadPositions();
					handleFrame(id, unit, inBuffer);
				}
			}
		} catch (Exception e) {
		}

		// the link dropped on its own (not through disconnect)
		if (loggedIn) {
			// disconnect() clears loggedIn before the loop exits, so a deliberate disconnect and a
			// drop before login both take the else branch. Only a drop after login clears the log,
			// reports UI message 19 and leaves owner.connection set.
			owner.clearLog();
			owner.app.sendUiMessage("Connection to the game server is lost.", 19, 0, 0);
		} else {
			disconnect();
			// The owner is detached only if it still points to this object, so a newer connection
			// stored there is kept.
			if (owner.connection == this)
				owner.connection = null;
		}
	}

	/**
	 * Fields are read in the order the server writes them, because buf reads each type
	 * sequentially. Unknown ids and units are skipped.
	 */
	public final void handleFrame(int id, byte unit, PacketBuffer buf) {

		GameApplication app = owner.app;

		if (id == 0) {
			if (unit == 0) {
				serverName = buf.readString();
			} else if (unit == 1) {
				int playerId = buf.readInt();
				int privilege = buf.readInt();
				// Known players are cleared before self is created, so self comes from this
				// login's name and id.
				Channel.reset(); // a new session: no player is known yet
				self = Channel.getOrCreate(buf.readString(), playerId);
				serverId = playerId;
				self.privilege = (short) privilege;
				loggedIn = true;

				// The heartbeat starts only after a successful login.
				heartbeat = new KeepAliveThread(this);
				heartbeat.start();

				final LoginActivity login = owner.loginActivity;
				if (login != null) {
					// loginActivity is cleared before the switch, so the move to GameRoomActivity
					// is posted once. It runs on the login activity's UI thread.
					owner.loginActivity = null;
					login.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							intent.setClass(login, GameRoomActivity.class);
							login.startActivity(intent);
							login.finish();
						}
					});
				}
			} else if (unit == 2) {
				app.sendUiMessage(buf.readString(), 0, 0, 0);
			}
		} else if (id == 1) {
			// The sender id is read only to step past it to the name.
			buf.readInt(); // sender id
			String name = buf.readString();
			String text = buf.readString();
			if (unit == 0)
				owner.logNotice(text);
			else
				owner.appendHtml("[" + name + "]: " + text);
		} else if (id == 43) {
			byte seat = buf.readByte();
			int inviterId = buf.readInt();
			Channel inviter = Channel.getOrCreate(buf.readString(), inviterId);
			// Message 15 carries the inviter's id and the invited seat.
			if (inviter != null && !ignoreList.contains(inviter.name))
				app.sendUiMessage(null, 15, inviterId, seat);
		} else if (id == 44) {
			buf.readInt(); // player id
			String name = buf.readString();
			if (unit == 0)
				owner.logNotice(">> " + name + " accepts your invitation.");
			else
				app.sendUiMessage(name + " declines your invitation.", 18, 0, 0);
		} else if (id == 1052) {
			if (unit == 7) {
				int roomId = buf.readInt();
				int tableCount = buf.readInt();
				// Entering a room clears presence and slot for every player cached in the old
				// room, under the room lock the other handlers use. Only after that does room
				// point at the new room.
				if (room != null) {
					// what was known of the old room's players no longer holds
					synchronized (room) {
						for (Object player : ((HashMap) room.tintInfo).values()) {
							((Channel) player).presence = null;
							((Channel) player).slot = -1;
						}
					}
				}
				ViewTintHelper newRoom = new ViewTintHelper(roomId, tableCount);
				newRoom.view = buf.readString();
				newRoom.tintManager = buf.readString();
				room = newRoom;
				app.sendUiMessage(null, 20, 1 | 2, 0);
			} else if (unit == 5) {
				ArrayList list = new ArrayList();
				// Reads entries of three strings while at least three remain. With stringLength 6
				// it reads at positions 0 and 3 and stops at 6.
				while (buf.stringReadPos + 2 < buf.stringLength) {
					list.add(new String[] { buf.readString(), buf.readString(), buf.readString() });
				}
				roomList = list;
				app.sendUiMessage(null, 20, 4, 0);
			} else if (room != null) {
				if (unit == 1) {
					int playerId = buf.readInt();
					Channel player = Channel.getOrCreate(buf.readString(), playerId);
					if (player != null) {
						room.addToCache(player);
						app.sendUiMessage(player, 1, 0, 0);
						app.sendUiMessage(null, 20, 2, 0);
					}
				} else if (unit == 2) {
					int playerId = buf.readInt();
					Channel player;
					synchronized (room) {
						// The player id is autoboxed as the map key. An id not in the room removes
						// nothing and sends no message.
						player = (Channel) ((HashMap) room.tintInfo).remove(playerId);
					}
					if (player != null) {
						app.sendUiMessage(player, 2, 0, 0);
						app.sendUiMessage(null, 20, 2, 0);
					}
				} else if (unit == 3) {
					updateTable(buf);
				}
			}
		} else if (id == 1053) {
			StringBuilder list = new StringBuilder("Ignore list:");
			// Reads one name per string in the frame. With "a" and "b" the notice is "Ignore list:
			// a, b."; with no strings it is "Ignore list:.".
			for (int i = 0; i < buf.stringLength; i++) {
				list.append((i > 0 ? ", " : " ") + buf.readString());
			}
			list.append(".");
			owner.logNotice(list.toString());
		} else if (id == 33) {
			app.sendUiMessage(buf.readString(), 11, 0, 0);
		} else if (id == 34) {
			app.sendUiMessage(buf.readString(), 10, 0, 0);
		} else if (id == 36) {
			app.sendUiMessage(null, 12, 0, 0);
		} else if (id == 37) {
			// The seat arrives as an int and -1 means no seat. Otherwise the player named by the
			// table's label at that seat is put into items, and self.slot follows if that player
			// is self. Message 14 is sent in every case, with -1 included.
			byte seat = (byte) buf.readInt();
			if (seat != -1 && self.presence != null) {
				PlayerList table = self.presence;
				Channel player = Channel.getByName(table.labels[seat]);
				if (player != null) {
					synchronized (table.items) {
						table.items[seat] = player;
					}
					if (player == self)
						self.slot = seat;
				}
			}
			app.sendUiMessage(null, 14, 0, seat);
		}
	}

	/**
	 * Frame 1052/3: B[status, type, seat count, flags x12, kinds x12] I[key, player id x12]
	 * S[label x12]. The table is updated in place and its occupants' presence and slot follow it.
	 */
	public final void updateTable(PacketBuffer buf) {

		GameApplication app = owner.app;

		// The header fields are read before the room lock is taken. The rest of the frame is read
		// under it.
		byte status = buf.readByte();
		byte type = buf.readByte();
		byte seatCount = buf.readByte();
		int key = buf.readInt();

		// Kept so the start control is reconsidered both when self joins this table and when self
		// leaves it.
		PlayerList oldPresence = self.presence;

		PlayerList table;
		Channel[] previous;

		synchronized (room) {
			PlayerList[] tables = (PlayerList[]) room.backgroundTint;
			// The table index is the key's low seven bits: key 133 (0x85) gives table 5. An index
			// past the room's array ends the update with no messages.
			int index = key & 0x7F;
			if (index >= tables.length)
				return;

			table = tables[index];
			if (table == null) {
				table = new PlayerList(key);
				tables[index] = table;
			}

			table.setMode(status);
			table.type = type;
			table.count = seatCount;
			buf.readBytes(table.flags, table.flags.length);
			buf.readBytes(table.kinds, table.kinds.length);

			synchronized (table.items) {
				// The clone records the old occupants. Players seated here lose presence and slot
				// first, and those the frame seats again get them back in the loop below. An
				// unknown id leaves the seat null but still stores its label.
				previous = table.items.clone();
				for (int i = 0; i < previous.length; i++) {
					if (previous[i] != null && previous[i].presence == table) {
						previous[i].presence = null;
						previous[i].slot = -1;
					}
				}

				for (byte i = 0; i < table.items.length; i++) {
					Channel player = Channel.getById(buf.readInt());
					table.items[i] = player;
					table.labels[i] = buf.readString();
					if (player != null) {
						player.presence = table;
						player.slot = i;
					}
				}
			}
		}

		// Only former occupants who are now seated nowhere get message 4.
		for (int i = 0; i < previous.length; i++) {
			if (previous[i] != null && previous[i].presence == null)
				app.sendUiMessage(previous[i], 4, 0, 0);
		}
		app.sendUiMessage(table, 3, 0, 0);
		app.sendUiMessage(table, 5, 0, 0);

		// the room's buttons follow: also after a refused action, which answers with the table unchanged
		app.sendUiMessage(null, 6, 0, 0);
		// The control is on only for a table in mode 1 with self at a seat below count. Slot 3 at
		// a 4-seat table enables it; at a 3-seat table it is off.
		if (self.presence == table || oldPresence == table) {
			owner.setStartEnabled(self.presence != null && self.presence.mode == 1
					&& self.slot >= 0 && self.slot < self.presence.count);
		}
	}
}
