/*
 * Draws a four-seat card table and turns touches on the player's own hand into tile selections and
 * plays. The drawing covers a tiled background, a radial "donut" at the centre, the own hand, a
 * title box per seat, the tiles played this round, an arrow to the current seat and a play button.
 * m_drag_select holds the selection by hand slot, and updatePlayState turns it plus the
 * PlayerState into a button state. A button press or an upward fling copies the selection into
 * m_state.selection with collectSelected and calls playSelected. That call either applies the move
 * to a solo game or sends it as a packet. onSizeChanged computes every position, the title bitmap
 * and the shared c_donut that onDraw uses, so drawing relies on a size having been set first.
 */
package net.syribex.android.skydog;

import app.chat.CardImages;
import app.chat.GameTableState;
import app.chat.GameActivity;
import app.chat.GameApplication;
import app.chat.GamePlayer;
import app.chat.SoloGame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.cards.ByteUtils;
import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import app.cards.PlayerState;

import app.display.DisplayUtils;

public class GamePlayingView extends View implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	/**
	 * Static, so every instance shares it; each onSizeChanged replaces it with a bitmap sized for
	 * that view.
	 */
	public static Bitmap c_donut;
	/**
	 * Decoded once per process in the constructor, from the wait, give and play button drawables
	 * in that order.
	 */
	public static final Bitmap[] c_play_buttons = new Bitmap[3];
	/**
	 * Set to the full view bounds at the end of onSizeChanged.
	 */
	public static final Rect c_drawable_size = new Rect();
	public static final Paint c_title_paint = new Paint();
	public Bitmap m_title_bitmap;
	// 0: solo game, 1: net game
	public byte playerType = 0;
	/**
	 * One entry per hand slot: the tile at that slot while it is selected, or 99 when it is not.
	 */
	public final byte[] m_drag_select = new byte[8];
	/**
	 * Horizontal step between neighbouring cards, by screen position; onDraw recomputes only index
	 * 2, the own hand.
	 */
	public final int[] m_card_x_offset = { 14, 14, 14, 14 };
	/**
	 * Index 2 holds the top-left corner of the own hand, which the drawing and both touch
	 * handlers' hit tests share.
	 */
	public final Point[] m_hand_pos = { new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0) };
	/**
	 * Card size for the tiles played on the table; the constructor sets it from the face size and
	 * the screen size.
	 */
	public int m_card_width = 10;
	public int m_card_height = 20;
	public final int m_table_top_y = 10;
	public final int m_table_seat_between_v = 10;
	public final int m_table_seat_between_bot = 10;
	/**
	 * Landscape spacing between the centre and the seats; onSizeChanged recomputes it.
	 */
	public int m_table_seat_gap = 10;
	/**
	 * Centre of the table area, used for the donut, the seat positions and the current-seat arrow.
	 */
	public final Point m_table_center = new Point(0, 0);
	// center point of seat
	public final Point[] m_table_seat = new Point[] {
			new Point(0, 0),
			new Point(0, 0),
			new Point(0, 0),
			new Point(0, 0)
	};
	public final Paint m_arrow_paint = new Paint();
	public final Point m_play_button_pos = new Point();
	// -1: no button, otherwise index into c_play_buttons
	public byte m_play_button_state = -1;
	public final Paint m_text_paint = new Paint();
	/**
	 * Top-left of each title box by screen position: 0 top-left, 1 top-right, 2 bottom-right, 3
	 * bottom-left.
	 */
	public final Point[] m_set_pos = new Point[] { new Point(), new Point(), new Point(), new Point() };
	public final float m_title_radius = 10.0F;
	public final float m_title_border_width = 2.0F;
	public final float m_title_border = 2.0F;
	/**
	 * Width of a title box, limited by the side space left beside a four-card row.
	 */
	public int m_title_width = 0;
	public int m_title_height = 0;
	/**
	 * Also used as a stroke paint when the title bitmap is built, so onDraw resets its colour and
	 * fill style before use.
	 */
	public final Paint m_title_paint = new Paint();
	public final RectF m_round_rect = new RectF(); // round rect size
	/**
	 * Stays null if decoding fails, and onDraw then leaves only the plain green fill.
	 */
	public Bitmap m_background = null;
	public final GameApplication m_app;
	public GameActivity m_parent;
	/**
	 * Captured once from the application's currentGame, so a later change of currentGame does not
	 * reach m_table or m_state.
	 */
	public final GamePlayer m_table;
	public final PlayerState m_state;
	public final GestureDetector mDetector;

	/**
	 * The context must be the GameActivity itself, because it is cast. The application's
	 * currentGame must already be set, because its state is read here.
	 */
	public GamePlayingView(Context context, AttributeSet attrs_) {
		super(context, attrs_);
		new Point();
		m_app = (GameApplication) context.getApplicationContext();
		m_parent = (GameActivity) context;
		m_table = m_app.currentGame;
		m_state = m_table.state;

		// Any decoding exception is swallowed so the view still builds without the background
		// image.
		try {
			m_background = BitmapFactory.decodeResource(getResources(), R.drawable.table_background);
		} catch (Exception ex) {
			m_background = null;
		}

		Paint setPaint = m_title_paint;
		setPaint.setAntiAlias(true);
		setPaint.setDither(true);

		// Each button is decoded only when its static slot is still empty, so later instances
		// reuse the bitmaps.
		if (c_play_buttons[0] == null) {
			c_play_buttons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_button_wait);
		}
		if (c_play_buttons[1] == null) {
			c_play_buttons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_button_give);
		}
		if (c_play_buttons[2] == null) {
			c_play_buttons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_button_play);
		}
		// Title text is 15 units scaled by density, e.g. 30 px at density 2. A non-positive
		// density keeps the paint's default size.
		if (GameApplication.screenDensity > 0.0F) {
			setPaint.setTextSize(GameApplication.screenDensity * 15.0F);
		}

		Paint.Style paintStyle = Paint.Style.FILL;
		m_arrow_paint.setStyle(paintStyle);
		m_arrow_paint.setColor(Color.RED);
		m_arrow_paint.setAntiAlias(true);

		m_text_paint.setStyle(paintStyle);
		m_text_paint.setColor(Color.rgb(0, 255, 255));
		m_text_paint.setTextAlign(Paint.Align.CENTER);
		m_text_paint.setAntiAlias(true);

		// Screens of 5 inches or less get table cards at 80% of face size, e.g. a 70 px face
		// becomes 56 px.
		if (GameApplication.screenSizeInches <= 5.0F) {
			m_card_width = CardImages.faceWidth * 4 / 5;
			m_card_height = CardImages.faceHeight * 4 / 5;
		} else {
			m_card_width = CardImages.faceWidth;
			m_card_height = CardImages.faceHeight;
		}

		// 99 marks an unselected slot, so no tile starts selected.
		ByteUtils.fill(m_drag_select, (byte) 99);

		m_play_button_state = -1;
		// Sets the initial button state from the empty selection and whose turn it is.
		updatePlayState();

		this.setFocusable(true);
		this.setClickable(true);

		// All touches reach this detector through onTouchEvent, and it calls the gesture callbacks
		// below.
		mDetector = new GestureDetector(this);
	}

	/* copy the selected hand tiles into the first slots of target and sort them */
	public final void collectSelected(byte[] target) {
		// Resets the first four target slots to 99, then copies the selected tiles in slot order
		// and sorts the target. For example, a selection {99,12,99,5,…} yields {12,5,99,99} before
		// sorting. updatePlayState calls this only for one to four selected tiles, so the four
		// reset slots receive every copied tile.
		for (byte i = 0; i < 4; i++) {
			target[i] = 99;
		}
		byte count = 0;
		for (byte i = 0; i < 8; i++) {
			if (PlayerState.isValidIndex(m_drag_select[i])) {
				target[count] = m_drag_select[i];
				count++;
			}
		}
		ByteUtils.insertionSort(target);
	}

	/* play the selected tiles locally or send them to the server */
	public final void playSelected() {
		// myTurn is cleared first so onFling and onSingleTapUp ignore further input until the
		// table allows play again.
		GamePlayer table = m_table;
		// Clearing myTurn first makes onFling and onSingleTapUp ignore the hand until the table
		// sets myTurn again.
		table.myTurn = false;
		// playerType decides whether m_table is treated as a SoloGame or a GameTableState,
		// so it must match the table the application holds. setActivity sets it.
		if (playerType == 0) {
			// For a solo game the selection goes straight to SoloGame.applyMove; nothing is sent.
			m_state.currentSeat();
			((SoloGame) table).applyMove(m_state.selection);
		} else if (playerType == 1) {
			System.out.println("Play Tiles: turn=" + (int) m_state.roundIndex() + ", seat=" + (int) m_state.currentSeat()
					+ ",tiles=" + PlayerState.toSymbols(m_state.selection));
			m_state.recordSelection(m_state.selection);
			m_parent.playSound(1);
			// Once the trick is complete, started makes onDraw show the table's getGroupIndex
			// round rather than roundIndex.
			if (m_state.isTrickComplete()) {
				m_table.started = true;
			}
			GameTableState netTable = (GameTableState) m_table;
			byte seat = m_table.seat;
			byte[] tiles = m_state.selection;
			PacketBuffer buffer = netTable.outputBuffer;
			// The table's outputBuffer is reused for every send, so it is reset before the tiles
			// are written.
			buffer.resetLengths();
			// One byte per selection slot, including 99 for empty slots, so the packet length
			// does not depend on how many tiles are played.
			for (int i = 0; i < tiles.length; i++) {
				buffer.writeByte(tiles[i]);
			}
			// The tile bytes are wrapped with this view's seat into one packet and handed to the
			// table's connection.
			byte[] packet = PacketWriter.encodePacket(33, (byte) 4, seat, buffer);
			netTable.connection.sendPacket(packet);
		}
	}

	/* method to handle play/give/cancel states */
	public final void updatePlayState() {
		// Button states: -1 hides the button (not this seat's turn, or more than four tiles
		// selected), 0 is wait, 1 is give and 2 is play. With no group yet in the round
		// (getGroupCount 0), the tiles lead and need matchesPattern to get play. Otherwise the
		// count must equal the group count, or the state stays wait. An equal-count selection gets
		// play if it beats the round's source meld and either the leader still holds tiles, or
		// groupCounts for the round is not 1, or the current seat's seatCounts is not 0. Every
		// other equal-count case gets give.
		int select_hand_tiles = getSelectCount();
		if (m_table.seat != m_state.currentSeat()) {
			m_play_button_state = -1;
			return;
		}

		if (select_hand_tiles > 4) {
			m_play_button_state = -1;
			return;
		}

		if (select_hand_tiles == 0) {
			m_play_button_state = 0;
			return;
		}

		// m_state.selection is overwritten here even when the result is wait, so it always mirrors
		// the latest selection.
		collectSelected(m_state.selection);
		byte m_group_index = m_state.roundIndex();
		byte pre_handle_pos = m_state.leaderSeat(m_group_index);
		byte curr_seat = m_state.currentSeat();
		if (m_state.getGroupCount() == 0) {
			// first play cards must match rules
			if (PlayerState.matchesPattern(m_state.selection)) {
				m_play_button_state = 2;
			} else {
				m_play_button_state = 0;
			}
			return;
		}
		if (m_state.getGroupCount() == select_hand_tiles) {
			// play must be better than previous cards
			if (m_state.isBetter(m_state.melds[m_state.groupSources[m_group_index]][m_group_index], m_state.selection)) {
				if (m_state.countTiles(pre_handle_pos) != 0) {
					m_play_button_state = 2;
					return;
				}
				if (m_state.groupCounts[m_group_index] != 1 || m_state.seatCounts[curr_seat] != 0) {
					m_play_button_state = 2;
					return;
				}
			}
			m_play_button_state = 1;
			return;
		}
		m_play_button_state = 0;
	}

	/**
	 * Only the give and play states react to a press; its hit box uses the give bitmap's size.
	 * Returning false for the down event leaves the rest of that gesture unconsumed, so the same
	 * touch cannot also select a tile. Returning true otherwise lets later tap and fling callbacks
	 * arrive.
	 */
	@Override
	public final boolean onDown(MotionEvent e) {
		final int start_x = (int) e.getX();
		final int start_y = (int) e.getY();

		if (m_state.currentSeat() == m_table.seat) {
			if (m_play_button_state == 1 || m_play_button_state == 2) {
				// intersect with ready button
				if (ByteUtils.inRect(start_x, start_y, m_play_button_pos.x, m_play_button_pos.y,
						c_play_buttons[1].getWidth(), c_play_buttons[1].getHeight())) {
					collectSelected(m_state.selection);
					playSelected();
					ByteUtils.fill(m_drag_select, (byte) 99);
					m_play_button_state = -1;
					invalidate();
					return false;
				}
			}
		}

		return true;
	}

	// Called when canvas needs to be redrawn (e.g. when card is moved).
	@Override
	public final void onDraw(Canvas canvas) {
		// Returns before drawing anything while no game is set, leaving the previous content.
		final int client_width = getWidth();
		final int client_height = getHeight();
		if (m_app.currentGame == null) {
			return;
		}

		// draw background
		canvas.drawRGB(0, 128, 0);

		// The loop bounds include the partial last row and column. For example, a width of 1080
		// with a 256 px tile gives columns 0 to 4, covering 1280 px.
		if (m_background != null) {
			for (int i = 0; i <= client_width / m_background.getWidth(); i++) {
				for (int j = 0; j <= client_height / m_background.getHeight(); j++) {
					canvas.drawBitmap(m_background, m_background.getWidth() * i, m_background.getHeight() * j, null);
				}
			}
		}
		// draw donut
		canvas.drawBitmap(c_donut, m_table_center.x - c_donut.getWidth() / 2,
				m_table_center.y - c_donut.getHeight() / 2, c_title_paint);

		// layout of own hand
		int gaps = m_table.state.countTiles(m_table.screenToSeat[2]) - 1;
		// gaps is one less than the own tile count. With one or no tile the step is a full face
		// width. Otherwise the hand is squeezed to fit the width but never spread wider than a
		// face, e.g. 8 tiles in 480 px with 70 px faces gives (480-70)/7 = 58.
		if (gaps < 1) {
			m_card_x_offset[2] = CardImages.faceWidth;
		} else {
			m_card_x_offset[2] = (client_width - CardImages.faceWidth) / gaps;
			if (m_card_x_offset[2] > CardImages.faceWidth) {
				m_card_x_offset[2] = CardImages.faceWidth;
			}
		}

		Point hand_pos = m_hand_pos[2];
		int x_offset = m_card_x_offset[2];
		// Centres the hand: with the numbers above, (480 - 7*58 - 70)/2 = 2.
		int card_x = (client_width - gaps * x_offset - CardImages.faceWidth) / 2;
		hand_pos.x = card_x;
		int hand_y = client_height - CardImages.faceHeight;
		hand_pos.y = hand_y;

		// This writes into the CardImages.faceSizes array itself, not a copy.
		int[] card_widths = CardImages.faceSizes;
		card_widths[0] = x_offset;
		final byte[] hand_tiles = m_state.hands[m_table.screenToSeat[2]];
		// Own faces are hidden while the table is ready; only card backs are drawn then.
		boolean show_my_card = !m_table.ready;
		Bitmap[] tile_bitmaps = CardImages.faces;
		for (byte i = 0; i < hand_tiles.length; i++) {
			if (PlayerState.isValidIndex(hand_tiles[i])) {
				// selected tiles are drawn raised
				int card_y = hand_y;
				// A tile found anywhere in m_drag_select is drawn 14 px higher, the same lift the
				// fling hit test and the play button position allow for.
				for (byte k = 0; k < m_drag_select.length; k++) {
					if (m_drag_select[k] == hand_tiles[i]) {
						card_y = hand_y - 14;
						break;
					}
				}
				byte tile = hand_tiles[i];
				if (PlayerState.isValidIndex(tile)) {
					// Flags 5 combine ANTI_ALIAS_FLAG (1) and DITHER_FLAG (4).
					Paint paint = new Paint(5);
					if (show_my_card) {
						Bitmap tile_bitmap = tile_bitmaps[tile];
						if (tile_bitmap == null) {
							canvas.drawBitmap(CardImages.backFace, card_x, card_y, paint);
						} else {
							canvas.drawBitmap(tile_bitmap, card_x, card_y, null);
						}
					} else {
						Bitmap back = CardImages.backFace;
						if (back != null) {
							canvas.drawBitmap(back, card_x, card_y, null);
						}
					}
				}
				// The step advances only past valid tiles, so empty hand slots leave no gap.
				card_x += card_widths[0];
			}
		}

		m_text_paint.setTextSize(GameApplication.screenDensity * 16.0F);
		final char[] symbols = PlayerState.SYMBOLS;
		// Labels come from the symbol table. With tileMarkFlag off, the loop stops at the first
		// valid tile, so no label is drawn.
		for (byte i = 0; i < 8; i++) {
			byte tile = m_state.hands[m_table.screenToSeat[2]][i];
			if (PlayerState.isValidIndex(tile)) {
				if (!GameApplication.tileMarkFlag) {
					break;
				}
				if (!m_table.ready) {
					String card_code = String.valueOf(symbols[tile]);
					Point pos = m_hand_pos[2];
					// The label is centred on the card at slot i. Because ascent is negative, the
					// baseline sits about half a line below the card's middle, e.g. (100+16)/2 =
					// 58 px from the top for a 100 px face and ascent -16.
					float x = CardImages.faceWidth / 2 + (m_card_x_offset[2] * i + pos.x);
					float y = (CardImages.faceHeight - m_text_paint.ascent()) / 2.0F + pos.y
							- (m_drag_select[i] == tile ? 14 : 0);
					canvas.drawText(card_code, x, y, m_text_paint);
				}
			}
		}

		// draw player info titles
		for (byte i = 0; i < 4; i++) {
			Point set_pos = m_set_pos[i];
			int x = set_pos.x;
			int y = set_pos.y;
			final byte player_id = m_table.screenToSeat[i];
			Paint paint_ = m_title_paint;
			paint_.setColor(Color.WHITE);
			paint_.setTextAlign(Paint.Align.LEFT);
			canvas.drawBitmap(m_title_bitmap, x, y, null);
			paint_.setColor(-13175719);
			paint_.setStyle(Paint.Style.FILL);

			int text_x = (int) (x + m_title_border);
			// text_y is one text line below the box top; mark_size is two pixels less than a line
			// height.
			int text_y = (int) (paint_.descent() - paint_.ascent()) + y;
			int mark_size = (int) (paint_.descent() - paint_.ascent()) - 2;
			// draw direction mark
			if (i == 0) {
				DisplayUtils.fillTriangle(canvas, text_x + mark_size / 2, text_y - mark_size,
						-mark_size / 2, mark_size, mark_size / 2, mark_size, paint_);
			} else if (i == 1) {
				DisplayUtils.fillTriangle(canvas, text_x + mark_size, text_y - mark_size / 2,
						-mark_size, -mark_size / 2, -mark_size, mark_size / 2, paint_);
			} else if (i == 2) {
				DisplayUtils.fillTriangle(canvas, text_x + mark_size / 2, text_y,
						-mark_size / 2, -mark_size, mark_size / 2, -mark_size, paint_);
			} else if (i == 3) {
				DisplayUtils.fillTriangle(canvas, text_x, text_y - mark_size / 2,
						mark_size, -mark_size / 2, mark_size, mark_size / 2, paint_);
			}

			paint_.setColor(Color.WHITE);
			canvas.drawText(m_table.nameOf(player_id), text_x + mark_size + 2, text_y, paint_);

			int line_y = text_y + mark_size;
			// The seat whose id equals seatWind gets an extra yellow line, with "+n" appended when
			// streak is positive, e.g. streak 2 adds "+2".
			if (m_state.seatWind == player_id) {
				paint_.setColor(Color.YELLOW);
				canvas.drawText("(" + m_app.getString(R.string.tag_dealer)
						+ (m_state.streak > 0 ? "+" + (int) m_state.streak : "") + ")", text_x, line_y, paint_);
				line_y += mark_size;
				paint_.setColor(Color.WHITE);
			}

			String value = m_app.getString(R.string.label_banked) + ": " + Integer.toString(m_state.seatCounts[player_id]) + "/"
					+ m_state.innerScores[player_id];
			canvas.drawText(value, text_x, line_y, paint_);
			line_y += mark_size;
			String value_r = m_app.getString(R.string.label_score) + ": " + Integer.toString(m_state.scores[player_id]) + "/"
					+ Integer.toString(m_table.scores[player_id]);
			canvas.drawText(value_r, text_x, line_y, paint_);
			line_y += mark_size;
			// The streak line exists only for net games, where m_table is a GameTableState, and
			// only if it still fits inside the box height.
			if (playerType == 1 && y + m_title_height >= line_y) {
				String value_l = m_app.getString(R.string.label_streak) + ": "
						+ Integer.toString(((GameTableState) m_table).streaks[player_id]);
				canvas.drawText(value_l, text_x, line_y, paint_);
			}
		}

		// draw the tiles played this round
		for (byte seat = 0; seat < 4; seat++) {
			// seat is the game seat, pos its screen position, so played tiles appear in front of
			// the matching title box.
			final byte pos = m_table.seatToScreen[seat];
			byte round = m_state.roundIndex();
			if (m_table.started) {
				round = m_app.currentGame.state.getGroupIndex();
			}
			// Only rounds 0 to 7 are drawn, which also skips a negative round index.
			if (round >= 0 && round < 8) {
				byte tile_count = 0;
				for (byte k = 0; k < 4; k++) {
					if (m_state.melds[seat][round][k] != 99) {
						tile_count++;
					}
				}

				int loc_x;
				// Centres a row of tile_count cards spaced width+1 apart. For 3 cards of width w
				// the row is 3w+2 wide, so its left edge is x - 1.5w - 1. A count of 0 gives 0,
				// but then no tile is drawn.
				if (tile_count == 1) {
					loc_x = m_table_seat[pos].x - m_card_width / 2;
				} else if (tile_count == 2) {
					loc_x = m_table_seat[pos].x - m_card_width;
				} else if (tile_count == 3) {
					loc_x = m_table_seat[pos].x - m_card_width * 3 / 2 - 1;
				} else if (tile_count == 4) {
					loc_x = m_table_seat[pos].x - m_card_width * 2 - 2;
				} else {
					loc_x = 0;
				}
				// This size is fixed at 16 px, not scaled by density like the hand labels.
				m_text_paint.setTextSize(16.0F);
				for (byte k = 0; k < 4; k++) {
					byte tile_indx = m_state.melds[seat][round][k];
					if (PlayerState.isValidIndex(tile_indx)) {
						int card_w = m_card_width;
						int tile_x = (card_w + 1) * k + loc_x;
						int card_h = m_card_height;
						int tile_y = m_table_seat[pos].y - card_h / 2;
						boolean face_up = !m_state.faceDown[seat][round];
						if (PlayerState.isValidIndex(tile_indx)) {
							Paint paint = new Paint(5);
							if (face_up && tile_bitmaps[!PlayerState.isValidIndex(tile_indx) ? (byte) 99
									: PlayerState.RANK_WEIGHT[tile_indx]] != null) {
								// Face bitmaps are scaled to the table card size on each draw;
								// backs are scaled by drawing them into the destination rectangle.
								canvas.drawBitmap(Bitmap.createScaledBitmap(tile_bitmaps[tile_indx], card_w, card_h, true),
										tile_x, tile_y, paint);
							} else {
								Bitmap back = CardImages.backFace;
								if (back != null) {
									canvas.drawBitmap(back, null, new RectF(tile_x, tile_y, tile_x + card_w, tile_y + card_h), paint);
								}
							}
						}
						// Labels are drawn only for face-up groups, so face-down tiles are not
						// revealed.
						if (GameApplication.tileMarkFlag && !m_state.faceDown[seat][round]) {
							String card = String.valueOf(symbols[tile_indx]);
							float card_x_pos = m_card_width / 2 + ((m_card_width + 1) * k + loc_x);
							float card_y_pos = m_table_seat[pos].y - m_text_paint.ascent() / 2.0F;
							canvas.drawText(card, card_x_pos, card_y_pos, m_text_paint);
						}
					}
				}
			}
		}

		// draw arrow to the current player
		GameApplication app = m_app;
		if (app != null) {
			GamePlayer table = app.currentGame;
			if (table != null) {
				PlayerState skydogState = table.state;
				if (skydogState != null) {
					byte seat = skydogState.currentSeat();
					// A current seat of -1 means there is no current player, and no arrow is
					// drawn.
					if (seat != -1) {
						byte pos = table.seatToScreen[seat];
						float multiple = 1.0F;
						if (GameApplication.screenDensity > 0.0F) {
							multiple = multiple * GameApplication.screenDensity;
						}
						// The arrow is 8 by 16 units scaled by density, e.g. 16 by 32 px at
						// density 2, and points from the centre toward the current seat's screen
						// position.
						int arrow_w = (int) (8 * multiple);
						int arrow_h = (int) (16 * multiple);
						if (pos == 0) {
							DisplayUtils.fillTriangle(canvas, m_table_center.x, m_table_center.y - arrow_h,
									-arrow_w, arrow_h, arrow_w, arrow_h, m_arrow_paint);
						} else if (pos == 1) {
							DisplayUtils.fillTriangle(canvas, m_table_center.x + arrow_h, m_table_center.y,
									-arrow_h, -arrow_w, -arrow_h, arrow_w, m_arrow_paint);
						} else if (pos == 2) {
							DisplayUtils.fillTriangle(canvas, m_table_center.x, m_table_center.y + arrow_h,
									-arrow_w, -arrow_h, arrow_w, -arrow_h, m_arrow_paint);
						} else if (pos == 3) {
							DisplayUtils.fillTriangle(canvas, m_table_center.x - arrow_h, m_table_center.y,
									arrow_h, -arrow_w, arrow_h, arrow_w, m_arrow_paint);
						}
					}
				}
			}
		}

		// The button is drawn last so it stays above the table contents.
		if (getPlayButtonImage() != null) {
			canvas.drawBitmap(getPlayButtonImage(), m_play_button_pos.x, m_play_button_pos.y, null);
		}
	}

	/**
	 * While flingFlag is off, flings are ignored but reported as handled. The hit box reaches 14
	 * px above the hand so raised cards count. The slot is the horizontal step count, clamped to
	 * the last tile, e.g. (500-2)/58 = 8 becomes 7 with eight tiles. An upward move of at least 20
	 * units times density selects the tile and plays at once if the new state is give or play;
	 * otherwise the tile just stays selected. A downward move of that size deselects it.
	 */
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = true;
		if (!GameApplication.flingFlag) {
			return true;
		}

		final int start_x = (int) e1.getX();
		final int start_y = (int) e1.getY();

		final int stop_y = (int) e2.getY();

		// if current player is trying to fling a card
		if (m_table.myTurn) {
			if (ByteUtils.inRect(start_x, start_y + 14, m_hand_pos[2].x, m_hand_pos[2].y,
					m_card_x_offset[2] * (m_state.countTiles(m_table.seat) - 1) + CardImages.faceWidth, CardImages.faceHeight + 14)) {

				final byte slot = (byte) Math.min((start_x - m_hand_pos[2].x) / m_card_x_offset[2], m_state.countTiles(m_table.seat) - 1);

				final byte[] hand = m_state.hands[m_table.seat];

				if (slot >= 0 && slot < hand.length) {
					byte tile = hand[slot];
					if (tile != 99) {
						final float threshold = GameApplication.screenDensity * 20.0F;
						if (start_y - stop_y >= threshold) {
							// fling up: select and play
							m_drag_select[slot] = tile;
							updatePlayState();
							invalidate();
							if (m_play_button_state != 1 && m_play_button_state != 2) {
								return result;
							}
							collectSelected(m_state.selection);
							playSelected();
							ByteUtils.fill(m_drag_select, (byte) 99);
							m_play_button_state = -1;
						} else {
							// fling down: deselect
							if (!(stop_y - start_y >= threshold)) {
								return result;
							}
							m_drag_select[slot] = 99;
							updatePlayState();
						}
						invalidate();
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * An unspecified mode falls back to 200 px; any other mode takes the offered size as is.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;

		// Figure out how big we can make the text area based on how much space
		// they've allocated.
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int wsize = MeasureSpec.getSize(widthMeasureSpec);

		if (wmode == MeasureSpec.UNSPECIFIED) {
			w = 200;
		} else {
			w = wsize;
		}

		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);

		if (hmode == MeasureSpec.UNSPECIFIED) {
			h = 200;
		} else {
			h = hsize;
		}

		setMeasuredDimension(w, h);
	}

	/**
	 * Uses the same slot mapping as onFling, without the 14 px lift. When the round's group count
	 * is 1, tapping an unselected tile first clears all other selections, so the selection moves
	 * rather than grows. The tapped slot then toggles between its hand tile and 99, the button
	 * state is recomputed, and a sound plays.
	 */
	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		final int start_x = (int) e.getX();
		final int start_y = (int) e.getY();

		// if current player is trying to select a card
		if (m_table.myTurn) {
			if (ByteUtils.inRect(start_x, start_y, m_hand_pos[2].x, m_hand_pos[2].y,
					m_card_x_offset[2] * (m_state.countTiles(m_table.seat) - 1) + CardImages.faceWidth, CardImages.faceHeight)) {
				byte slot = (byte) Math.min((start_x - m_hand_pos[2].x) / m_card_x_offset[2], m_state.countTiles(m_table.seat) - 1);

				if (slot >= 0 && slot < 8) {
					PlayerState state = m_state;
					byte tile = state.hands[m_table.seat][slot];
					if (tile != 99) {
						byte group_count = state.getGroupCount();
						if (group_count == 1 && m_drag_select[slot] == 99) {
							ByteUtils.fill(m_drag_select, (byte) 99);
						}
						byte selected = m_drag_select[slot];
						byte hand_tile = m_state.hands[m_table.seat][slot];
						m_drag_select[slot] = (selected != hand_tile ? hand_tile : 99);
						updatePlayState();
						invalidate();
						m_parent.playSound(0);
					}
				}
			}
		}

		return false;
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// b_v is the space left on one side of a centred four-card row, which caps the title
		// width. The other cap is ten "X" widths plus the mark and the borders.
		final int b_v = (getWidth() - m_card_width * 4) / 2;

		final Paint paint_ = m_title_paint;
		float multiple = (int) (paint_.descent() - paint_.ascent());
		m_title_width = Math.min(b_v, (int) (paint_.measureText("XXXXXXXXXX")
				+ (multiple + m_title_border - 2.0F) + m_title_border));
		m_title_height = m_card_height;

		m_set_pos[0].x = 2;
		m_set_pos[0].y = m_table_top_y;

		m_set_pos[1].x = getWidth() - m_title_width;
		m_set_pos[1].y = m_set_pos[0].y;

		m_play_button_pos.x = (getWidth() - c_play_buttons[0].getWidth()) / 2;
		// The button sits centred above the own hand, leaving room for the 14 px lift and a 10 px
		// margin.
		m_play_button_pos.y = (int) (getHeight() - CardImages.faceHeight - 14 - 10.0F - c_play_buttons[0].getHeight());

		m_table_center.x = getWidth() / 2;

		// In landscape the gap is half a card when three card heights fit between the top and the
		// button. Otherwise it is a quarter of the space left after two card heights, but at least
		// 10. For example, 300 px of space with 120 px cards gives (300-240)/4 = 15.
		if (getWidth() >= getHeight()) {
			int space = m_play_button_pos.y - m_table_top_y;
			if (space - m_card_height * 3 >= 0) {
				m_table_seat_gap = m_card_height / 2;
			} else {
				int rest = space - m_card_height * 2;
				if (rest / 4 < m_table_seat_between_bot) {
					m_table_seat_gap = m_table_seat_between_bot;
				} else {
					m_table_seat_gap = rest / 4;
				}
			}

			m_table_center.y = m_table_top_y + m_card_height + m_table_seat_gap;

			m_table_seat[0].x = m_table_center.x;
			m_table_seat[0].y = m_table_center.y - m_table_seat_gap - m_card_height / 2;

			m_table_seat[1].x = m_table_center.x + m_card_width * 4 + m_table_seat_gap;
			m_table_seat[1].y = m_table_center.y;

			m_table_seat[2].x = m_table_center.x;
			m_table_seat[2].y = m_table_center.y + m_table_seat_gap + m_card_height / 2;

			m_table_seat[3].x = m_table_center.x - m_card_width * 4 - m_table_seat_gap;
		} else {
			// In portrait the seats stack vertically with a fixed spacing, and the side seats sit
			// halfway between the centre and the edges. For example, width 720 with 80 px cards
			// gives (360-80)/2 = 140 px from the centre.
			m_table_center.y = m_card_height / 2 + (m_table_top_y + m_card_height + m_table_seat_between_v);

			m_table_seat[0].x = m_table_center.x;
			m_table_seat[0].y = m_table_center.y - m_table_seat_between_v - m_card_height;

			m_table_seat[1].x = (getWidth() / 2 - m_card_width) / 2 + m_table_center.x;
			m_table_seat[1].y = m_table_center.y;

			m_table_seat[2].x = m_table_center.x;
			m_table_seat[2].y = m_table_center.y + m_table_seat_between_v + m_card_height;

			m_table_seat[3].x = m_table_center.x - (getWidth() / 2 - m_card_width) / 2;
		}
		m_table_seat[3].y = m_table_center.y;

		m_set_pos[2].x = m_set_pos[1].x;
		m_set_pos[2].y = m_table_seat[2].y - m_card_height / 2;

		m_set_pos[3].x = m_set_pos[0].x;
		m_set_pos[3].y = m_set_pos[2].y;

		// title background bitmap
		m_round_rect.set(0.0F, 0.0F, m_title_width, m_title_height);
		float center_x = m_title_width / 2;
		LinearGradient linearShader = new LinearGradient(center_x, 0.0F, center_x, m_title_height,
				0xFF8B8BFF, 0xFF0000FF, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setShader(linearShader);

		// A new title bitmap is built for each size: a vertical blue gradient fill, then a white
		// border scaled by density.
		m_title_bitmap = Bitmap.createBitmap(m_title_width, m_title_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(m_title_bitmap);
		canvas.drawRoundRect(m_round_rect, m_title_radius, m_title_radius, paint);
		paint_.setColor(Color.WHITE);
		paint_.setStyle(Paint.Style.STROKE);
		paint_.setStrokeWidth(m_title_border_width * GameApplication.screenDensity);
		canvas.drawRoundRect(m_round_rect, m_title_radius, m_title_radius, paint_);

		// donut in the table center
		int max = Math.min(255, Math.min(getWidth(), getHeight()) / 2 * 5 / 4);
		float radius = max;
		RadialGradient r_shader = new RadialGradient(radius, radius, radius, 0x88EEFFEE, 0x00008000, Shader.TileMode.CLAMP);
		Paint donut_paint = new Paint();
		donut_paint.setDither(true);
		donut_paint.setShader(r_shader);

		Bitmap m_donut = Bitmap.createBitmap(max * 2, max * 2, Bitmap.Config.ARGB_8888);
		new Canvas(m_donut).drawCircle(radius, radius, radius, donut_paint);
		c_donut = m_donut;
		c_drawable_size.set(0, 0, getWidth(), getHeight());
	}

	/**
	 * Net games need this call, since playerType starts at 0 and playSelected and onDraw cast
	 * m_table by it.
	 */
	public void setActivity(GameActivity parent) {
		m_parent = parent;
		if (parent instanceof SoloGameActivity) {
			playerType = 0;
		} else {
			playerType = 1;
		}
	}

	/**
	 * Returns null, hiding the button, while the state is -1 or the table is waiting.
	 */
	private Bitmap getPlayButtonImage() {
		if (m_play_button_state >= 0 && m_play_button_state < 3 && !m_table.waiting) {
			return c_play_buttons[m_play_button_state];
		}
		return null;
	}

	/**
	 * Drops the activity reference before the default finalization.
	 */
	@Override
	public final void finalize() throws Throwable {
		m_parent = null;
		super.finalize();
	}

	/* get count of cards currently selected from hand */
	public int getSelectCount() {
		// Counts the slots of m_drag_select that hold a valid tile index.
		int select_cards = 0;
		for (byte i = 0; i < 8; i++) {
			if (PlayerState.isValidIndex(m_drag_select[i])) {
				select_cards++;
			}
		}
		return select_cards;
	}

	/**
	 * Double taps, long presses, scrolls, show-press and confirmed single taps get no handling
	 * here.
	 */
	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public final boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Both branches pass the key to the default View handling, so this view adds no key behaviour
	 * of its own.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (playerType == 1 && !((GameTableState) m_app.currentGame).myTurn) {
			return super.onKeyDown(keyCode, msg);
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public final void onLongPress(MotionEvent e) {
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public final void onShowPress(MotionEvent e) {
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * The detector's result decides whether the remaining events of a gesture keep coming to this
	 * view.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
