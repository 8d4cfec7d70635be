/*
 * Starts the app from its launcher intent in Robolectric and dismisses the splash with a touch. It
 * then runs the steps named in the taps property in order, following each started activity and
 * returning to earlier ones as they finish. Every screen reached has its visible texts printed and
 * a PNG written, together with any showing dialog. open, follow and show share current, the back
 * stack and the shot counter.
 */
package net.syribex.android.skydog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part and no more. It starts the app as Android's launcher would (the manifest's
 * application and launcher activity), taps the splash away, then taps each text named in -Dtaps
 * (comma-separated: a list row, a button or a dialog button; "@launch" starts the app again from its
 * icon, "@back" presses back, "viewIdName=text" types into a field), and for each screen it reaches prints
 * the visible texts and writes a PNG of it under target/screens (-Dwait: tenths of a second to wait after a tap).
 * Run: mvn -q test -Dtest=AppStart [-Dtaps="Solo game"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
	/**
	 * Numbers the PNG files in the order they were taken.
	 */
	private int shots;
	private Activity current;
	/**
	 * Holds activities that were covered by newer ones. follow() pops them when current finishes.
	 */
	private final java.util.ArrayDeque<Activity> back = new java.util.ArrayDeque<>();

	@Test
	public void start() throws Exception {
		// the device's part: a mounted external storage, as on a phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		String taps = System.getProperty("taps", "");
		// Steps are split on commas and trimmed before they are matched, so a text that contains a
		// comma cannot be named.
		for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
			System.out.println("== tap \"" + text + "\"");
			if (text.trim().equals("@launch")) {
				launch();
				continue;
			}
			if (text.trim().equals("@back")) {
				current.onBackPressed();
				follow();
				continue;
			}
			if (text.contains("=")) { // typing: viewIdName=text
				// Splits only at the first "=", so "name=a=b" types "a=b". Typing is followed by
				// no wait and no screen dump.
				String[] field = text.trim().split("=", 2);
				int id = current.getResources().getIdentifier(field[0], "id", current.getPackageName());
				((TextView) current.findViewById(id)).setText(field[1]);
				continue;
			}
			if (!tap(text.trim()))
				System.out.println("(no \"" + text + "\" on this screen)");
			follow();
		}
	}

	/** Starts the launcher activity, as a tap on the app's icon does, and taps the splash away. */
	private void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launch);
		// After a one-second pause the screen is shown, and a single touch-down at its centre is
		// what dismisses the splash.
		Thread.sleep(1000);
		show();
		View screen = current.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		current.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getWidth() / 2, screen.getHeight() / 2, 0));
		follow();
	}

	private void open(Intent intent) throws Exception {
		// Only an activity that is not finishing is kept for returning to.
		if (current != null && !current.isFinishing())
			back.push(current);
		// The intent must name its component, since the activity class is loaded by that name.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		current = Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the app run for a while; opens whatever activity it starts. */
	private void follow() throws Exception {
		// Waits up to "wait" tenths of a second (30 by default). The first activity started in
		// that time is opened and shown, and the method returns.
		for (int i = 0; i < Integer.getInteger("wait", 30); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				open(next);
				show();
				return;
			}
		}
		// When nothing new started and the current activity finished, earlier activities are
		// popped until one that is not finishing is found or the stack is empty.
		while (current.isFinishing() && !back.isEmpty())
			current = back.pop();
		show();
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is showing.
		return d != null && d.isShowing() ? d : null;
	}

	private boolean tap(String text) {
		Dialog d = dialog();
		// A showing dialog receives the tap instead of the activity.
		View root = d != null ? d.getWindow().getDecorView() : current.getWindow().getDecorView();
		return tap(root, text);
	}

	/**
	 * Searches depth first in child order and skips invisible subtrees; the first view whose text
	 * matches exactly wins.
	 */
	private boolean tap(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			// Walks up from the matched text. Inside an AdapterView it performs an item click at
			// the row's position; otherwise it clicks the first clickable view on the way, the
			// text view itself included. If neither is found, the text view's own performClick is
			// the result.
			for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
				if (row.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) row.getParent();
					int pos = list.getPositionForView(row);
					return list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				}
				if (row.isClickable())
					return row.performClick();
			}
			return v.performClick();
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private void show() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String name = current.getClass().getSimpleName();
		System.out.println("== screen " + name + (current.isFinishing() ? " (finishing)" : ""));
		StringBuilder texts = new StringBuilder();
		texts(current.getWindow().getDecorView(), texts);
		System.out.print(texts);
		png(current.getWindow().getDecorView(), name);
		Dialog d = dialog();
		if (d != null) {
			System.out.println("== dialog");
			texts = new StringBuilder();
			texts(d.getWindow().getDecorView(), texts);
			System.out.print(texts);
			png(d.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out; each printed text is indented by two spaces.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private void png(View v, String name) throws Exception {
		// A view with zero width or height gets no picture.
		if (v.getWidth() == 0 || v.getHeight() == 0)
			return;
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The shot number is padded to two digits, so the third shot of MainActivity becomes
		// "03-MainActivity.png".
		File f = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  [" + f + "]");
	}
}
