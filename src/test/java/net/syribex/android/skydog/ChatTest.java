/*
 * Drives the chat screen (MessageActivity) end to end against the server that OnlineTest starts,
 * with Peer objects as the other clients reading and writing raw frames. Each test logs a user in
 * with open and types through say, which fills the input box and clicks send. It then checks
 * either what a peer receives with next(frame, unit) or the on-screen log with expect, which polls
 * until the newest lines match. The system-message switch is a static on GameApplication, so start
 * sets it before the server starts and stop clears it afterwards, keeping it out of other test
 * classes. frame builds packets that PacketWriter has no builder for.
 */
package net.syribex.android.skydog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import app.chat.GameApplication;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static net.syribex.android.skydog.OnlineTest.until;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: the message screen of the app against the stand-in server (stubs/server), a second player on a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Owns the server, the logged-in app and its room activity; its start and stop bracket every
	 * test.
	 */
	final OnlineTest online = new OnlineTest();
	/**
	 * Replaced by open() each time the screen is opened; the view helpers below always read from
	 * the current instance.
	 */
	MessageActivity chat;

	@Before
	public void start() throws Exception {
		GameApplication.chatSystemMsgFlag = true; // the setting "System messages in chat": channel joins and leaves shown
		online.start();
	}

	@After
	public void stop() throws Exception {
		online.stop();
		GameApplication.chatSystemMsgFlag = false;
	}

	@Test
	public void lobbyAndTableChat() throws Exception {
		OnlineTest.Peer bob = new OnlineTest.Peer("bob"), carol = new OnlineTest.Peer("carol");
		open("alice");
		say("hi :) <b>");
		// Peers receive the text HTML-escaped: the "<" of "<b>" arrives as "&lt;" while ">" is
		// left as it is.
		assertEquals("hi :) &lt;b>", bob.next(1, 4).strings[1]);
		bob.send(PacketWriter.buildStatusPacket((byte) 4, "hello"));
		assertEquals("hello", bob.next(1, 4).strings[1]);
		// The log is newest first, so bob's reply, sent after alice's line, heads it.
		expect("[bob]: hello\n[alice]: hi :) <b>");
		// newest first; own lines on the other side; smileys replaced
		assertEquals("N", ((HashMap) chat.messages.get(0)).get("left"));
		assertEquals("Y", ((HashMap) chat.messages.get(1)).get("left"));
		// Row 1 is alice's line, because messages holds the newest entry at index 0.
		View row = chat.adapter.getView(1, null, chat.findViewById(R.id.history));
		assertEquals("[alice]: hi \ud83d\ude0a <b>", ((TextView) row.findViewById(R.id.message)).getText().toString());
		// the profanity filter drops the line and its draft
		say("D a m n");
		assertEquals("", input().getText().toString());
		assertEquals(null, online.app.chatLog.pendingText);
		// bob's next room line is "ok", so nothing from the filtered text reached him before it.
		say("ok");
		assertEquals("ok", bob.next(1, 4).strings[1]);

		// at a game: table chat reaches the table, not the room
		bob.send(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
		// bob opens a table with key -1, and the new table's key comes back in ints[0] of the
		// reply he reads next.
		int key = bob.next(1052, 3).ints[0];
		until(() -> !online.tables().isEmpty());
		online.tableDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> online.tables().startsWith("Table #01 Waiting NS:bob,<None> EW:alice")); // seated before bob starts
		bob.send(PacketWriter.buildStatePacket(key, (byte) 3, (byte) 18, (byte) 0));
		until(() -> online.tables().startsWith("Table #01 Playing"));
		say("gg");
		assertEquals("gg", bob.next(1, 1).strings[1]);
		expect("[alice]: gg");
		bob.send(PacketWriter.buildStatusPacket((byte) 4, "bye"));
		// carol never sits, and her lines arrive in this order with no "gg" among them, so table
		// chat stays off the room.
		for (String line : new String[] { "hi :) &lt;b>", "hello", "ok", "bye" })
			assertEquals(line, carol.next(1, -1).strings[1]);
	}

	@Test
	public void whisperAndTheOutputButton() throws Exception {
		OnlineTest.Peer bob = new OnlineTest.Peer("bob");
		open("alice");
		chat.findViewById(R.id.chat_whisper).performClick();
		// The whisper dialog lists Cancel first and then the other online players; alice herself
		// is not offered.
		assertEquals("[Cancel, bob]", items());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The caption is polled, so it may change after the click returns.
		until(() -> output().equals("To: bob"));
		say("psst");
		PacketBuffer w = bob.next(38, 9);
		// A whisper carries sender, receiver and text as its strings; stringLength bounds the part
		// of the array in use.
		assertEquals("[alice, bob, psst]", Arrays.toString(Arrays.copyOf(w.strings, w.stringLength)));
		// bob's reply puts his own id in ints and names alice as the receiver.
		bob.send(frame(38, 9, new int[] { bob.id }, "alice", "hi"));
		expect("[Whisper] [bob]: hi\n[Whisper] to [bob]: psst");

		// the output button resets the target and offers the recent ones
		chat.findViewById(R.id.chat_output).performClick();
		until(() -> output().equals("[Lobby]"));
		// The reset also clears the connection's whisper target, which reads -1 afterwards.
		assertEquals(-1, online.app.chatLog.connection.chatPlayerId);
		// Recent targets now come first and Cancel last, the reverse of the whisper dialog's
		// order.
		assertEquals("[bob, Cancel]", items());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> output().equals("To: bob"));
	}

	@Test
	public void channelJoinTextAndLeave() throws Exception {
		OnlineTest.Peer bob = new OnlineTest.Peer("bob");
		open("alice");
		// Text starting with "/" is handled as a command and not sent as a chat line.
		say("/join talk");
		expect(">> Joined channel [talk].");
		// bob joins the same channel by name, with an empty password.
		bob.send(frame(38, 1, new int[] { bob.id }, "talk", ""));
		// The channel's id, needed below to address bob's channel line, comes back in ints[0].
		int talk = bob.next(38, 10).ints[0];
		expect(">> bob joined channel [talk].");
		say("/chatwho talk");
		expect("Channel [talk] member list: *alice, bob.");

		chat.findViewById(R.id.chat_output).performClick();
		// After a join the output choices offer the channel, in brackets.
		assertEquals("[[talk], Cancel]", items());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> output().equals("[talk]: "));
		say("hello");
		assertEquals("hello", bob.next(38, 6).strings[1]);
		// A channel line carries the channel id first and then the sender's id.
		bob.send(frame(38, 6, new int[] { talk, bob.id }, "yo"));
		expect("[talk] [bob]: yo\n[talk] [alice]: hello");

		// leaving: the members are told (bob now owns it) and text goes to the lobby again
		say("/leave talk");
		// The leave notice sent to the remaining members names bob in ints[2].
		assertEquals(bob.id, bob.next(38, 5).ints[2]);
		until(() -> log().startsWith(">> Left channel [talk].") && output().equals("[Lobby]"));
		say("back");
		assertEquals("back", bob.next(1, 4).strings[1]);
		// A freshly opened screen shows "Lobby" without the brackets the button shows right after
		// a reset.
		chat.finish();
		open();
		assertEquals("Lobby", output());
	}

	@Test
	public void channelInvitationsAndRefusals() throws Exception {
		OnlineTest.Peer bob = new OnlineTest.Peer("bob");
		open("alice");
		// alice's id on the server, needed to write bob's frames that name her.
		int alice = online.app.chatLog.connection.serverId;
		say("/join talk");
		expect(">> Joined channel [talk].");
		say("/invite bob talk");
		PacketBuffer inv = bob.next(38, 7);
		// The invitation's strings are the channel, an empty string and the inviter.
		assertEquals("[talk, , alice]", Arrays.toString(Arrays.copyOf(inv.strings, inv.stringLength)));
		// bob refuses by echoing the invitation's ints[0] together with alice's id.
		bob.send(frame(38, 8, new int[] { inv.ints[0], alice }, "talk"));
		expect(">> bob refuses to join [talk].");

		// bob's channel, with a password, invites alice: she refuses, then joins
		bob.send(frame(38, 1, new int[] { bob.id }, "club", "pw"));
		// bob creates the channel club with the password "pw" and reads its id.
		int club = bob.next(38, 10).ints[0];
		// Each pass sends the same invitation; the first is declined with the neutral button and
		// the second accepted with the positive one.
		for (int button : new int[] { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE }) {
			// Keeping the previous dialog lets the wait below tell the new invitation's dialog
			// apart from it.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			bob.send(frame(38, 7, new int[] { club, alice, bob.id }));
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals("bob invites you to join club.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			shadowOf(getMainLooper()).idle(); // the dialog calls its listener through the looper
		}
		// The refusal reaches bob first, naming the channel; the acceptance then arrives as a
		// notice whose strings[1] is alice.
		assertEquals("club", bob.next(38, 8).strings[0]);
		assertEquals("alice", bob.next(38, 3).strings[1]);
		expect(">> Joined channel [club].");
	}

	@Test
	public void ignoreListAndServerCommands() throws Exception {
		OnlineTest.Peer bob = new OnlineTest.Peer("bob");
		open("dave");
		// One command can name several players; each unknown name gets a line of its own.
		say("/ignore bob nobody");
		expect("Ignore list: bob.\nNo player named nobody.");
		bob.send(PacketWriter.buildStatusPacket((byte) 4, "hi"));
		bob.send(frame(38, 9, new int[] { bob.id }, "dave", "psst"));
		// A whisper from an ignored player is refused with a notice back to the sender.
		assertEquals("dave ignores you.", bob.next(38, 2).strings[0]);
		say("/ignore -clear bob");
		expect("Ignore list:.");
		// bob's room line "hi" never shows in dave's log, because bob was ignored when it came.
		assertFalse(log().contains("hi"));
		say("/ignore carol alice");
		// The list is shown sorted, whatever order the names were typed in.
		expect("Ignore list: alice, carol.");
		say("/debug 3");
		expect("Debug level set to 3.");
		say("/ignore");
		// With no names, /ignore only shows the list, and the /debug command in between left it
		// unchanged.
		expect("Ignore list: alice, carol.");
		say("/ignore -clearall");
		expect("Ignore list:.");
		say("/debug x");
		expect("Usage: /debug [level]\n[Error]: Invalid format! Usage: /debug");
		say("/Who is  here");
		// Only the command word is quoted back, not its arguments, and its capital letter makes it
		// unknown.
		expect("Unknown command: /Who");
		// privilege above 10 lists the server's channels
		say("/join talk");
		say("/chatwho");
		expect("Channel list: talk.");
	}

	@Test
	public void errorPaths() throws Exception {
		new OnlineTest.Peer("bob"); // online, so that "/invite bob nochan" fails on the channel
		open("alice");
		// Without a channel name, /chatwho asks for every channel, which alice lacks the privilege
		// for.
		say("/chatwho");
		expect("[Error]: Insufficient privilege to use this command!");
		say("/leave nochan");
		// /leave reports the error without the "[Error]: " prefix that /chatwho uses.
		expect("Invalid chat channel!");
		say("/chatwho nochan");
		expect("[Error]: Invalid chat channel!");
		say("/join talk");
		expect(">> Joined channel [talk].");
		say("/invite bob nochan");
		say("/invite alice talk"); // oneself: a member already
		say("/invite zed talk");
		// The three invitations fail in the order they were sent and print a line each; the log is
		// newest first, so the expected text lists them in reverse: zed, then alice, then nochan.
		expect("[Error]: Invalid player!\n[Error]: Player is already in chat channel!\n[Error]: Invalid chat channel!");
	}

	/**
	 * Logs the user in through the room, then opens the chat screen.
	 */
	void open(String user) throws Exception {
		online.enter(user);
		open();
	}

	/** The room's Chat item opens the message screen. */
	void open() {
		online.room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_message));
		// The room only records the intent it started; building an activity from that intent runs
		// the chat screen's setup.
		chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(online.room).getNextStartedActivity()).setup().get();
	}

	/** Waits for the log's newest lines. */
	void expect(String lines) throws Exception {
		// When the wait times out, the assertEquals below replaces the bare timeout with a
		// comparison of the whole log against the expected lines.
		try {
			until(() -> log().startsWith(lines));
		} catch (AssertionError e) {
			assertEquals(lines, log());
		}
	}

	/**
	 * Goes through the send button as a user would, so commands, escaping and the filter all run
	 * as in the app.
	 */
	void say(String text) {
		input().setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	EditText input() {
		return (EditText) chat.findViewById(R.id.chat_input);
	}

	String log() {
		return ((TextView) chat.findViewById(R.id.chat_log)).getText().toString();
	}

	String output() {
		return ((Button) chat.findViewById(R.id.chat_output)).getText().toString();
	}

	/**
	 * Renders the latest alert dialog's items as "[a, b]" for comparison with a single string.
	 */
	static String items() {
		return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	/**
	 * Writes all ints before all strings and sizes the buffer with no bytes and exactly those
	 * counts; the third header byte is always 0.
	 */
	static byte[] frame(int id, int unit, int[] ints, String... strings) {
		PacketBuffer b = new PacketBuffer(0, ints.length, strings.length);
		for (int i : ints)
			b.writeInt(i);
		for (String s : strings)
			b.writeString(s);
		return PacketWriter.encodePacket(id, (byte) unit, (byte) 0, b);
	}
}
