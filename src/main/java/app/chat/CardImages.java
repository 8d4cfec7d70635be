/*
 * Renders card images as bitmaps. loadFaces takes their size from a frame resource times a scale,
 * then asks drawFace for a back face and for each of the 32 cards. drawFace paints a dark gray
 * rounded border with a black inside, looks up the card's rank in PlayerState.RANK_WEIGHT, and
 * draws that rank's pattern of red and white circles in an inset area. The bitmaps, sizes and
 * scale are static, so all instances share them and each loadFaces call replaces them; faces and
 * backFace stay null until the first instance is built.
 */
package app.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;

import app.cards.PlayerState;
import app.util.Geometry;

public final class CardImages {
    
    /**
     * Used only by loadFaces, to reach the app resources.
     */
    public final Context context;
    
    /**
     * Indexed by card number 0 to 31; entries stay null until loadFaces fills them.
     */
    public final static Bitmap[] faces = new Bitmap[32];
    public static Bitmap backFace;
    
    /**
     * Starting values only; loadFaces replaces both with the scaled frame size.
     */
    public static int faceWidth = 36;
    public static int faceHeight = 88;
    
    /**
     * Last scale accepted by loadFaces; the constructor passes it back in, so a new instance draws
     * at the previous scale.
     */
    public static float scale = 1;
    
    public CardImages(Context context) {
        this.context = context;
        loadFaces(scale);
    }
    
    /**
     * A zero or negative scale falls back to 1. The frame bitmap is decoded only to read its size,
     * and the int cast truncates: a 36-pixel-wide frame at scale 1.3 gives 46.8, so 46.
     */
    public final void loadFaces(float scale) {
        if (scale <= 0) scale = 1;
        CardImages.scale = scale;
        
        Resources r = context.getResources();
        Bitmap ref = BitmapFactory.decodeResource(r, R.drawable.face_frame);
        faceWidth = (int)(ref.getWidth() * scale);
        faceHeight = (int)(ref.getHeight() * scale);
        
        // The sizes must be set before this, since drawFace takes them as arguments. Card -1 keeps
        // rank 99 whenever PlayerState.isValidIndex rejects it, so it gets the frame with no
        // circles.
        backFace = drawFace((byte)-1, faceWidth, faceHeight, scale);
        
        // Card numbers 0 to 31 fill every slot, and each call draws new bitmaps over the old
        // references.
        for (byte i = 0; i < 32; ++i)
            faces[i] = drawFace(i, faceWidth, faceHeight, scale);
        
    }
    
    public static final int faceSizes[] = new int[] { 14, 20 };
    
    /**
     * Every length below is a base value times scale, so the pattern grows with the card. Ranks
     * outside 0 to 20 match no branch and leave only the frame.
     */
    public static Bitmap drawFace(byte card, int width, int height, float scale) {
        float faceBorder = 1 * scale;
        float cornerRadius = 5 * scale;
        float faceOffset = 6 * scale;
        float sp = 2 * scale;
        // spaceWidth is the least room left between the two columns of circles, and spaceHeight
        // the least room shared among the six rows.
        float spaceWidth = sp, spaceHeight = sp*5; 
        
        Bitmap face = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);
        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
        
        RectF rect = new RectF(new Rect(0, 0, face.getWidth(), face.getHeight()));
        
        paint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        
        rect = new RectF(faceBorder, faceBorder, face.getWidth() - faceBorder, face.getHeight() - faceBorder);
        paint.setColor(Color.BLACK);
        // Inset by faceBorder with a corner radius smaller by the same amount, so the gray shows
        // as an even ring faceBorder wide.
        canvas.drawRoundRect(rect, cornerRadius - faceBorder, cornerRadius - faceBorder, paint);
        
        // 99 marks a card without a pattern
        byte rank = 99;
        if (PlayerState.isValidIndex(card))
            rank = PlayerState.RANK_WEIGHT[card];
        
        // Circles go inside this area. At scale 1 on a 36 by 88 bitmap it runs from 7 to 29 across
        // and from 7 to 81 down, so it is 22 by 74.
        rect = new RectF(faceBorder + faceOffset, faceBorder + faceOffset, face.getWidth() - faceBorder - faceOffset,
                face.getHeight() - faceBorder - faceOffset);
        
        // size is the circle radius, chosen so two columns fit across and six rows fit down. In
        // the example it is min((22 - 2) / 4, (74 - 10) / 12) = min(5, 5.33) = 5.
        float size = Math.min((rect.width() - spaceWidth) / 4.f, (rect.height() - spaceHeight) / 12.f);
        // widthFactor is the vertical gap between six rows of diameter 2*size that exactly fill
        // the height: (74 - 60) / 5 = 2.8. Row y is centered at top + size + y*(2.8 + 10), giving
        // 12, 24.8 and so on up to 76, whose circle touches the bottom at 81.
        float widthFactor = (rect.height() - size * 2 * 6) / (6 - 1);
        // The gap for four rows instead: (74 - 40) / 3 ≈ 11.33, with centers at 12, 33.33, 54.67
        // and 76.
        float heightFactor = (rect.height() - size * 2 * 4) / (4 - 1);
        
