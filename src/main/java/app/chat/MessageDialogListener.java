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
		String otherPlayer;
		CardStack tr;
		ChatLog log;
		MessageActivity messageActivity = this.activity;

		switch (this.action) {

		default:

			item = messageActivity.options[selectedItemIndex];

			if (selectedItemIndex != 0) {

				messageActivity.app.chatLog.whisperTo(Channel.getByName(item));

				messageActivity.app.chatLog.recordRecent(Channel.getByName(item));
			}

			break;

		case 0:

			item = messageActivity.options[selectedItemIndex];

			if (!"Cancel".equals(item)) {

				if (item.startsWith("[")) {

					otherPlayer = item.substring(1, item.length() - 1);

					log = messageActivity.app.chatLog;

					tr = log.connection.gameRoster.findChannelByName(otherPlayer);

					log.whisperFrom(tr);
				}
				else {

					messageActivity.app.chatLog.whisperTo(Channel.getByName(item));
				}
			}

			break;
		}
	}
}
