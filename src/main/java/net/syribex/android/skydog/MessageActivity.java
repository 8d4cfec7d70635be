/*
 * Runs the chat screen: a scrolling HTML log, a message history list and an input box whose text
 * is turned into server packets. Nearly all state lives on the shared GameApplication's chatLog
 * and its ServerConnection. onCreate registers this activity, restores unsent text and the current
 * whisper or channel target, and binds the history list to chatLog.messages, and refresh redraws
 * both views from that shared data. onClick sends a slash command, a channel message, a whisper or
 * a room message, chosen by the connection's chatChannelId and chatPlayerId, where -1 means no
 * target. The output and whisper buttons reset or pick that target through dialogs built from the
 * options array and handled by MessageDialogListener.
 */
package net.syribex.android.skydog;

import app.chat.Channel;
import app.chat.ChannelHandler;
import app.chat.ViewTintHelper;
import app.chat.ChatLog;
import app.chat.GameApplication;
import app.chat.MessageAdapter;
import app.chat.MessageDialogListener;
import app.chat.PlayerList;
import app.chat.ServerConnection;
import app.cards.TimedRecord;

import app.cards.PacketWriter;
import app.cards.PacketBuffer;
import app.chat.CardStack;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class MessageActivity
  extends Activity
  implements View.OnClickListener
{

public GameApplication app;
/**
 * Labels of the dialog this activity last opened: whisper recipients with Cancel first, or recent
 * outputs with Cancel last.
 */
public String[] options;
/**
 * Same list object as app.chatLog.messages, assigned in onCreate, so changes to that list appear
 * once refresh calls notifyDataSetChanged.
 */
public ArrayList messages;
public MessageAdapter adapter;
// text smiley, emoji replacement, type
public final String[][] emoticons = {{":)", "\ud83d\ude0a", "S"}, {":(", "\ud83d\ude1e", "S"}, {":D", "\ud83d\ude03", "S"},
    {":?", "\ud83d\ude1a", "S"}, {":o", "\ud83d\ude31", "S"}, {":x", "\ud83d\ude37", "S"},
    {":P", "\ud83d\ude1c", "S"}};

/**
 * Re-renders the whole log buffer as HTML in bright green on every call, then asks the history
 * adapter to redraw if it has been bound.
 */
public final void refresh()
{
  GameApplication app = (GameApplication)getApplicationContext();

  TextView tvLog = (TextView)findViewById(R.id.chat_log);
  tvLog.setTextColor(Color.rgb(0, 0xFF, 0));
  tvLog.setText(Html.fromHtml(app.chatLog.logBuffer.toString()));
  
  if (adapter != null)
  {
    adapter.notifyDataSetChanged();
  }
}

/**
 * Cancel always sits at index 0, and member names follow in HashMap iteration order, which is
 * neither sorted nor stable. Returns without a dialog when the connection has no room.
 */
public final void showWhisperDialog()
{
  ArrayList<String> recipients = new ArrayList<String>();
  recipients.add ("Cancel");

  ViewTintHelper lobby =  app.chatLog.connection.room;
  if (lobby == null) return;
  // Iterates under the room's lock, skipping null entries and the local player's own record, so a
  // player cannot pick themselves.
  synchronized (lobby)
  {
    for (Map.Entry<?, ?> m : ((HashMap<?, ?>)lobby.tintInfo).entrySet())
    {
      TimedRecord member = (TimedRecord)m.getValue();
      if (member == null || member == app.chatLog.connection.self) continue;
      recipients.add (member.name);
    }
  }
  
  options = new String[recipients.size()];
  recipients.toArray (options);
  
  AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this );
  builder.setTitle("Whisper To");
  builder.setItems(options, new MessageDialogListener(this, 1));
 
  AlertDialog runDialog = builder.create();
  runDialog.show();
}

@Override
public final void onCreate(Bundle savedInstanceState) 
{
  super.onCreate(savedInstanceState);
 
  setContentView(R.layout.message);
  app = (GameApplication)getApplicationContext();
  // onDestroy clears this reference only while it still points at this instance.
  app.messageActivity = this;
  
  TextView tvLog = (TextView)findViewById(R.id.chat_log);
  tvLog.setMovementMethod(new ScrollingMovementMethod());
  
  EditText etInput = (EditText)findViewById(R.id.chat_input);
  // Restores text that an earlier instance saved in onDestroy.
  if (app.chatLog.pendingText != null) etInput.setText (app.chatLog.pendingText);
  
  // A whisper target wins over a channel target; both ids use -1 for none, and with neither set no
  // call is made.
  if (app.chatLog != null && app.chatLog.connection != null && app.chatLog.connection.chatPlayerId != -1)  
  {
    app.chatLog.whisperTo(Channel.getById (app.chatLog.connection.chatPlayerId));
  }
  else
  {
    if (app.chatLog != null && app.chatLog.connection != null && app.chatLog.connection.chatChannelId != -1)
    {
      app.chatLog.talkInChannel (app.chatLog.connection.gameRoster.findChannel (app.chatLog.connection.chatChannelId));
    }
  }
    
  Button btnChat = (Button)findViewById(R.id.chat_send);
  btnChat.setOnClickListener(this);
  btnChat = (Button)findViewById(R.id.chat_output);
  btnChat.setOnClickListener(this);
  btnChat = (Button)findViewById(R.id.chat_whisper);
  btnChat.setOnClickListener(this);
   
  ListView lv_History = (ListView)findViewById (R.id.history);
  // The adapter shares chatLog's list itself rather than a copy.
  messages = app.chatLog.messages;
  adapter = new MessageAdapter (this, messages);
  lv_History.setAdapter(adapter);

  // Draws the log once, so existing history shows right away.
  refresh();
}