        // Two columns of six circles. (y / 3 + x) % 2 paints the left column red on rows 0 to 2
        // and white on rows 3 to 5, and the right column the other way round.
        if (rank == 0) {
            for (int x = 0; x < 2; ++x) {
                for (int y = 0; y < 2 * 3; ++y) {
                    if ((y / 3 + x) % 2 == 0)
                        paint.setColor(Color.RED);
                    else paint.setColor(Color.WHITE);
                    
                    canvas.drawCircle(x % 2 == 0 ? rect.left + size : rect.right - size, rect.top + size + y
                            * widthFactor + y * 2 * size, size, paint);
                }
            }
        } else if (rank == 1) {
            // Two large red circles of radius 1.5*size at the x from Geometry.partOfWidth,
            // touching the top and the bottom of the area; with size 5 they are centered at 14.5
            // and 73.5.
            paint.setColor(Color.RED);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size  * 1.5f, size * 1.5f, paint);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size * 1.5f, size * 1.5f, paint);
        } else if (rank == 2) {
            // Eight red circles: both columns on each row of the four-row grid.
            paint.setColor(Color.RED);
            for (int x = 0; x < 2; ++x) {
                for (int y = 0; y < 2 * 2; ++y) {
                    canvas.drawCircle(x % 2 == 0 ? rect.left + size : rect.right - size, rect.top + size + y
                            * heightFactor + y * 2 * size, size, paint);
                }
            }
        } else if (rank == 3) {
            // A large red circle at the top, then white circles on six-row rows 3, 4 and 5,
            // stepping from the right column to the partOfWidth x to the left column.
            paint.setColor(Color.RED);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size * 1.5f, size * 1.5f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * 3 + size * 2 * 3, size, paint);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor * 4 + size * 2 * 4, size, paint);
            canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * 5 + size * 2 * 5, size, paint);
        } else if (rank == 4) {
            // Ten white circles: rows 0 to 2 from the top, then rows counted up from the bottom.
            // Because the rows fill the height, row y from the bottom lands on top row 5 - y, e.g.
            // 81 - 5 - 12.8 = 63.2 = row 4. Row 1 from each end has one circle at the partOfWidth
            // x.
            paint.setColor(Color.WHITE);
            for (int y = 0; y < 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                } else {
                    canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                    canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                }
            }
            
            for (int y = 0; y < 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                } else {
                    canvas.drawCircle(rect.left + size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                    canvas.drawCircle(rect.right - size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                }
            }
        } else if (rank == 5) {
            // Single circles at the partOfWidth x on rows 0, 1, 4 and 5. When y == 2 a pair goes
            // at the vertical middle instead (44 in the example), between rows 2 and 3.
            paint.setColor(Color.WHITE);
            for (int y = 0; y < 3; ++y) {
                if (y == 2) {
                    canvas.drawCircle(rect.left + size, rect.top + rect.height() / 2, size, paint);
                    canvas.drawCircle(rect.right - size, rect.top + rect.height() / 2, size, paint);
                } else {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size -  widthFactor * y - size * 2 * y, size, paint);
                }
            }
        } else if (rank == 6) {
            // Only the four corner circles.
            paint.setColor(Color.WHITE);
            for (int y = 0; y < 2; ++y) {
                float yPos = y == 0 ? rect.top + size : rect.bottom - size;
                canvas.drawCircle(rect.left + size, yPos, size, paint);
                canvas.drawCircle(rect.right - size, yPos, size, paint);
            }
        } else if (rank == 7) {
            // Pairs on all six rows except row 1, which has one circle at the partOfWidth x, for
            // eleven circles.
            paint.setColor(Color.WHITE);
            for (int y = 0; y < 2 * 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                    continue;
                }
                
                canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
            }
        } else if (rank == 8) {
            // Red pairs on four-row rows 0 and 1, then white pairs on six-row rows 3 to 5.
            paint.setColor(Color.RED);
            for (int x = 0; x < 2; ++x) {
                canvas.drawCircle(rect.left + size, rect.top + size + heightFactor * x + (size) * 2 * x, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + heightFactor * x + (size) * 2 * x, size, paint);
            }
            
            paint.setColor(Color.WHITE);
            for (int y = 3; y < 2 * 3; ++y) {
                canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
            }
        } else if (rank == 9) {
            // A large red circle at the top over white pairs on rows 3 to 5.
            paint.setColor(Color.RED);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size * 1.5f, size * 1.5f, paint);
            paint.setColor(Color.WHITE);
            for (int y = 3; y < 2 * 3; ++y) {
                canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
            }
        } else if (rank == 10) {
            // A large red circle at the top. The lower half matches the second loop of rank 4:
            // pairs on rows 5 and 3, and one circle on row 4.
            paint.setColor(Color.RED);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size * 1.5f, size * 1.5f, paint);
            
            paint.setColor(Color.WHITE);
            for (int y = 0; y < 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                    continue;
                }
                
                canvas.drawCircle(rect.left + size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
            }
        } else if (rank == 11) {
            // Red pairs on four-row rows 0 and 1 above the same lower half as rank 10.
            paint.setColor(Color.RED);
            for (int x = 0; x < 2; ++x) {
                canvas.drawCircle(rect.left + size, rect.top + size + heightFactor * x + (size) * 2 * x, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + heightFactor * x + (size) * 2 * x, size, paint);
            }
            
            paint.setColor(Color.WHITE);
            for (int y = 0; y < 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                    continue;
                }
                
                canvas.drawCircle(rect.left + size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
            }
        } else if (rank == 12) {
            // A white diagonal on rows 0 to 2 (right, then the partOfWidth x, then left), followed
            // by pairs on rows 3 to 5.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor + size * 2, size, paint);
            canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * 2 + size * 2 * 2, size, paint);
            
            for (int y = 3; y < 2 * 3; ++y) {
                canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
            }
        } else if (rank == 13) {
            // A top corner pair, then pairs on rows 3 to 5.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.left + size, rect.top + size, size, paint);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            for (int y = 3; y < 2 * 3; ++y) {
                canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * y + size * 2 * y, size, paint);
            }
        } else if (rank == 14) {
            // The rank 12 diagonal at the top with the rank 10 lower half.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor + size * 2, size, paint);
            canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * 2 + size * 2 * 2, size, paint);
            
            for (int y = 0; y < 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                    continue;
                }
                
                canvas.drawCircle(rect.left + size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
            }
        } else if (rank == 15) {
            // A top corner pair with the rank 10 lower half.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.left + size, rect.top + size, size, paint);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            
            for (int y = 0; y < 3; ++y) {
                if (y == 1) {
                    canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                    continue;
                }
                
                canvas.drawCircle(rect.left + size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
                canvas.drawCircle(rect.right - size, rect.bottom - size - widthFactor * y - size * 2 * y, size, paint);
            }
        } else if (rank == 16) {
            // A white top diagonal and red pairs on four-row rows 2 and 3. Here the loop variable
            // x counts the row and y picks the column.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor + size * 2, size, paint);
            canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * 2 + size * 2 * 2, size, paint);
            
            paint.setColor(Color.RED);
            for (int y = 0; y < 2; ++y) {
                for (int x = 2; x < 2 * 2; ++x) {
                    canvas.drawCircle(y % 2 == 0 ? rect.left + size : rect.right - size, rect.top + size + x
                            * heightFactor + x * 2 * size, size, paint);
                }
            }
        } else if (rank == 17) {
            // A white top corner pair with the same red rows 2 and 3.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.left + size, rect.top + size, size, paint);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            
            paint.setColor(Color.RED);
            for (int y = 0; y < 2; ++y) {
                for (int x = 2; x < 2 * 2; ++x) {
                    canvas.drawCircle(y % 2 == 0 ? rect.left + size : rect.right - size, rect.top + size + x
                            * heightFactor + x * 2 * size, size, paint);
                }
            }
        } else if (rank == 18) {
            // A large red circle at the top with red rows 2 and 3. At size 5 those rows are
            // centered at 54.67 and 76, clear of the large circle, whose lowest point is 22.
            paint.setColor(Color.RED);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size * 1.5f, size * 1.5f, paint);
            for (int y = 0; y < 2; ++y) {
                for (int x = 2; x < 2 * 2; ++x) {
                    canvas.drawCircle(y % 2 == 0 ? rect.left + size : rect.right - size, rect.top + size + x
                            * heightFactor + x * 2 * size, size, paint);
                }
            }
        } else if (rank == 19) {
            // A top corner pair, then the rank 3 diagonal down rows 3 to 5.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.left + size, rect.top + size, size, paint);
            canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
            canvas.drawCircle(rect.right - size, rect.top + size + widthFactor * 3 + size * 2 * 3, size, paint);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size + widthFactor * 4 + size * 2 * 4, size, paint);
            canvas.drawCircle(rect.left + size, rect.top + size + widthFactor * 5 + size * 2 * 5, size, paint);
        } else if (rank == 20) {
            // A large red circle at the top and white circles in the two bottom corners.
            paint.setColor(Color.RED);
            canvas.drawCircle(Geometry.partOfWidth(rect, 2, rect.left), rect.top + size * 1.5f, size * 1.5f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.left + size, rect.bottom - size, size, paint);
            canvas.drawCircle(rect.right - size, rect.bottom - size, size, paint);
        }
        return face;
    }

}
