// Stand-in for the Tile Dog game server (the real one is not to be had): a plain TCP server on this machine's
// port 7777 speaking the frames of app.chat.ServerConnection. It reads its name, its rooms and the player accounts from
// a data file (stubs/server/users.txt unless one is named), greets each client with its name, checks the login
// hash SHA-1(UTF-8 name + UTF-8 password), keeps the rooms, the players in each and their tables (new, sit,
// watch, leave, start), passes table invitations and their answers between players, and sends each change to
// the players it concerns. It also carries the chat: lobby and table text to the players of the room or table,
// whispers, chat channels (joined by name with an optional password; join, leave, text, invitations and
// refusals, the channel list for players of privilege above 10), each player's ignore list (text, whispers and
// channel invitations from an ignored player do not reach the player), and answers slash commands (/debug
// <level>; others are unknown). At a started table it deals the hands, relays every game packet to all at the
// table, follows each hand with the project's own rules (app.cards.PlayerState) to know its end, its next dealer
// and streak, gives asked-for seats to their watchers at the next hand, and closes a leaving player's game.
// Frames it does not serve are read and dropped.
// Run (after a build, the rules come from target/classes):
//   java -cp target/classes stubs/server/GameServer.java [data-file]
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.cards.ByteUtils;
import app.cards.PlayerState;

public final class GameServer implements Runnable {

	public static final int PORT = 7777;
	/** Tables a room holds; a table's key is (room id << 7) | 1..TABLES-1. */
	static final int TABLES = 20;
	static final byte[] NO_BYTES = {};
	static final int[] NO_INTS = {};
	/** Milliseconds from a hand's last play to its end: the clients show the last round for 2 s first. */
	static final int HAND_PAUSE = 3000;

	final String name;
	final List<String> users = new ArrayList<>();
	final Map<String, String> passwords = new HashMap<>();
	final List<Room> rooms = new ArrayList<>();
	final Map<Integer, Client> online = new HashMap<>();
	final Set<Client> clients = new HashSet<>();
	/** Invitations not answered yet, as "inviter id>invitee id" (tables) or "channel id:inviter id>invitee id". */
	final Set<String> invitations = new HashSet<>();
	/** Chat channels by name, ignore lists and privileges by user name. */
	final Map<String, ChatChannel> channels = new LinkedHashMap<>();
	final Map<String, Set<String>> ignoring = new HashMap<>();
	final Map<String, Integer> privileges = new HashMap<>();
	int channelIds;
	final ServerSocket listener;

