/*
 * Builds chat list rows from maps that hold the message text under msg and a Y flag under left. In
 * each row, emoticon codes are swapped for their replacement markup and the result is parsed as
 * HTML. The row then gets a bubble background, padding and gravity chosen by the flag.
 */
package app.chat;

import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.display.DisplayUtils;
import net.syribex.android.skydog.MessageActivity;
import net.syribex.android.skydog.R;

/**
 * Renders chat messages with emoticon replacement and bubble styling.
 */
public final class MessageAdapter extends ArrayAdapter {

	public final MessageActivity activity;

	public MessageAdapter(MessageActivity activity, ArrayList messages) {

		super(activity, R.layout.message_item, messages);

		this.activity = activity;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {

		String messageText;
		TextView messageView;
		HashMap message;
		String isLeftAligned;
		int sidePadding, verticalPadding;
		MessageActivity curActivity;

		curActivity = this.activity;

		// Rows are recycled, so every style below is set on each call rather than only when a view
		// is first inflated.
		if (convertView == null) {
			
			convertView = curActivity.getLayoutInflater().inflate(
					R.layout.message_item, parent, false);
		}

		message = (HashMap) getItem(position);

		messageView = (TextView) convertView.findViewById(R.id.message);

		messageView.setTextColor(Color.rgb(0, 255, 0));

		messageText = (String) message.get("msg");

		// Each emoticon row holds a code, its replacement and a flag. Only rows flagged S are
		// applied, and the code is quoted so it matches literally.
		for (int i = 0; i < curActivity.emoticons.length; ++i) {

			if ("S".equals(curActivity.emoticons[i][2])) {

				messageText = messageText.replaceAll(
					Pattern.quote(curActivity.emoticons[i][0]),
					curActivity.emoticons[i][1]);
			}
		}

		messageView.setText(Html.fromHtml(messageText));

		isLeftAligned = (String) message.get("left");

		// A Y row gets the left bubble, 40 dp padding on its left side and right gravity. Any
		// other value gets the mirror image of these settings.
		if ("Y".equals(isLeftAligned)) {
			
			messageView.setBackgroundDrawable(curActivity.getResources()
				.getDrawable(R.drawable.speech_left));

			sidePadding = DisplayUtils.dpToPx(40.0f, curActivity);

			verticalPadding = DisplayUtils.dpToPx(2.0f, curActivity);

			convertView.setPadding(sidePadding, verticalPadding, 0, verticalPadding);

			((RelativeLayout) convertView).setGravity(Gravity.RIGHT);
		}
		else {
			
			messageView.setBackgroundDrawable(curActivity.getResources()
				.getDrawable(R.drawable.speech_right));

			verticalPadding = DisplayUtils.dpToPx(2.0f, curActivity);

			sidePadding = DisplayUtils.dpToPx(40.0f, curActivity);

			convertView.setPadding(0, verticalPadding, sidePadding, verticalPadding);

			((RelativeLayout) convertView).setGravity(Gravity.LEFT);
		}

		return convertView;
	}
}
