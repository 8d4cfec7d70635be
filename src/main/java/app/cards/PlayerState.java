/*
 * Holds the state of a four-seat card game round by round: hands, each seat's play in every round,
 * which seat is best in each round, tiles won, scores and multipliers. The choose methods list
 * candidate plays for the seat to act, using the shared selection buffer and appending each
 * accepted play to history. recordSelection then commits one play and advances turnIndex; on a
 * round's fourth play it settles the round, applying special payouts or multipliers. updateStreak
 * turns the finished deal into next-deal scores and moves seatWind. Static helpers classify tile
 * sets against MELD_PATTERNS and compare them by SCORE_WEIGHT, and 99 marks an empty slot
 * throughout.
 */
package app.cards;

// 玩家與手牌狀態資料：座位、手牌、出牌紀錄與計分
public final class PlayerState {
	/**
	 * Seat that leads round 0 (see leaderSeat). Transfers are scaled by streak+2 whenever this
	 * seat pays or receives, and updateStreak moves it to the seat that wins the last round.
	 */
	public byte seatWind;
	/**
	 * Counts consecutive deals that seatWind keeps; updateStreak adds one when seatWind wins the
	 * last round and sets it to zero otherwise.
	 */
	public byte streak;
	/**
	 * The constructor fills it with 0..31, one entry per tile index; lastIndex holds its last
	 * position.
	 */
	public final byte[] indexes = new byte[32];
	// 牌面符號[0~31]
	public static final char[] SYMBOLS =
		{'A', 'A', 'B', 'B', 'C', 'C', 'D', 'D',
		 'E', 'E', 'F', 'F', 'G', 'G', 'H', 'H',
		 'I', 'I', 'J', 'J', 'K', 'K', '9', '9', 
		 '8', '8', '7', '7', '6', '5', '5', '3'};
	/**
	 * Eight tile indexes per seat; recordSelection overwrites played tiles with 99 and then passes
	 * the row to ByteUtils.insertionSort.
	 */
	public final byte[][] hands;//[4][8]
	//[0..3] seat
	public final byte[] seatCounts;
	/**
	 * Candidate picks appended by recordHistory, four bytes each; there is room for at most 200
	 * between resets of historyCount.
	 */
	public final byte[][] history;//[200][4]
	public int historyCount;
	/**
	 * Scratch pick shared by every choose method; after a search it holds the last combination
	 * tried, which need not be one that was accepted.
	 */
	public final byte[] selection;//[0..3]
	/**
	 * Number of plays made minus one, so -1 before the first play; roundIndex, currentSeat and
	 * getGroupIndex are all derived from it.
	 */
	public byte turnIndex;
	//[0..7] round index
	public final byte[] groupCounts;
	/**
	 * Play of each seat in each round, four slots padded with 99; reset fills every slot with 99.
	 */
	public final byte[][][] melds;//[4][8][4]
	/**
	 * Set when a follower's play did not beat the round's best play so far.
	 */
	public final boolean[][] faceDown;//[4][8]
	//[0..7] round index
	public final byte[] groupSources;
	/**
	 * Transfers also reach innerScores and nextInnerScores, but only when both seats are flagged
	 * here.
	 */
	public final boolean[] seatHuman;
	/**
	 * Factor applied to end-of-deal payments in updateStreak; last-round special plays raise it to
	 * 2 or 4, and it is multiplied again when one seat wins all eight tiles.
	 */
	public int multiplier;
	/**
	 * Set by the last-round J-over-K, JJ-over-KK and 6-over-3 cases; when rule 6 is allowed,
	 * updateStreak then charges the last round's leader instead of each seat.
	 */
	public boolean bonusFlag;
	//[0..3] seat
	public final int[] scores;
	//[0..3] seat
	public final int[] innerScores;
	//[0..3] seat
	public final int[] nextScores;
	//[0..3] seat
	public final int[] nextInnerScores;
	/**
	 * Rule switches read by isAllowed; null allows every rule, and copyTo gives other this same
	 * array object.
	 */
	public boolean[] allowed;
	public byte lastIndex;

