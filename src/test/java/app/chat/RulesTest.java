/*
 * Builds PlayerState objects directly, sets seat counts, turn index and group leaders to place a
 * hand at a chosen round, then feeds plays through recordSelection. The tests check pattern
 * matching, isBetter, settlement through updateStreak and nextScores, the multiplier, and the
 * picks HintSolver makes at both levels.
 */
package app.chat;

import java.util.Arrays;

import org.junit.Test;

import app.cards.ByteUtils;
import app.cards.PlayerState;

import static org.junit.Assert.*;

/** The rules a solo hand rests on: legality, settlement, and the robots' moves at both levels. */
public class RulesTest {
	/** Tiles by symbol ("AaBb…9(8*7&65%3", see PlayerState.symbolToIndex), padded with 99. */
	static byte[] t(String s, int n) {
		// Unused slots hold 99, and the array is sorted, so the order of symbols in the string
		// does not matter.
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) 99);
		for (int i = 0; i < s.length(); i++)
			b[i] = PlayerState.symbolToIndex(s.substring(i, i + 1));
		ByteUtils.insertionSort(b);
		return b;
	}

	static byte[] t(String s) {
		return t(s, 4);
	}

	/** A fresh state with the given rule options off. */
	static PlayerState st(int... off) {
		PlayerState s = new PlayerState();
		// Builds nine rule flags, all on except the given ones, before reset() runs. st(4), for
		// example, turns off rule 4 only.
		s.allowed = new boolean[9];
		Arrays.fill(s.allowed, true);
		for (int r : off)
			s.allowed[r] = false;
		s.reset();
		return s;
	}

	/** Plays the picks in turn; before them, banked tiles per seat and the leader of round 7 when last. */
	static PlayerState play(PlayerState s, int[] banked, String... picks) {
		if (banked != null) {
			for (int i = 0; i < 4; i++)
				s.seatCounts[i] = (byte) banked[i];
			// The banked arrays passed in sum to 6 or 7 tiles. With 7, the next group is the one
			// that completes the 8.
			s.turnIndex = 27;
			s.groupSources[6] = 0;
		}
		for (String p : picks)
			s.recordSelection(t(p));
		return s;
	}

	@Test
	public void legality() {
		// Each tile string is paired with the pattern number matchPattern must return, from 0 to
		// 8, or -1. The empty string gives an all-99 hand and expects -1.
		String[] tiles = { "A", "3", "63", "A9", "Aa", "9(", "Aa9", "A9(", "Aa9(", "AB", "A8", "AaB", "" };
		int[] cols = { 0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -1, -1, -1 };
		for (int i = 0; i < tiles.length; i++)
			assertEquals(tiles[i], cols[i], PlayerState.matchPattern(t(tiles[i])));
		assertEquals(-1, PlayerState.matchPattern(new byte[] { 22, 0, 99, 99 }));

		PlayerState s = play(st(), null, "B");
		assertTrue(s.isBetter(t("B"), t("A")));
		assertFalse(s.isBetter(t("A"), t("B")));
		assertFalse(s.isBetter(t("A"), t("a")));
		assertFalse(s.isBetter(t("B"), t("9")));
		// Rule 0: KK is beaten only by JJ, and by that only under rule 1; without rule 0 it is the lowest pair.
		assertFalse(play(st(), null, "Kk").isBetter(t("Kk"), t("Aa")));
		assertTrue(play(st(), null, "Kk").isBetter(t("Kk"), t("Jj")));
		assertFalse(play(st(1), null, "Kk").isBetter(t("Kk"), t("Jj")));
		assertTrue(play(st(0), null, "Kk").isBetter(t("Kk"), t("Aa")));
		// Rule 1: JJ over a KK lead cannot be beaten.
		assertFalse(play(st(), null, "Kk", "Jj").isBetter(t("Jj"), t("Aa")));
		assertTrue(play(st(1), null, "Kk", "Jj").isBetter(t("Jj"), t("Aa")));
		// Rule 4, on the group that completes the 8 tiles: 6 over a 3 lead and J over a K lead stay best.
		int[] seven = { 3, 2, 2, 0 };
		assertFalse(play(st(), seven, "3").isBetter(t("6"), t("9")));
		assertTrue(play(st(4), seven, "3").isBetter(t("6"), t("9")));
		assertFalse(play(st(), seven, "K").isBetter(t("J"), t("A")));
		assertTrue(play(st(4), seven, "K").isBetter(t("J"), t("A")));
		// Here the banked counts sum to only 6, so this group does not complete the 8, and a plain
		// 6 beats the lead of 3 even with rule 4 on.
		assertTrue(play(st(), new int[] { 3, 2, 1, 0 }, "3").isBetter(t("6"), t("9")));
	}

	/** Ends a hand: seat 1 won the last group led by seat 3. */
	static int[] settle(PlayerState s, int wind, int streak, int mult, int... banked) {
		// settle fixes seat 3 as leader and seat 1 as winner of the last group, then returns the
		// scores that updateStreak computes.
		s.seatWind = (byte) wind;
		s.streak = (byte) streak;
		s.multiplier = mult;
		for (int i = 0; i < 4; i++)
			s.seatCounts[i] = (byte) banked[i];
		s.turnIndex = 31;
		s.groupSources[6] = 3;
		s.groupSources[7] = 1;
		s.updateStreak();
		return s.nextScores;
	}

	@Test
	public void settlement() {
		PlayerState s = st();
		s.scores[0] = 2;
		s.scores[1] = -2;
		// The seat wind loses: it pays (streak+2) times; the wind passes to the winner, the streak ends.
		assertArrayEquals(new int[] { -13, 18, -2, -3 }, settle(s, 0, 1, 1, 0, 5, 2, 1));
		assertEquals(1, s.seatWind);
		assertEquals(0, s.streak);
		// The wind wins: everyone pays (streak+2) times, times the multiplier; the streak grows.
		assertArrayEquals(new int[] { -24, 80, -16, -40 }, settle(s = st(), 1, 2, 2, 1, 5, 2, 0));
		assertEquals(1, s.seatWind);
		assertEquals(3, s.streak);
		// A wind seat with five tiles is paid by the winner.
		assertArrayEquals(new int[] { -5, 9, 1, -5 }, settle(st(), 2, 0, 1, 0, 3, 5, 0));
		// With the bonus and rule 6 the leader of the last group pays for all.
		s = st();
		s.bonusFlag = true;
		assertArrayEquals(new int[] { 0, 60, 0, -60 }, settle(s, 0, 0, 4, 0, 5, 2, 1));
		s = st(6);
		s.bonusFlag = true;
		// The same hand as above with rule 6 off: the 60 is spread over seats 0, 2 and 3 instead
		// of coming from seat 3 alone.
		assertArrayEquals(new int[] { -40, 60, -8, -12 }, settle(s, 0, 0, 4, 0, 5, 2, 1));
	}

	/** Round 1 led by seat 0 with the wind at the given seat and streak 1. */
	static PlayerState round1(PlayerState s, int wind) {
		// Places the state at the first round with seat 0 leading, by setting turnIndex to 3 and
		// the first group's source to 0.
		s.seatWind = (byte) wind;
		s.streak = 1;
		s.turnIndex = 3;
		s.groupSources[0] = 0;
		return s;
	}

	@Test
	public void multipliers() {
		// 63 won mid-hand pays at once under rule 2: 2 a seat, (streak+2)*2 between the wind and another.
		assertArrayEquals(new int[] { 18, -6, -6, -6 }, play(round1(st(), 0), null, "63", "AB", "CD", "EF").scores);
		// With the wind at seat 1 and streak 1, seat 1 pays (1 + 2) × 2 = 6 and the others 2 each,
		// so seat 0 gets 6 + 2 + 2 = 10. With the wind at seat 0 all three pay 6, giving 18.
		assertArrayEquals(new int[] { 10, -6, -2, -2 }, play(round1(st(), 1), null, "63", "AB", "CD", "EF").scores);
		assertArrayEquals(new int[4], play(round1(st(2), 1), null, "63", "AB", "CD", "EF").scores);
		// a four pays 4 under rule 3
		assertArrayEquals(new int[] { 20, -12, -4, -4 }, play(round1(st(), 1), null, "Aa9(", "BbCc", "DdEe", "FfGg").scores);
		assertArrayEquals(new int[4], play(round1(st(3), 1), null, "Aa9(", "BbCc", "DdEe", "FfGg").scores);
		// On the last group: 63 (rule 5) and a single 3 or K (rule 4) double, a four (rule 7) quadruples;
		// 6 over 3 and J over K (rule 4) quadruple with the bonus, unless a 5 stood unbeaten.
		int[] six = { 2, 2, 2, 0 }, seven = { 2, 2, 2, 1 };
		assertEquals(2, play(st(), six, "63", "AB", "CD", "EF").multiplier);
		assertEquals(1, play(st(5), six, "63", "AB", "CD", "EF").multiplier);
		assertEquals(2, play(st(), seven, "3", "A", "B", "C").multiplier);
		assertEquals(1, play(st(4), seven, "3", "A", "B", "C").multiplier);
		// 4 banked tiles plus this four-tile group make the 8.
		assertEquals(4, play(st(), new int[] { 2, 2, 0, 0 }, "Aa9(", "BbCc", "DdEe", "FfGg").multiplier);
		PlayerState s = play(st(), seven, "3", "A", "B", "6");
		assertTrue(s.bonusFlag);
		assertEquals(4, s.multiplier);
		// The unbeaten 5 between the 3 and the 6 keeps the multiplier at 1 even on the last group.
		assertEquals(1, play(st(), seven, "3", "5", "A", "6").multiplier);
		assertEquals(4, play(st(), seven, "K", "A", "B", "J").multiplier);
		// Rule 8: one seat banks all 8: times 4, or times 2 if another seat showed a higher single.
		int[] all = { 7, 0, 0, 0 };
		assertEquals(4, play(st(), all, "B", "C", "D", "E").multiplier);
		s = st();
		// Records an earlier single-tile group of seat 1, with tile index 0, as the higher single
		// that halves rule 8's multiplier to 2.
		s.groupCounts[0] = 1;
		s.melds[1][0][0] = 0;
		assertEquals(2, play(s, all, "B", "C", "D", "E").multiplier);
		assertEquals(1, play(st(8), all, "B", "C", "D", "E").multiplier);
	}

	@Test
	public void robots() {
		// Both levels follow a three and a four with that many of their own tiles; the simulation
		// robot weighs every such pick (C(8,3) = 56, C(8,4) = 70).
		String[][] deals = { { "Aa9BbCcD", "dEeFfGgH", "hIiJjKk(", "8*7&65%3", "Aa9" },
				{ "Aa9(BbCc", "DdEeFfGg", "HhIiJjKk", "8*7&65%3", "Aa9(" } };
		// Seat 1 must answer a lead of three or four tiles at both levels. Only the simulation
		// level (mode 1) is checked for the number of picks it weighed.
		for (int mode = 0; mode < 2; mode++)
			for (String[] deal : deals) {
				HintSolver h = new HintSolver();
				h.mode = mode;
				h.state = st();
				for (int i = 0; i < 4; i++)
					h.state.hands[i] = t(deal[i], 8);
				h.state.recordSelection(t(deal[4]));
				h.seat = 1;
				h.solve();
				int n = deal[4].length();
				if (mode == 1)
					assertEquals(n == 3 ? 56 : 70, h.state.historyCount);
				byte[] pick = h.state.selection;
				// Counts the picked tiles found in seat 1's hand. The count must equal the lead's
				// length, so the pick is that many of seat 1's own tiles.
				int mine = 0;
				for (byte p : pick)
					for (byte q : h.state.hands[1])
						mine += p == q ? 1 : 0;
				assertEquals(n, mine);
			}
		// The fixed rules lead a four, else 63, KK, a three, a pair, a single.
		String[][] leads = { { "Aa9(BbCc", "Aa9(" }, { "63ABCDEF", "63" }, { "KkABCDEF", "Kk" }, { "Aa9CEGIK", "Aa9" },
				{ "ACEGIK5%", "5%" }, { "ACEGIK68", "A" } };
		for (String[] lead : leads) {
			HintSolver h = new HintSolver();
			h.mode = 0;
			h.state = st();
			h.state.hands[0] = t(lead[0], 8);
			h.solve();
			// The expected group is padded to 4 with 99, so the selection must be padded the same
			// way.
			assertArrayEquals(lead[1], t(lead[1]), h.state.selection);
		}
	}
}
