/*
 * Answers a dialog button with an action fixed at construction, regardless of which button was
 * pressed. Actions 0 and 1 use the invite that ChatLog stored (channel id, inviter id, name and
 * password): 0 replies to the server through the roster, and 1 joins the channel. Actions 2, 3 and
 * any other id send a type 44 packet built from ChatLog.packet, with subcodes 2, 1 and 0. Action 2
 * also adds the target to the ignore list.
 */
package app.chat;

import android.content.DialogInterface;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;

public final class ChatMenuListener implements DialogInterface.OnClickListener {

    public final int action;
    public final ChatLog chatLog;

    public ChatMenuListener(ChatLog chatLog, int actionId) {

        action = actionId;
        this.chatLog = chatLog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int dialogButton) {

        switch (action) {

            // resetLengths comes before the writes so that no earlier contents of the shared
            // roster buffer go out with the reply. The payload is channel id, inviter id and name,
            // sent as type 38, subcode 8.
            case 0:

                ChatLog log = chatLog;

                ChannelHandler roster = log.app.chatLog.connection.gameRoster;

                int channelId = log.inviteChannelId;
                int inviterId = log.inviterId;
                String name = log.inviteChannelName;

                PacketBuffer buffer = roster.outputBuffer;

                buffer.resetLengths();
                buffer.writeInt(channelId);
                buffer.writeInt(inviterId);
                buffer.writeString(name);

                roster.client.sendPacket(PacketWriter.encodePacket(38, (byte) 8, (byte) -1, buffer));

                dialog.dismiss();
                return;

            case 1:

                log = chatLog;

                ServerConnection conn = log.app.chatLog.connection;
                ChannelHandler handler = conn.gameRoster;

                channelId = log.inviteChannelId;

                handler.joinChannel(channelId, log.inviteChannelName, log.invitePassword);

                dialog.dismiss();
                return;

            // The packet is always sent. The name is added, and the notice logged, only when
            // packet.ints[0] resolves to a channel with a name that is not already ignored, so
            // repeats add no duplicates.
            case 2:

                log = chatLog;

                conn = log.connection;

                conn.sendPacket(PacketWriter.encodePacket(44, (byte) 2, (byte) 0,
                        log.packet));

                if (Channel.getById(log.packet.ints[0]) != null
                        && Channel.getById(log.packet.ints[0]).name != null
                        && !log.connection.ignoreList.contains(Channel.getById(log.packet.ints[0]).name)) {

                    log.connection.ignoreList.add(Channel.getById(log.packet.ints[0]).name);

                    log.logNotice(">> Player added to ignore list.");

                }

                return;

            case 3:

                log = chatLog;
                conn = log.connection;

                conn.sendPacket(PacketWriter.encodePacket(44, (byte) 1, (byte) 0,
                        log.packet));
                return;

            // Any id other than 0 to 3 ends here. As in cases 2 and 3, the dialog is not dismissed
            // in code.
            default:

                log = chatLog;
                conn = log.connection;

                conn.sendPacket(PacketWriter.encodePacket(44, (byte) 0, (byte) 0,
                        log.packet));
        }
    }

}
