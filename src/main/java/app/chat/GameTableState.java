/*
 * Local view of a networked table, built on GamePlayer. The constructor takes the own channel's
 * presence as the table and picks a seat, or marks the player as a waiting observer.
 * handleJsonState decodes server JSON into inputBuffer, reads the fields in a fixed order and
 * sorts each hand, then usually calls processUpdate. processUpdate either starts the solver for an
 * empty seat, which only the host may do, or refreshes the game view when it is the local player's
 * turn. leaveGame clears the activity references and nulls state and solver, so no update can run
 * afterwards.
 */
package app.chat;

import app.cards.ByteUtils;
import app.cards.PlayerState;
import app.cards.PacketBuffer;
import app.codec.JsonCodec;

import net.syribex.android.skydog.NetGameActivity;

import org.json.JSONObject;

public final class GameTableState extends GamePlayer {

    public boolean canStart;
    public boolean isHost;
    public boolean ready;
    public boolean joining;
    public boolean robotPlaying;
    public final int[] streaks;
    public final PacketBuffer inputBuffer;
    public final PacketBuffer outputBuffer;
    public final GameMessageHandler uiHandler;
    public final ServerConnection connection;
    public final PlayerList table;

    /**
     * Needs a connection whose own channel has a non-null presence. When slot < count the player
     * sits at that slot. Otherwise the player is an observer: with count 4 and slot 5, the seat
     * becomes kinds[5] and waiting is set true.
     */
    public GameTableState(GameApplication application) {

        super(application);

        boolean observer = false;

        ready = false;
        joining = false;
        streaks = new int[4];

        inputBuffer = new PacketBuffer(80, 80, 80);
        outputBuffer = new PacketBuffer(80, 80, 80);

        uiHandler = new GameMessageHandler(this);
        connection = activity.chatLog.connection;

        Channel channel = connection.self;

        table = channel.presence;
        byte slot = channel.slot;

        if (slot < table.count) {
            seat = slot;

        } else {
            seat = table.kinds[slot];
            observer = true;
        }

        waiting = observer;
        updateFlags();
        computeScreenSeats();
    }

    public final void processUpdate() {

        byte turnSeat;

        // Observers never act on updates.
        if (waiting) {
            return;
        }

        turnSeat = state.currentSeat();

        // An empty current seat is played by the solver, which replies to uiHandler with id 1002.
        // robotPlaying stops a second start while one is running, and only a player with canStart
        // (the host) may start it.
        if (turnSeat >= 0 && turnSeat < table.count && table.items[turnSeat] == null) {

            if (canStart && !robotPlaying) {

                robotPlaying = true;
                solver.seat = state.currentSeat();

                solver.start(1002, uiHandler);

                return;
            }
        }

        if (seat == state.currentSeat()) {

            if (activity.netGameActivity != null) {

                NetGameActivity netActivity = activity.netGameActivity;

                // When the local hand holds exactly the group count of tiles (for example 3 of 3),
                // every entry that is not 99 is copied to the same index of the drag selection.
                if (state.getGroupCount() > 0 && state.countTiles(seat) == state.getGroupCount()) {

                    for (byte index = 0; index < state.hands[seat].length; index++) {

                        byte tileValue = state.hands[seat][index];

                        if (tileValue != 99) {
                            netActivity.gameView.m_drag_select[index] = tileValue;
                        }
                    }
                }

                netActivity.gameView.updatePlayState();
            }

            updateMyTurn();
        }
    }

    public final void invalidateView() {

        if (activity.netGameActivity != null) {

            NetGameActivity netActivity = activity.netGameActivity;

            if (netActivity.gameView != null) {
                netActivity.gameView.invalidate();
            }
        }
    }

    /**
     * State is reset before decoding. On any parse or decode failure the connection is dropped and
     * the state stays reset.
     */
    public final void handleJsonState(String serverJson) {

        PacketBuffer buffer = inputBuffer;

        partner = 1;
        state.reset();
        myTurn = false;

        try {

            JsonCodec.decode(new JSONObject(serverJson), buffer);
            buffer.resetReadPositions();
        } catch (Exception e) {

            connection.disconnect();
            return;
        }

        buffer.resetReadPositions();

        // The read order must match the server's field order: phase int, four streak ints, the
        // hands, then seatWind and streak bytes.
        phase = buffer.readInt();
        buffer.readInts(streaks);
        buffer.readByteArrays(state.hands);

        state.seatWind = buffer.readByte();

        state.streak = buffer.readByte();

        for (byte lane = 0; lane < 4; lane++) {
            ByteUtils.insertionSort(state.hands[lane]);
        }

        dealer = state.seatWind;

        // In phase 1 the host marks itself ready and clears partner, so processUpdate is skipped
        // for this message.
        if (phase == 1 && isHost) {
            super.ready = true;
            partner = 0;
        }

        invalidateView();

        if (partner == 1) {
            processUpdate();
        }
    }

    /**
     * The first occupied seat decides: the local player is host only if that seat is its own slot.
     * For example, items[0] is null, items[1] is occupied and the own slot is 1, so this player is
     * host. With no occupied seat, isHost keeps its previous value. canStart always follows
     * isHost.
     */
    public final void updateFlags() {

        for (int index = 0; index < table.count; index++) {

            if (table.items[index] != null) {

                boolean selfFirst = true;

                if (connection.self.slot != index) {
                    selfFirst = false;
                }

                isHost = selfFirst;
                break;
            }
        }

        canStart = isHost;
    }

    public final void refreshPlayers() {

        int index;

        if (waiting) {

            int seatCount = table.count;
            String[] seatNames = table.labels;

            for (int position = 0; position < seatCount; position++) {

                String name = seatNames[position];

                if (name != null && connection.self.name.equals(name)) {
                    break;
                }
            }

            for (index = 0; index < table.count; index++) {

                byte seatState = table.flags[index];

                if (seatState != (byte) 0x02) {

                    if (seatState == (byte) 0x00) {

                        Channel player = table.items[index];
                    }
                }
            }
        } else {

            for (index = 0; index < table.count; index++) {

                byte seatState = table.flags[index];
            }
        }
    }

    public final void leaveGame() {

        NetGameActivity netActivity = activity.netGameActivity;

        if (netActivity != null) {

            // The quit dialog is dismissed before the activity finishes, and the application's
            // reference is cleared only if it still points to this activity.
            if (netActivity.quitDialog != null) {

                netActivity.quitDialog.dismiss();
                netActivity.quitDialog = null;
            }

            if (netActivity.app.netGameActivity == netActivity) {
                netActivity.app.netGameActivity = null;
            }

            netActivity.finish();
        }

        // Needs gameRoomActivity to be set.
        activity.gameRoomActivity.updateButtons();

        activity.netGameActivity = null;

        state = null;

        solver = null;

        // Only this instance is detached; a newer game stored in currentGame is left alone.
        if (activity.currentGame == this) {
            activity.currentGame = null;
        }

    }

}
