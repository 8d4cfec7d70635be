/*
 * Tracks the chat channels this client has joined, as CardStack entries in a list, and keeps them
 * in step with the server. joinChannel writes a request into the reused outputBuffer and sends it
 * through client. handlePacket reads one frame from client.input into inputBuffer, then dispatches
 * on its type byte to update channel entries, member lists and owners, and reports events through
 * client.owner. Member names are taken from the shared Channel registry, which frames fill by id
 * through getOrCreate.
 */
package app.chat;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class ChannelHandler {

   public ServerConnection client;
   /**
    * Holds CardStack entries; both find methods compare the first match they meet in insertion
    * order.
    */
   public final LinkedList channels = new LinkedList();
   /**
    * Gates only the notices sent through print; errors, whispers and channel messages are logged
    * regardless.
    */
   public boolean verbose = true;
   public final PacketBuffer inputBuffer = new PacketBuffer(80, 80, 80);
   public final PacketBuffer outputBuffer = new PacketBuffer(80, 80, 80);


   public ChannelHandler(ServerConnection client) {
      this.client = client;
   }

   public final void joinChannel(int channelId, String name, String password) {
      // The name check by label comes before any bytes are written, so rejected joins send
      // nothing.
      if(name == null || name.equals("")) {
         this.client.owner.logError("Invalid channel name!");
         return;
      }

      if(findChannelByName(name) != null) {
         this.client.owner.logError("Already joined channel!");
         return;
      }

      if(password == null) {
         password = "";
      }

      PacketBuffer buffer = this.outputBuffer;
      // The shared buffer is rewound before each request, so a request never carries bytes left
      // over from an earlier one.
      this.outputBuffer.resetLengths();
      // The payload order is channel id, name, then password, with a null password sent as an
      // empty string.
      buffer.writeInt(channelId);
      buffer.writeString(name);
      buffer.writeString(password);
      this.client.sendPacket(PacketWriter.encodePacket(38, (byte)1, (byte)this.client.serverId, this.outputBuffer));
   }

   public final CardStack findChannel(int channelId) {
      ListIterator iterator = this.channels.listIterator(0);

      CardStack channel;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         channel = (CardStack)iterator.next();
      } while(channel.index != channelId);

      return channel;
   }

   public final CardStack findChannelByName(String name) {
      ListIterator iterator = this.channels.listIterator(0);

      CardStack channel;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         channel = (CardStack)iterator.next();
      } while(!channel.label.equals(name));

      return channel;
   }

   /**
    * True if any joined channel has an entry in channel.members whose index equals memberId. A memberId
    * of -1 always gives false, and null channels are skipped. Each channel is locked while
    * scanned, the same lock taken when ownerId changes.
    */
   public final boolean hasMember(int memberId) {
      ListIterator iterator = this.channels.listIterator(0);

      while(true) {
         CardStack channel;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            channel = (CardStack)iterator.next();
         } while(channel == null);

         Channel member = null;
         synchronized(channel) {
            if(memberId != -1) {
               ListIterator members = channel.members.listIterator(0);
               while(members.hasNext()) {
                  Channel candidate = (Channel)members.next();
                  if(candidate.index == memberId) {
                     member = candidate;
                     break;
                  }
               }
            }
         }

         // Without a match the loop moves on to the next channel, so the result is false only
         // after every channel has been scanned.
         if(member != null) {
            return true;
         }
      }
   }

   public final void handlePacket() throws IOException {
      // A frame is a type byte and a second byte that is read and ignored, followed by the payload
      // that fills inputBuffer. The read positions are reset so that payload reads begin at its
      // start.
      byte packetType = this.client.input.readByte();
      this.client.input.readByte();
      this.inputBuffer.readFrom(this.client.input);
      this.inputBuffer.resetReadPositions();


      LinkedList channelsList;

      if(packetType == 2) {

         this.client.owner.logError(this.inputBuffer.readString());

      } else if(packetType == 3) {

         // Join frame: channel id, member id, channel name, member name, then one ignored byte.
         int channelId = this.inputBuffer.readInt();
         int memberId = this.inputBuffer.readInt();
         String channelName = this.inputBuffer.readString();
         String memberName = this.inputBuffer.readString();
         this.inputBuffer.readByte();
         CardStack existing = this.findChannelByName(channelName);
         // The member is registered before the owner lookup below, so getById can find it.
         Channel member = Channel.getOrCreate(memberName, memberId);

         if(existing == null) {

            channelsList = this.channels;
            Channel owner = Channel.getById(memberId);
            // For a channel not yet held, the joining member's record becomes the owner of the new
            // entry.
            CardStack created = new CardStack(channelId, channelName, owner);

            channelsList.add(created);
            ChatLog chatLog = this.client.owner;
            String entry = "[" + channelName + "]";
            LinkedList recent = chatLog.recentList;
            // The entry always begins with "[", so it goes to the end of recentList; the leave
            // branch removes the same string.
            if(entry.startsWith("[")) {
               recent.add(entry);
            } else {
               recent.add(0, entry);
            }
         } else {
            // For a channel already held, the member is only appended to its list.
            existing.members.add(member);
         }

         if(memberId != this.client.serverId) {
            this.print(">> " + Channel.getById(memberId).name + " joined channel [" + channelName + "].");
         } else {
            this.print(">> Joined channel [" + channelName + "].");
         }

      } else if(packetType == 5) {

         // Leave frame: channel id, the leaving member, the new owner id, an ignored string and
         // the new owner's name. Leave frames for unknown channels are dropped.
         int channelId = this.inputBuffer.readInt();
         int memberId = this.inputBuffer.readInt();
         int newOwnerId = this.inputBuffer.readInt();
         this.inputBuffer.readString();
         String newOwnerName = this.inputBuffer.readString();
         CardStack channel = this.findChannel(channelId);
         Channel member = Channel.getById(memberId);
         if(channel == null) {
            return;
         }

         if(member != null) {
            channel.members.remove(member);
         }

         // Only the frame for this client's own id removes the whole channel entry; for anyone
         // else only their member entry goes.
         if(memberId != this.client.serverId) {
            if(member != null) {
               this.print(">> " + member.name + " left channel [" + channel.label + "].");
            }
            // A change of owner is reported only when another member leaves, the id differs from
            // ownerId and the new owner is registered, which needs a non-negative id and a non-empty
            // name unless it is known already.
            if(newOwnerId != channel.ownerId) {
               if(newOwnerId >= 0 && !newOwnerName.equals("")) {
                  Channel.getOrCreate(newOwnerName, newOwnerId);
               }

               synchronized(channel) {
                  channel.ownerId = newOwnerId;
               }
               Channel newOwner = Channel.getById(newOwnerId);
               if(newOwner != null) {
                  this.print(">> Channel [" + channel.label + "] is now controlled by " + newOwner.name + ".");
               }
            }
         } else {
            this.print(">> Left channel [" + channel.label + "].");
            this.channels.remove(channel);
            // If the channel left was the active chat target, the target becomes -1 and the output
            // label is cleared.
            if(this.client.chatChannelId == channel.index) {
               this.client.chatChannelId = -1;
               this.client.owner.setOutputLabel("");
            }
            ChatLog chatLog = this.client.owner;
            String entry = "[" + channel.label + "]";
            chatLog.recentList.remove(entry);
         }

      } else if(packetType == 6) {

         int channelId = this.inputBuffer.readInt();
         int senderId = this.inputBuffer.readInt();
         String senderName = this.inputBuffer.readString();
         String message = this.inputBuffer.readString();
         CardStack channel = this.findChannel(channelId);
         String label;
         // Messages for a channel this client does not hold still show, labelled "?".
         if(channel != null) {
            label = channel.label;
         } else {
            label = "?";
         }

         ChatLog chatLog = this.client.owner;
         Channel.getOrCreate(senderName, senderId);
         // Label, sender and text are escaped, so markup in them shows as text inside the colored
         // line.
         chatLog.appendHtml("<font color=" + ChatLog.colorLightCyan + ">[" + escapeHtml(label) + "] [" + escapeHtml(senderName) + "]: " + escapeHtml(message) + "</font>");

      } else if(packetType == 7) {

         String[] texts = new String[2];
         int channelId = this.inputBuffer.readInt();
         int senderId = this.inputBuffer.readInt();
         texts[0] = this.inputBuffer.readString();
         texts[1] = this.inputBuffer.readString();
         String senderName = this.inputBuffer.readString();
         // The sender is registered so later lookups by id can resolve the name, and the two texts
         // go to the UI with both ids.
         Channel.getOrCreate(senderName, senderId);

         try {
            this.client.owner.app.sendUiMessage(texts, 17, channelId, senderId);
         } catch(Exception e) {
            // Any failure in the UI call ends handling of this frame silently.
            return;
         }

      } else if(packetType == 8) {

         int memberId = this.inputBuffer.readInt();
         // The second int is read only to move past it.
         this.inputBuffer.readInt();
         String channelName = this.inputBuffer.readString();
         Channel member = Channel.getById(memberId);
         // A refusal from an id missing from the registry is dropped without a notice.
         if(member == null) {
            return;
         }

         this.client.owner.logNotice(">> " + member.name + " refuses to join [" + channelName + "].");

      } else if(packetType == 9) {

         int senderId = this.inputBuffer.readInt();
         int receiverId = this.inputBuffer.readInt();
         String senderName = this.inputBuffer.readString();
         String receiverName = this.inputBuffer.readString();
         String message = this.inputBuffer.readString();
         Channel sender = Channel.getOrCreate(senderName, senderId);
         Channel receiver = Channel.getOrCreate(receiverName, receiverId);
         // The sender record is compared with client.self by reference; a match logs the whisper
         // as outgoing and records the receiver as recent, otherwise the sender is recorded.
         if(this.client.self == sender) {
            this.client.owner.logInfo("[Whisper] to [" + receiver.name + "]: " + message);
            this.client.owner.recordRecent(receiver);
         } else {
            this.client.owner.logInfo("[Whisper] [" + sender.name + "]: " + message);
            this.client.owner.recordRecent(sender);
         }

      } else if(packetType == 10) {

         // Full channel state: ignored string, owner id into ownerId, owner name, then a count and
         // that many (id, name) pairs. If the channel is unknown the rest stays unread until the
         // next frame refills the buffer.
         int channelId = this.inputBuffer.readInt();
         CardStack channel = this.findChannel(channelId);
         if(channel == null) {
            return;
         }

         this.inputBuffer.readString();
         channel.ownerId = this.inputBuffer.readInt();
         String memberName = this.inputBuffer.readString();
         Channel.getOrCreate(memberName, channel.ownerId);
         // The member list is replaced, not merged, so members missing from the frame drop out.
         // Pairs for which getOrCreate returns null, such as a negative id, are skipped, and a
         // count of zero or less leaves the list empty.
         channel.members.clear();
         int memberCount = this.inputBuffer.readInt();
         int index = 0;

         while(true) {
            if(index >= memberCount) {
               break;
            }

            int memberId = this.inputBuffer.readInt();
            memberName = this.inputBuffer.readString();
            Channel member = Channel.getOrCreate(memberName, memberId);
            if(member != null) {
               channel.members.add(member);
            }

            ++index;
         }

      } else if(packetType == 11) {

         // The header has no ": ", so only the second and later names get a comma; names "a" and
         // "b" give "Channel list: a, b.".
         StringBuffer list = new StringBuffer("Channel list:");

         // inputBuffer.stringLength is used as the number of names to read.
         for(int index = 0; index < this.inputBuffer.stringLength; ++index) {
            list.append((list.indexOf(": ") >= 0?",":"") + " " + this.inputBuffer.readString());
         }

         list.append(".");
         this.client.owner.logNotice(list.toString());
      } else if(packetType == 12) {
         String message = this.inputBuffer.readString();
         String source = this.inputBuffer.readString();
         this.client.owner.logErrorWithSource(message, source);
      } else if(packetType == 13) {
         // Player message: the prefix is picked from DIRECTION_NAMES by the slot of the cached
         // player with this id.
         int playerId = this.inputBuffer.readInt();
         String message = this.inputBuffer.readString();

         try {
            this.client.owner.logNotice("[" + GamePlayer.DIRECTION_NAMES[this.client.room.getCachedPlayer(playerId).slot] + "]: " + message);
         } catch(Exception e) {
            ;
         }
      }
   }

   /**
    * Null gives "". Five characters are escaped, so "a<b&c" becomes "a&lt;b&amp;c".
    */
   private static String escapeHtml(String text) {
      if(text == null) {
         return "";
      }

      // The capacity is only a starting size; the builder grows for each longer escape.
      StringBuilder out = new StringBuilder(text.length());
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         switch(c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }

   public final void print(String message) {
      // Used for join, leave and owner notices, so turning verbose off silences them.
      if(this.verbose) {
         this.client.owner.logNotice(message);
      }

   }
}
