/*
 * Shows the game lobby as three tabs (tables, players and rooms), each a ListView backed by a
 * SimpleAdapter over an ArrayList of string-keyed HashMaps. This class keeps those lists sorted
 * and edits them in place. The data comes from the room and connection state under
 * app.chatLog.connection. The refresh methods walk that state while holding the room's monitor and
 * pass each entry to an update method, which either edits the matching row or inserts a new one at
 * its sorted position, then notifies the adapter. Buttons send packets through the same
 * connection, and dialogs hand their choices to a GameRoomDialogListener built with a different
 * number per dialog (0 join room, 1 quit, 2 invite, 3 table). The activity registers itself in
 * app.gameRoomActivity when created and clears that reference when destroyed.
 */
package net.syribex.android.skydog;

import app.cards.ByteUtils;
import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import app.chat.Channel;
import app.chat.EnableButtonTask;
import app.chat.GameApplication;
import app.chat.GamePlayer;
import app.chat.GameRoomDialogListener;
import app.chat.PlayerList;
import app.chat.ServerConnection;
import app.chat.ViewTintHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameRoomActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Each adapter is built in onCreate over the very ArrayList stored beside it. The lists are
     * therefore changed in place and never replaced, and notifyDataSetChanged redraws them.
     */
    public SimpleAdapter roomAdapter;
    public ArrayList roomList;
    public SimpleAdapter playerAdapter;
    public ArrayList playerList;
    public SimpleAdapter tableAdapter;
    public ArrayList tableList;

    /**
     * disableButtons never touches refreshButton. onClick throttles that button on its own with a
     * timed re-enable.
     */
    public Button refreshButton;
    public Button inviteButton;
    public Button leaveButton;
    public Button startButton;
    public Button sitButton;

    /** This reference points to a LinearLayout with ID of
     * @see R.id.playerList
     * It contains the player list in the Game Room */
    public LinearLayout playerPanel = null;
    /** This reference points to a LinearLayout with ID of
     * @see R.id.tablePanel
     * It contains table lists in the Game Room */
    public LinearLayout tablePanel = null;

    /** This index points to one room. It is valid in real time only.
     * If -1, no room is slected. Default value is -1. */
    public int selectedRoomId = -1;
    /** This string array represents the dialog items for selected
     * table or for the invitation dialog, initialized in
     * @see #onItemClick(AdapterView, View, int, long)
     * @see #showInviteDialog()
     * Prototype:
     * @see AlertDialog.Builder#setItems(CharSequence[], android.content.DialogInterface.OnClickListener) */
    public String [] dialogItems;
    /**This string represents the selected table. It's valid in
     * real time only.
     * @see #onItemClick(AdapterView, View, int, long)
     * */
    public String selectedTable;

    public GameApplication app;

    /**
     * info must hold at least three elements: id, name and description, in that order. The keys
     * match the "from" columns of the room adapter built in onCreate.
     */
    public static final HashMap toRoomMap(final String[] info) {
        final HashMap ret = new HashMap();
        ret.put("id", info[0]);
        ret.put("name", info[1]);
        ret.put("desc", info[2]);
        return ret;
    }

    /**
     * Accepts a bare number or a prefixed name and splits only at the first '#'. So "R#12" gives
     * 12, while "R#1#2" leaves "1#2", which fails to parse and gives -1. A null or non-numeric
     * input also gives -1, which callers treat as no room.
     */
    public static final int parseRoomId(String RoomId) {
        int result = -1;

        if (RoomId == null) {
            return result;
        }

        if (RoomId.contains("#")) {
            // if this is the whole room name, separate the prefix and the
            // real room id.
            final String[] roomIdStrs = RoomId.split("#", 2);
            // real room id.
            RoomId = roomIdStrs[1];
        }

        // A parse failure is swallowed, so result stays at -1.
        try {
            result = Integer.parseInt(RoomId);
        } catch (final Exception e) {
        }

        return result;
    }

    /**
     * Uses only the low seven bits of key, the table number that toTableKey places below the room
     * id shifted left by 7. For example, key 389 (room 3, table 5) gives "Table #05". The leading
     * zero below 10 keeps the string order used by updateTable equal to numeric order for tables 0
     * to 99.
     */
    public static final String tableLabel(final PlayerList table) {
        if (table == null) {
            return "Null table";
        }
        if ((table.key & 0x7F) < 0) {
            return "Null table";
        }
        return (((table.key & 0x7F) < 10) ? "Table #0" : "Table #")
                + Integer.toString((table.key & 0x7F));
    }
    /**
     * Writes the status, ns, ew and watchers keys read by the table adapter, and leaves the map
     * untouched for a null table. Slots 0 to 3 of items are the four seats, with 0 and 2 paired as
     * NS and 1 and 3 as EW. Slots 4 to 11 are scanned for watchers, so items must have at least
     * twelve slots.
     */
    public static final void fillTableInfo(final HashMap map, final PlayerList table) {
    	if (table == null) {
    		return;
    	}
        String s = "Unknown";
        if (table.mode == 0) {
            s = "Empty";
        }
        else if (table.mode == 1) {
            s = "Waiting";
        }
        else if (table.mode == 2) {
            s = "Playing";
        }
        map.put("status", s);
        final StringBuilder builder = new StringBuilder();
        String seat1 = "<None>";
        if (table.items[0] != null) {
            seat1 = table.items[0].name;
        }
        String seat2 = "<None>";
        if (table.items[1] != null) {
            seat2 = table.items[1].name;
        }
        String seat3 = "<None>";
        if (table.items[2] != null) {
            seat3 = table.items[2].name;
        }
        String seat4 = "<None>";
        if (table.items[3] != null) {
            seat4 = table.items[3].name;
        }
        // The loop stops right after the fourth watcher name, so at most four names are shown,
        // comma-separated. With no watchers, "<None>" is shown instead.
        int cnt = 0;
        for (int i = 4; i < 12; ++i) {
            if (table.items[i] == null) {
                continue;
            }
            if (cnt > 0) {
                builder.append(",");
            }
            builder.append(table.items[i].name);
            if (++cnt > 3) {
                break;
            }
        }
        if (cnt == 0) {
            builder.append("<None>");
        }
        map.put("ns", "NS:" + seat1 + "," + seat3);
        map.put("ew", "EW:" + seat2 + "," + seat4);
        map.put("watchers", "Watchers:" + builder.toString());
    }

    /**
     * Holds the room's monitor while walking tintInfo, the member map, and passes each non-null
     * Channel to updatePlayer. Any exception, such as a null connection during onCreate, is
     * printed, and playerList keeps whatever rows were reached.
     */
    public final void refreshPlayers() {
        try {
            final ViewTintHelper tRoom = this.app.chatLog.connection.room;
            if (tRoom == null) {
                return;
            }
            synchronized (tRoom) {
                final Iterator iter = ((HashMap) tRoom.tintInfo).entrySet().iterator();
                while (iter.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iter.next();
                    final Channel member = (Channel) entry.getValue();
                    if (member == null) {
                        continue;
                    }
                    this.updatePlayer(member);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * backgroundTint is read as the room's PlayerList array. Null slots are skipped here, and
     * updateTable filters the remaining tables further.
     */
    public final void refreshTables() {
        try {
            final ViewTintHelper tRoom = this.app.chatLog.connection.room;
            if (tRoom == null) {
                return;
            }
            synchronized (tRoom) {
                for (int i = 0; i < ((PlayerList[]) tRoom.backgroundTint).length; ++i) {
                    final PlayerList table = ((PlayerList[]) tRoom.backgroundTint)[i];
                    if (table == null) {
                        continue;
                    }
                    this.updateTable(table);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Keeps playerList in ascending, case-sensitive String.compareTo order of names with a linear
     * scan. An equal name only updates the status, the first greater name gets the new row
     * inserted before it, and reaching the end appends the row. Example: rows "ann" and "cat" with
     * member "bob" step past "ann" and insert at index 1. Status is "Free" when presence is null,
     * "Waiting" for mode 1, "Busy" for mode 2, and otherwise "Unknown".
     */
    public final void updatePlayer(final Channel member) {
    	if (member == null) {
    		return;
    	}
        int i = 0;
        while (true) {
            if (i < this.playerList.size()) {
                if (((String)((HashMap)this.playerList.get(i)).get("player")).compareTo(member.name) == 0) {
                    String s = "Unknown";
                    if (member.presence == null) {
                        s = "Free";
                    }
                    else if (member.presence.mode == 1) {
                        s = "Waiting";
                    }
                    else if (member.presence.mode == 2) {
                        s = "Busy";
                    }
                    ((HashMap)this.playerList.get(i)).put("status", s);
                    break;
                }
                if (((String)((HashMap)this.playerList.get(i)).get("player")).compareTo(member.name) <= 0) {
                    ++i;
                }
                else {
                    String s2 = "Unknown";
                    final HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("player", member.name);
                    if (member.presence == null) {
                        s2 = "Free";
                    }
                    else if (member.presence.mode == 1) {
                        s2 = "Waiting";
                    }
                    else if (member.presence.mode == 2) {
                        s2 = "Busy";
                    }
                    hashMap.put("status", s2);
                    this.playerList.add(i, hashMap);
                    break;
                }
            }
            else {
                String s3 = "Unknown";
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("player", member.name);
                if (member.presence == null) {
                    s3 = "Free";
                }
                else if (member.presence.mode == 1) {
                    s3 = "Waiting";
                }
                else if (member.presence.mode == 2) {
                    s3 = "Busy";
                }
                hashMap.put("status", s3);
                this.playerList.add(hashMap);
                break;
            }
        }
        if (this.playerAdapter != null) {
            this.playerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders roomList by the numeric id from parseRoomId, not by string. A row with the same
     * number has all three fields overwritten. Example: rows with ids 2 and 7 and info id "5"
     * insert the new row at index 1.
     */
    public final void upsertRoom(final String[] info) {
        int i = 0;
        while (true) {
            if (i < this.roomList.size()) {
                if (parseRoomId((String)((HashMap)this.roomList.get(i)).get("id")) == parseRoomId(info[0])) {
                    ((HashMap)this.roomList.get(i)).put("id", info[0]);
                    ((HashMap)this.roomList.get(i)).put("name", info[1]);
                    ((HashMap)this.roomList.get(i)).put("desc", info[2]);
                    break;
                }
                if (parseRoomId((String)((HashMap)this.roomList.get(i)).get("id")) > parseRoomId(info[0])) {
                    this.roomList.add(i, toRoomMap(info));
                    break;
                }
                ++i;
            }
            else {
                this.roomList.add(toRoomMap(info));
                break;
            }
        }
        if (this.roomAdapter != null) {
            this.roomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores tables with mode 0 and any table whose type is not 18, the same byte the sit button
     * sends. Rows are matched and ordered by the tableLabel string. An existing row is only
     * updated here, never removed.
     */
    public final void updateTable(final PlayerList table) {
        if (table == null) {
            return;
        }
        if (table.mode == 0) {
            return;
        }
        if (table.type != 18) {
            return;
        }
        int i = 0;
        while (true) {
            if (i < this.tableList.size()) {
                if (((String)((HashMap)this.tableList.get(i)).get("id")).compareTo(tableLabel(table)) == 0) {
                    fillTableInfo((HashMap)this.tableList.get(i), table);
                    break;
                }
                if (((String)((HashMap)this.tableList.get(i)).get("id")).compareTo(tableLabel(table)) <= 0) {
                    ++i;
                }
                else {
                    HashMap hashMap;
                    if (table.key < 0) {
                    	hashMap = null;
                    }
                    else {
                    	hashMap = new HashMap();
                    	hashMap.put("id", tableLabel(table));
                    	fillTableInfo(hashMap, table);
                    }
                    this.tableList.add(i, hashMap);
                    break;
                }
            }
            else {
                HashMap hashMap;
                if (table.key < 0) {
                	hashMap = null;
                }
                else {
                	hashMap = new HashMap();
                	hashMap.put("id", tableLabel(table));
                	fillTableInfo(hashMap, table);
                }
                this.tableList.add(hashMap);
                break;
            }
        }
        if (this.tableAdapter != null) {
            this.tableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the open game and message activities, then this one. A shared app reference is
     * cleared only if it still points at that exact instance, so a newer registration is kept.
     */
    public final void closeAll() {
        if (this.app.netGameActivity != null) {
            final NetGameActivity netGameActivity = this.app.netGameActivity;
            if (netGameActivity.quitDialog != null) {
                netGameActivity.quitDialog.dismiss();
                netGameActivity.quitDialog = null;
            }
            if (netGameActivity.app.netGameActivity == netGameActivity) {
            	netGameActivity.app.netGameActivity = null;
            }
            netGameActivity.finish();
        }
        if (this.app.messageActivity != null) {
        	final MessageActivity t = this.app.messageActivity;
        	if (t.app.messageActivity == t) {
        		t.app.messageActivity = null;
        	}
            t.finish();
        }
        this.finish();
    }

    public final void disableButtons() {
        this.sitButton.setEnabled(false);
        this.leaveButton.setEnabled(false);
        this.startButton.setEnabled(false);
        this.inviteButton.setEnabled(false);
    }

    /**
     * Derives the buttons from the player's own presence: null (not seated) enables only sit, mode
     * 1 enables leave and invite, and mode 2 turns all four off. Some branches leave start or
     * invite unchanged, which is why onCreate calls disableButtons first. An exception, such as a
     * missing connection, is swallowed and leaves the buttons as they were.
     */
    public final void updateButtons() {
    	try {
            if (this.app.chatLog.connection.self.presence == null) {
                this.sitButton.setEnabled(true);
                this.leaveButton.setEnabled(false);
                this.startButton.setEnabled(false);
            } else if (this.app.chatLog.connection.self.presence.mode == 1) {
                this.sitButton.setEnabled(false);
                this.leaveButton.setEnabled(true);
                this.inviteButton.setEnabled(true);
            } else if (this.app.chatLog.connection.self.presence.mode == 2) {
                this.disableButtons();
            }
    	}
    	catch (final Exception e) {
    	}
    }

    /**
     * Convert a table name such as "Table #05" to an integer representing
     * this table's index in room's table lists. If name cannot be parsed,
     * return -1.
     * @param name table name containing "#" before the table number
     * @return -1 if name cannot be parsed. Otherwise, an integer representing
     * an index in table list;
     */
    public final int toTableKey(String name) {
    	// Example: "Table #05" in room 3 parses 5, then (3 << 7) | 5 = 389. A failed parse returns
    	// -1. If reading the room throws after the parse succeeded, ret keeps the bare table
    	// number.
    	int ret = -1;
    	try {
    		ret = Integer.parseInt(name.substring(name.indexOf("#") + 1));
    		ret = (this.app.chatLog.connection.room.id << 7) | ret;
    	} catch (final Exception e) {
    	}
    	return ret;
    }

    /**
     * Rebuilds roomList from scratch through upsertRoom, which restores the numeric order. Null
     * entries are skipped, and an exception stops the loop with a partial list.
     */
    public final void refreshRooms() {
        this.roomList.clear();
        try {
            for (int i = 0; i < this.app.chatLog.connection.roomList.size(); ++i) {
                final String[] info = (String[]) this.app.chatLog.connection.roomList.get(i);
                if (info == null) {
                    continue;
                }
                this.upsertRoom(info);
            }
        } catch (final Exception ex) {
        }
        if (this.roomAdapter != null) {
            this.roomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first row whose name equals member.name exactly. Nothing happens when no
     * row matches.
     */
    public final void removePlayer(final Channel member) {
        for (int i = 0; i < this.playerList.size(); ++i) {
            String userId = (String)(((HashMap)this.playerList.get(i)).get("player"));
            if (userId.equals(member.name)) {
                this.playerList.remove(i);
                if (this.playerAdapter != null) {
                    this.playerAdapter.notifyDataSetChanged();
                }
                this.playerPanel.invalidate();
                break;
            }
        }
    }

    @Override
    public void onClick(final View targetView) {
        try {
            if (targetView.equals(this.sitButton)) {
                if (!this.sitButton.isEnabled()) {
                    return;
                }
                // Disables the buttons before sending, so repeated taps send nothing more until a
                // later updateButtons call enables them again.
                this.disableButtons();
                final ServerConnection connection = this.app.chatLog.connection;
                final String string = GameApplication.appKey;
                // The key is -1 and the bytes are 2 and 18. The value 18 is the table type that
                // updateTable requires.
                connection.sendPacket(PacketWriter.buildStatePacket(-1, (byte) 2, (byte) 18, (byte) 0));
            }
            else if (targetView.equals(this.leaveButton)) {
                if (!this.leaveButton.isEnabled()) {
                    return;
                }
                // Leaving needs a presence, because its key is the one sent. An unseated player
                // sends nothing.
                if (this.app.chatLog.connection.self.presence == null) {
                    return;
                }
                this.disableButtons();
                // Holds the presence object's monitor while its key is read and the packet is
                // sent.
                synchronized (this.app.chatLog.connection.self.presence) {
                    final ServerConnection connection = this.app.chatLog.connection;
                    connection.sendPacket(PacketWriter.buildStatePacket(connection.self.presence.key, (byte) -1, (byte) 0, (byte) 0));
                }
            }
            else if (targetView.equals(this.startButton)) {
                if (!this.startButton.isEnabled()) {
                    return;
                }
                this.startButton.setEnabled(false);
                this.app.chatLog.connection.sendStartRequest();
            }
            else if (targetView.equals(this.inviteButton)) {
                if (!this.inviteButton.isEnabled()) {
                    return;
                }
                this.showInviteDialog();
            }
            else if (targetView.equals(this.refreshButton)) {
                // Throttles refresh by disabling the button and posting an EnableButtonTask on the
                // view's handler to run 10000 ms later.
                this.refreshButton.setEnabled(false);
                targetView.getHandler().postDelayed(new EnableButtonTask(this), 10000L);
                final ServerConnection connection = this.app.chatLog.connection;
                final PacketBuffer outBuffer = connection.outBuffer;
                // The connection's shared outBuffer is reset before it is encoded as packet 1052.
                outBuffer.resetLengths();
                connection.sendPacket(PacketWriter.encodePacket(1052, (byte) 5, (byte) -1, outBuffer));
            }
        }
        catch (final Exception e) {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // optionMenuButtonFlag decides whether the title bar stays.
        if (!GameApplication.optionMenuButtonFlag) {
        	// Window features can only be requested before setContentView().
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        this.setContentView(R.layout.gameroom);
        this.app = (GameApplication)this.getApplicationContext();
        // Registered early so other code reaching app.gameRoomActivity finds this instance while
        // the views are still being built.
        this.app.gameRoomActivity = this;
        final Resources r = this.getResources();
        final TabHost t = (TabHost)this.findViewById(R.id.gameTabHost);
        t.setup();
        final TabHost.TabSpec tabSpec = t.newTabSpec("table").setIndicator("Tables", r.getDrawable(R.drawable.ic_tab_shortcuts));
        this.getLayoutInflater().inflate(R.layout.page1, t.getTabContentView(), true);
        tabSpec.setContent(R.id.tablePanel);
        t.addTab(tabSpec);
        final TabHost.TabSpec ts2 = t.newTabSpec("player").setIndicator("Players", r.getDrawable(R.drawable.ic_tab_contacts));
        this.getLayoutInflater().inflate(R.layout.page2, t.getTabContentView(), true);
        ts2.setContent(R.id.playerList);
        t.addTab(ts2);
        final TabHost.TabSpec ts3 = t.newTabSpec("room").setIndicator("Rooms", r.getDrawable(R.drawable.ic_tab_favorites));
        this.getLayoutInflater().inflate(R.layout.page3, t.getTabContentView(), true);
        ts3.setContent(R.id.roomList);
        t.addTab(ts3);
        t.setCurrentTab(0);
        this.tablePanel = (LinearLayout)t.findViewById(R.id.tablePanel);
        final ListView tableListView = (ListView)this.findViewById(R.id.tableListView);
        this.registerForContextMenu(tableListView);
        // tableList must exist before refreshTables fills it. The adapter is still null at that
        // point, so updateTable skips the notify, and the adapter is then built over the filled
        // list.
        this.tableList = new ArrayList();
        this.refreshTables();
        this.tableAdapter = new SimpleAdapter(this, this.tableList, R.layout.listtable, new String[] { "id", "status", "ns", "ew", "watchers" }, new int[] { R.id.id, R.id.status, R.id.NS, R.id.EW, R.id.watchers });
        tableListView.setAdapter(this.tableAdapter);
        tableListView.setOnItemClickListener(this);
        this.sitButton = (Button)this.findViewById(R.id.sitButton);
        this.sitButton.setOnClickListener(this);
        this.leaveButton = (Button)this.findViewById(R.id.leaveButton);
        this.leaveButton.setOnClickListener(this);
        this.startButton = (Button)this.findViewById(R.id.startButton);
        this.startButton.setOnClickListener(this);
        this.inviteButton = (Button)this.findViewById(R.id.inviteButton);
        this.inviteButton.setOnClickListener(this);
        // Starts from all four buttons off, then lets updateButtons enable the ones that fit the
        // current presence.
        this.disableButtons();
        this.updateButtons();
        this.playerPanel = (LinearLayout)t.findViewById(R.id.playerList);
        final ListView playerListView = (ListView)this.findViewById(R.id.playerListView);
        // Same order as the tables: fill playerList first, then build its adapter over it.
        this.playerList = new ArrayList();
        this.refreshPlayers();
        this.playerAdapter = new SimpleAdapter(this, this.playerList, R.layout.listplayer, new String[] { "player", "status" }, new int[] { R.id.player, R.id.playerStatus });
        playerListView.setAdapter(this.playerAdapter);
        final LinearLayout roomPanel = (LinearLayout)t.findViewById(R.id.roomList);
        this.updateRoomHeader();
        final ListView roomListView = (ListView)this.findViewById(R.id.roomListView);
        this.roomList = new ArrayList();
        this.roomAdapter = new SimpleAdapter(this, this.roomList, R.layout.listroom, new String[] { "id", "name", "desc" }, new int[] { R.id.roomId, R.id.name, R.id.desc });
        roomListView.setAdapter(this.roomAdapter);
        roomListView.setOnItemClickListener(this);
        this.refreshButton = (Button)this.findViewById(R.id.refreshButton);
        this.refreshButton.setOnClickListener(this);
        this.refreshRooms();
        // The connection is checked last because the earlier calls that read it catch their own
        // exceptions, so creation still reaches this point. A missing connection then shows a
        // toast and closes every lobby screen.
        if (this.app.chatLog.connection == null) {
            Toast.makeText(this, "Network session not found!", Toast.LENGTH_SHORT).show();
            this.closeAll();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.gameroom, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Cleared only when the reference still points here, so a newer instance registered in
        // onCreate is not wiped.
        if (this.app.gameRoomActivity == this) {
            this.app.gameRoomActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        if (adapterView == this.findViewById(R.id.tableListView)) {
        	// n2 is used as the list index. SimpleAdapter's getItemId returns the position, so the
        	// row id and the index are the same.
        	final String tText = (String)((HashMap)this.tableList.get((int)n2)).get("id");
        	this.selectedTable = tText;
            final int tableIndex = toTableKey(tText);
            // The seat dialog opens only when the label parses to a table key and the player is
            // not already seated.
            if (tableIndex != -1 && this.app.chatLog.connection.self.presence == null) {
                final List list = new ArrayList();
                // Cancel is always item 0, so seat entries start at index 1 of dialogItems.
                list.add(this.getString(R.string.invite_dlg_cancel));
                final ViewTintHelper room = this.app.chatLog.connection.room;
                PlayerList table = null;
                String status = null;
                if (tableIndex != -1 && room != null) {
                    table = room.getTableAt(tableIndex);
                    if (table != null) {
                        if (table.mode == 1) {
                            status = this.getString(R.string.seat_wait_status);
                        }
                        else if (table.mode == 2) {
                            status = this.getString(R.string.seat_start_status);
                        }
                        if (this.app.chatLog.connection.self.presence == null) {
                            // For a waiting table, each empty seat 0 to 3 is offered as the status
                            // plus a direction name. For a playing table, each occupied seat is
                            // listed with its player's name. Other modes show only Cancel.
                            for (int i = 0; i < 4; ++i) {
                            	if (this.getString(R.string.seat_wait_status).equals(status)) {
                                    if (table.items[i] == null) {
                                        final StringBuilder append = new StringBuilder().append(status).append(" ");
                                        final String[] seatNames = GamePlayer.DIRECTION_NAMES;
                                        list.add(append.append(seatNames[i]).toString());
                                    }
                                }
                                else if (this.getString(R.string.seat_start_status).equals(status) && table.items[i] != null) {
                                    list.add(status + " " + GamePlayer.DIRECTION_NAMES[i] + " (" + table.items[i].name + ")");
                                }
                            }
                        }
                    }
                }
                this.dialogItems = new String[list.size()];
                list.toArray(this.dialogItems);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.selectedTable);
                builder.setItems(this.dialogItems, new GameRoomDialogListener(this, 3));
                builder.create().show();
            }
        }
        else if (adapterView == this.findViewById(R.id.roomListView)) {
        	final long curTime = System.currentTimeMillis();
            // Elapsed time is truncated to whole seconds. Example: 3.5 s since lastOperationTime
            // gives 3, which is below 10, so the toast reports 7 seconds. lastOperationTime is not
            // updated in this method.
            if ((int)((curTime - this.lastOperationTime) / 1000) < cooldownSeconds) {
                final long remaining = this.cooldownSeconds - (int)((curTime - this.lastOperationTime) / 1000);
                Toast.makeText(this, "Operation needs " + remaining + " seconds to ready.", Toast.LENGTH_SHORT).show();
                return;
            }
            this.selectedRoomId = parseRoomId((String)((HashMap)this.roomList.get((int)n2)).get("id"));
            // -1 means the row's id could not be parsed, so no join dialog is shown.
            if (this.selectedRoomId == -1) {
                return;
            }
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.app.getString(R.string.confirm_quit_title)).
            setMessage(ByteUtils.replacePlaceholder(this.app.getString(R.string.confirm_join_room),
                    (String)((HashMap)this.roomList.get((int)n2)).get("id"))).setPositiveButton(this.getString(R.string.invite_dlg_confirm),
                    new GameRoomDialogListener(this, 0)).setNegativeButton(R.string.invite_dlg_cancel, null).show();
        }
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back opens a quit confirmation instead of finishing. Returning true consumes the key,
        // and any quitting is left to listener 1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
            setTitle(this.app.getString(R.string.confirm_quit_title)).setMessage(this.app.getString(R.string.confirm_quit)).
            setPositiveButton(this.getString(R.string.invite_dlg_confirm), new GameRoomDialogListener(this, 1)).
            setNegativeButton(R.string.invite_dlg_cancel, null).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_message) {
            final Intent intent = new Intent();
            intent.setClass(this, MessageActivity.class);
            this.startActivity(intent);
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((Button)this.findViewById(R.id.startButton)).setEnabled(savedInstanceState.getBoolean("btnStartGame"));
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // The start button's enabled state is saved under "btnStartGame". Recreation runs
        // onCreate's disableButtons, and onRestoreInstanceState then sets that button back from
        // the saved value.
        outState.putBoolean("btnStartGame", this.findViewById(R.id.startButton).isEnabled());
        super.onSaveInstanceState(outState);
    }

    /** This method prepare the item string of invitation dialog.
     * An array of items is initialized then send to
     * {@link AlertDialog.Builder#setItems(CharSequence[], android.content.DialogInterface.OnClickListener)} */
    public final void showInviteDialog() {
        // Cancel is item 0, so player names start at index 1 in the order tintInfo iterates. A
        // null room returns before any dialog is shown.
        final List<String> items = new ArrayList<String>();
        items.add("Cancel");
        String playerName = null;
        final ViewTintHelper room = this.app.chatLog.connection.room;
        if (room == null) {
            return;
        }
        synchronized (room) {
            final Iterator iter = ((HashMap) room.tintInfo).entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry entry = (Map.Entry) iter.next();
                final Channel channel = (Channel) entry.getValue();
                if (channel == null) {
                    continue;
                }
                // The player's own Channel is skipped by identity, and any member with a presence
                // is skipped too, so only unseated others can be invited.
                if (channel == this.app.chatLog.connection.self) {
                    continue;
                }
                if (channel.presence != null) {
                    continue;
                }
                playerName = channel.name;
                items.add(playerName);
            }
        }
        this.dialogItems = new String[items.size()];
        items.toArray(this.dialogItems);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.invite_dlg_title);
        builder.setItems(this.dialogItems, new GameRoomDialogListener(this, 2));
        builder.create().show();
    }

    /**
     * Fills the header from the current room: the view string with the member count out of a fixed
     * 100, and the tintManager text as the label. A null room throws and is swallowed, leaving the
     * previous text.
     */
    public final void updateRoomHeader() {
        try {
            final ViewTintHelper tRoom = this.app.chatLog.connection.room;
            ((TextView)this.findViewById(R.id.ownerLabel)).setText("My Room:");
            ((TextView)this.findViewById(R.id.capacity)).setText((String) tRoom.view + " (" + ((HashMap) tRoom.tintInfo).size() + "/" + "100" + ")");
            ((TextView)this.findViewById(R.id.label)).setText((String) tRoom.tintManager);
        }
        catch (Exception ex) {}
    }

    /** The cool down time a user must wait for
     * another join room operation. Unit is seconds. */
    public final int cooldownSeconds = 10;
    /**
     * Starts one full cooldown in the past, so the first room click passes the check at once.
     * cooldownSeconds comes earlier in the text and is a constant, so it is already 10 here.
     */
    public long lastOperationTime = (System.currentTimeMillis() - cooldownSeconds * 1000);
}
