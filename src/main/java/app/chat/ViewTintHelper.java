package app.chat;

import D.F_2;
import D.L_2;
import D.ViewCompat;
import D.z_2;

import G.h_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import h.TintInfo;
import h.U_2;
import h.q_2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two unrelated roles share the Object fields, and each method works only with the matching
 * constructor. Built with a room id and table count, tintInfo is a HashMap from player index to
 * Channel and backgroundTint is an array of PlayerList slots. Built with a View, those fields hold
 * TintInfo objects and tintManager holds the shared q_2 instance. In that mode each setter stores
 * a color list or mode and then calls applyBackgroundTint. For example, addToCache on a View-built
 * instance throws ClassCastException.
 */
public final class ViewTintHelper {

    public Object internalBackgroundTint;
    public Object view;
    public Object tintInfo;
    public Object tintManager;
    public Object backgroundTint;
    /**
     * Room id in cache mode. In tint mode it is the tint resource id, with -1 for none.
     */
    public int id;

    /**
     * The table count is kept within 0 to 128: 10 stays 10, while 200 and -3 both become 128. view
     * and tintManager stay null here.
     */
    public ViewTintHelper(int roomId, int tableCount) {

        internalBackgroundTint = new LinkedList();

        id = roomId;
        tintInfo = new HashMap();

        int length = tableCount;

        if (length < 0) {
            length = 128;

        } else if (length > 128) {
            length = 128;
        }

        backgroundTint = new PlayerList[length];
    }

    /**
     * Players with a negative index are ignored. A second player with the same index replaces the
     * first. The player is then also passed to Channel.register.
     */
    public synchronized void addToCache(Channel player) {

        int index = player.index;
        if (index <= -1) {
            return;
        }

        ((HashMap) tintInfo).put(index, player);

        Channel.register(player);
    }

    /**
     * No background means no work. Eligibility depends on the SDK: above 21 it needs an internal
     * tint, at exactly 21 it always holds, and below 21 it never does. When eligible, tintInfo is
     * cleared and reused as scratch, filled from L_2.g and L_2.h for the view, and applied with
     * q_2.d if either gave a value. Otherwise backgroundTint is applied in preference to
     * internalBackgroundTint. For example, SDK 23 with no internal tint goes straight to that
     * fallback.
     */
    public void applyBackgroundTint() {

        View castedView = (View) view;
        Drawable background = castedView.getBackground();

        if (background != null) {

            int sdkVersion = Build.VERSION.SDK_INT;
            boolean eligible;

            if (sdkVersion > 21) {
                eligible = internalBackgroundTint != null;
            } else {
                eligible = sdkVersion == 21;
            }

            if (eligible) {

                if (tintInfo == null) {
                    tintInfo = new TintInfo();
                }

                TintInfo info = (TintInfo) tintInfo;

                info.a = null;
                info.d = false;
                info.b = null;
                info.c = false;

                AtomicInteger atomicInteger = ViewCompat.a;
                ColorStateList colorStateList;

                if (sdkVersion >= 21) {

                    colorStateList = L_2.g(castedView);

                } else if (castedView instanceof z_2) {

                    colorStateList = ((z_2) castedView).getSupportBackgroundTintList();

                } else {
                    colorStateList = null;
                }

                if (colorStateList != null) {

                    info.d = true;
                    info.a = colorStateList;
                }

                PorterDuff.Mode backgroundTintMode;

                if (sdkVersion >= 21) {

                    backgroundTintMode = L_2.h(castedView);

                } else {
                    backgroundTintMode = castedView instanceof z_2 ? ((z_2) castedView).getSupportBackgroundTintMode() : (PorterDuff.Mode) null;
                }

                if (backgroundTintMode != null) {

                    info.c = true;
                    info.b = backgroundTintMode;
                }

                if (info.d || info.c) {

                    q_2.d((Drawable) background, (TintInfo) info, (int[]) castedView.getDrawableState());
                    return;
                }
            }

            if (backgroundTint != null) {

                q_2.d((Drawable) background, (TintInfo) backgroundTint, (int[]) castedView.getDrawableState());

            } else if (internalBackgroundTint != null) {

                q_2.d((Drawable) background, (TintInfo) internalBackgroundTint, (int[]) castedView.getDrawableState());

            }
        }
    }

    /**
     * Negative ids return null without a lookup. A hit refreshes lastAccess, the value
     * KeepAliveThread compares against its 600-second limit.
     */
    public Channel getCachedPlayer(int loginId) {

        int playerId = loginId;

        if (playerId <= -1) {
            return null;
        }

        Channel player = (Channel) ((HashMap) tintInfo).get(playerId);

        if (player != null) {
            player.lastAccess = System.currentTimeMillis();
        }

        return player;
    }

    /**
     * Reports only the list set through setSupportTint; the internal tint is not consulted.
     */
    public ColorStateList getSupportTintList() {

        ViewTintHelper vth = this;

        if (vth.backgroundTint != null) {

            TintInfo info = (TintInfo) vth.backgroundTint;
            return info.a;
        }

        return null;
    }

    public PorterDuff.Mode getSupportTintMode() {

        ViewTintHelper helper = this;

        if (helper.backgroundTint != null) {

            TintInfo info = (TintInfo) helper.backgroundTint;
            return info.b;
        }

        return null;
    }

