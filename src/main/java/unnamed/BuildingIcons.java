package unnamed;

import android.graphics.Bitmap;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.g.GuildMosaicView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Loads the pictures the guild shows. Kind 21 is the mosaic loader (one instance): it loads a
 * mosaic's picture, and requestIcon loads one ahead into the cache. Built on a sprite source (or
 * null: the guild map's sheet), it shows NPCs and animations in sprite views.
 */
public class BuildingIcons implements SettingsListener, com.google.android.gms.tasks.OnSuccessListener<Object> {
    /** The mosaic loader holds mosaicIndex's picture (SequentialExecutorWorker 8 loads the next one ahead otherwise). */
    public static boolean isCached(int mosaicIndex) {
        return instance != null && instance.cache instanceof java.util.Map && ((java.util.Map) instance.cache).containsKey(mosaicIndex);
    }

    public static BuildingIcons instance;

    public final int kind;
    public SpriteSource source;
    /** The mosaics waiting to load (queue and entries are the list under its two names). */
    public ArrayList queue;
    public ArrayList entries;
    /** Loaded pictures by mosaic index. */
    public Object cache;

    public BuildingIcons(int kind, boolean unused) {
        this.kind = kind;
    }

    /** A Play services role of this name (VariantHolder 4's provider): the context, holder and API client it is built on. */
    public Object context, holder, client;

    public BuildingIcons(android.content.Context context, Object holder, ApiClient client, int kind, boolean unused) {
        this.kind = kind;
        this.context = context;
        this.holder = holder;
        this.client = client;
    }

    /** The Play Games role (kind 19): the sign-in answer of the title screen's Play Games dialog. */
    public PlayGamesHelper playGamesHelper;
    public SignInResultListener signInListener;
    public com.mimeno.jcross.MainActivity mainActivity;

    public BuildingIcons(PlayGamesHelper helper, SignInResultListener listener, com.mimeno.jcross.MainActivity activity, int kind, boolean unused) {
        this.kind = kind;
        this.playGamesHelper = helper;
        this.signInListener = listener;
        this.mainActivity = activity;
    }

    /** Kind 19: the sign-in task succeeded; its result says whether the player is authenticated. */
    @Override
    public void onSuccess(Object result) {
        if (kind == 19 && signInListener != null) {
            boolean signedIn = result instanceof Boolean ? (Boolean) result : result != null;
            signInListener.onResult(signedIn);
        }
    }

    public BuildingIcons(SpriteSource source) {
        this.kind = 0;
        this.source = source;
    }

    /** The mosaic's picture, grey while it is not revealed. */
    public final Bitmap loadIcon(int mosaicIndex, GuildMosaicView view, boolean gray) throws java.io.IOException {
        WeakHashMap map = cacheMap();
        Bitmap b = gray ? null : (Bitmap) map.get(mosaicIndex);
        if (b == null) {
            b = UApp.loadAsset(String.format(Locale.US, "mosaic/mosaic%d.jpg", mosaicIndex + 1), false, gray, gray, 1);
            if (b != null && !gray) {
                map.put(mosaicIndex, b);
            }
        }
        return b;
    }

    /** Loads a mosaic's picture ahead, unless it is cached. */
    public final void requestIcon(int mosaicIndex, GuildMosaicView view, boolean gray) {
        ArrayList pending = queue != null ? queue : entries;
        if (!cacheMap().containsKey(mosaicIndex)) {
            if (pending != null) {
                pending.add(mosaicIndex);
            }
            try {
                loadIcon(mosaicIndex, view, gray);
            } catch (java.io.IOException e) {
                // a missing picture is loaded again when it is shown
            }
            if (pending != null) {
                pending.remove((Integer) mosaicIndex);
            }
        }
    }

    private WeakHashMap cacheMap() {
        if (!(cache instanceof WeakHashMap)) {
            cache = new WeakHashMap();
        }
        return (WeakHashMap) cache;
    }

