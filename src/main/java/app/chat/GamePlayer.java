/*
 * Holds the player data that offline and online play share: seat, dealer, partner, scores and rule
 * switches, plus a PlayerState and a HintSolver wired to the same data. The constructor registers
 * the object as the application's current game and links the rule array, state and solver.
 * computeScreenSeats must be rerun whenever seat changes, and updateMyTurn whenever waiting or the
 * state's current seat changes.
 */
package app.chat;

import android.content.Context;

import app.cards.PlayerState;
import app.cards.TimedRecord;

/**
 * Shared state for both solo and online Skydog players.
 */
public abstract class GamePlayer {

	public final static String[] DIRECTION_NAMES = {
		"North", "East", "South", "West"
	};

	public final byte[] seatToScreen;

	public final byte[] screenToSeat;

	public final GameApplication activity;

	public PlayerState state = new PlayerState();

	public HintSolver solver = new HintSolver();

	public byte partner;

	public byte dealer;

	public byte seat = 2;

	public int turn = 0;

	public int phase = 0;

	public final String robotName = "Robot";

	public boolean myTurn = false;

	public boolean waiting = false;

	public final int[] scores = new int[4];

	public final boolean[] ruleOptions =
		new boolean[9];

	public boolean started = false;

	public boolean ready = false;

	public GamePlayer(Context activity) {

		super();

		int i;

		this.seatToScreen = new byte[4];
		this.screenToSeat = new byte[4];

		this.activity = (GameApplication)activity;

		this.activity.currentGame = this;

		for (i = 0; i < 9; ++i) {

			this.ruleOptions[i] = true;
		}

		// This is the same array object, so later writes into ruleOptions, such as copying saved
		// rules in, are seen by the state.
		this.state.allowed = this.ruleOptions;

		this.solver.state = this.state;
	}

	public final String nameOf(byte player)
	{
		String s = this.robotName;

		try
		{
			if (this.activity.netGameActivity == null)
			{
				if (player == this.seat)
				{
					return "[You]";
				}
				else
				{
					return s;
				}
			}
			else
			{
				TimedRecord rec =
					this.activity.chatLog.connection.self.presence.items[player];

				// Online, the name comes from the presence table indexed by seat, and an empty
				// slot shows the robot name. Any failure in the lookup falls through to Unknown.
				return (rec == null) ? s : rec.name;
			}
		}
		catch (Exception e)
		{
		}

		return "Unknown";
	}

	public final void computeScreenSeats() {

		int i;

		// Seat mappings relative to this player's own seat, in both directions.
		for (i = 0; i < 4; ++i) {

			// The player's own seat always lands on screen position 2, and the two arrays are
			// inverses. With seat 0, seat 0 maps to screen 2 and screen 0 maps back to seat 2.
			seatToScreen[i] = (byte)
				((i + 6 - this.seat) % 4);

			screenToSeat[i] = (byte)
				((i + 6 + this.seat) % 4);
		}
	}

	public final void updateMyTurn()
	{
		try
		{
			this.myTurn = this.waiting ? false :
				(this.state.currentSeat() == this.seat);
		}
		catch (Exception e)
		{
			this.myTurn = false;
		}
	}
}
