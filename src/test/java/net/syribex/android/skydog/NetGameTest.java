/*
 * Plays online hands between the app and a second client, Player, which reads every frame from the
 * server on its own thread and mirrors the game in a separate PlayerState. The app side advances
 * only while run idles the main looper, and when play is set run also takes the app's turns by
 * touching tiles and the play button in the game view. The Player moves on its own from its
 * thread, held back by dealt, limit, quitAt and host. Tests compare the two sides with snap, which
 * renders hands, melds, face-down flags, counts, scores, totals, seat wind and streak as one
 * string. Player's take, act and snap are synchronized, so the test thread never reads its state
 * halfway through an update.
 */
package net.syribex.android.skydog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.cards.ByteUtils;
import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import app.cards.PlayerState;
import app.chat.GameApplication;
import app.chat.GamePlayer;
import app.chat.GameTableState;
import app.chat.SoloGameTest;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online game: hands played at a table of the stand-in server (stubs/server) by the app and a second client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetGameTest {
	/**
	 * act and g are set by open() once the room starts the game screen.
	 */
	final OnlineTest o = new OnlineTest(); // login, room and the second client's socket
	NetGameActivity act;
	GameTableState g;

	@Before
	public void start() throws Exception {
		o.start();
	}

	@After
	public void stop() throws Exception {
		o.stop();
	}

	@Test
	public void aTwoClientTablePlaysAHandToTheNextDeal() throws Exception {
		Player bob = new Player("bob", 2);
		// quitAt is compared with hands, the count of hands played taken from the hand status
		// frame.
		bob.quitAt = 1; // bob leaves at his first turn of the second hand
		o.enter("alice");
		o.room.sitButton.performClick();
		OnlineTest.until(o.room.startButton::isEnabled);
		// bob sits at alice's table using the key the app holds for her.
		bob.send(PacketWriter.buildStatePacket(o.app.chatLog.connection.self.presence.key, (byte) 0, (byte) 18, (byte) 2));
		OnlineTest.until(() -> o.tables().startsWith("Table #01 Waiting NS:alice,bob"));
		o.room.startButton.performClick();
		open();
		// alice (North, the first seat taken) is the host: her hand stays hidden while she picks the rules
		assertTrue(g.isHost && ((GamePlayer) g).ready);
		CheckBox dc = act.ruleDialog.findViewById(R.id.checkbox_dc);
		assertTrue(dc.isEnabled());
		dc.setChecked(false);
		act.ruleDialog.findViewById(R.id.button_rule_ok).performClick();
		// The host's choice reaches bob as a rules frame: option 8 is the unchecked dc box, option
		// 7 one left checked.
		OnlineTest.until(() -> !bob.rules[8] && bob.rules[7]);
		assertFalse(((GamePlayer) g).ready);

		PlayerState st = g.state;
		// One-element arrays let the lambda below record values, because the locals it captures
		// must be effectively final.
		String[] settled = { null };
		int[] next = new int[2];
		boolean[] menus = { false };
		run(() -> {
			// Runs once, at the app's first turn after round 0.
			if (!menus[0] && g.myTurn && st.roundIndex() > 0) { // the status dialog and the chat item
				menus[0] = true;
				shadowOf(act).clickMenuItem(R.id.menu_item_status);
				assertEquals("North - alice", text(R.id.ro1));
				assertEquals("East - Robot", text(R.id.ro2));
				assertEquals("South - bob", text(R.id.ro3));
				// sq1 holds one view for each of North's tiles no longer in hand.
				assertEquals(8 - st.countTiles((byte) 0), ((ViewGroup) act.infoDialog.findViewById(R.id.sq1)).getChildCount());
				act.infoDialog.findViewById(R.id.button_ok).performClick();
				shadowOf(act).clickMenuItem(R.id.menu_item_chatlog);
				assertEquals(MessageActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
			}
			if (settled[0] == null && st.hasEightTiles() && !g.started) { // the last round shown: settled
				settled[0] = snap(st, g.scores);
				// The dealer's wind and the streak the settled hand gives, checked below against
				// the next deal.
				next[0] = st.seatWind;
				next[1] = st.streak;
			}
			return g.turn == 1 && !st.hasEightTiles(); // hand status, then the next deal
		}, true);
		// both clients settled the same hand; the next deal carries the dealer and streak it gives
		assertTrue(menus[0]);
		assertEquals(bob.handEnd, settled[0]);
		assertEquals(2, g.phase);
		assertEquals(next[0], st.seatWind);
		assertEquals(next[1], st.streak);
		for (byte s = 0; s < 4; s++)
			assertEquals(8, st.countTiles(s));
		assertFalse(act.ruleDialog != null && act.ruleDialog.isShowing());

		// second hand: bob quits on his turn; his seat falls to a robot the host plays
		run(() -> st.countTiles((byte) 2) < 8, true);
		// closed is set when frame 36 reaches bob; South is seat 2, bob's, so the loop above ends
		// only once a robot has played for it.
		assertTrue(bob.closed);
		assertTrue(o.tables().startsWith("Table #01 Playing NS:alice,<None>"));
	}

	@Test
	public void quitThenWatchSyncAndTakeASeatAtTheNextHand() throws Exception {
		Player bob = new Player("bob", 0);
		// As host, bob also plays every seat whose id in seats is -1.
		bob.host = true; // bob, at North, plays the empty seats
		// With limit 0, act never plays, whatever the turn, until the test raises the limit.
		bob.limit = 0;
		// bob opens a new table with key -1.
		bob.send(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
		GameApplication.optionMenuButtonFlag = false; // the stored option off: the room and game screens have no title bar
		o.enter("alice");
		OnlineTest.until(() -> o.tables().startsWith("Table #01 Waiting NS:bob"));
		o.tableDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Sit East
		OnlineTest.until(() -> o.tables().startsWith("Table #01 Waiting NS:bob,<None> EW:alice"));
		// bob starts the game with his table key, which take copied from the table frame.
		bob.send(PacketWriter.buildStatePacket(bob.key, (byte) 3, (byte) 18, (byte) 0));
		open();
		assertTrue(o.room.getActionBar() == null && act.getActionBar() == null);
		// the host's rules, shown read-only
		assertFalse(g.isHost || act.ruleDialog != null);
		// Nine rule bytes with option 1 off, sent in play mode 10 as the host would send them.
		PacketBuffer rules = new PacketBuffer(9, 0, 0);
		for (int i = 0; i < 9; i++)
			rules.writeByte((byte) (i == 1 ? 0 : 1));
		bob.send(PacketWriter.encodePacket(33, (byte) 10, (byte) 0, rules));
		OnlineTest.until(() -> act.ruleDialog != null && act.ruleDialog.isShowing());
		CheckBox d4 = act.ruleDialog.findViewById(R.id.checkbox_d4);
		// Not the host: the box is disabled and shows option 1 as off.
		assertFalse(d4.isEnabled() || d4.isChecked());
		act.ruleDialog.findViewById(R.id.button_rule_ok).performClick();

		// quit: back asks, Yes leaves the table, the server closes the game; bob's robot takes East
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.quitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		OnlineTest.until(() -> act.isFinishing() && o.app.currentGame == null && o.room.sitButton.isEnabled());
		// Raising the limit and calling act by hand lets bob play until turnIndex reaches 5,
		// because his moves are otherwise only triggered by incoming frames.
		bob.limit = 6;
		bob.act();
		run(() -> bob.s.turnIndex == 5, false);

		// watching the playing table: the deal, the sync request, and the host's full state
		assertEquals("[Cancel, Watch North (bob)]", o.tableDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		open();
		assertTrue(g.waiting);
		// Waits until the sync is over and the app's state matches bob's exactly.
		run(() -> !g.joining && bob.snap().equals(snap(g.state, g.scores)), false);
		// Join lists the free seats; the request shows at the table and Join is off
		assertTrue(join());
		shadowOf(act).clickMenuItem(R.id.menu_item_join);
		assertEquals("[Cancel, Join East, Join South, Join West]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The toast shows that the request reached the table.
		OnlineTest.until(() -> ShadowToast.showedToast("alice is waiting to join..."));
		assertFalse(join());
		// bob may now play the rest of the hand.
		bob.limit = 99;
		bob.act();

		// the next hand: East is hers (seat taken, requests cleared); she plays it and the clients agree
		run(() -> g.turn == 1 && !g.state.hasEightTiles(), false);
		assertFalse(g.waiting);
		// alice sits at seat 1, East, and that seat's request flag is back to 0.
		assertEquals(1, g.seat);
		assertEquals(0, g.table.flags[1]);
		assertTrue(o.app.chatLog.logBuffer.toString().contains("alice joins the game."));
		// alice plays one tile for East through the touch path, then both sides must agree at her
		// next turn.
		run(() -> g.state.countTiles((byte) 1) < 8, true);
		run(() -> g.myTurn && bob.snap().equals(snap(g.state, g.scores)), false);
	}

	/** The game screen the deal opens from the room. */
	void open() throws Exception {
		// The room starts the game screen only when a deal frame arrives, so that intent is
		// awaited before building.
		OnlineTest.until(() -> shadowOf(o.room).peekNextStartedActivity() != null);
		act = Robolectric.buildActivity(NetGameActivity.class, shadowOf(o.room).getNextStartedActivity()).setup().get();
		g = (GameTableState) o.app.currentGame;
	}

	/** Lets the game run until done (at most 90 s); with play, plays the app's turns by touch: the first tiles, then
	 * the play button. */
	void run(BooleanSupplier done, boolean play) throws Exception {
		// The deadline is checked on every pass, so a game that stalls fails after 90 s.
		for (long end = System.currentTimeMillis() + 90000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (play && g.myTurn) {
				// The view is drawn onto an off-screen bitmap of its own size before any touch.
				act.gameView.draw(new Canvas(Bitmap.createBitmap(act.gameView.getWidth(), act.gameView.getHeight(), Bitmap.Config.ARGB_8888)));
				// Touches each group slot still marked 99, and at least one slot even when there
				// are no groups.
				for (int i = 0; i < Math.max(1, g.state.getGroupCount()); i++)
					if (act.gameView.m_drag_select[i] == 99)
						SoloGameTest.touch(act.gameView, i, 0, 0);
				// The play button must be active before the last touch; afterwards the turn has
				// passed and the button reads -1.
				assertTrue(act.gameView.m_play_button_state > 0);
				SoloGameTest.touch(act.gameView, -1, 0, 0);
				assertFalse(g.myTurn);
				assertEquals(-1, act.gameView.m_play_button_state);
			}
			// The pause gives the server and bob's thread time to move; idling delivers their
			// frames on the main thread.
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Whether the menu's Join is on. */
	boolean join() {
		// A fresh menu is created and prepared as the framework would, so the item shows the
		// activity's current state.
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_item_join).isEnabled();
	}

	String text(int id) {
		return ((TextView) act.infoDialog.findViewById(id)).getText().toString();
	}

	static String snap(PlayerState s, int[] totals) {
		// deepToString renders the nested arrays by content, so equal states on both clients give
		// equal strings.
		return Arrays.deepToString(new Object[] { s.hands, s.melds, s.faceDown, s.seatCounts, s.scores, s.nextScores, totals, s.seatWind, s.streak });
	}

	/**
	 * The second client: follows the game in its own PlayerState and plays its seat with the first tiles of its
	 * hand, after the 2 s a finished round is shown; as the host also the empty seats, and it answers a sync
	 * request with its full state.
	 */
	static class Player extends OnlineTest.Peer implements Runnable {
		/**
		 * rules is the same array as s.allowed, so a rules frame changes what s permits.
		 */
		final PlayerState s = new PlayerState();
		final boolean[] rules = new boolean[9];
		/**
		 * seats holds the ids of the four seated players from the table frame; an empty seat holds
		 * -1.
		 */
		final int[] totals = new int[4], seats = new int[4];
		final int seat;
		/**
		 * sent is the last turnIndex played and starts at -2 so that no turn matches it; these
		 * fields are volatile because the reader thread writes them while the test thread reads
		 * them.
		 */
		volatile int key, hands, quitAt = 99, limit = 99, sent = -2;
		volatile boolean host, dealt, closed;
		volatile String handEnd;

		Player(String user, int seat) throws Exception {
			super(user);
			this.seat = seat;
			Arrays.fill(rules, true);
			s.allowed = rules;
			// The reader thread starts with the constructor and runs for the life of the socket.
			new Thread(this).start();
		}

		public void run() {
			// The loop ends only when a read throws, as when the socket closes; the exception is
			// dropped and the thread ends.
			try {
				while (true) {
					// Every frame opens with an int id and a short; frame 35 then has an int and a
					// short and no buffer.
					int frame = in.readInt();
					in.readShort();
					if (frame == 35) { // hand status: hands played, next to play, phase
						hands = in.readInt();
						in.readShort();
						continue;
					}
					// Other frames have a unit byte and one more byte, then a buffer that is
					// rewound before take reads it.
					byte unit = in.readByte();
					in.readByte();
					buf.readFrom(in);
					buf.resetReadPositions();
					take(frame, unit);
				}
			} catch (Exception e) {
			}
		}

		synchronized void take(int frame, byte unit) throws Exception {
			// Looks through ints 1 to 12 for its own id; on a match, ints[0] is the key and ints 1
			// to 4 are the seats.
			for (int i = 1; frame == 1052 && unit == 3 && i < 13; i++)
				if (buf.ints[i] == id) { // its table
					key = buf.ints[0];
					System.arraycopy(buf.ints, 1, seats, 0, 4);
				}
			// Once set, closed stays true.
			closed |= frame == 36;
			if (frame != 33 && frame != 34)
				return;
			// Frames 33 and 34 carry one JSON string with a "bytes" array and an optional
			// play_mode.
			JSONObject json = new JSONObject(buf.readString());
			JSONArray b = json.getJSONArray("bytes");
			int mode = json.optInt("play_mode", -1);
			// A deal holds 32 bytes, four hands of eight, and then the seat wind and the streak.
			if (frame == 34) {
				s.reset();
				for (int i = 0; i < 32; i++)
					s.hands[i / 8][i % 8] = (byte) b.getInt(i);
				s.seatWind = (byte) b.getInt(32);
				s.streak = (byte) b.getInt(33);
				dealt = true;
			} else if (mode == 10) {
				for (int i = 0; i < 9; i++)
					rules[i] = b.getInt(i) != 0;
			} else if (mode == 4) {
				// A play is four bytes, sorted before it is recorded.
				byte[] pick = new byte[4];
				for (int i = 0; i < 4; i++)
					pick[i] = (byte) b.getInt(i);
				ByteUtils.insertionSort(pick);
				s.recordSelection(pick);
				// When a trick completes with all hands full again, the hand is settled: the
				// streak is updated, next scores are added into totals, and the snapshot is kept
				// for the test.
				if (s.isTrickComplete() && s.hasEightTiles()) {
					s.updateStreak();
					for (int i = 0; i < 4; i++)
						totals[i] += s.nextScores[i];
					handEnd = NetGameTest.snap(s, totals);
				}
			} else if (mode == 2 && host) {
				// Only the host answers a mode 2 request, with its full state.
				sync();
			}
			// Every frame may bring its turn, so act is tried after each one.
			act();
		}

		/** Plays the seat on turn when it is its own (or, as host, an empty one), or leaves at quitAt. */
		synchronized void act() throws Exception {
			// Plays only once a deal is in and the table is open, below the limit, once per turn,
			// and only for its own seat or, as host, an empty one.
			byte turn = s.currentSeat();
			if (!dealt || closed || s.hasEightTiles() || s.turnIndex + 1 >= limit || sent == s.turnIndex
					|| turn != seat && !(host && seats[turn] == -1))
				return;
			sent = s.turnIndex;
			// The quit is a state packet with -1 and the table key, sent after a one-second pause.
			if (turn == seat && hands >= quitAt) { // after a while, when the app has seen the turn
				Thread.sleep(1000);
				send(PacketWriter.buildStatePacket(key, (byte) -1, (byte) 0, (byte) 0));
				return;
			}
			// After a complete trick it waits 2.1 s, longer than the 2 s a finished round is
			// shown.
			if (s.isTrickComplete())
				Thread.sleep(2100);
			PacketBuffer b = new PacketBuffer(4, 0, 0);
			// Sends the first group-count tiles of that seat's hand, at least one, padded with 99
			// to four bytes.
			for (int i = 0; i < 4; i++)
				b.writeByte(i < Math.max(1, s.getGroupCount()) ? s.hands[turn][i] : 99);
			// The seat played goes in the frame's third header byte.
			send(PacketWriter.encodePacket(33, (byte) 4, turn, b));
		}

		/** The host's full state (mode 3), in the order the app reads it. */
		void sync() throws Exception {
			// Room for 256 bytes and 16 ints; the state below writes 13 ints.
			PacketBuffer b = new PacketBuffer(256, 16, 0);
			b.writeByte(s.seatWind);
			b.writeByte(s.streak);
			for (byte[] h : s.hands)
				for (byte x : h)
					b.writeByte(x);
			for (boolean r : rules)
				b.writeByte((byte) (r ? 1 : 0));
			b.writeByte(s.turnIndex);
			for (byte x : s.groupCounts)
				b.writeByte(x);
			for (byte[][] m : s.melds)
				for (byte[] r : m)
					for (byte x : r)
						b.writeByte(x);
			for (boolean[] f : s.faceDown)
				for (boolean x : f)
					b.writeByte((byte) (x ? 1 : 0));
			for (byte x : s.groupSources)
				b.writeByte(x);
			// The hand count, then scores, next scores and totals, four ints each.
			b.writeInt(hands);
			for (int[] a : new int[][] { s.scores, s.nextScores, totals })
				for (int x : a)
					b.writeInt(x);
			// Sent as mode 3, with the seat now on turn.
			send(PacketWriter.encodePacket(33, (byte) 3, s.currentSeat(), b));
		}

		synchronized String snap() {
			return NetGameTest.snap(s, totals);
		}

		@Override
		void send(byte[] frame) throws Exception {
			// Locking the stream keeps frames from the reader thread and the test thread from
			// interleaving.
			synchronized (out) {
				super.send(frame);
			}
		}
	}
}
