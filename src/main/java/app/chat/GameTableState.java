package app.chat;

import app.cards.ByteUtils;
import app.cards.PlayerState;
import app.cards.PacketBuffer;
import app.codec.JsonCodec;

import net.syribex.android.skydog.NetGameActivity;

import org.json.JSONObject;

public final class GameTableState extends GamePlayer {

    public boolean canStart;
    public boolean hasEmpty;
    public boolean ready;
    public boolean joining;
    public boolean robotPlaying;
    public final int[] diceValues;
    public final PacketBuffer async_buf_pkt;
    public final PacketBuffer spareBuffer;
    public final GameMessageHandler uiHandler;
    public final ServerConnection self;
    public final PlayerList server;

    public GameTableState(GameApplication application) {

        super(application);

        boolean observer = false;

        ready = false;
        joining = false;
        diceValues = new int[4];

        async_buf_pkt = new PacketBuffer(80, 80, 80);
        spareBuffer = new PacketBuffer(80, 80, 80);

        uiHandler = new GameMessageHandler(this);
        self = activity.chatLog.connection;

        Channel channel = self.self;

        server = channel.presence;
        byte b = channel.mode;

        if (b < server.count) {
            seat = b;

        } else {
            seat = server.kinds[b];
            observer = true;
        }

        waiting = observer;
        updateFlags();
        computeSeatNeighbors();
    }

    public final void processUpdate() {

        byte turnSeat;

        if (waiting) {
            return;
        }

        turnSeat = state.currentSeat();

        if (turnSeat >= 0 && turnSeat < server.count && server.items[turnSeat] == null) {

            if (canStart && !robotPlaying) {

                robotPlaying = true;
                hand.column = state.currentSeat();

                hand.start2(1002, uiHandler);

                return;
            }
        }

        if (seat == state.currentSeat()) {

            if (activity.netGameActivity != null) {

                NetGameActivity netActivity = activity.netGameActivity;

                if (state.getGroupCount() > 0 && state.countTiles(seat) == state.getGroupCount()) {

                    PlayerState blob = state;

                    for (byte index = 0; index < blob.hands[seat].length; index++) {

                        byte tileValue = blob.hands[seat][index];

                        if (tileValue != (byte) 0x63) {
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

    public final void handleJsonState(String serverJson) {

        PacketBuffer buffer = async_buf_pkt;

        partner = 1;
        state.reset();
        myTurn = false;

        try {

            JsonCodec.decode(new JSONObject(serverJson), buffer);
            buffer.resetReadPositions();
        } catch (Exception e) {

            self.disconnect();
            return;
        }

        buffer.resetReadPositions();

        phase = buffer.readInt();
        buffer.readInts(diceValues);
        buffer.readByteArrays(state.hands);

        state.seatWind = buffer.readByte();

        state.streak = buffer.readByte();

        for (byte lane = 0; lane < 4; lane++) {
            ByteUtils.insertionSort(state.hands[lane]);
        }

        dealer = state.seatWind;

        if (phase == 1 && hasEmpty) {
            super.ready = true;
            partner = 0;
        }

        invalidateView();

        if (partner == 1) {
            processUpdate();
        }
    }

    public final void updateFlags() {

        for (int index = 0; index < server.count; index++) {

            if (server.items[index] != null) {

                boolean openSeat = true;

                if (self.self.mode != index) {
                    openSeat = false;
                }

                hasEmpty = openSeat;
                break;
            }
        }

        canStart = hasEmpty;
    }

    public final void refreshPlayers() {

        int index;

        if (waiting) {

            int seatCount = server.count;
            String[] seatNames = server.labels;

            for (int position = 0; position < seatCount; position++) {

                String name = seatNames[position];

                if (name != null && self.self.name.equals(name)) {
                    break;
                }
            }

            for (index = 0; index < server.count; index++) {

                byte seatState = server.flags[index];

                if (seatState != (byte) 0x02) {

                    if (seatState == (byte) 0x00) {

                        Channel player = server.items[index];
                    }
                }
            }
        } else {

            for (index = 0; index < server.count; index++) {

                byte seatState = server.flags[index];
            }
        }
    }

    public final void leaveGame() {

        NetGameActivity netActivity = activity.netGameActivity;

        if (netActivity != null) {

            if (netActivity.quitDialog != null) {

                netActivity.quitDialog.dismiss();
                netActivity.quitDialog = null;
            }

            if (netActivity.app.netGameActivity == netActivity) {
                netActivity.app.netGameActivity = null;
            }

            netActivity.finish();
        }

        GameApplication application = activity;

        application.gameRoomActivity.updateButtons();

        activity.netGameActivity = null;

        state = null;

        hand = null;

        if (activity.currentGame == this) {
            activity.currentGame = null;
        }

    }

}
