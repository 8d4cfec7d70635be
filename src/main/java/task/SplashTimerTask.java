/*
 * The splash screen's timer runs this task repeatedly. Each run does nothing while splashActive is
 * still true.
 */
package task;

import java.util.TimerTask;

import net.syribex.android.skydog.free.SplashScreen;

/**
 * Polls the splash screen. Once splashActive is cleared it stops itself and the timer, then asks the
 * splash handler to quit (1, back pressed) or to go on to the main menu (0).
 */
public final class SplashTimerTask extends TimerTask {

	public final SplashScreen screen;

	public SplashTimerTask(SplashScreen screen) {

		this.screen = screen;
	}

	@Override
	public final void run() {

		if (screen.splashActive) {
			return;
		}

		// Both the task and its timer are cancelled before the message, so the handler is told
		// only once.
		cancel();
		screen.timer.cancel();

		screen.messageHandler.sendEmptyMessage(screen.backPressed ? 1 : 0);
	}
}
