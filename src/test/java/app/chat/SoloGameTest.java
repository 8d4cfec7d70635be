/*
 * Plays one solo hand in Robolectric: the main menu's first list row starts the game, and
 * SoloGameActivity is built from the intent it started. The test plays seat 2 by taps and flings
 * on GamePlayingView while the robots' thread plays the other seats. It then checks settlement,
 * the next deal, the quit dialog and the release of the sound players.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.syribex.android.skydog.GamePlayingView;
import net.syribex.android.skydog.MainActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.SoloGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.cards.PlayerState;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's Solo game row: a whole hand against the robots through the screen's own input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w140dp-h400dp") // narrow: from the second round on the hand is drawn at a step below the tile width
public class SoloGameTest {
	@Test
	public void playsHandToNextDeal() throws Exception {
		GameApplication.playEngine = 0;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the raw sounds load
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
		PlayerState st = main.app.currentGame.state;
		// All four seats hold 8 tiles before the game screen is built.
		for (byte s = 0; s < 4; s++)
			assertEquals(8, st.countTiles(s));
		ActivityController<SoloGameActivity> screen = Robolectric.buildActivity(SoloGameActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SoloGameActivity act = screen.get();
		// The players are cloned here so they can still be checked after the activity is
		// destroyed.
		MediaPlayer[] sounds = act.sounds.clone();
		SoloGame game = act.game;
		GamePlayingView v = act.gameView;
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// The starting wind and streak are kept for the checks after settlement. ti holds the last
		// turnIndex seen, so each trick's winner is read once.
		int wind = st.seatWind, streak = st.streak, winner = -1, status = 0, ti = -1;
		long end = System.currentTimeMillis() + 120000;
		// over latches once hasEightTiles() is true after a pass, and the loop ends at the first
		// check after that where it is false. The loop therefore waits for that condition to rise
		// and then fall again.
		for (boolean over = false; !over || st.hasEightTiles(); over |= st.hasEightTiles()) {
			assertTrue(System.currentTimeMillis() < end);
			if (st.turnIndex != ti && st.isTrickComplete()) { // the plays stay on the table for the pause
				assertTrue(game.started);
				// The winner is taken as the source recorded for the current group; the last value
				// read must become the seat wind.
				winner = st.groupSources[st.getGroupIndex()];
			}
			ti = st.turnIndex;
			if (game.myTurn) {
				v.draw(new Canvas(bm)); // lays out the hand
				// n is the number of tiles to play, at least 1 for a lead; r is the round; last is
				// the index of seat 2's last tile.
				int n = Math.max(1, st.getGroupCount()), r = st.roundIndex(), last = st.countTiles((byte) 2) - 1;
				// The status dialog is checked once, at the first own turn after round 0. Its row
				// count must equal the tiles played: with last 5, 6 tiles remain, 2 were played,
				// so 2 rows.
				if (r > 0 && status++ == 0) { // finished rounds per seat, mine as many tiles as I played
					shadowOf(act).clickMenuItem(R.id.menu_item_sologame_status);
					assertEquals("South - [You]", ((TextView) act.infoDialog.findViewById(R.id.ro3)).getText());
					assertEquals(7 - last, ((ViewGroup) act.infoDialog.findViewById(R.id.sq3)).getChildCount());
					act.infoDialog.findViewById(R.id.button_ok).performClick();
					assertNull(act.infoDialog);
				}
				if (last > 0 && v.m_drag_select[last] == 99) { // a second tap deselects; the last tile takes its whole width
					// The tap lands one pixel inside the right edge of the last tile's full face
					// width, past the step that other tiles show.
					touchAt(v, v.m_hand_pos[2].x + last * v.m_card_x_offset[2] + CardImages.faceWidth - 1, v.m_hand_pos[2].y + 5, 0);
					assertEquals(st.hands[2][last], v.m_drag_select[last]);
					touch(v, last, 0, 0);
					assertEquals(99, v.m_drag_select[last]);
				}
				if (st.getGroupCount() == 1 && last > 0) { // with single-tile rounds a new tap replaces the old one
					touch(v, 1, 0, 0);
					touch(v, 0, 0, 0);
					assertEquals(99, v.m_drag_select[1]);
				}
				// On odd rounds a downward move of 60 from above slot 0's middle must deselect it.
				// Upward flings then select slot after slot until the play goes out and myTurn
				// turns false.
				if (r % 2 == 1) { // by fling: down deselects (from the raised part), up selects and plays when playable
					if (v.m_drag_select[0] == 99)
						touch(v, 0, 0, 0);
					touch(v, 0, -7 - CardImages.faceHeight / 2, 60);
					assertEquals(99, v.m_drag_select[0]);
					for (int i = 0; i < n && game.myTurn; i++)
						touch(v, i, 0, -60);
					assertFalse(game.myTurn);
				} else {
					// On even rounds each of the first n tiles is tapped if unselected, then the
					// play button is touched in state 1 or 2.
					for (int i = 0; i < n; i++)
						if (v.m_drag_select[i] == 99)
							touch(v, i, 0, 0);
					for (int i = 0; i < n; i++)
						assertEquals(st.hands[2][i], v.m_drag_select[i]);
					int button = v.m_play_button_state;
					assertTrue(button == 1 || button == 2);
					touch(v, -1, 0, 0);
					assertEquals(button == 1, st.faceDown[2][r]); // state 1 plays face down
				}
				// After either way of playing, seat 2 holds exactly n fewer tiles.
				assertEquals(last + 1 - n, st.countTiles((byte) 2));
			}
			Thread.sleep(50); // the robots and the pause run on their own thread
			// The sleep lets the robots' thread advance, and idling the main looper runs the UI
			// messages it posted.
			shadowOf(getMainLooper()).idle();
		}
		// settled: totals added, the dealer and streak moved on, the next hand dealt
		assertEquals(1, game.turn);
		assertEquals(winner, st.seatWind);
		assertEquals(winner == wind ? streak + 1 : 0, st.streak);
		int sum = 0;
		for (byte s = 0; s < 4; s++) {
			assertEquals(st.nextScores[s], game.scores[s]);
			sum += game.scores[s];
			assertEquals(8, st.countTiles(s));
		}
		assertEquals(0, sum);
		// back asks to quit: No stays, Yes ends the game
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
			quit.getButton(button).performClick();
			shadowOf(getMainLooper()).idle();
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, act.isFinishing());
		}
		// The current game must be cleared, read through act.app when it is set and through
		// main.app otherwise.
		assertNull(act.app == null ? main.app.currentGame : act.app.currentGame);
		screen.destroy(); // the three sound players are released
		for (MediaPlayer sound : sounds)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
	}

	/** Touches hand slot (or the play button for -1), dy from its middle, moving by move (a fling). */
	public static void touch(GamePlayingView v, int slot, int dy, int move) {
		// Aims at the middle of a slot: hand x 10, offset 20, slot 2 gives 10 + 40 + 10 = 60. For
		// slot -1 it aims 5 px inside the play button's corner.
		int x = slot < 0 ? v.m_play_button_pos.x + 5 : v.m_hand_pos[2].x + slot * v.m_card_x_offset[2] + v.m_card_x_offset[2] / 2;
		touchAt(v, x, slot < 0 ? v.m_play_button_pos.y + 5 : v.m_hand_pos[2].y + CardImages.faceHeight / 2 + dy, move);
	}

	static void touchAt(GamePlayingView v, int x, int y, int move) {
		// The main looper clock moves 400 ms before each gesture, so successive gestures are
		// spaced apart in uptime.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		long t = SystemClock.uptimeMillis();
		// Down at t, a move halfway at t + 20 when move is not 0, and up at the full distance at t
		// + 40.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (move != 0)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + move / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + move, 0));
	}
}
