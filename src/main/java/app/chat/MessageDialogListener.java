/*
 * Acts on choices from the message screen's lists, either starting a whisper to a user or
 * switching talk to a channel.
 */
package app.chat;

import android.content.DialogInterface;

import app.cards.TimedRecord;
import net.syribex.android.skydog.MessageActivity;

public final class MessageDialogListener implements DialogInterface.OnClickListener {
	public final MessageActivity activity;
	public final int action;

	public MessageDialogListener(MessageActivity context, int action) {

		super();
		this.action = action;
		this.activity = context;
	}

	public final void onClick(DialogInterface dialog, int selectedItemIndex) {

		String item;
		String channelName;
		CardStack channel;
		ChatLog log;
		MessageActivity messageActivity = this.activity;

		switch (this.action) {

		default:

			item = messageActivity.options[selectedItemIndex];

			// Index 0 is ignored. Any other choice starts a whisper and is also stored as a recent
			// contact.
			if (selectedItemIndex != 0) {

				messageActivity.app.chatLog.whisperTo(Channel.getByName(item));

				messageActivity.app.chatLog.recordRecent(Channel.getByName(item));
			}

			break;

		case 0:

			item = messageActivity.options[selectedItemIndex];

			if (!"Cancel".equals(item)) {

				// Channel entries are written in brackets, so "[abc]" becomes the channel name
				// abc, which is then looked up in the roster. Any other entry is treated as a user
				// name.
				if (item.startsWith("[")) {

					channelName = item.substring(1, item.length() - 1);

					log = messageActivity.app.chatLog;

					channel = log.connection.gameRoster.findChannelByName(channelName);

					log.talkInChannel(channel);
				}
				else {

					messageActivity.app.chatLog.whisperTo(Channel.getByName(item));
				}
			}

			break;
		}
	}
}
