/*
 * Drives the app's login and game-room screens under Robolectric against a GameServer started by
 * each test. A second or third user is played by Peer, a raw socket client that sends frames built
 * by PacketWriter and reads replies into a PacketBuffer. Each test logs in through LoginActivity,
 * then builds GameRoomActivity from the intent the login starts. It then waits with until, which
 * polls the room's player and table lists while idling the main looper so that updates posted by
 * the connection get applied. The server must run before any Peer or login, and stop disconnects
 * the app before closing the server.
 */
package net.syribex.android.skydog;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import app.chat.GameApplication;
import app.chat.ServerConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online: login and the game room, run through the app's own screens against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Created anew in start for every test, so seats and tables begun in one test are not seen by
	 * the next.
	 */
	GameServer server;
	GameApplication app;
	/**
	 * Set only by enter; text, players, tables and tableDialog read it, so they need enter to have
	 * run first.
	 */
	GameRoomActivity room;

	@Before
	public void start() throws Exception {
		server = new GameServer("stubs/server/users.txt");
		// Runs on its own thread so the test thread stays free to drive the activities and peers.
		new Thread(server).start();
		app = (GameApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() throws Exception {
		// The connection is already null after a logout or a dropped link, which some tests leave
		// behind, hence the check.
		if (app.chatLog.connection != null)
			app.chatLog.connection.disconnect();
		server.close();
	}

	@Test
	public void loginOpensTheRoomWithItsPlayersTablesAndRooms() throws Exception {
		// bob logs in straight over a socket; no activity is built for him.
		Peer bob = new Peer("bob");
		// With -1 as key and 2 as state, bob is seated at a new table, as his Waiting or Busy rows
		// show; the reply, frame 1052 unit 3, carries the key as its first int.
		bob.send(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
		// The key is read inline, before the next call to next, because next reuses one buffer;
		// state 3 with that key starts bob's table playing.
		bob.send(PacketWriter.buildStatePacket(bob.next(1052, 3).ints[0], (byte) 3, (byte) 18, (byte) 0));
		// Draining the second reply shows the server has handled the start before alice logs in.
		bob.next(1052, 3);
		enter("alice");
		// Rows read "name status", with alice listed before bob.
		until(() -> players().equals("alice Free, bob Busy") && tables().startsWith("Table #01 Playing NS:bob,<None> EW:<None>,<None>"));
		assertTrue(text(R.id.capacity).startsWith("Lobby ("));
		assertEquals("Open tables for everyone", text(R.id.label));
		assertEquals(3, room.roomList.size());
		assertEquals("Beginners", ((HashMap) room.roomList.get(1)).get("name"));
		// The connection's heartbeat thread is still running after login.
		assertTrue(app.chatLog.connection.heartbeat.isAlive());
		// A third login raises the lobby count to 3 of 100 without alice doing anything.
		new Peer("carol");
		until(() -> text(R.id.capacity).equals("Lobby (3/100)"));
	}

	@Test
	public void loginErrorsAndLogout() throws Exception {
		// An empty password is turned down before any network call, so the dialog is read at once,
		// without until.
		LoginActivity login = login("alice", "");
		assertEquals("Invalid Username/Passowrd.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());

		login = login("alice", "wrong");
		// A wrong password has to go to the server, so its reply dialog is awaited.
		until(() -> "Wrong user name or password.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		login.findViewById(R.id.logoutButton).performClick();
		assertTrue(login.isFinishing());
		assertEquals(null, app.chatLog.connection);

		// With the server closed, the next login cannot connect.
		server.close();
		login = login("bob", "bob123");
		// String.valueOf keeps the poll from throwing while the dialog message is still null.
		until(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Unable to connect to server."));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
	}

	@Test
	public void roomChangeWaitsAndRefreshAsksAgain() throws Exception {
		Peer bob = new Peer("bob");
		bob.send(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
		// Kept for the later state packet with -1 that makes bob leave his table.
		int key = bob.next(1052, 3).ints[0];
		enter("alice");
		until(() -> players().equals("alice Free, bob Waiting"));
		// Position 1 is offered as room 2, so rooms are numbered from one in the prompt.
		room.onItemClick(room.findViewById(R.id.roomListView), null, 1, 1);
		assertEquals("Move to room 2?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only alice is listed after the move, since bob stays behind in the lobby.
		until(() -> text(R.id.capacity).startsWith("Beginners (") && players().equals("alice Free"));
		// A second change right after the first is refused with a toast and opens no dialog, so
		// the latest dialog stays the one already confirmed.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		room.onItemClick(room.findViewById(R.id.roomListView), null, 2, 2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation needs "));
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
		// bob, seated in the room left, comes in free
		bob.send(PacketWriter.buildStatePacket(key, (byte) -1, (byte) 0, (byte) 0));
		// The body is one int, the room number 2; sent as frame 1052 unit 7, it brings bob into
		// alice's room.
		PacketBuffer b = new PacketBuffer(0, 1, 0);
		b.writeInt(2);
		bob.send(PacketWriter.encodePacket(1052, (byte) 7, (byte) -1, b));
		until(() -> players().equals("alice Free, bob Free"));

		// Both lists are emptied so that a size of 3 can only come from a room list sent after the
		// refresh.
		ServerConnection c = app.chatLog.connection;
		c.roomList = new ArrayList();
		room.roomList.clear();
		room.refreshButton.performClick();
		assertFalse(room.refreshButton.isEnabled());
		until(() -> room.roomList.size() == 3);
		// Moving the looper clock 10 seconds ahead must be enough to enable the button again.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(room.refreshButton.isEnabled());
	}

	@Test
	public void sitLeaveAndStart() throws Exception {
		enter("alice");
		room.sitButton.performClick();
		// a table update posts the players' rows, then the table's, then the buttons
		until(() -> tables().startsWith("Table #01 Waiting NS:alice,<None>") && players().equals("alice Waiting") && room.startButton.isEnabled());
		assertTrue(room.leaveButton.isEnabled() && !room.sitButton.isEnabled());
		// Leaving a table that no one else sits at removes the table.
		room.leaveButton.performClick();
		until(() -> tables().isEmpty() && players().equals("alice Free") && room.sitButton.isEnabled());
		assertFalse(room.startButton.isEnabled());

		// Start is enabled only while alice is seated, so she sits again first.
		room.sitButton.performClick();
		until(room.startButton::isEnabled);
		room.startButton.performClick();
		until(() -> tables().startsWith("Table #01 Playing") && players().equals("alice Busy") && !room.leaveButton.isEnabled()
				&& shadowOf(room).peekNextStartedActivity() != null); // the deal opens the game screen
		// A table that has started cannot be started again.
		assertFalse(room.startButton.isEnabled());
	}

	@Test
	public void aSecondPlayersTableCanBeSatAtOrWatched() throws Exception {
		// bob connects before alice logs in but sits afterwards, so alice sees his table appear
		// while she is in the room.
		Peer bob = new Peer("bob");
		enter("alice");
		bob.send(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
		int key = bob.next(1052, 3).ints[0];
		until(() -> players().equals("alice Free, bob Waiting") && !tables().isEmpty());
		// The free seats of bob's table follow Cancel.
		assertEquals("[Cancel, Sit East, Sit South, Sit West]", tableDialog());
		// Item 1, Sit East, puts alice in the EW pair.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> tables().startsWith("Table #01 Waiting NS:bob,<None> EW:alice,<None>") && players().equals("alice Waiting, bob Waiting") && room.leaveButton.isEnabled());

		room.leaveButton.performClick();
		until(() -> players().equals("alice Free, bob Waiting"));
		// State 3 with bob's key starts his table playing with bob alone seated.
		bob.send(PacketWriter.buildStatePacket(key, (byte) 3, (byte) 18, (byte) 0));
		until(() -> tables().startsWith("Table #01 Playing"));
		// A playing table offers only to watch its seated player.
		assertEquals("[Cancel, Watch North (bob)]", tableDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the deal that follows opens the game screen
		until(() -> tables().endsWith("Watchers:alice") && players().equals("alice Busy, bob Busy") && shadowOf(room).peekNextStartedActivity() != null);

		// the last seated player leaves: the table closes, its watchers are free and their game closes
		bob.send(PacketWriter.buildStatePacket(key, (byte) -1, (byte) 0, (byte) 0));
		until(() -> tables().isEmpty() && players().equals("alice Free, bob Free") && room.sitButton.isEnabled() && app.currentGame == null);
	}

	@Test
	public void inviteAFreePlayer() throws Exception {
		Peer bob = new Peer("bob");
		enter("alice");
		room.sitButton.performClick();
		until(() -> players().equals("alice Waiting, bob Free") && room.inviteButton.isEnabled());
		// The loop runs answer 1, then 0: bob first declines, then accepts, as the toast and chat
		// line after the loop check.
		for (int answer = 1; answer >= 0; answer--) {
			room.inviteButton.performClick();
			// Only free players other than alice are offered after Cancel.
			assertEquals("[Cancel, bob]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			// bob gets the invitation as frame 43 unit 0: a zero byte, then alice's server id.
			PacketBuffer invitation = bob.next(43, 0);
			assertEquals(0, invitation.readByte());
			assertEquals(app.chatLog.connection.serverId, invitation.readInt());
			// ints[0] is the frame's first int, alice's id, passed back as the inviter.
			bob.answer(answer, invitation.ints[0]);
		}
		// Acceptance seats bob East-West at alice's table and is written to the chat log; the
		// decline shows only as a toast.
		until(() -> tables().startsWith("Table #01 Waiting NS:alice,<None> EW:bob,<None>")
				&& app.chatLog.logBuffer.toString().contains(">> bob accepts your invitation."));
		assertTrue(ShadowToast.showedToast("bob declines your invitation."));
	}

	@Test
	public void anInvitationIsAcceptedRejectedOrIgnored() throws Exception {
		Peer bob = new Peer("bob");
		enter("alice");
		// bob sits first, so his invitation names his North seat.
		bob.send(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
		int key = bob.next(1052, 3).ints[0];
		int alice = app.chatLog.connection.serverId;
		// Round i presses buttons[i] and expects units[i] back from the app.
		int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		int[] units = { 1, 0, 2 }; // reject, accept, ignore
		for (int answer = 0; answer < 3; answer++) {
			// The previous dialog is kept so the wait can tell when the invitation's dialog
			// appears.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			bob.invite(alice);
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals("bob (North seat) invites you to the table.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[answer]).performClick();
			// Idling runs the click's handling, so its reply is sent before bob reads it.
			shadowOf(getMainLooper()).idle();
			// The app answers with frame 44, the unit for the pressed button and alice's id first.
			assertEquals(alice, bob.next(44, units[answer]).readInt());
			// Only acceptance seats alice; she leaves again so the next round finds her free.
			if (answer == 1) {
				until(() -> tables().startsWith("Table #01 Waiting NS:bob,<None> EW:alice,<None>") && room.leaveButton.isEnabled());
				room.leaveButton.performClick();
				until(() -> players().equals("alice Free, bob Waiting"));
			}
		}
		assertEquals(Arrays.asList("bob"), app.chatLog.connection.ignoreList);
		// an ignored player's invitations are dropped
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		bob.invite(alice);
		// bob then leaves his table on the same socket; once the table list is empty the
		// invitation sent before it has had its turn, and no dialog has replaced the last one.
		bob.send(PacketWriter.buildStatePacket(key, (byte) -1, (byte) 0, (byte) 0));
		until(() -> tables().isEmpty());
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backLogsOutAndADroppedLinkClosesTheRoom() throws Exception {
		Peer bob = new Peer("bob");
		enter("alice");
		room.sitButton.performClick();
		// alice sits so that her logout has a seat to give up.
		until(() -> players().equals("alice Waiting, bob Free"));
		int alice = app.chatLog.connection.serverId;
		// The back key asks for confirmation before logging out.
		room.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the logout posted by the confirm button.
		shadowOf(getMainLooper()).idle();
		assertTrue(room.isFinishing());
		assertEquals(null, app.chatLog.connection);
		// bob is told of alice's logout by frame 1052 unit 2 carrying her id.
		assertEquals(alice, bob.next(1052, 2).readInt());

		// Logging in again shows her Free: the seat is not kept.
		enter("alice");
		until(() -> players().equals("alice Free, bob Free"));
		// Closing the server drops the link, which finishes the room and clears the connection.
		server.close();
		until(() -> room.isFinishing() && app.chatLog.connection == null);
	}

	LoginActivity login(String user, String password) {
		// A fresh LoginActivity each call, so fields and dialogs of earlier attempts don't carry
		// over.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editUserId)).setText(user);
		((EditText) login.findViewById(R.id.editUserPassword)).setText(password);
		// The click returns before any reply; callers wait on the dialog or the started activity.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	void enter(String user) throws Exception {
		// Test accounts use the name followed by "123" as password.
		LoginActivity login = login(user, user + "123");
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(login.isFinishing());
		// getNextStartedActivity takes the intent off the queue, so the room screen gets the
		// login's own extras.
		room = Robolectric.buildActivity(GameRoomActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The trailing space keeps one name from matching a longer name that starts with it.
		until(() -> players().contains(user + " "));
	}

	String text(int id) {
		return ((TextView) room.findViewById(id)).getText().toString();
	}

	/**
	 * Gives "name status" pairs in list order, e.g. "alice Free, bob Busy".
	 */
	String players() {
		List<String> out = new ArrayList<>();
		for (Object p : room.playerList)
			out.add(((HashMap) p).get("player") + " " + ((HashMap) p).get("status"));
		return String.join(", ", out);
	}

	/**
	 * Each row is id, status, ns, ew and watchers split by spaces, and rows are joined by "; ".
	 */
	String tables() {
		List<String> out = new ArrayList<>();
		for (Object t : room.tableList) {
			HashMap m = (HashMap) t;
			out.add(m.get("id") + " " + m.get("status") + " " + m.get("ns") + " " + m.get("ew") + " " + m.get("watchers"));
		}
		return String.join("; ", out);
	}

	/** Taps the first table row; gives its dialog's items. */
	String tableDialog() {
		// Position and id 0 both point at the first row.
		room.onItemClick(room.findViewById(R.id.tableListView), null, 0, 0);
		return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	/**
	 * The condition is checked before each wait, so one already true returns at once without
	 * idling; 250 rounds of 20 ms give about 5 seconds before "timed out" fails the test.
	 */
	static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 250);
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** A second player: a plain socket speaking the protocol with the app's frame classes. */
	static class Peer {
		final DataInputStream in;
		final DataOutputStream out;
		/**
		 * Every next call reuses this buffer, so a returned PacketBuffer holds good only until the
		 * following next; callers take the value they need first.
		 */
		final PacketBuffer buf = new PacketBuffer(80, 80, 80);
		/**
		 * The server id given to this peer at login, sent as its own id in invitations and
		 * answers.
		 */
		final int id;

		Peer(String user) throws Exception {
			Socket socket = new Socket("www.cardserver.example", 7777);
			// The 5-second read timeout makes next throw instead of hanging when the server falls
			// silent.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			// The first frame, id 0 unit 0, carries a string hashed ahead of the password: SHA-1
			// of its bytes followed by the password's bytes.
			sha.update(next(0, 0).readString().getBytes("UTF-8"));
			byte[] hash = sha.digest((user + "123").getBytes("UTF-8"));
			// The login is written field by field on the stream rather than built with
			// PacketWriter.
			out.writeInt(0);
			out.writeByte(1);
			out.writeUTF(user);
			out.writeInt(hash.length);
			out.write(hash);
			out.writeByte(6);
			out.writeUTF("peer");
			out.writeUTF("");
			out.writeUTF("[1]");
			// Login succeeds with frame 0 unit 1, whose first int becomes this peer's id.
			id = next(0, 1).readInt();
		}

		/** Skips the frames before the next one with this id and unit (-1: any); gives its sections. */
		PacketBuffer next(int frame, int unit) throws Exception {
			while (true) {
				// Header: int frame id, a short, the unit byte and one more byte; only the id and
				// unit are kept.
				int i = in.readInt();
				in.readShort();
				byte u = in.readByte();
				in.readByte();
				buf.readFrom(in);
				// Resetting makes readByte and readInt start from the first value of each section.
				buf.resetReadPositions();
				// E.g. next(1052, 3) passes over all other frames until one with id 1052 and unit
				// 3 arrives.
				if (i == frame && (u == unit || unit < 0))
					return buf;
			}
		}

		void send(byte[] frame) throws Exception {
			out.write(frame);
		}

		/**
		 * Body is a zero byte, then the inviter's (this peer's) id and the invitee's, sent as
		 * frame 43 unit 0: the layout the app's own invitation has.
		 */
		void invite(int to) throws Exception {
			PacketBuffer b = new PacketBuffer(1, 2, 0);
			b.writeByte((byte) 0);
			b.writeInt(id);
			b.writeInt(to);
			send(PacketWriter.encodePacket(43, (byte) 0, (byte) 0, b));
		}

		/**
		 * The answer goes in the unit of frame 44, with the inviter's id ahead of this peer's.
		 */
		void answer(int unit, int inviter) throws Exception {
			PacketBuffer b = new PacketBuffer(1, 2, 0);
			b.writeByte((byte) 0);
			b.writeInt(inviter);
			b.writeInt(id);
			send(PacketWriter.encodePacket(44, (byte) unit, (byte) 0, b));
		}
	}
}
