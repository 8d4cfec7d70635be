/*
 * Base activity for the game screens. onCreate loads three sound players and takes the shared
 * application, its current game controller and that controller's state, which the other methods
 * read until onDestroy clears them and releases the players. playSound replays a loaded clip by
 * index unless sound is switched off or the ringer is silent or on vibrate. showStatusDialog
 * builds a non-cancelable dialog once and fills one row per seat with that seat's melded cards for
 * the rounds played so far. onClick drops the dialog when its OK button is pressed.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cards.PlayerState;
import net.syribex.android.skydog.GamePlayingView;
import net.syribex.android.skydog.R;

public abstract class GameActivity extends Activity implements View.OnClickListener {
	public static final int START_INDEX = 0;

	public GameApplication app = null;
	public GamePlayer controller = null;
	public PlayerState state = null;
	public GamePlayingView gameView = null;
	public final MediaPlayer[] sounds = new MediaPlayer[3];

	public Dialog infoDialog = null;

	/**
	 * Indexes 0, 1 and 2 map to the shuffle, snap and cymbal clips, and any other index leaves the
	 * array untouched. playSound calls this again to replace a player it has released.
	 */
	public final void loadSound(int index) {
		if (index == 0)
			sounds[index] = MediaPlayer.create(this, R.raw.shuffle);
		else if (index == 1)
			sounds[index] = MediaPlayer.create(this, R.raw.snap);
		else if (index == 2)
			sounds[index] = MediaPlayer.create(this, R.raw.cymbal);
	}

	public final void playSound(int index) {
		int mode;
		MediaPlayer sound;
		AudioManager audioManager;

		// An index out of range, or a slot where create returned null, is ignored instead of
		// throwing.
		if (!GameApplication.soundOnFlag || index < 0 || index >= sounds.length || sounds[index] == null)
			return;

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// If the audio service is unavailable, the ringer check is skipped and the sound plays.
		if (audioManager != null) {
			mode = audioManager.getRingerMode();
			if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE)
				return;
		}

		sound = sounds[index];
		// Stopping a clip that is still playing lets a quick repeat start it again from the
		// beginning.
		if (sound.isPlaying())
			sound.stop();

		try {
			sound.prepare();
		}
		catch (IllegalStateException ex) {
			// An IllegalStateException from prepare replaces the slot with a newly created player.
			// Any other failure is swallowed, and start is still attempted.
			sound.release();
			loadSound(index);
		}
		catch (Exception ex) {
		}

		// the player may have been reloaded above
		sounds[index].start();
	}

	public final void showStatusDialog() {
		if (infoDialog == null) {
			infoDialog = new Dialog(this);
			infoDialog.setContentView(R.layout.status_dialog_layout);
			infoDialog.setTitle(app.getString(R.string.status_title));
			infoDialog.setCancelable(false);
			infoDialog.findViewById(R.id.button_ok).setOnClickListener(this);
		}

		View scoreTitle = infoDialog.findViewById(R.id.otherScores_title);
		TextView scoreItem = (TextView)infoDialog.findViewById(R.id.otherScores_item);
		View squares[] = {
				infoDialog.findViewById(R.id.sq1),
				infoDialog.findViewById(R.id.sq2),
				infoDialog.findViewById(R.id.sq3),
				infoDialog.findViewById(R.id.sq4)
		};
		TextView texts[] = {
				(TextView)infoDialog.findViewById(R.id.ro1),
				(TextView)infoDialog.findViewById(R.id.ro2),
				(TextView)infoDialog.findViewById(R.id.ro3),
				(TextView)infoDialog.findViewById(R.id.ro4)
		};

		// Both score views start hidden, and only one of them is shown below, depending on whether
		// any round has been played.
		scoreTitle.setVisibility(View.GONE);
		scoreItem.setVisibility(View.GONE);

		if (state == null || state.roundIndex() == 0) {
			scoreItem.setVisibility(View.VISIBLE);
		}
		else {
			LinearLayout square;
			ImageView view = null;
			TextView text;
			byte seat, round = state.roundIndex();
			byte i, j;

			scoreTitle.setVisibility(View.VISIBLE);

			// Each of seats 0 to 3 gets a label made of direction name and player name, and a row
			// of card images rebuilt from scratch.
			for (seat = (byte)0; seat < 4; ++seat) {
				text = texts[seat];
				text.setText(GamePlayer.DIRECTION_NAMES[seat] + " - " + controller.nameOf(seat));

				square = (LinearLayout)squares[seat];
				square.removeAllViews();
				view = null;

				// Cards are scaled to 80% of the face size. In a face-down group every card shows
				// the back image, and only slots holding a valid index produce a view.
				for (i = 0; i < round; ++i) {
					for (j = 0; j < 4; ++j) {
						if (PlayerState.isValidIndex(state.melds[seat][i][j])) {
							view = new ImageView(this);
							view.setImageBitmap(Bitmap.createScaledBitmap(
									state.faceDown[seat][i] ? CardImages.backFace : CardImages.faces[state.melds[seat][i][j]],
									(int)(0.8f * CardImages.faceWidth),
									(int)(0.8f * CardImages.faceHeight),
									true
							));
							view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

							square.addView(view);

							// Only the very first card gets a 1-pixel left pad, so later cards sit
							// flush against the one before.
							if ((i == 0) & (j == 0))
								view.setPadding(1, 1, 1, 1);
							else
								view.setPadding(0, 1, 1, 1);
						}
					}

					// After each group, the last card added gets 4 extra pixels on the right as a
					// gap. view is not reset between groups, so a group with no valid cards pads
					// the previous group's last card again.
					if (view != null) {
						if (i == 0 && state.groupCounts[i] == 1)
							view.setPadding(1, 1, 1 + 4, 1);
						else
							view.setPadding(0, 1, 1 + 4, 1);
					}
				}

				// The seat's final card loses the group gap, so the row ends with a 1-pixel pad.
				if (view != null)
					view.setPadding(view.getPaddingLeft(), 1, 1, 1);
			}
		}

		infoDialog.show();
	}

	@Override
	public void onClick(View arg0) {
		if (infoDialog != null) {
			// Clearing the field makes showStatusDialog build and wire a new dialog on its next
			// call.
			if (arg0 == infoDialog.findViewById(R.id.button_ok)) {
				infoDialog.dismiss();
				infoDialog = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (int i = 0; i < sounds.length; ++i)
			loadSound(i);

		// currentGame must already be set on the application, or reading its state throws.
		app = (GameApplication)getApplicationContext();

		controller = app.currentGame;
		state = controller.state;
	}

	@Override
	public void onDestroy() {
		state = null;
		controller = null;
		app = null;

		for (MediaPlayer sound : sounds)
			if (sound != null)
				sound.release();
		// Nulling the slots after release makes playSound skip them instead of touching released
		// players.
		sounds[2] = sounds[1] = sounds[0] = null;

		super.onDestroy();
	}
}