@Override
public final void onDestroy()
{
  EditText etInput = (EditText)findViewById(R.id.chat_input);
  // Saves unsent input in chatLog.pendingText so the next MessageActivity can put it back.
  if (etInput.toString().length() > 0)
  {
    app.chatLog.pendingText = etInput.getText().toString();
  }
  // Clears the app's reference only when it still points at this instance, so a newer screen
  // registered in the meantime stays reachable.
  if (app.messageActivity != null) if (app.messageActivity.equals(this)) app.messageActivity = null;
  super.onDestroy();
}

@Override
public void onClick (View src)
{
  String temp = null;
  
  ServerConnection net = app.chatLog.connection;
        
  if (src.equals(this.findViewById(R.id.chat_send)))
  {
    EditText edtInput = (EditText)this.findViewById(R.id.chat_input);
    
    temp = edtInput.getText().toString();
    // Empty input sends nothing and leaves the box untouched.
    if (temp.length() <= 0) return;
    
    // Spaces are removed and the text lowercased before a substring match, so "B a D" is checked
    // as "bad". List entries therefore match only when written in lowercase without spaces. A hit
    // clears the box and the saved text and sends nothing.
    String profanityCheck = temp.replaceAll(" ", "").toLowerCase();
    for (int i = 0; i < app.chatLog.profanityWords.length; i++)
    {
      if (profanityCheck.indexOf(app.chatLog.profanityWords[i]) > -1)
      {
        edtInput.setText("");
        app.chatLog.pendingText = null;
        return;
      }
    }
    
    // Escapes '<' in chat text before sending; refresh() renders the log through Html.fromHtml,
    // where a raw '<' would start a tag. Commands keep their names and passwords as typed.
    if (temp.charAt(0) != '/') temp = temp.replaceAll("<", "&lt;");
    
    if ( temp.charAt(0) == '/' ) 
    {
      ChatLog chatLog = app.chatLog;
      if (temp != null && temp.charAt(0) == '/')
      {
        // collapse runs of spaces into single spaces
        StringBuffer commandBuffer = new StringBuffer(temp);
        int spaces;
        // Deletes one space of each double pair until none remain, e.g. "/join  lobby   pw"
        // becomes "/join lobby pw"; a single trailing space survives.
        while ((spaces = commandBuffer.indexOf("  ")) >= 0)
        {
          commandBuffer.delete(spaces, spaces + 1);
        }
        String command = commandBuffer.toString();
        
        String keyword;
        // The keyword is cut from the uncollapsed text, lowercased, between the slash and the
        // first space. So "/JOIN x" gives "join", while "/ join" gives an empty keyword and falls
        // through to the generic command packet.
        if (temp.indexOf(' ') != -1) keyword = temp.toLowerCase().substring(1, temp.indexOf(' '));
        else keyword = temp.toLowerCase().substring(1, temp.length());
        
        if (keyword.equals("join"))
        {
          // Limit 3 keeps everything after the channel name as the password, spaces included;
          // "/join lobby" sends an empty password, and a bare "/join" sends an empty name and
          // password.
          String[] args = command.split(" ", 3);
          if (args.length >= 3)
          {
            ServerConnection connection = chatLog.connection;
            connection.gameRoster.joinChannel(connection.self.index, args[1], args[2]);
          }
          else if (args.length == 2)
          {
            ServerConnection connection = chatLog.connection;
            connection.gameRoster.joinChannel(connection.self.index, args[1], "");
          }
          else if (args.length == 1)
          {
            ServerConnection connection = chatLog.connection;
            connection.gameRoster.joinChannel(connection.self.index, "", "");
          }
        }
        else if (keyword.equals("leave"))
        {
          String[] args = command.split(" ", 3);
          // A bare "/leave" does nothing, and an unknown channel name only logs a notice.
          if (args.length >= 2)
          {
            ChannelHandler roster = chatLog.connection.gameRoster;
            String channelName = args[1];
            if (roster.findChannelByName(channelName) == null)
            {
              roster.client.owner.logNotice("Invalid chat channel!");
            }
            else
            {
              PacketBuffer out = roster.outputBuffer;
              out.resetLengths();
              out.writeInt(roster.client.serverId);
              out.writeString(channelName);
              ServerConnection connection = roster.client;
              // Leave request is type 38, subtype 4, carrying the server id and the channel name.
              connection.sendPacket(PacketWriter.encodePacket(38, (byte) 4, (byte) connection.serverId, out));
            }
          }
        }
        else if (keyword.equals("chatwho"))
        {
          String[] args = command.split(" ", 3);
          // Without a channel name the member list is requested from the server, which is allowed
          // only above privilege 10; with a name the list is built locally from the channel's
          // members.
          if (args.length == 1)
          {
            ChannelHandler roster = chatLog.connection.gameRoster;
            ServerConnection connection = roster.client;
            if (connection.self.privilege > 10)
            {
              PacketBuffer out = roster.outputBuffer;
              out.resetLengths();
              out.writeInt(roster.client.self.index);
              // Subtype 11 carries the local player's index, with -1 as the third byte.
              roster.client.sendPacket(PacketWriter.encodePacket(38, (byte) 11, (byte) -1, out));
            }
            else
            {
              connection.owner.logError("Insufficient privilege to use this command!");
            }
          }
          else
          {
            ChannelHandler roster = chatLog.connection.gameRoster;
            String channelName = args[1];
            CardStack channel = roster.findChannelByName(channelName);
            if (channel != null)
            {
              // Trace for members alice and owner bob in lobby: "Channel [lobby] member list:
              // alice, *bob." The comma is added only once ": " is present, which happens after
              // the first name.
              StringBuffer memberList = new StringBuffer("Channel [" + channelName + "] member list:");
              ListIterator iterator = channel.members.listIterator(0);
              while (iterator.hasNext())
              {
                Channel member = (Channel)iterator.next();
                // the channel owner is marked with a star
                memberList.append((memberList.indexOf(": ") >= 0 ? "," : "") + " "
                    + (member.index == channel.ownerId ? "*" : "") + member.name);
              }
              memberList.append(".");
              roster.client.owner.logNotice(memberList.toString());
            }
            else
            {
              roster.client.owner.logError("Invalid chat channel!");
            }
          }
        }
        else if (keyword.equals("invite"))
        {
          // Limit 4 makes args[1] the player and args[2] the channel; any further text lands in
          // args[3] and is ignored.
          String[] args = command.split(" ", 4);
          if (args.length >= 3)
          {
            ChannelHandler roster = chatLog.connection.gameRoster;
            String playerName = args[1];
            String channelName = args[2];
            String error = null;
            if (playerName != null && !playerName.equals(""))
            {
              CardStack channel = roster.findChannelByName(channelName);
              if (channel == null)
              {
                roster.client.owner.logError("Invalid chat channel!");
              }
              else
              {
                TimedRecord existing = null;
                // Looks for the player among the channel's members by exact, case-sensitive name
                // while holding the channel's lock.
                synchronized (channel)
                {
                  ListIterator iterator = channel.members.listIterator(0);
                  while (iterator.hasNext())
                  {
                    TimedRecord member = (TimedRecord)iterator.next();
                    if (member.name.equals(playerName))
                    {
                      existing = member;
                      break;
                    }
                  }
                }
                if (existing != null)
                {
                  error = "Player is already in chat channel!";
                }
                else
                {
                  Channel player = Channel.getByName(playerName);
                  if (player == null)
                  {
                    error = "Invalid player!";
                  }
                  else if (player != roster.client.self)
                  {
                    roster.outputBuffer.resetLengths();
                    roster.outputBuffer.writeInt(channel.index);
                    roster.outputBuffer.writeInt(player.index);
                    roster.outputBuffer.writeInt(roster.client.self.index);
                    // Subtype 7 carries the channel index, the invitee's index and the inviter's
                    // index, in that order.
                    roster.client.sendPacket(PacketWriter.encodePacket(38, (byte) 7, (byte) -1, roster.outputBuffer));
                  }
                  else
                  {
                    error = "You can't invite yourself!";
                  }
                }
              }
            }
            else
            {
              error = "Invalid player!";
            }
            // All the validation failures above end in this single error log.
            if (error != null) roster.client.owner.logError(error);
          }
          else
          {
            chatLog.logError("Invalid format! Usage: /chatinvite <player> <channel>");
          }
        }
        else if (keyword.equals("ignore"))
        {
          // With no split limit every word after the keyword becomes a name; spaces are already
          // collapsed and trailing empty strings are dropped, so no empty names are written.
          String[] args = command.split(" ");
          chatLog.packet.resetLengths();
          // Every ignore packet starts with the local player's name. The subtype picks the action:
          // 1 for no arguments, 3 to add names, 4 to clear given names, 5 to clear all.
          chatLog.packet.writeString(chatLog.connection.self.name);
          if (args.length == 1)
          {
            chatLog.connection.sendPacket(PacketWriter.encodePacket(1053, (byte) 1, (byte) 0, chatLog.packet));
          }
          else if (args[1].equals("-clear"))
          {
            // A bare "-clear" with no names sends nothing.
            if (args.length > 2)
            {
              for (int i = 2; i < args.length; i++)
              {
                chatLog.packet.writeString(args[i]);
              }
              chatLog.connection.sendPacket(PacketWriter.encodePacket(1053, (byte) 4, (byte) 0, chatLog.packet));
            }
          }
          else if (args[1].equals("-clearall"))
          {
            chatLog.connection.sendPacket(PacketWriter.encodePacket(1053, (byte) 5, (byte) 0, chatLog.packet));
          }
          else
          {
            for (int i = 1; i < args.length; i++)
            {
              chatLog.packet.writeString(args[i]);
            }
            chatLog.connection.sendPacket(PacketWriter.encodePacket(1053, (byte) 3, (byte) 0, chatLog.packet));
          }
        }
        else if (keyword.equals("debug"))
        {
          String[] args = command.split(" ", 3);
          try
          {
            // Only checks that the level is an integer; a bad value logs the usage line, but the
            // command is still sent below.
            if (args.length > 1) Integer.parseInt(args[1]);
          }
          catch (Exception ex)
          {
            chatLog.logError("Invalid format! Usage: /debug <leve>");
          }
          chatLog.connection.sendPacket(PacketWriter.buildStatusPacket((byte) 0, command));
        }
        else
        {
          // Any other command goes to the server as a type 0 status packet, unchanged apart from
          // collapsed spaces.
          chatLog.connection.sendPacket(PacketWriter.buildStatusPacket((byte) 0, command));
        }
      }
    }
    else if (net.chatChannelId >= 0)
    {
      // A channel target takes priority over a whisper target; the message is subtype 6 with the
      // channel id, the server id and the text.
      ChannelHandler roster = net.gameRoster;
      PacketBuffer out = roster.outputBuffer;
      out.resetLengths();
      out.writeInt(net.chatChannelId);
      out.writeInt(roster.client.serverId);
      out.writeString(temp);
      ServerConnection connection = roster.client;
      connection.sendPacket(PacketWriter.encodePacket(38, (byte) 6, (byte) connection.serverId, out));
    }
    else if (net.chatPlayerId >= 0)
    {
      ChannelHandler roster = net.gameRoster;
      int serverId = net.serverId;
      Channel player = Channel.getById(net.chatPlayerId);
      // If the whisper target id no longer resolves to a player nothing is sent, yet the input is
      // still cleared below.
      if (player != null)
      {
        PacketBuffer out = roster.outputBuffer;
        out.resetLengths();
        out.writeInt(serverId);
        out.writeString(player.name);
        out.writeString(temp);
        roster.client.sendPacket(PacketWriter.encodePacket(38, (byte) 9, (byte) -1, out));
      }
    }
    else
    {
      // With no target the text goes to the room: a seat in mode 2 uses status type 1, and
      // anything else, including no seat, uses type 4.
      PlayerList seat = net.self.presence;
      if (seat != null && seat.mode == 2)
      {
        net.sendPacket(PacketWriter.buildStatusPacket((byte) 1, temp));
      }
      else
      {
        net.sendPacket(PacketWriter.buildStatusPacket((byte) 4, temp));
      }
    }
    
    // Reached after every send path, commands included, but not after the empty-input or
    // filtered-text returns above.
    edtInput.setText("");
  }
  else if (src.equals(this.findViewById(R.id.chat_output)))
  {
    ServerConnection connection = app.chatLog.connection;
    // Both targets are dropped before any dialog opens; when recentList is empty no dialog appears
    // and the room remains the target.
    connection.chatChannelId = -1;
    connection.chatPlayerId = -1;
    app.chatLog.setOutputLabel("");
    
    if (app.chatLog.recentList.size() != 0)
    {
      // One extra slot holds Cancel at the last index; toArray fills the leading slots because the
      // array is large enough.
      options = new String[app.chatLog.recentList.size() + 1];
      app.chatLog.recentList.toArray (options);
      options[(options.length - 1)] = "Cancel";
     
      AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
      builder.setTitle("Channel Output");
      builder.setItems(options, new MessageDialogListener(this, 0));
     
      AlertDialog runDialog = builder.create();
      runDialog.show();
    }
  }
  else if (src.equals(this.findViewById(R.id.chat_whisper)))
  {
    showWhisperDialog();
  }
  
}

}