	// 牌型表：0~1 一張, 2~5 兩張, 6~7 三張, 8 四張
	public static final byte[][][] MELD_PATTERNS =
		{
			{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15},
			 {16}, {17}, {18}, {19}, {20}, {21}},
			{{22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}},
			{{28, 31}},
			{{0, 22}, {1, 22}, {0, 23}, {1, 23}, {2, 24}, {3, 24}, {2, 25}, {3, 25},
			 {4, 26}, {5, 26}, {4, 27}, {5, 27}, {6, 29}, {7, 29}, {6, 30}, {7, 30}},
			{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15},
			 {16, 17}, {18, 19}, {20, 21}},
			{{22, 23}, {24, 25}, {26, 27}, {29, 30}},
			{{0, 1, 22}, {0, 1, 23}, {2, 3, 24}, {2, 3, 25}, {4, 5, 26}, {4, 5, 27}, {6, 7, 29}, {6, 7, 30}},
			{{0, 22, 23}, {1, 22, 23}, {2, 24, 25}, {3, 24, 25}, {4, 26, 27}, {5, 26, 27}, {6, 29, 30}, {7, 29, 30}},
			{{0, 1, 22, 23}, {2, 3, 24, 25}, {4, 5, 26, 27}, {6, 7, 29, 30}},
		};
	public static final byte[] RANK_WEIGHT =
		new byte[]{0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,12,13,14,15,16,17,18,19,20};
	/**
	 * Tile strength for comparisons: isBetter lets a challenger win only with a strictly higher
	 * sum over its tiles, so index 0 (11) outranks index 20 (-1).
	 */
	public static final byte[] SCORE_WEIGHT =
		new byte[]{11,11,10,10,9,9,7,7,5,5,4,4,3,3,2,2,1,1,0,0,-1,-1,11,11,10,10,9,9,8,7,7,6};
	/**
	 * Weights used on the computer side; the choose methods play the tile or tiles with the
	 * smallest weights.
	 */
	public static final byte[] ORDER_WEIGHT =
		new byte[]{11,11,10,10,9,9,7,7,4,4,3,3,2,2,1,1,5,5,6,6,-1,-1,11,11,10,10,9,9,6,7,7,6};

	public PlayerState()
	{
		this.hands = new byte[4][8];
		this.seatCounts = new byte[4];
		this.history = new byte[200][4];
		this.historyCount = 0;
		this.selection = new byte[4];
		this.turnIndex = -1;
		this.groupCounts = new byte[8];
		this.melds = new byte[4][8][4];
		this.faceDown = new boolean[4][8];
		this.groupSources = new byte[8];
		this.seatHuman = new boolean[4];
		this.multiplier = 1;
		this.bonusFlag = false;
		this.scores = new int[4];
		this.innerScores = new int[4];
		this.nextScores = new int[4];
		this.nextInnerScores = new int[4];
		this.allowed = null;
		this.lastIndex = (byte)(indexes.length-1);
		for(byte i=0; i<=this.lastIndex; i++)
			indexes[i] = i;
	}
	// 是否符合牌型
	public static boolean matchesPattern(byte[] tiles) {
        // True when tiles fits some MELD_PATTERNS entry, which means both the group size and the
        // exact indexes must match.
        return PlayerState.matchPattern(tiles) != -1;
	}
	public static boolean isValidIndex(byte tile) {
		return tile >= 0 && tile <= 31;
	}
	// 牌型對照表：回傳可比較的牌組代碼
	public static byte matchPattern(byte[] tiles) {
		// Returns the matching MELD_PATTERNS column, which isBetter uses to require the same kind
		// of group, or -1 when nothing matches. Only indexes 0..31 are counted, but the comparison
		// reads tiles by position, so valid tiles must come first and in the table's order.
		// Example: {28,31,99,99} counts 2, skips the single columns 0 and 1, and matches column 2,
		// returning 2; {31,28,99,99} returns -1.
		int count = 0;
		for(byte t=0; t<tiles.length; t++)
		{
			if(PlayerState.isValidIndex(tiles[t]))
				count++;
		}
		// 尋找符合牌型
		for(byte col=0; col<9; col++)
		{
			// Columns 0-1 hold singles, 2-5 pairs, 6-7 triples and 8 quadruples. Only columns
			// whose size equals the count are searched, so zero valid tiles returns -1.
			int patternSize = (col>=0 && col<=1 ? 1 :
				         (col>=2 && col<=5 ? 2 :
				          (col>=6 && col<=7 ? 3 : 4)));
			if(patternSize == count)
			{
				for(int i=0; i<PlayerState.MELD_PATTERNS[col].length; i++)
				{
					boolean match = true;
					for(int j=0; j<count; j++)
					{
						if(PlayerState.MELD_PATTERNS[col][i][j] != tiles[j])
						{
							match = false;
							break;
						}
					}
					if(match)
						return col;
				}
			}
		}
		return -1;
	}
	// 牌組分數總和
	public static int sumScoreWeights(byte[] tiles) {
		// Adds the SCORE_WEIGHT of each index in 0..31 and ignores 99 padding; for example,
		// {0,1,22,99} gives 11+11+11 = 33.
		int sum = 0;
		for(int i=0; i<tiles.length; i++)
		{
			if(PlayerState.isValidIndex(tiles[i]))
				sum += PlayerState.SCORE_WEIGHT[tiles[i]];
		}
		return sum;
	}
	public static byte symbolToIndex(String s) {
		// Finds the position of s in a 32-character lookup string with one character per tile
		// index. Any result outside 0..31, including -1 when s is not found, becomes 99, the
		// empty-slot value.
		byte b = (byte)"AaBbCcDdEeFfGgHhIiJjKk9(8*7&65%3".indexOf(s);
		return PlayerState.isValidIndex(b) ? b:(byte)99;
	}
	
	// 點數轉符號
	public static String toSymbols(byte[] tiles) {
		// Appends the SYMBOLS entry for each index in 0..31 and drops everything else, so
		// {28,31,99,99} renders as "63" and the string tests elsewhere see only real tiles.
		String out = "";
		for(int i=0; i<tiles.length; i++)
		{
			out += (0 <= tiles[i] && tiles[i] < 32) ?
				Character.toString(PlayerState.SYMBOLS[tiles[i]]): "";
		}
		return out;
	}
	
	// 依張數取分數差
	public static byte scoreDelta(byte count) {
		// Maps a seat's won-tile count to a score step: 0 to 3 tiles give -5, -3, -2 and -1, 5 to
		// 8 give +1 to +4, and 4 or any other value gives 0. updateStreak negates the step, so a
		// seat with few tiles pays the winner.
		byte delta = 0;
		switch(count)
		{
            case 0:
			    delta = -5;
			    break;
            case 1:
			    delta = -3;
			    break;
            case 2:
			    delta = -2;
			    break;
            case 3:
			    delta = -1;
			    break;
            case 5:
			    delta = 1;
			    break;
            case 6:
			    delta = 2;
			    break;
            case 7:
			    delta = 3;
			    break;
            case 8:
			    delta = 4;
			    break;
			default:
				break;
		}
		return delta;
	}
	/**
	 * Tests whether the hand's symbol text contains a pattern. A four-character pattern is split
	 * into two halves. A three-character pattern is split into pair plus single when its first two
	 * characters match, or single plus pair otherwise. Each piece is checked separately against
	 * the same text, and any other length is a plain substring search.
	 */
	public static boolean containsPattern(byte[] tiles, String symbols) {
		String textSymbols = toSymbols(tiles);
		if(symbols.length() == 4)
		{
			return containsPattern(tiles, symbols.substring(0, 2)) &&
					 containsPattern(tiles, symbols.substring(2, 4));
		}
		else if(symbols.length() == 3)
		{
			if(symbols.substring(0, 1).equals(symbols.substring(1,2)))
			{
				return containsPattern(tiles, symbols.substring(0, 2)) &&
					         containsPattern(tiles, symbols.substring(2, 3));
			}
			else
			{
				if(containsPattern(tiles, symbols.substring(0, 1)))
				{
					if(containsPattern(tiles, symbols.substring(1, 3)))
						return true;
				}
			}
		}
		else
		{
			if(textSymbols.indexOf(symbols) >= 0)
				return true;
		}
	    return false;
	}

	// 記錄本次出牌並結算
	public final void recordSelection(byte[] pick) {
		// Commits the current seat's play. The round, its leader and the acting seat are read
		// before turnIndex advances, so they describe this play. The tiles leave the hand and are
		// stored in melds, and the round is settled on its fourth play.
		byte sn = roundIndex();
		byte seat = leaderSeat(sn);
		byte currentSeat = currentSeat();
		// 由手牌移除出的牌
		for(int ix=0; ix<pick.length; ix++)
		{
			// Entries of 99 are padding; each real tile is searched for in all eight hand slots
			// and replaced there by 99.
			if(pick[ix] != (byte)99)
			{
				for(int t=0; t<8; t++)
				{
					if(this.hands[currentSeat][t] == pick[ix])
						this.hands[currentSeat][t] = (byte)99;
				}
			}
		}
		//Sort
		ByteUtils.insertionSort(this.hands[currentSeat]);
		byte[] countSeat = this.seatCounts;
		byte[] source = this.groupSources;
		boolean[][] faceDown = this.faceDown;
		byte[] allCount = this.groupCounts;
		// The leader of round sn is the only one whose seat equals leaderSeat(sn). Its play sets
		// the group size for the round and becomes the current best (groupSources[sn]).
		if(currentSeat == seat) // 本輪首家
		{
			// Copies four slots, so pick must hold at least four entries, padded with 99.
			System.arraycopy(pick, 0, this.melds[currentSeat][sn], 0, 4);
			this.turnIndex++;
			byte count = 0;
			for(byte t=0; t<pick.length; t++)
			{
				if(PlayerState.isValidIndex(pick[t]))
					count++;
			}
			// The leader's valid-tile count fixes the group size for the whole round.
			allCount[sn] = count;
			faceDown[currentSeat][sn] = false;
			source[sn] = seat;
		} else {
			System.arraycopy(pick, 0, this.melds[currentSeat][sn], 0, 4);
			// The increment comes before isBetter, whose getGroupIndex reads turnIndex/4; for
			// follower k of round sn that gives (4*sn+k)/4 = sn.
			this.turnIndex++;
			// 取較佳組合
			if(this.isBetter(this.melds[source[sn]][sn], this.melds[currentSeat][sn]) &&
				 (this.countTiles(seat) != 0 ||
				  allCount[sn] != 1 ||
				  countSeat[currentSeat] != 0))
			{
				faceDown[currentSeat][sn] = false;
				source[sn] = currentSeat;
			}
			else
			{
				faceDown[currentSeat][sn] = true;
			}
		} 
		// Fourth play of the round, since (seat+3)%4 is the last seat after the leader. The group
		// size is added to the winner before the checks below, so hasEightTiles includes this
		// round and is true only when this round closes the deal.
		if(currentSeat == (byte)((seat+3)%4)) // 本輪最後一家
		{
			countSeat[source[sn]] += allCount[sn];
			// 收錢
			byte winner = source[sn];
			byte[] meld2 = this.melds[winner][sn];
			// A winning "63" sets multiplier 2 on the last round if rule 5 allows it; otherwise,
			// with rule 2, each other seat pays at once. Example with streak 1, seatWind 0 and
			// winner 2: seat 0 pays (1+2)*2 = 6 and seats 1 and 3 pay 2 each, so the winner gains
			// 10.
			if(PlayerState.toSymbols(meld2).equals("63"))
			{
				if(this.hasEightTiles() && this.isAllowed(5)) {
					this.multiplier = 2;
				} else if(this.isAllowed(2)) {
					for(int player=0; player<4; player++)
					{
						if(player != winner)
						{
							if(winner == seatWind || player == seatWind)
							{
								this.addScore(winner, player, (this.streak+2)*2);
							} else {
								this.addScore(winner, player, 2);
							}
						}
					}
				}
			}
			// Same payout as for "63", applied to a winning KK and also gated by rule 0.
			if(PlayerState.toSymbols(meld2).equals("KK") && this.isAllowed(0))
			{
				if(this.hasEightTiles() && this.isAllowed(5)) {
					this.multiplier = 2;
				} else if(this.isAllowed(2)) {
					for(int player=0; player<4; player++)
					{
						if(player != winner)
						{
							if(winner == seatWind || player == seatWind)
							{
								this.addScore(winner, player, (this.streak+2)*2);
							} else {
								this.addScore(winner, player, 2);
							}
						}
					}
				}
			}
			// JJ counts only when it beat a KK led this round; on the last round it also sets
			// bonusFlag, which changes who pays in updateStreak.
			if(PlayerState.toSymbols(meld2).equals("JJ") && this.isAllowed(1) &&
				 PlayerState.toSymbols(this.melds[leaderSeat(sn)][sn]).equals("KK"))
			{
				if(this.hasEightTiles() && this.isAllowed(5)) {
					this.bonusFlag = true;
					this.multiplier = 4;
				} else if(this.isAllowed(2)) {
					for(int player=0; player<4; player++)
					{
						if(player != winner)
						{
							if(winner == seatWind || player == seatWind)
							{
								this.addScore(winner, player, (this.streak+2)*2);
							} else {
								this.addScore(winner, player, 2);
							}
						}
					}
				}
			}
			// A four-tile round pays whatever its tiles are: rule 7 sets multiplier 4 on the last
			// round, and otherwise rule 3 charges 4 per seat, or (streak+2)*4 where seatWind is
			// involved.
			if(allCount[sn] == 4)
			{
				if(this.hasEightTiles() && this.isAllowed(7)) {
					this.multiplier = 4;
				} else if(this.isAllowed(3)) {
					for(int player=0; player<4; player++)
					{
						if(player != winner)
						{
							if(winner == seatWind || player == seatWind)
							{
								this.addScore(winner, player, (this.streak+2)*4);
							} else {
								this.addScore(winner, player, 4);
							}
						}
					}
				}
			}
			// The single-tile cases apply only on the last round and only set multiplier or
			// bonusFlag; they transfer no points here.
			if((PlayerState.toSymbols(meld2).equals("3") ||
				  PlayerState.toSymbols(meld2).equals("K")) &&
				 this.hasEightTiles() && this.isAllowed(4)) {
				this.multiplier = 2;
			}
			if(PlayerState.toSymbols(meld2).equals("J") &&
				 PlayerState.toSymbols(this.melds[leaderSeat(sn)][sn]).equals("K") &&
				 this.hasEightTiles() && this.isAllowed(4)) {
				this.bonusFlag = true;
				this.multiplier = 4;
			}
			// A 6 that beat a led 3 earns the bonus only if no seat shows a face-up 5 in this
			// round.
			if(PlayerState.toSymbols(meld2).equals("6") &&
				 PlayerState.toSymbols(this.melds[leaderSeat(sn)][sn]).equals("3") &&
				 this.hasEightTiles() &&
				 this.isAllowed(4)) {
				// 若有人出「5」且未被壓過則不加倍
				boolean found = false;
				for(int i=0; i<4; i++)
				{
					if(PlayerState.toSymbols(this.melds[i][sn]).equals("5") &&
						 this.faceDown[i][sn] == false)
					{
						found = true;
						break;
					}
				}
				if(!found) {
					this.bonusFlag = true;
					this.multiplier = 4;
				}
			}
			// The winner has taken all eight tiles. A multi-tile round multiplies the multiplier
			// by 4. For a single-tile round, every tile the other three seats played in rounds
			// 0..sn is checked, and if any has the same pattern kind and a higher SCORE_WEIGHT
			// sum, the factor is only 2. Example: multiplier 2 from a last-round K with no
			// stronger single found ends at 8.
			if(countSeat[winner] == 8 &&
				 this.isAllowed(8)) {
				if(allCount[sn] == 1) {
					// Scratch single whose first slot is overwritten for each candidate; the 99
					// padding makes matchPattern count it as one tile.
					byte[] tiles = new byte[]{0,(byte)99,(byte)99,(byte)99};
					boolean beaten = false;
					// 找其他玩家是否有同牌型且更大的單張
					search:
					for(int round=0; round<=sn; round++) {
						for(int i=0; i<allCount[round]; i++) {
							for(int j=1; j<4; j++) {
								tiles[0] = this.melds[(winner+j)%4][round][i];
								if((PlayerState.matchPattern(meld2) == PlayerState.matchPattern(tiles)) &&
									(PlayerState.sumScoreWeights(meld2) < PlayerState.sumScoreWeights(tiles))) {
									beaten = true;
									break search;
								}
							}
						}
					}
					this.multiplier = beaten ? this.multiplier*2 : this.multiplier*4;
				} else {
					this.multiplier = this.multiplier*4;
				}
			} 
		}
	}

	// 組合選牌：記錄於本局選擇組合
	public final void setSelection(byte tile1, byte tile2, byte tile3, byte tile4) {
		// Fills the shared selection buffer; callers pass 99 for unused slots.
		this.selection[0] = tile1;
		this.selection[1] = tile2;
		this.selection[2] = tile3;
		this.selection[3] = tile4;
	}
	public final void recordHistory(byte[] pick) {
		// Post-increment, so the pick goes to the row at the old count; only the first four bytes
		// of pick are copied.
		int pos = this.historyCount++;
		System.arraycopy(pick, 0, this.history[pos], 0, 4);
	}
	// 加入分數
	public final void addScore(int seat, int otherSeat, int points) {
		byte seat1 = (byte)seat;
		byte seat2 = (byte)otherSeat;
		// Zero-sum transfer from otherSeat to seat: addScore(2, 0, 6) makes scores[2] +6 and
		// scores[0] -6. The same move reaches innerScores only when seatHuman flags both seats.
		this.scores[seat1] += points;
		this.scores[seat2] -= points;
		if(this.seatHuman[seat1] && this.seatHuman[seat2]) {
			this.innerScores[seat1] += points;
			this.innerScores[seat2] -= points;
		}
	}
	// 加入下一局分數
	public final void addNextScore(byte seat, byte otherSeat, int points) {
		// Same zero-sum transfer as addScore, applied to the next-deal arrays; a negative points
		// value moves points toward otherSeat.
		this.nextScores[seat] += points;
		this.nextScores[otherSeat] -= points;
		if(this.seatHuman[seat] && this.seatHuman[otherSeat]) {
			this.nextInnerScores[seat] += points;
			this.nextInnerScores[otherSeat] -= points;
		}
	}
	public final void reset() {
		// Clears the per-deal play state and scores; seatWind, streak, hands, history,
		// historyCount and nextScores keep their values.
		this.turnIndex = -1;
		ByteUtils.fill(this.groupCounts, (byte)0);
		for(int i=0; i<this.melds.length; i++)
		{
			for(int j=0; j<this.melds[i].length; j++)
			{
				for(int k=0; k<this.melds[i][j].length; k++)
				{
					this.melds[i][j][k] = (byte)99;
				}
			}
		}
		for(int i=0; i<this.faceDown.length; i++)
		{
			for(int j=0; j<this.faceDown[i].length; j++)
			{
				this.faceDown[i][j] = false;
			}
		}
		// -1 marks a round that has no best play yet.
		ByteUtils.fill(this.groupSources, (byte)-1);
		this.multiplier = 1;
		this.bonusFlag = false;
		ByteUtils.fill(this.seatCounts, (byte)0);
		for(int i=0; i<this.scores.length; i++)
		{
			this.scores[i] = 0;
		}
		for(int i=0; i<this.innerScores.length; i++)
		{
			this.innerScores[i] = 0;
		}
		for(int i=0; i<this.nextInnerScores.length; i++)
		{
			this.nextInnerScores[i] = 0;
		}
	}
	public final void copyTo(PlayerState other) {
		// Copies this state into other field by field, writing nested arrays through
		// ByteUtils.copyArrays or System.arraycopy into other's existing arrays; allowed is
		// assigned by reference.
		final byte[][] tiles2 = other.hands;
		ByteUtils.copyArrays(this.hands, tiles2);
		try{
			byte[] countSeat1 = this.seatCounts;
			byte[] countSeat2 = other.seatCounts;
			System.arraycopy(countSeat1, 0, countSeat2, 0, countSeat1.length);
		}catch(Exception e){}
		other.seatWind = this.seatWind;
		other.streak = this.streak;
		ByteUtils.copyArrays(this.history, other.history);
		other.historyCount = this.historyCount;
		other.historyCount = this.historyCount;
		other.turnIndex = this.turnIndex;
		try{
			byte[] counts1 = this.groupCounts;
			byte[] counts2 = other.groupCounts;
			System.arraycopy(counts1, 0, counts2, 0, counts1.length);
		}catch(Exception e){}
		for(int i=0; i<this.melds.length; i++)
		{
			ByteUtils.copyArrays(this.melds[i], other.melds[i]);
		}
		for(int i=0; i<this.faceDown.length; i++)
		{
			System.arraycopy(this.faceDown[i], 0, other.faceDown[i], 0, this.faceDown[i].length);
		}
		try{
			byte[] indexes1 = this.groupSources;
			byte[] indexes2 = other.groupSources;
			System.arraycopy(indexes1, 0, indexes2, 0, indexes1.length);
		}catch(Exception e){}
		other.seatHuman[0] = this.seatHuman[0];
		other.seatHuman[1] = this.seatHuman[1];
		other.seatHuman[2] = this.seatHuman[2];
		other.seatHuman[3] = this.seatHuman[3];
		other.multiplier = this.multiplier;
		other.bonusFlag = this.bonusFlag;
		try{
			int[] scores1 = this.scores;
			int[] scores2 = other.scores;
			System.arraycopy(scores1, 0, scores2, 0, scores1.length);
		} catch(Exception e) {}
		try{
			int[] scores1 = this.innerScores;
			int[] scores2 = other.innerScores;
			System.arraycopy(scores1, 0, scores2, 0, scores1.length);
		} catch(Exception e) {}
		for(int i=0; i<this.nextScores.length; i++)
		{
			other.nextScores[i] = this.nextScores[i];
		}
		for(int i=0; i<this.nextInnerScores.length; i++)
		{
			other.nextInnerScores[i] = this.nextInnerScores[i];
		}
		other.allowed = this.allowed;
	}
	// 依本局結果計算下一局分數並更新莊家與連莊數
	public final void updateStreak() {
		// Settles the deal. Next-deal scores start from the current scores, then each other seat's
		// won-tile count becomes a transfer with the last round's winner. The amount is
		// -scoreDelta(seatCounts[p]) * multiplier, scaled by streak+2 when the winner is seatWind,
		// or when p is seatWind with a negative step. Must run after the last play, because it
		// reads the round from turnIndex/4.
		byte winner = 0;
		for(int p=0; p<4; p++) {
			this.nextScores[p] = this.scores[p];
			this.nextInnerScores[p] = this.innerScores[p];
		}
		byte sn = getGroupIndex();
		winner = this.groupSources[sn];
		// Leader of the last round; with bonusFlag set and rule 6 allowed, this seat pays each
		// seat's amount in that seat's place.
		byte loser = (byte)leaderSeat(sn);
		for(int p=0; p<4; p++) {
			if(p == winner) {
			} else if(winner == seatWind) {
				// Example with the winner as seatWind, streak 0 and multiplier 1: a seat that won
				// 1 tile has step -3 and pays 2*3 = 6, while a seat that won 5 has step +1 and
				// receives 2.
				if(this.bonusFlag && this.isAllowed(6))
				{
					this.addNextScore((byte)winner, (byte)loser,
						(this.streak+2)*(-scoreDelta(this.seatCounts[p]))*this.multiplier);
				} else {
					this.addNextScore((byte)winner, (byte)p,
						(this.streak+2)*(-scoreDelta(this.seatCounts[p]))*this.multiplier);
				}
			} else if(p == seatWind) {
				// A seatWind seat with 0 to 3 tiles pays an amount scaled by streak+2; with a step
				// of 0 or more the amount is unscaled.
				if(scoreDelta(this.seatCounts[p]) < 0) {
					if(this.bonusFlag && this.isAllowed(6))
					{
						this.addNextScore((byte)winner, (byte)loser,
							(this.streak+2)*(-scoreDelta(this.seatCounts[p]))*this.multiplier);
					} else {
						this.addNextScore((byte)winner, (byte)p,
							(this.streak+2)*(-scoreDelta(this.seatCounts[p]))*this.multiplier);
					}
				} else {
					if(this.bonusFlag && this.isAllowed(6))
					{
						// p equals seatWind here, so the transfer is skipped only when the last
						// round's leader is also seatWind.
						if(p != seatWind || loser != seatWind) {
							this.addNextScore((byte)winner, (byte)loser,
								(-scoreDelta(this.seatCounts[p]))*this.multiplier);
						}
					} else {
						this.addNextScore((byte)winner, (byte)p,
							-scoreDelta(this.seatCounts[p])*this.multiplier);
					}
				}
			} else {
				if(this.bonusFlag && this.isAllowed(6))
				{
					this.addNextScore((byte)winner, (byte)loser,
						(-scoreDelta(this.seatCounts[p]))*this.multiplier);
				} else {
					this.addNextScore((byte)winner, (byte)p,
						-scoreDelta(this.seatCounts[p])*this.multiplier);
				}
			}
		}
		// The last round's winner becomes seatWind, and the streak grows only when that seat
		// already was seatWind.
		this.streak = ((seatWind == this.groupSources[(byte)(this.turnIndex/4)])?
			(byte)(this.streak+1): (byte)0);
		if(seatWind != this.groupSources[(byte)(this.turnIndex/4)]) {
			seatWind = this.groupSources[(byte)(this.turnIndex/4)];
		}
	}

	/**
	 * Searches single-tile plays for currentSeat. The computer side plays the non-empty slot with
	 * the lowest ORDER_WEIGHT, starting from slot 0, which must hold a tile. The other side
	 * records every allowed single: any tile when leading, otherwise only tiles that beat the
	 * round's best. The return value reports only the second side's findings, since the computer
	 * branch leaves it false.
	 */
	public final boolean chooseSingle(byte currentSeat, boolean computer) {
		boolean found = false;
		byte sn = roundIndex();
		byte[][] tiles = this.hands;
		byte[] pick = this.selection;
		if(computer)
		{
			byte lowestIndex = 0;
			for(byte i=1; i<8; i++)
			{
				if(tiles[currentSeat][i] != (byte)99)
				{
					if(ORDER_WEIGHT[tiles[currentSeat][lowestIndex]] > ORDER_WEIGHT[tiles[currentSeat][i]])
						lowestIndex = i;
				}
			}
			setSelection(tiles[currentSeat][lowestIndex], (byte)99, (byte)99, (byte)99);
			recordHistory(pick);
		} else {
			for(byte i=0; i<8; i++)
			{
				if(tiles[currentSeat][i] != (byte)99)
				{
					setSelection(tiles[currentSeat][i], (byte)99, (byte)99, (byte)99);
					// groupCounts[sn] stays 0 until the leader's play is recorded, so this branch
					// means currentSeat leads the round.
					if(this.groupCounts[sn] == 0) { // 先出單支
						recordHistory(pick);
						found = true;
					} else { // 後續單支
						byte sn2 = this.groupSources[sn];
						// Compares against the play of groupSources[sn], the round's current best;
						// isBetter also requires the same pattern kind.
						if(isBetter(this.melds[sn2][sn], pick)) {
							recordHistory(pick);
							found = true;
						}
					}
				}
			}
		}
		return found;
	}
	/**
	 * Pair version of chooseSingle: the computer takes the pair with the smallest ORDER_WEIGHT
	 * sum. The other side records each pair that matches a pattern when leading, or that beats the
	 * best play when following.
	 */
	public final boolean chooseTwo(byte currentSeat, boolean computer) {
		boolean found = false;
		byte[] indexes = new byte[2];
		byte sn = roundIndex();
		byte[] pick = this.selection; // 引用全域，避免分配
		byte[][] tiles = this.hands;
		if(computer)
		{
			indexes[0] = 0; //default
			indexes[1] = 1;
			// Prints a diagnostic only when slot 0 or 1 is empty; the search still uses those
			// slots as its default pair.
			if(tiles[currentSeat][0] == 99 || tiles[currentSeat][1] == 99) {
				System.out.print("Exception:" + "hand[" + currentSeat + "]=");
				for(int i=0; i<8; i++)
				{
					System.err.print(tiles[currentSeat][i]+",");
				}
				System.err.println();
			}
			int sum = ORDER_WEIGHT[tiles[currentSeat][indexes[0]]] +
				       ORDER_WEIGHT[tiles[currentSeat][indexes[1]]];
			// i runs 0..6 and j runs 1..7 with i<j, which covers each pair of slots once; a later
			// pair replaces the current one only with a strictly smaller sum.
			for (byte i=0; i<7; i++)
			{
				if(tiles[currentSeat][i] == (byte)99) continue;
				for (byte j=1; j<8; j++)
				{
					if (i<j)
					{
						if(tiles[currentSeat][j] != (byte)99)
						{
							int sum2 = ORDER_WEIGHT[tiles[currentSeat][i]] +
								         ORDER_WEIGHT[tiles[currentSeat][j]];
							if (sum2 < sum)
							{
								sum = sum2;
								indexes[0] = i;
								indexes[1] = j;
							}
						}
					}
				}
			}
			setSelection(tiles[currentSeat][indexes[0]],tiles[currentSeat][indexes[1]],(byte)99,(byte)99);
			recordHistory(pick);
		} else {
			for (byte i=0; i<7; i++)
			{
				if(tiles[currentSeat][i] == (byte)99) continue;
				for (byte j=1; j<8; j++)
				{
					if (j > i)
					{
						if(tiles[currentSeat][j] == (byte)99) continue;
						setSelection(tiles[currentSeat][i],tiles[currentSeat][j],(byte)99,(byte)99);
						if(this.groupCounts[sn] == 0) { // 先出兩支
							if(PlayerState.matchesPattern(pick)) {
								recordHistory(pick);
								found = true;
							}
						} else { // 後續兩支
							byte sn2 = this.groupSources[sn];
							if(isBetter(this.melds[sn2][sn], pick)) {
								recordHistory(pick);
								found = true;
							}
						}
					}
				}
			}
		}
		return found;
	}
	public final boolean chooseThree(byte currentSeat, boolean computer) {
		boolean found = false;
		// Triple version: empty slots weigh 100, above every ORDER_WEIGHT entry (at most 11), so
		// the weight ordering from ByteUtils.sortByTable ranks them after the real tiles, and the
		// first three reordered slots are played.
		byte[] indexes = new byte[8];
		byte[] weights = new byte[8];
		byte sn = roundIndex();
		byte[] pick = this.selection; // 引用全域，避免分配
		byte[][] tiles = this.hands;
		if(computer)
		{
			for (byte i=0; i<8; i++)
			{
				indexes[i] = i;
				if (tiles[currentSeat][i] == (byte)99) {
					weights[i] = (byte)100;
				} else {
					weights[i] = ORDER_WEIGHT[tiles[currentSeat][i]];
				}
			}
			ByteUtils.sortByTable(indexes, 7, true, weights);
			setSelection(tiles[currentSeat][indexes[0]],tiles[currentSeat][indexes[1]],
				 tiles[currentSeat][indexes[2]],(byte)99);
			recordHistory(pick);
		} else {
			for (byte i=0; i<6; i++)
			{
				if(tiles[currentSeat][i] == (byte)99) continue;
				// Every three- and four-tile pattern starts with an index from 0 to 7, whose
				// symbols are A to D, so the scan stops at the first non-empty slot with any other
				// symbol.
				char ch = PlayerState.SYMBOLS[tiles[currentSeat][i]];
				// 首張須為 A~D
				if (ch != 'A' && ch != 'B' && ch != 'C' && ch != 'D')
					break;
				for (byte j=1; j<7; j++)
				{
					if (j > i)
					{
						if(tiles[currentSeat][j] == (byte)99) continue;
						for (byte k=2; k<8; k++)
						{
							if (k > j)
							{
								if(tiles[currentSeat][k] == (byte)99) continue;
								setSelection(tiles[currentSeat][i],tiles[currentSeat][j],tiles[currentSeat][k],(byte)99);
								if(this.groupCounts[sn] == 0) { // 先出三支
									if(PlayerState.matchesPattern(pick)) {
										recordHistory(pick);
										found = true;
									}
								} else { // 後續三支
									byte sn2 = this.groupSources[sn];
									if(isBetter(this.melds[sn2][sn], pick)) {
										recordHistory(pick);
										found = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return found;
	}
	/**
	 * Four-tile version of chooseThree, with the same weight ordering for the computer and the
	 * same A-to-D first-tile rule for the search over slots i<j<k<l.
	 */
	public final boolean chooseFour(byte currentSeat, boolean computer) {
		boolean found = false;
		byte[] indexes = new byte[8];
		byte[] weights = new byte[8];
		byte sn = roundIndex();
		byte[] pick = this.selection; // 引用全域，避免分配
		byte[][] tiles = this.hands;
		if(computer)
		{
			for (byte i=0; i<8; i++)
			{
				indexes[i] = i;
				if (tiles[currentSeat][i] == (byte)99) {
					weights[i] = (byte)100;
				} else {
					weights[i] = ORDER_WEIGHT[tiles[currentSeat][i]];
				}
			}
			ByteUtils.sortByTable(indexes, 7, true, weights);
			setSelection(tiles[currentSeat][indexes[0]],tiles[currentSeat][indexes[1]],
				 tiles[currentSeat][indexes[2]],tiles[currentSeat][indexes[3]]);
			recordHistory(pick);
		} else {
			for (byte i=0; i<5; i++)
			{
				if(tiles[currentSeat][i] == (byte)99) continue;
				char ch = PlayerState.SYMBOLS[tiles[currentSeat][i]];
				// 首張須為 A~D
				if (ch != 'A' && ch != 'B' && ch != 'C' && ch != 'D')
					break;
				for (byte j=1; j<6; j++)
				{
					if (j > i)
					{
						if(tiles[currentSeat][j] == (byte)99) continue;
						for (byte k=2; k<7; k++)
						{
							if (k > j)
							{
								if(tiles[currentSeat][k] == (byte)99) continue;
								for (byte l=3; l<8; l++)
								{
									if (l > k)
									{
										if(tiles[currentSeat][l] == (byte)99) continue;
										setSelection(tiles[currentSeat][i],tiles[currentSeat][j],tiles[currentSeat][k],tiles[currentSeat][l]);
										if(this.groupCounts[sn] == 0) { // 先出四支
											if(PlayerState.matchesPattern(pick)) {
												recordHistory(pick);
												found = true;
											}
										} else { // 後續四支
											byte sn2 = this.groupSources[sn];
											if(isBetter(this.melds[sn2][sn], pick)) {
												recordHistory(pick);
												found = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return found;
	}

    /**
     * Seat to act: the round's leader plus the position within the round. Example: turnIndex -1
     * gives seatWind, and turnIndex 3 starts round 1, giving (groupSources[0]+1+3)%4 =
     * groupSources[0].
     */
    public final byte currentSeat() {
		return (byte)((leaderSeat(roundIndex())+1 + turnIndex) % 4);
    }
	/**
	 * Round of the next play: turnIndex -1..2 gives 0, and 3..6 gives 1.
	 */
	public final byte roundIndex() {
		return (byte)((turnIndex+1) / 4);
	}
	public final byte countTiles(byte seat) {
		int count = 0;
		for(byte t=0; t<8; t++)
		{
			if(this.hands[seat][t] != (byte)99)
				count++;
		}
		return (byte)count;
	}
	/**
	 * Group size of the round about to be played; it is 0 while that round is unled.
	 */
	public final byte getGroupCount() {
		byte rg = roundIndex();
		return (byte)this.groupCounts[rg];
	}
	/**
	 * Round of the last recorded play. Right after a round's fourth play this is one behind
	 * roundIndex: turnIndex 3 gives 0 here and 1 there.
	 */
	public final byte getGroupIndex() {
		return (byte)(this.turnIndex/4);
	}
	/**
	 * Round 0 is led by seatWind, and every later round by the previous round's best seat.
	 */
	public final byte leaderSeat(byte rg) {
		return (byte)(rg == 0? this.seatWind: this.groupSources[rg-1]);
	}
	// 是否八張
	public final boolean hasEightTiles() {
		// True once the won counts of the four seats add up to 8.
		return (this.seatCounts[0]+this.seatCounts[1]+this.seatCounts[2]+this.seatCounts[3] == 8)?
			true: false;
	}
	// 比較誰有利
	public final boolean isBetter(byte[] pick, byte[] tiles) {
		// Decides whether tiles beats pick, the current best, in the round given by getGroupIndex,
		// whose led play is tiles2. Different pattern kinds never beat each other. The KK and JJ
		// rules are checked first, then the last-round single rules under rule 4. Otherwise a
		// strictly higher SCORE_WEIGHT sum wins, so ties keep the earlier play.
		byte sn = getGroupIndex();
		byte sn2 = leaderSeat(sn);
		byte[] tiles2 = this.melds[sn2][sn];
		if(PlayerState.matchPattern(pick) != PlayerState.matchPattern(tiles)) {
			return false;
		} else if(PlayerState.toSymbols(pick).equals("KK") && this.isAllowed(0)) {
			if(this.isAllowed(1)) {
				return (PlayerState.toSymbols(tiles).equals("JJ"))?
					true:false;
			}
			return false;
		} else if(PlayerState.toSymbols(pick).equals("JJ") && this.isAllowed(1) &&
			 PlayerState.toSymbols(tiles2).equals("KK")) {
			return false;
		} else if(this.isAllowed(4)) {
			// Last-round test: tiles already won plus this round's group size make 8. The checks
			// then run in order: a challenging 6 over a led 3 wins, a best 6 over a led 3 holds, a
			// best J over a led K holds, and a challenging J over a led K wins.
			if(this.seatCounts[0]+this.seatCounts[1]+this.seatCounts[2]+this.seatCounts[3]+this.groupCounts[getGroupIndex()] == 8) {
				if(PlayerState.toSymbols(tiles).equals("6") &&
					 PlayerState.toSymbols(tiles2).equals("3")) {
					return true;
				}
				if(PlayerState.toSymbols(pick).equals("6") &&
					 PlayerState.toSymbols(tiles2).equals("3")) {
					return false;
				}
				if(PlayerState.toSymbols(pick).equals("J") &&
					 PlayerState.toSymbols(tiles2).equals("K")) {
					return false;
				}
				if(PlayerState.toSymbols(tiles).equals("J") &&
					 PlayerState.toSymbols(tiles2).equals("K")) {
					return true;
				}
			}
		}
		return PlayerState.sumScoreWeights(pick) < PlayerState.sumScoreWeights(tiles)?
			true: false;
	}
	// 本輪四家是否都已出牌
	public final boolean isTrickComplete() {
		// No play yet means no complete round; after that, true after each fourth play, such as
		// turnIndex 3 or 7.
		if(this.turnIndex == -1)
			return false;
		return (this.turnIndex+1)%4 == 0;
	}
	public final boolean isFinalTurn() {
		// True on the deal's last round as well as at the end of each round.
		return (hasEightTiles() || (this.turnIndex+1)%4 == 0)? true:false;
	}
	// 是否允許規則；未設定或超出範圍時視為允許
	public final boolean isAllowed(int rules) {
	    // Example: with allowed of length 5, isAllowed(7) returns true.
	    if(this.allowed == null)
		     return true;
		if(rules >= 0 && rules < this.allowed.length)
			return this.allowed[rules];
		else
			return true;
	}
}
