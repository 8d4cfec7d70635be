package app.chat;

import app.cards.ByteUtils;
import app.cards.PacketBuffer;
import app.codec.JsonCodec;

import net.syribex.android.skydog.NetGameActivity;

import org.json.JSONObject;

public final class GameTableState extends GamePlayer {

    public boolean canStart;
    public boolean hasEmpty;
    public boolean ready;
    public boolean joining;
    public final int[] diceValues;
    public final PacketBuffer async_buf_pkt;
    public final PacketBuffer spareBuffer;
    public final GameMessageHandler uiHandler;
    public final ServerConnection self;
    public final RoomSeat server;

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

        if (b < server.seatCount) {
            seat = b;

        } else {
            seat = server.seatIndexes[b];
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

        turnSeat = hand.turnSeat();

        if (turnSeat >= 0 && turnSeat < server.seatCount && server.players[turnSeat] == null) {

            if (canStart) {

                prompt.pendingId = hand.turnSeat();

                prompt.send(1002, uiHandler);

                return;
            }
        }

        if (seat == hand.turnSeat()) {

            if (activity.netGameActivity != null) {

                NetGameActivity netActivity = activity.netGameActivity;

                if (hand.cardCount() > 0 && hand.cardCountOf(seat) == hand.cardCount()) {

                    RichBlob blob = hand;

                    for (byte index = 0; index < blob.content[seat].length; index++) {

                        byte tileValue = blob.content[seat][index];

                        if (tileValue != (byte) 0x63) {
                            netActivity.gameView.cards[index] = tileValue;
                        }
                    }
                }

                netActivity.gameView.refresh();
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
        hand.reset();
        myTurn = false;

        try {

            JsonCodec.decode(new JSONObject(serverJson), buffer);
            buffer.resetReadPositions();
        } catch (Exception e) {

            self.onConnectionLost();
            return;
        }

        buffer.resetReadPositions();

        phase = buffer.readInt();
        buffer.readInts(diceValues);
        buffer.readByteArrays(hand.content);

        hand.dealer = buffer.readByte();

        hand.playerTurn = buffer.readByte();

        for (byte lane = 0; lane < 4; lane++) {
            ByteUtils.insertionSort(hand.content[lane]);
        }

        dealer = hand.dealer;

        if (phase == 1 && hasEmpty) {
            startPending = true;
            partner = 0;
        }

        invalidateView();

        if (partner == 1) {
            processUpdate();
        }
    }

    public final void updateFlags() {

        for (int index = 0; index < server.seatCount; index++) {

            if (server.players[index] != null) {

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

            int seatCount = server.seatCount;
            String[] seatNames = server.names;

            for (int position = 0; position < seatCount; position++) {

                String name = seatNames[position];

                if (name != null && self.self.name.equals(name)) {
                    break;
                }
            }

            for (index = 0; index < server.seatCount; index++) {

                byte seatState = server.states[index];

                if (seatState != (byte) 0x02) {

                    if (seatState == (byte) 0x00) {

                        Channel player = server.players[index];
                    }
                }
            }
        } else {

            for (index = 0; index < server.seatCount; index++) {

                byte seatState = server.states[index];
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

        hand = null;

        prompt = null;

        if (activity.currentGame == this) {
            activity.currentGame = null;
        }

    }

}