	public GameServer(String file) throws IOException {
		String serverName = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("name"))
				serverName = f[1];
			else if (f[0].equals("room"))
				rooms.add(new Room(Integer.parseInt(f[1]), f[2], f[3]));
			else if (f[0].equals("user")) {
				users.add(f[1]);
				passwords.put(f[1], f[2]);
				privileges.put(f[1], f.length > 3 ? Integer.parseInt(f[3]) : 0);
			}
		}
		name = serverName;
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(PORT));
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? args[0] : "stubs/server/users.txt");
		System.out.println(server.name + ": listening on port " + PORT);
		server.run();
	}

	/** Accepts links until close(), one thread each. */
	public void run() {
		try {
			while (true) {
				Client c = new Client(listener.accept());
				synchronized (this) {
					clients.add(c);
				}
				new Thread(c).start();
			}
		} catch (IOException e) {
		}
	}

	/** Stops listening and closes every link. */
	public synchronized void close() throws IOException {
		listener.close();
		for (Client c : clients)
			c.close();
	}

	/** A server frame: int id, short total length, byte unit, byte entity, then bytes, ints and strings. */
	static byte[] frame(int id, int unit, byte[] b, int[] ints, String... strings) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(id);
			out.writeShort(0);
			out.writeByte(unit);
			out.writeByte(0);
			out.writeShort(b.length);
			out.write(b);
			out.writeShort(ints.length);
			for (int i : ints)
				out.writeInt(i);
			out.writeShort(strings.length);
			for (String s : strings)
				out.writeUTF(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		byte[] frame = bytes.toByteArray();
		frame[4] = (byte) (frame.length >> 8);
		frame[5] = (byte) frame.length;
		return frame;
	}

	byte[] roomList() {
		List<String> s = new ArrayList<>();
		for (Room r : rooms)
			s.addAll(Arrays.asList(Integer.toString(r.id), r.name, r.desc));
		return frame(1052, 5, NO_BYTES, NO_INTS, s.toArray(new String[0]));
	}

	final class Room {
		final int id;
		final String name, desc;
		final List<Client> players = new ArrayList<>();
		final Table[] tables = new Table[TABLES];

		Room(int id, String name, String desc) {
			this.id = id;
			this.name = name;
			this.desc = desc;
		}

		void sendAll(byte[] frame) {
			for (Client c : players)
				c.write(frame);
		}
	}

	final class Table {
		final Room room;
		final int key;
		/** 1 waiting, 2 playing, 0 closed (no one seated: gone from the room). */
		byte status = 1;
		/** Seats 0-3 (North, East, South, West), then watchers. */
		final Client[] slots = new Client[12];
		/** For a watcher's slot, the seat watched. */
		final byte[] kinds = new byte[12];
		/** The watcher who asked for each free seat (it gets it at the next hand). */
		final Client[] requests = new Client[4];
		/** The game, from the first start on. */
		Game game;

		Table(Room room, int key) {
			this.room = room;
			this.key = key;
		}

		int slotOf(Client c) {
			return Arrays.asList(slots).indexOf(c);
		}

		int free(int from, int to) {
			for (int i = from; i < to; i++)
				if (slots[i] == null)
					return i;
			return -1;
		}

		/** Frame 1052/3: B[status, type 18, seats 4, flags x12 (0 free), kinds x12] I[key, id x12] S[name x12]. */
		byte[] update() {
			byte[] b = new byte[27];
			b[0] = status;
			b[1] = 18;
			b[2] = 4;
			for (int i = 0; i < 4; i++)
				b[3 + i] = (byte) (requests[i] == null ? 0 : 2);
			System.arraycopy(kinds, 0, b, 15, 12);
			int[] ids = new int[13];
			String[] names = new String[12];
			ids[0] = key;
			for (int i = 0; i < 12; i++) {
				ids[i + 1] = slots[i] == null ? -1 : slots[i].id;
				names[i] = slots[i] == null ? "" : slots[i].user;
			}
			for (int i = 0; i < 4; i++)
				if (requests[i] != null)
					names[i] = requests[i].user;
			return frame(1052, 3, b, ids, names);
		}

		/** To everyone at the table: seated players and watchers. */
		void sendAll(byte[] frame) {
			for (Client c : slots)
				if (c != null)
					c.write(frame);
		}

		/** The first taken seat: its client (the host) plays the robots at the empty seats. */
		int host() {
			for (int i = 0; i < 4; i++)
				if (slots[i] != null)
					return i;
			return -1;
		}
	}

	/** A table's game: the hand being played, followed with the project's rules. */
	static final class Game {
		final PlayerState state = new PlayerState();
		/** The nine rules the host chose (33/10); all on until then. */
		final boolean[] rules = new boolean[9];
		/** Per seat: the hands in a row it won (its last round). */
		final int[] streaks = new int[4];
		/** Hands finished; phase 1 for the first hand, 2 after. */
		int hands, phase = 1;
		/** The hand's deal as sent, for watchers who come later. */
		String deal;

		Game() {
			Arrays.fill(rules, true);
			state.allowed = rules;
		}
	}

	/** The JSON image of a packet (as app.codec.JsonCodec reads it): head, then the bytes, ints and strings arrays. */
	static String json(String head, byte[] b, int[] ints, String... strings) {
		StringBuilder j = new StringBuilder("{" + head + "\"bytes\": [");
		for (int i = 0; i < b.length; i++)
			j.append(i > 0 ? ", " : "").append(b[i]);
		j.append("], \"ints\": [");
		for (int i = 0; i < ints.length; i++)
			j.append(i > 0 ? ", " : "").append(ints[i]);
		j.append("], \"strings\": [");
		for (int i = 0; i < strings.length; i++)
			j.append(i > 0 ? ", \"" : "\"").append(strings[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return j.append("]}").toString();
	}

	/** Frame 33: a game packet of this mode and sender slot, as JSON. */
	static byte[] game(int mode, int player, byte[] b, int[] ints, String... strings) {
		return frame(33, mode, NO_BYTES, NO_INTS, json("\"play_mode\": " + mode + ", \"the_player\": " + player + ", ", b, ints, strings));
	}

	/** Deals a hand: 8 tiles a seat; the first hand's dealer from the four lowest tiles (as the solo game picks
	 * it), later ones from the hand before. Frame 34 to everyone at the table. */
	void deal(Table t) {
		Game g = t.game == null ? t.game = new Game() : t.game;
		PlayerState s = g.state;
		List<Byte> tiles = new ArrayList<>();
		for (byte i = 0; i < 32; i++)
			tiles.add(i);
		Collections.shuffle(tiles);
		s.reset();
		byte[] b = new byte[34];
		for (int seat = 0; seat < 4; seat++) {
			for (int i = 0; i < 8; i++)
				s.hands[seat][i] = tiles.get(seat * 8 + i);
			ByteUtils.insertionSort(s.hands[seat]);
			System.arraycopy(s.hands[seat], 0, b, seat * 8, 8);
		}
		if (g.hands == 0) {
			s.seatWind = (byte) ((s.hands[0][0] + s.hands[1][0] + s.hands[2][0] + s.hands[3][0]) % 4);
			s.streak = 0;
		}
		b[32] = s.seatWind;
		b[33] = s.streak;
		int[] ints = { g.phase, g.streaks[0], g.streaks[1], g.streaks[2], g.streaks[3] };
		g.deal = json("", b, ints);
		t.sendAll(frame(34, 0, NO_BYTES, NO_INTS, g.deal));
	}

	/** A play (33/4) goes into the table's hand; after the hand's last round its end follows a pause. */
	void play(Table t, byte[] tiles) {
		Game g = t.game;
		PlayerState s = g.state;
		byte[] pick = Arrays.copyOf(tiles, 4);
		ByteUtils.insertionSort(pick);
		s.recordSelection(pick);
		if (!s.isTrickComplete() || !s.hasEightTiles())
			return;
		s.updateStreak();
		new Thread(() -> {
			try {
				Thread.sleep(HAND_PAUSE);
			} catch (InterruptedException e) {
			}
			synchronized (GameServer.this) {
				if (t.game == g && t.status == 2 && s.hasEightTiles())
					endHand(t);
			}
		}).start();
	}

	/** Hand end: frame 35 (hands finished, next to play, phase), the asked-for seats, the next deal. */
	void endHand(Table t) {
		Game g = t.game;
		PlayerState s = g.state;
		g.hands++;
		g.phase = 2;
		for (int i = 0; i < 4; i++)
			g.streaks[i] = i == s.seatWind ? g.streaks[i] + 1 : 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(35);
			out.writeShort(12);
			out.writeInt(g.hands);
			out.writeByte(s.seatWind);
			out.writeByte(g.phase);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		t.sendAll(bytes.toByteArray());
		seatJoiners(t);
		deal(t);
	}

	/** At a new hand each asked-for seat still free goes to its watcher (table update, frame 37); then the
	 * requests are cleared (mode 6: B[4, flags x4] S[name x4]). */
	void seatJoiners(Table t) {
		boolean asked = false;
		for (int seat = 0; seat < 4; seat++) {
			Client c = t.requests[seat];
			t.requests[seat] = null;
			asked |= c != null;
			int from = c == null ? -1 : t.slotOf(c);
			if (from < 4 || t.slots[seat] != null)
				continue;
			t.slots[from] = null;
			t.kinds[from] = 0;
			t.slots[seat] = c;
			t.room.sendAll(t.update());
			t.sendAll(frame(37, 0, NO_BYTES, new int[] { seat }));
		}
		if (!asked)
			return;
		t.room.sendAll(t.update());
		String[] names = new String[4];
		for (int i = 0; i < 4; i++)
			names[i] = t.slots[i] == null ? "" : t.slots[i].user;
		t.sendAll(game(6, -1, new byte[] { 4, 0, 0, 0, 0 }, NO_INTS, names));
	}

	final class ChatChannel {
		final int id;
		final String name, password;
		/** The first member owns the channel. */
		final List<Client> members = new ArrayList<>();

		ChatChannel(int id, String name, String password) {
			this.id = id;
			this.name = name;
			this.password = password;
		}

		void sendAll(byte[] frame, Client from) {
			for (Client c : members)
				if (from == null || !c.ignores(from))
					c.write(frame);
		}
	}

	/** One client's link; all state changes hold the server's lock. */
	final class Client implements Runnable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		int id = -1;
		int debug;
		String user;
		Room room;
		Table table;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				write(frame(0, 0, NO_BYTES, NO_INTS, name));
				while (true)
					read();
			} catch (Exception e) {
			} finally {
				synchronized (GameServer.this) {
					if (online.get(id) == this)
						online.remove(id);
					leaveRoom();
					leaveChannels();
					clients.remove(this);
				}
				close();
			}
		}

		/** Reads one frame and serves it: ids 0, 1, 2 and 6 are raw, the others have the frame layout. */
		void read() throws Exception {
			int kind = in.readInt();
			if (kind == 0) {
				in.readByte();
				String user = in.readUTF();
				byte[] hash = new byte[in.readInt()];
				in.readFully(hash);
				in.readByte();
				in.readUTF(); // device
				in.readUTF(); // system version
				in.readUTF(); // client version
				login(user, hash);
			} else if (kind == 1) {
				text(in.readByte(), in.readUTF());
			} else if (kind == 2) {
				int key = in.readInt();
				byte action = in.readByte();
				in.readByte(); // game type
				tableAction(key, action, in.readByte());
			} else if (kind != 6) {
				in.readShort();
				byte unit = in.readByte();
				byte entity = in.readByte();
				byte[] b = new byte[in.readShort()];
				in.readFully(b);
				int[] ints = new int[in.readShort()];
				for (int i = 0; i < ints.length; i++)
					ints[i] = in.readInt();
				String[] s = new String[in.readShort()];
				for (int i = 0; i < s.length; i++)
					s[i] = in.readUTF();
				if (kind == 33)
					readGame(unit, entity, b, ints, s);
				else if (kind == 38 || kind == 1053)
					chat(kind, unit, ints, s);
				else
					serve(kind, unit, ints);
			}
		}

		void login(String user, byte[] hash) throws Exception {
			synchronized (GameServer.this) {
				if (id >= 0)
					return;
				String password = passwords.get(user);
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				sha.update(name.getBytes(StandardCharsets.UTF_8));
				if (password == null || !Arrays.equals(hash, sha.digest(password.getBytes(StandardCharsets.UTF_8)))) {
					write(frame(0, 2, NO_BYTES, NO_INTS, "Wrong user name or password."));
					return;
				}
				int userId = users.indexOf(user) + 1;
				Client old = online.get(userId);
				if (old != null) {
					old.leaveRoom();
					old.close();
				}
				id = userId;
				this.user = user;
				online.put(id, this);
				write(frame(0, 1, NO_BYTES, new int[] { id, privileges.get(user) }, user));
				write(roomList());
				enter(rooms.get(0));
			}
		}

		void serve(int kind, byte unit, int[] ints) {
			synchronized (GameServer.this) {
				if (id < 0)
					return;
				if (kind == 1052 && unit == 5)
					write(roomList());
				else if (kind == 1052 && unit == 7) {
					for (Room r : rooms)
						if (r.id == ints[0] && r != room)
							enter(r);
				} else if (kind == 43)
					invite(online.get(ints[1]));
				else if (kind == 44)
					answer(online.get(ints[0]), unit);
			}
		}

		/** Room entered, its players (self too) and its tables to this client; the newcomer to the others. */
		void enter(Room r) {
			leaveRoom();
			room = r;
			write(frame(1052, 7, NO_BYTES, new int[] { r.id, TABLES }, r.name, r.desc));
			r.players.add(this);
			for (Client c : r.players) {
				c.write(frame(1052, 1, NO_BYTES, new int[] { id }, user));
				if (c != this)
					write(frame(1052, 1, NO_BYTES, new int[] { c.id }, c.user));
			}
			for (Table t : r.tables)
				if (t != null)
					write(t.update());
		}

		void leaveRoom() {
			if (room == null)
				return;
			leaveTable();
			room.players.remove(this);
			room.sendAll(frame(1052, 2, NO_BYTES, new int[] { id }));
			room = null;
		}

		/** A table no one sits at any more closes, and its watchers are freed. */
		void leaveTable() {
			Table t = table;
			if (t == null)
				return;
			Runnable quit = leaveGame(t);
			t.slots[t.slotOf(this)] = null;
			table = null;
			if (t.slots[0] == null && t.slots[1] == null && t.slots[2] == null && t.slots[3] == null) {
				t.status = 0;
				for (int i = 4; i < 12; i++) {
					if (t.slots[i] != null)
						t.slots[i].table = null;
					t.slots[i] = null;
				}
				t.room.tables[t.key & 0x7F] = null;
			}
			t.room.sendAll(t.update());
			quit.run();
		}

		/** Raw frame 2: action 2 new table (key -1), 0 sit, 1 watch the seat, -1 leave, 3 start. */
		void tableAction(int key, byte action, byte seat) {
			synchronized (GameServer.this) {
				if (room == null)
					return;
				Table t = key >> 7 == room.id && (key & 0x7F) < TABLES ? room.tables[key & 0x7F] : null;
				if (action == -1) {
					if (t != null && t == table)
						leaveTable();
					return;
				}
				if (action == 3) {
					if (t != null && t == table && t.status == 1 && t.slotOf(this) < 4) {
						t.status = 2;
						room.sendAll(t.update());
						deal(t);
					}
					return;
				}
				int slot = -1;
				if (table == null && seat >= 0 && seat < 4) {
					if (action == 2) {
						int i = 1;
						while (i < TABLES && room.tables[i] != null)
							i++;
						if (i < TABLES) {
							t = room.tables[i] = new Table(room, room.id << 7 | i);
							slot = seat;
						}
					} else if (action == 0 && t != null && t.status == 1 && t.slots[seat] == null) {
						slot = seat;
					} else if (action == 1 && t != null && (slot = t.free(4, 12)) >= 0) {
						t.kinds[slot] = seat;
					}
				}
				if (slot < 0) {
					notice("That is not possible now.");
					if (t != null)
						write(t.update());
					return;
				}
				t.slots[slot] = this;
				table = t;
				room.sendAll(t.update());
				watchGame(t, slot);
			}
		}

		/** A watcher coming to a playing table gets the hand's deal; the table gets its sync request (mode 2),
		 * which the host answers with its full state (mode 3). */
		void watchGame(Table t, int slot) {
			if (t.status != 2 || t.game == null)
				return;
			write(frame(34, 0, NO_BYTES, NO_INTS, t.game.deal));
			t.sendAll(game(2, slot, NO_BYTES, NO_INTS));
		}

		/** Frame 33, a game packet from a player at a playing table: relayed as JSON to everyone at the table,
		 * the sender too. A join request (7: B[seat, 2] S[name]) holds for a free seat, from a watcher. */
		void readGame(byte unit, byte entity, byte[] b, int[] ints, String[] s) throws IOException {
			synchronized (GameServer.this) {
				Table t = table;
				if (t == null || t.status != 2 || t.game == null)
					return;
				if (unit == 7) {
					int seat = b.length > 0 ? b[0] : -1;
					if (t.slotOf(this) < 4 || seat < 0 || seat > 3 || t.slots[seat] != null || t.requests[seat] != null) {
						notice("That seat cannot be asked for now.");
						return;
					}
					t.requests[seat] = this;
					room.sendAll(t.update());
				}
				if (unit == 10)
					for (int i = 0; i < b.length && i < 9; i++)
						t.game.rules[i] = b[i] != 0;
				t.sendAll(game(unit, entity, b, ints, s));
				if (unit == 4)
					play(t, b);
			}
		}

		/** A player leaving a playing table: once the table update is out, its game closes (36), and the
		 * watchers' too if no one is seated any more; if it held the seat on turn or the host's, the others
		 * refresh their seats (37 -1), so the host, maybe a new one, plays that seat's robot. */
		Runnable leaveGame(Table t) {
			Game g = t.game;
			int slot = t.slotOf(this);
			if (t.status != 2 || g == null)
				return () -> {
				};
			for (int i = 0; i < 4; i++)
				if (t.requests[i] == this)
					t.requests[i] = null;
			boolean refresh = slot == t.host() || slot == g.state.currentSeat() && !g.state.hasEightTiles();
			List<Client> watchers = new ArrayList<>(Arrays.asList(t.slots).subList(4, 12));
			return () -> {
				write(frame(36, 0, NO_BYTES, NO_INTS));
				if (t.status == 0) {
					for (Client w : watchers)
						if (w != null)
							w.write(frame(36, 0, NO_BYTES, NO_INTS));
				} else if (refresh)
					t.sendAll(frame(37, 0, NO_BYTES, new int[] { -1 }));
			};
		}

		/** Frame 43 to a free player of the room, for a seated player of a waiting table with a free seat. */
		void invite(Client to) {
			Table t = table;
			int seat = t == null ? -1 : t.slotOf(this);
			if (to == null || to.room != room || to.table != null || seat < 0 || seat > 3 || t.status != 1 || t.free(0, 4) < 0) {
				notice("The player cannot be invited now.");
				return;
			}
			invitations.add(id + ">" + to.id);
			to.write(frame(43, 0, new byte[] { (byte) seat }, new int[] { id }, user));
		}

		/** Frame 44: 0 accept (seats this player at the inviter's table), 1 reject, 2 ignore; the inviter is told. */
		void answer(Client from, byte unit) {
			if (from == null || !invitations.remove(from.id + ">" + id))
				return;
			Table t = from.table;
			if (unit == 0) {
				int seat = t == null || t.status != 1 || table != null || t.room != room ? -1 : t.free(0, 4);
				if (seat < 0) {
					notice("The table is not open to you any more.");
					return;
				}
				t.slots[seat] = this;
				table = t;
				room.sendAll(t.update());
			}
			from.write(frame(44, unit, NO_BYTES, new int[] { id }, user));
		}

		/** Raw frame 1: 4 lobby text to the room, 1 table text to the table, 0 a slash command answered. */
		void text(byte kind, String text) {
			synchronized (GameServer.this) {
				if (id < 0)
					return;
				if (kind == 0) {
					String[] word = text.split(" ");
					if (!word[0].equalsIgnoreCase("/debug"))
						notice("Unknown command: " + word[0]);
					else if (word.length == 1)
						notice("Debug level is " + debug + ".");
					else if (word[1].matches("-?\\d{1,9}"))
						notice("Debug level set to " + (debug = Integer.parseInt(word[1])) + ".");
					else
						notice("Usage: /debug [level]");
					return;
				}
				List<Client> to = kind == 4 && room != null ? room.players : kind == 1 && table != null ? Arrays.asList(table.slots) : null;
				if (to == null) {
					notice(kind == 1 ? "You are not at a table." : "You are not in a room.");
					return;
				}
				for (Client c : to)
					if (c != null && !c.ignores(this))
						c.write(frame(1, kind, NO_BYTES, new int[] { id }, user, text));
			}
		}

		/** Frames 38 (channels and whispers) and 1053 (ignore list). */
		void chat(int kind, byte unit, int[] ints, String[] s) {
			synchronized (GameServer.this) {
				if (id < 0)
					return;
				if (kind == 1053)
					ignoreList(unit, s);
				else if (unit == 1)
					join(s[0], s[1]);
				else if (unit == 4 && member(channels.get(s[0])))
					leave(channels.get(s[0]));
				else if (unit == 6 && member(channel(ints[0])))
					channel(ints[0]).sendAll(frame(38, 6, NO_BYTES, new int[] { ints[0], id }, user, s[0]), this);
				else if (unit == 7 && member(channel(ints[0])))
					invite(channel(ints[0]), online.get(ints[1]));
				else if (unit == 8) {
					Client inviter = online.get(ints[1]);
					if (inviter != null && invitations.remove(ints[0] + ":" + inviter.id + ">" + id))
						inviter.write(frame(38, 8, NO_BYTES, new int[] { id, ints[0] }, s[0]));
				} else if (unit == 9)
					whisper(s[0], s[1]);
				else if (unit == 11 && privileges.get(user) > 10)
					write(frame(38, 11, NO_BYTES, NO_INTS, channels.keySet().toArray(new String[0])));
				else if (unit == 11)
					channelError("Insufficient privilege to use this command!");
			}
		}

		ChatChannel channel(int channelId) {
			for (ChatChannel ch : channels.values())
				if (ch.id == channelId)
					return ch;
			return null;
		}

		boolean member(ChatChannel ch) {
			if (ch != null && ch.members.contains(this))
				return true;
			channelError("Invalid chat channel!");
			return false;
		}

		/** Frame 38/7 to a player online who is not in the channel and does not ignore the inviter. */
		void invite(ChatChannel ch, Client to) {
			if (to == null)
				channelError("Invalid player!");
			else if (to == this)
				channelError("You can't invite yourself!");
			else if (ch.members.contains(to))
				channelError("Player is already in chat channel!");
			else if (to.ignores(this))
				channelError(to.user + " ignores you.");
			else {
				invitations.add(ch.id + ":" + id + ">" + to.id);
				to.write(frame(38, 7, NO_BYTES, new int[] { ch.id, id }, ch.name, ch.password, user));
			}
		}

		/** Frame 38/9 to both sides, for a player online who does not ignore the sender. */
		void whisper(String name, String text) {
			Client to = null;
			for (Client c : online.values())
				if (c.user.equals(name))
					to = c;
			if (to == null)
				channelError("Invalid player!");
			else if (to.ignores(this))
				channelError(to.user + " ignores you.");
			else {
				byte[] whisper = frame(38, 9, NO_BYTES, new int[] { id, to.id }, user, to.user, text);
				write(whisper);
				if (to != this)
					to.write(whisper);
			}
		}

		/** Frame 38/1: a channel is made by its first member (its owner) and joined by name and password. */
		void join(String name, String password) {
			ChatChannel ch = channels.get(name);
			if (name.isEmpty())
				channelError("Invalid channel name!");
			else if (ch != null && ch.members.contains(this))
				channelError("Already joined channel!");
			else if (ch != null && !ch.password.equals(password))
				channelError("Wrong password for chat channel [" + name + "]!");
			else {
				if (ch == null)
					channels.put(name, ch = new ChatChannel(++channelIds, name, password));
				ch.members.add(this);
				ch.sendAll(frame(38, 3, new byte[1], new int[] { ch.id, id }, name, user), null);
				List<Integer> ints = new ArrayList<>(Arrays.asList(ch.id, ch.members.get(0).id, ch.members.size()));
				List<String> names = new ArrayList<>(Arrays.asList(name, ch.members.get(0).user));
				for (Client c : ch.members) {
					ints.add(c.id);
					names.add(c.user);
				}
				write(frame(38, 10, NO_BYTES, ints.stream().mapToInt(Integer::intValue).toArray(), names.toArray(new String[0])));
			}
		}

		/** Frame 38/5 to the channel and the one leaving; the first member left owns it, an empty one closes. */
		void leave(ChatChannel ch) {
			ch.members.remove(this);
			if (ch.members.isEmpty())
				channels.remove(ch.name);
			Client owner = ch.members.isEmpty() ? null : ch.members.get(0);
			byte[] left = frame(38, 5, NO_BYTES, new int[] { ch.id, id, owner == null ? -1 : owner.id }, ch.name, owner == null ? "" : owner.user);
			write(left);
			ch.sendAll(left, null);
		}

		void leaveChannels() {
			for (ChatChannel ch : new ArrayList<>(channels.values()))
				if (ch.members.contains(this))
					leave(ch);
		}

		/** Frame 1053: 1 show, 3 add, 4 remove, 5 clear; S[own name, names...]; answered with the list. */
		void ignoreList(byte unit, String[] s) {
			Set<String> list = ignoring.computeIfAbsent(user, k -> new TreeSet<>());
			if (unit == 5)
				list.clear();
			for (int i = 1; i < s.length; i++) {
				if (unit == 4)
					list.remove(s[i]);
				else if (unit == 3 && !passwords.containsKey(s[i]))
					notice("No player named " + s[i] + ".");
				else if (unit == 3)
					list.add(s[i]);
			}
			write(frame(1053, unit, NO_BYTES, NO_INTS, list.toArray(new String[0])));
		}

		boolean ignores(Client from) {
			return ignoring.getOrDefault(user, Collections.emptySet()).contains(from.user);
		}

		void channelError(String text) {
			write(frame(38, 2, NO_BYTES, NO_INTS, text));
		}

		void notice(String text) {
			write(frame(1, 0, NO_BYTES, new int[] { -1 }, name, text));
		}

		void write(byte[] frame) {
			synchronized (out) {
				try {
					out.write(frame);
				} catch (IOException e) {
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