    private SpriteSheet sheet() {
        if (source != null) {
            return source.getSprite();
        }
        GuildScreen screen = GuildScreen.sPopupHolder == null ? null : GuildScreen.sPopupHolder.screen;
        return screen == null || screen.mapView == null ? null : screen.mapView.getSprite();
    }

    /** Shows an NPC (its frame in the sheet) in a sprite view. */
    public final void showNpc(int npcId, USpriteView view) {
        view.setAsset(sheet(), npcId);
    }

    /** Shows a frame of the sheet in a sprite view. */
    public final void setSprite(int frame, USpriteView view) {
        view.setAsset(sheet(), frame);
    }

    // ---- the dungeon's role: pets' and beasts' sprites, drawn from the level's sheets

    /** The level whose sprites are shown (null outside a level: the guild's sheet). */
    public TileMap map;

    public BuildingIcons(TileMap map) {
        this.kind = 0;
        this.map = map;
    }

    /** Loads a sprite frame ahead; frames are drawn from the sheet when shown, so nothing waits. */
    public final void preload(int frame, PairList loaded) {
    }

    /** Asks for a beast's icon frame ahead (see preload). */
    public final void request(int frame, SpriteSource from) {
    }

    // ---- the library's role, kind 26: the properties dialog of a user puzzle

    public PuzzleActionListener owner;
    /** The puzzle's names when the dialog opened. */
    public String oldName, oldAltName;

    public BuildingIcons(PuzzleActionListener owner, String name, String altName, int kind, boolean unused) {
        this.kind = kind;
        this.owner = owner;
        this.oldName = name;
        this.oldAltName = altName;
    }

    /** Kind 26: changed names or two-line flag go into the puzzle's file (the user puzzle format) and the list. */
    @Override
    public void applySettings(int colorMode, int width, int height, String name, String altName, boolean twoLine, int[] pixels) {
        UserResourceEntry p = owner.puzzle;
        if (CommonUtils.equalsOrBothEmpty(oldName, name) && CommonUtils.equalsOrBothEmpty(oldAltName, altName)
                && ((p.flags & 0x800000) != 0) == twoLine) {
            return;
        }
        byte[] data = PuzzleLibrary.readUserFile(p.path);
        java.io.File dir = PuzzleLibrary.getPuzzlesDir(true);
        boolean saved = false;
        if (data != null && dir != null) {
            String prevName = p.name, prevAltName = p.altName;
            boolean prevTwoLine = (p.flags & 0x800000) != 0;
            p.setName(name);
            p.setAltName(altName);
            p.setFlags(0x800000, twoLine);
            java.io.File file = new java.io.File(dir, p.path + ".ujc");
            java.io.File tmp = new java.io.File(dir, p.path + ".ujc.tmp");
            try {
                java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(tmp));
                try {
                    out.writeInt(444714309);
                    out.writeInt(1);
                    out.writeInt(0);
                    out.writeInt(p.flags & 0xFFFFFF);
                    out.writeInt(p.isPremultiplied() ? 1 : 0);
                    out.writeInt(p.width & 0xFF);
                    out.writeInt(p.height & 0xFF);
                    CommonUtils.writeShortString(out, p.name);
                    CommonUtils.writeShortString(out, p.altName);
                    CommonUtils.writeShortString(out, p.label);
                    CommonUtils.writeShortString(out, "");
                    out.writeInt(0);
                    out.writeInt(data.length);
                    out.write(data);
                    out.writeInt(0);
                } finally {
                    out.close();
                }
                UApp.replaceFile(tmp, file);
                saved = true;
            } catch (java.io.IOException e) {
                UApp.reportException(e, false);
                tmp.delete();
                p.setName(prevName);
                p.setAltName(prevAltName);
                p.setFlags(0x800000, prevTwoLine);
            }
        }
        if (!saved) {
            UApp.showToast(owner.activity, owner.activity.getString(com.mimeno.jcross.R.string.save_failed), true);
        }
        owner.activity.refreshList2();
    }
}