    /**
     * Only the low 7 bits of the index are used, so 130 reads slot 2. A slot beyond a shorter
     * array gives null: with length 10, index 20 returns null. A negative index returns null.
     */
    public PlayerList getTableAt(int index) {

        PlayerList[] ordinalCache = (PlayerList[]) backgroundTint;

        if (ordinalCache == null || index < 0) {
            return null;
        }

        int bucket = 0x7F & index;

        if (bucket >= 0 && bucket < ordinalCache.length) {

            index &= 0x7F;

            return ordinalCache[index];
        }

        return null;
    }

    /**
     * Attribute 0 sets id to its resource id (-1 if absent) and turns it into the internal tint
     * through the manager, under the manager's lock. Attribute 1 is passed to
     * ViewCompat.setBackgroundTintList, and attribute 2 sets the tint mode. On SDK 21 exactly, a
     * present background with a tint is given the view's drawable state and passed to F_2.q. The
     * finally block makes B() run even if an attribute read throws.
     */
    public void loadFromAttributes(AttributeSet attributeSet, int z) {

        View view = (View) this.view;
        Context context = view.getContext();
        h_2 styledAttrs = h_2.z(context, attributeSet, b.a_2.u, z, 0);

        Context originalContext = view.getContext();
        int[] formIds = b.a_2.u;
        TypedArray passedAttrs = (TypedArray) styledAttrs.c_2;

        ViewCompat.w((View) view, (Context) originalContext, (int[]) formIds, (AttributeSet) attributeSet, (TypedArray) passedAttrs, z);

        try {
            if (passedAttrs.hasValue(0)) {

                id = passedAttrs.getResourceId(0, -1);
                ColorStateList stateList;
                q_2 tintManager = (q_2) this.tintManager;

                int id = this.id;
                Context context2 = view.getContext();

                synchronized (tintManager) {
                    stateList = tintManager.a.i(context2, id);
                }

                if (stateList != null) {
                    setInternalTint(stateList);
                }
            }

            if (passedAttrs.hasValue(1)) {

                ColorStateList colorStateList = styledAttrs.n(1);
                ViewCompat.setBackgroundTintList((View) view, (ColorStateList) colorStateList);
            }

            if (passedAttrs.hasValue(2)) {

                int modeValue = passedAttrs.getInt(2, -1);
                PorterDuff.Mode modeAttr = U_2.c(modeValue, null);

                if (Build.VERSION.SDK_INT >= 21) {

                    L_2.r((View) view, (PorterDuff.Mode) modeAttr);

                    if (Build.VERSION.SDK_INT == 21) {

                        Drawable viewBackground = view.getBackground();

                        boolean tintApplied = L_2.g((View) view) != null || L_2.h((View) view) != null ? true : false;

                        if (viewBackground != null && tintApplied) {

                            if (viewBackground.isStateful()) {

                                viewBackground.setState((int[]) view.getDrawableState());
                            }
                            F_2.q((View) view, (Drawable) viewBackground);
                        }
                    }

                } else if (view instanceof z_2) {

                    z_2 tintableBackground = (z_2) view;
                    tintableBackground.setSupportBackgroundTintMode((PorterDuff.Mode) modeAttr);
                }
            }

        } finally {
            styledAttrs.B();
        }
    }

    /**
     * Clears the resource id and the internal tint. applyBackgroundTint runs twice, once inside
     * setInternalTint.
     */
    public void resetTint() {

        id = -1;

        ColorStateList stateList = null;
        setInternalTint(stateList);

        applyBackgroundTint();
    }

    /**
     * Without a tint manager the list stays null, so the internal tint is cleared instead of set.
     */
    public void setTintResource(int resId) {

        id = resId;
        View view = (View) this.view;
        q_2 tintManager = (q_2) this.tintManager;

        ColorStateList colorStateList = null;

        if (tintManager != null) {

            Context viewContext = view.getContext();
            synchronized (tintManager) {
                colorStateList = tintManager.a.i(viewContext, resId);
            }
        }

        setInternalTint(colorStateList);

        applyBackgroundTint();
    }

    /**
     * A null list removes the internal tint. A non-null one reuses any existing TintInfo, stores
     * the list and sets d.
     */
    public void setInternalTint(ColorStateList colorStateList) {

        if (colorStateList != null) {

            if (internalBackgroundTint == null) {
                internalBackgroundTint = new TintInfo();
            }

            TintInfo tintInfo = (TintInfo) internalBackgroundTint;

            tintInfo.a = colorStateList;
            tintInfo.d = true;

        } else {
            internalBackgroundTint = null;
        }

        applyBackgroundTint();
    }

    /**
     * Creates the support TintInfo on first use. The list is kept separately from the mode that
     * setSupportTintMode stores.
     */
    public void setSupportTint(ColorStateList colorStateList) {

        if (backgroundTint == null) {
            backgroundTint = new TintInfo();
        }

        TintInfo tintInfo = (TintInfo) backgroundTint;

        tintInfo.a = colorStateList;
        tintInfo.d = true;

        applyBackgroundTint();
    }

    public void setSupportTintMode(PorterDuff.Mode mode) {

        if (backgroundTint == null) {
            backgroundTint = new TintInfo();
        }

        TintInfo tintInfo = (TintInfo) backgroundTint;

        tintInfo.b = mode;
        tintInfo.c = true;

        applyBackgroundTint();
    }

    /**
     * The shared q_2 instance is read under the class lock. q_2.c() is called first when the
     * static q_2.c is still null. The tint fields start null in this mode.
     */
    public ViewTintHelper(View view) {

        id = -1;

        this.view = view;

        PorterDuff.Mode tintMode = q_2.b;

        q_2 manager;

        synchronized (q_2.class) {

            if (q_2.c == null) {
                q_2.c();
            }

            manager = q_2.c;
        }

        tintManager = manager;
    }

}
