package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.MapStore.DeletedEntry;
import com.mimeno.jcross.MapStore.Puzzle;
import com.mimeno.jcross.MapStore.PuzzleEntry;
import com.mimeno.jcross.MapStore.PuzzleGroup;
import com.mimeno.jcross.MapStore.UserPuzzle;
import com.mimeno.util.Logger;
import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements Uploader.Callback {

    /**
     * Static, so the value outlives any single activity instance.
     */
    public static String lastMessage;
    private static boolean dataChanged;
    private ArrayList<PuzzleEntry> mapList = new ArrayList<>();
    private String filterText;
    private PuzzleGroup currentGroup;
    private PuzzleEntry selectedMap;
    private Puzzle selectedPuzzle;
    private int editCounter;
    private int viewMode;
    private boolean editMode;
    private boolean editEnabled;
    private boolean multiSelect;
    private boolean paused;
    private boolean showTags;
    private boolean busyFlag;
    private View rootView;
    private CellListAdapter adapter;

    /**
     * A tag hint starts masked as "???" unless it was preselected or tags are shown. The first tap
     * on a masked hint reveals it, and the next tap closes the dialog and opens the map.
     */
    private void bindHintView(final TextView hintView, final int mapId, final int index,
                              final PuzzleEntry puzzle, final Dialog dialog, final boolean preSelected) {
        hintView.setVisibility(View.VISIBLE);
        final String realHint = getCategoryTitle(this, mapId, true, false);
        boolean tempVisible = preSelected || showTags;
        hintView.setText(tempVisible ? realHint : "???");

        final boolean wasShown = tempVisible;
        hintView.setOnClickListener(new View.OnClickListener() {
            boolean clicked;

            @Override
            public void onClick(View v) {
                if (!wasShown && !clicked) {
                    hintView.setText(realHint);
                    clicked = true;
                } else {
                    dialog.dismiss();
                    openMap(mapId, false);
                }
            }
        });

        // Only tags after the first can be removed by long press, and only while editing is
        // enabled.
        if (index > 0 && editEnabled) {
            hintView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showRemoveTagDialog(MapsActivity.this, puzzle, null, index, dialog);
                    return true;
                }
            });
        }
    }

    /**
     * Greys out a menu entry: the text gets color Integer.MIN_VALUE (0x80000000, half-transparent
     * black) and the left icon is tinted.
     */
    public static void disableMenuItem(Context context, TextView view) {
        view.setEnabled(false);
        view.setTextColor(Integer.MIN_VALUE);
        Drawable drawable = view.getCompoundDrawables()[0];
        if (drawable != null) {
            // Mutates first so the tint changes only this view's copy, not the drawable state
            // shared by other users of the same resource.
            drawable.mutate();
            // 0x80FFFFFF with MULTIPLY keeps the icon's colors and halves its alpha.
            drawable.setColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY);
            view.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onEdMapCtx(View view) {
        if (busyFlag) {
            return;
        }

        Object tag = view.getTag();
        if (!(tag instanceof Puzzle)) {
            return;
        }

        final UserPuzzle puzzle = (UserPuzzle) tag;
        final View menuView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.menu_ed_map, null);
        setupMenuView(menuView);

        final Dialog menu = new Dialog(this);
        UDialog.configureDialog(menu, true);

        menu.setContentView(menuView);

        TextView btnEdit = (TextView) menuView.findViewById(R.id.edit);
        TextView btnRename = (TextView) menuView.findViewById(R.id.rename);
        // Flag 0x20 locks both editing and renaming; the menu items stay visible but greyed out
        // and get no listeners.
        if ((puzzle.getFlags() & 0x20) != 0) {
            disableMenuItem(this, btnEdit);
            disableMenuItem(this, btnRename);
        } else {
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    // Set before the activity starts so further long-press menus and item menus
                    // are ignored while the editor opens; nothing in this method clears it.
                    busyFlag = true;
                    Intent intent = new Intent(MapsActivity.this, GameActivity.class);
                    intent.putExtra("com.mimeno.jcross.edit_mode", true);
                    intent.putExtra("com.mimeno.jcross.cur_map", puzzle.getMapId());
                    selectedPuzzle = puzzle;
                    editCounter++;
                    startActivity(intent);
                }
            });

            btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    final String oldTitle = puzzle.getTitle();
                    final String oldAuthor = puzzle.getAuthor();
                    MapPropertiesDialog.show(MapsActivity.this, puzzle, null, new MapPropertiesDialog.Listener() {
                        @Override
                        public void onApply(int width, int height, int colors, String title, String author,
                                            int[] palette) {
                            // Saves and redraws only when the title or the author actually
                            // changed, so applying the dialog unchanged writes nothing.
                            if (!Util.equal(title, oldTitle) || !Util.equal(author, oldAuthor)) {
                                puzzle.setTitle(title);
                                puzzle.setAuthor(author);
                                MapStore.save(MapsActivity.this, puzzle);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }

        TextView btnPublish = (TextView) menuView.findViewById(R.id.publish);
        // Publishing is blocked when either bit 0x10 or bit 0x20 is set, so a puzzle locked for
        // editing can never be published either.
        if ((puzzle.getFlags() & 0x30) != 0) {
            disableMenuItem(this, btnPublish);
        } else {
            // holding the publish button for more than 10 seconds lifts the publish limit
            btnPublish.setOnTouchListener(new View.OnTouchListener() {
                long downTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && downTime != 0L
                            && System.currentTimeMillis() - downTime > 10000L) {
                        UApp.instance.setFlag("PUBLISH_LIMIT_SOLVED", true);
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still runs and the long hold ends in a normal publish.
                    return false;
                }
            });

            btnPublish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    Uploader.publish(MapsActivity.this, puzzle, getUploaderState(), new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, MapsActivity.this, commentsCache);
                }
            });
        }

        menuView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                Sharing.shareUserPuzzle(MapsActivity.this, puzzle);
            }
        });

        menuView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                UDialog dialog = new UDialog(MapsActivity.this);
                dialog.setTitle(getString(R.string.ask_delete_puzzle) + "\n" + puzzle.getDisplayTitle());
                dialog.addButton(R.string.Cancel, null);
                dialog.addButton(R.string.Ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The puzzle is deleted before it is taken out of the library and the list
                        // is rebuilt.
                        puzzle.delete();
                        UApp.instance.library.removeUserPuzzle(puzzle);
                        refreshList();
                    }
                });
                dialog.show(true);
            }
        });

        menu.show();
    }


    private void showNotApprovedMenu(final PuzzleEntry puzzle) {
        final View menuView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.menu_not_approved_map, null);
        setupMenuView(menuView);

        final Dialog menu = new Dialog(this);
        UDialog.configureDialog(menu, true);

        menu.setContentView(menuView);

        menuView.findViewById(R.id.solve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                openPuzzle(puzzle, false, true);
            }
        });

        menuView.findViewById(R.id.ratePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                showPreviewDialog(MapsActivity.this, puzzle, false, 0, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, null, true);
            }
        });

        // The complaint dialog only closes the menu on OK, so Cancel returns to the still-open
        // menu.
        menuView.findViewById(R.id.complain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UDialog dialog = new UDialog(MapsActivity.this);
                dialog.setTitle(UApp.formatText(getString(R.string.complain)));
                dialog.addButton(R.string.Cancel, null);
                dialog.addButton(R.string.Ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        // A complaint is sent as a rating of -1, and the puzzle is then hidden
                        // locally.
                        UApp.instance.library.rate(MapsActivity.this, puzzle, -1, 0, 0);
                        UApp.instance.library.hide(puzzle, MapsActivity.this);
                        refreshList();
                    }
                });
                dialog.show(true);
            }
        });


        menu.show();
    }

    private void reloadList(boolean local) {
        // Favorites are cleared before the reload so entries from the previous load do not survive
        // it.
        favoriteItems.clear();
        loadItems(true, null);
        fetchDeletedList(local);
    }

    /**
     * Fetches a deleted puzzle's preview and shows it read-only. An id of 0 means there is nothing
     * to fetch.
     */
    static void downloadPreview(final BaseActivity activity, final int id) {
        if (id == 0) {
            return;
        }

        final ArrayList<ServerRequest.Param> params = new ArrayList<>();
        Uploader.addCommonParams(params, false);
        params.add(new ServerRequest.Param("id", String.valueOf(id)));
        ServerRequest.send(UApp.apiUrl, params, null, null, false, new ServerRequest.Callback() {
            @Override
            public void onResult(ServerRequest request, int result, byte[] data, String hint) {
                Logger.debug("getdelimg, result: " + result + " " + hint);
                // Result 0 is success. Ignored result codes fail silently, and all others show a
                // message with clickable links.
                if (result == 0) {
                    DeletedEntry delEntry = new DeletedEntry();
                    delEntry.id = id;
                    delEntry.load(data);
                    showPreviewDialog(activity, delEntry, false, 0, false, null, null, false);
                } else if (!ServerRequest.isIgnoredResult(result)) {
                    Spannable spannable = ServerRequest.linkify(ServerRequest.getErrorMessage(activity, result, hint));
                    UDialog.createMessageDialog(activity, spannable).setTitleMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    /**
     * Shows a puzzle preview. In rating mode the dialog collects a rating or a complaint.
     * Otherwise it offers favorite, comments, share and fullscreen, and any touch the dialog gets
     * outside its views closes it.
     */
    static void showPreviewDialog(final BaseActivity activity, final Puzzle map,
                                  boolean allowEdit, final int highlight_id, boolean allowComments,
                                  final Runnable onChange,
                                  final Comments.Cache commentsCache, final boolean ratingMode) {

        final Bitmap tmpBitmap;
        // If the bitmap cannot be loaded or is null, no dialog is shown at all.
        try {
            tmpBitmap = map.loadBitmap(true);
        } catch (IOException e) {
            return;
        }
        if (tmpBitmap == null) {
            return;
        }

        final View layout = GameActivity.inflatePreview(activity,
                GameActivity.buildPreviewInfo(activity, null, map, true, false));

        final PixelImageView imgPreview = (PixelImageView) layout.findViewById(R.id.imgPreview);
        GameActivity.setupPreviewImage(activity, map, imgPreview);

        imgPreview.setImageBitmap(tmpBitmap);

        final Dialog dialog = new Dialog(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // In rating mode stray touches must not close the dialog, so a rating is not lost
                // by a tap outside.
                if (ratingMode) {
                    return super.onTouchEvent(event);
                } else {
                    dismiss();
                    return false;
                }
            }
        };

        final AtomicBoolean complainFlag = new AtomicBoolean(false);
        if (ratingMode) {
            layout.findViewById(R.id.ratingHolder).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.rating2Holder).setVisibility(View.GONE);
            layout.findViewById(R.id.scoreLineHolder).setVisibility(View.GONE);

            layout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ratingMode) {
                        // -1 stands for a complaint. A rating of 0 means nothing was chosen, and
                        // then nothing is sent.
                        int mark = -1;
                        final RatingBar bar = (RatingBar) layout.findViewById(R.id.rating1);

                        if (!complainFlag.get()) {
                            mark = bar.getRating();
                        }

                        if (mark != 0) {
                            UApp.instance.library.rate(activity, (PuzzleEntry) map, mark, 0, 0);
                            // Only a complaint hides the puzzle and triggers onChange. A plain
                            // rating leaves the list as it is.
                            if (mark == -1) {
                                UApp.instance.library.hide(map, activity);
                                if (onChange != null) {
                                    onChange.run();
                                }
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
            GameActivity.setupRating(layout, complainFlag);
        } else {
            // Unpublished puzzles get neither favorites nor comments, whatever the caller asked
            // for.
            if (!map.isPublished()) {
                allowComments = allowEdit = false;
            }

            // toolbar buttons
            if (allowEdit) {
                ImageView imgFav = (ImageView) layout.findViewById(R.id.btnFav);
                if (UApp.instance.library.favorites.contains(map)) {
                    imgFav.setImageResource(R.drawable.ic_heart_on);
                }

                imgFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isFav = UApp.instance.library.favorites.contains(map);
                        if (isFav) {
                            UApp.instance.library.favorites.remove(map, true, true);
                        } else {
                            UApp.instance.library.addFavorite(map, activity);
                        }

                        // The icon follows the state flipped locally instead of reading the
                        // favorites again after the change.
                        isFav = !isFav;
                        ((ImageView) v).setImageResource(isFav ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
                        if (onChange != null) {
                            onChange.run();
                        }
                    }
                });
                imgFav.setVisibility(View.VISIBLE);
            }

            if (allowComments) {
                View btnComments = layout.findViewById(R.id.btnComments);
                btnComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Comments.show(activity, map, false, true, null, null, highlight_id, commentsCache, null);
                    }
                });
                btnComments.setVisibility(View.VISIBLE);

                // With comments but no edit rights, the favorite button is hidden explicitly.
                if (!allowEdit) {
                    layout.findViewById(R.id.btnFav).setVisibility(View.GONE);
                }
            }

            View btnShare = layout.findViewById(R.id.btnShare);
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.sharePicture(activity, map, tmpBitmap);
                }
            });
        }

        View.OnClickListener fullscreenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameActivity.showFullscreen(activity, map, tmpBitmap);
                // In rating mode the preview stays open under the fullscreen view so rating can
                // continue. Otherwise it is closed 200 ms after fullscreen starts.
                if (!ratingMode) {
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 200L);
                }
            }
        };

        if (!ratingMode) {
            layout.findViewById(R.id.btnFullscreen).setOnClickListener(fullscreenListener);
        }
        imgPreview.setOnClickListener(fullscreenListener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        UDialog.configureDialog(dialog, true);

        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Item menus open only in folder mode, with editing enabled and no edit launch pending.
     */
    private void openMapMenu(final View currentView) {
        if (busyFlag || !editEnabled || !isFolderMode()) {
            return;
        }

        Object tag = currentView.getTag();
        if (tag == null || !(tag instanceof PuzzleEntry)) {
            return;
        }

        final PuzzleEntry puzzle = (PuzzleEntry) tag;

        showItemMenu(this, puzzle, currentView, 0, false, new DataCallback() {
            @Override
            public void onData(byte[] bytes) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void clearList(boolean refresh) {
        // A redraw is needed only if multi-select was on, since otherwise no item was shown as
        // selected. The selection set is cleared either way.
        if (!multiSelect) {
            refresh = false;
        }
        multiSelect = false;

        selectedItems.clear();

        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    interface DataCallback {
        void onData(byte[] data);
    }

    public static abstract class ResultCallback {
        public abstract void onResult(Object result, boolean local, ArrayList<Integer> data);
    }

    /**
     * Capitalizes the first letter when text of at least 3 characters is inserted into an
     * otherwise empty field. For example pasting "cat" into an empty field gives "Cat", while
     * typing one letter at a time is never changed.
     */
    private static class CapitalizeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Length the field keeps outside the range being replaced. It is nonzero when other
            // text remains, and then the input passes through unchanged.
            int curSym = dest.length() - (dend - dstart);
            if (curSym != 0) return null;

            if (end - start < 3) return null; //only for words of 3+ characters

            char nextChar = source.charAt(start);
            if (Character.isUpperCase(nextChar)) {
                return null;
            }

            StringBuilder builder = new StringBuilder();

            builder.append(Character.toUpperCase(nextChar));
            for (int i = start + 1; i < end; i++) {
                builder.append(source.charAt(i));
            }

            // Spans of styled input are copied onto the rebuilt text so styling is not dropped.
            if (source instanceof Spanned) {
                Spanned spanned = (Spanned) source;
                SpannableString sp = new SpannableString(builder);
                TextUtils.copySpansFrom(spanned, start, builder.length(), null, sp, 0);
                return sp;
            } else {
                return builder;
            }
        }
    }

    private static class NameComparator2 extends BaseItemComparator {

        @Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

        @Override
        public int compareItems(Puzzle p1, Puzzle p2) {
            String s1 = p1.getDisplayTitle();
            String s2 = p2.getDisplayTitle();
            boolean noTitle1 = TextUtils.isEmpty(s1);
            boolean noTitle2 = TextUtils.isEmpty(s2);

            // Untitled items go after titled ones when direction is 1 and before them when it is
            // -1. Two untitled items compare equal.
            if (noTitle1 || noTitle2) return (noTitle1 && noTitle2 ? 0 : (noTitle1 ? 1 : -1)) * direction;

            int result = s1.compareToIgnoreCase(s2);
            // Titles equal ignoring case fall back to the shared tie-break.
            if (result == 0) {
                return compareWithDirection(p1, p2, direction);
            }

            return result * direction;
        }
    }

    private static class RatingComparator2 extends BaseItemComparator {

        @Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

        @Override
        public int compareItems(Puzzle p1, Puzzle p2) {
            float s1 = p1.getUserRating();
            float s2 = p2.getUserRating();

            // Exact ties fall back to the shared tie-break so the order stays stable.
            if (s1 == s2) {
                return compareWithDirection(p1, p2, direction);
            }

            // With direction 1 the higher value comes first. For example 4.5 sorts before 3.0, and
            // direction -1 reverses this.
            return s1 < s2 ? direction : -direction;
        }
    }

    private static class RatingComparator extends BaseItemComparator {
        @Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

        @Override
        public int compareItems(Puzzle p1, Puzzle p2) {
            float s1 = p1.getRating();
            float s2 = p2.getRating();

            if (s1 == s2) {
                return compareWithDirection(p1, p2, direction);
            }

            return s1 < s2 ? direction : -direction;
        }
    }

    private static class DifficultyComparator extends BaseItemComparator {
        @Override
        public int compare(Object pair1, Object pair2) {
            return compareItems((Puzzle) pair1, (Puzzle) pair2);
        }

        @Override
        public int compareItems(Puzzle p1, Puzzle p2) {
            float s1 = p1.getDifficulty();
            float s2 = p2.getDifficulty();

            if (s1 == s2) {
                return compareWithDirection(p1, p2, direction);
            }

            return s1 < s2 ? direction : -direction;
        }
    }

    /**
     * Carries a batched flag along with the server callback.
     */
    private static class FlaggedCallback extends ServerRequest.Callback {
        boolean batched;

        FlaggedCallback(boolean batched) {
            this.batched = batched;
        }
    }

    /**
     * Builds an inline map reference. For example id 123 by author "Ann" gives "[#123:Ann]", or
     * "[#123]" when cool is set.
     */
    static String buildMapTag(PuzzleEntry puzzle, boolean cool) {
        String str = "[#" + puzzle.getId();
        if (!cool) {
            str += ":" + puzzle.getAuthor();
        }
        return str + "]";
    }

    static class ItemViewHolder {
        View actionHolder;
        View badgeRow;
        View ratingDivider;

        View badgeView;
        View badgeView2;
        View bottomBar;

        ImageView thumbImage;
        ImageView previewImage;
        TextView titleText;
        TextView authorText;

        TextView sizeText;
        TextView sizeText2;

        PixelImageView thumbnail;
        PixelImageView preview;
        ImageView statusIcon;

        View topBar;
        View leftPanel;
        View rightPanel;
        View actionRow;

        ProgrBar progressBar;

        TextView nameText;
        TextView subtitleText;
        View divider;
        View container;

        LinearLayout infoLayout;
        LinearLayout ratingLayout;

        ImageView statusIcon2;
        ImageView lockIcon;
        View header;
        View footer;

        View rowDivider;
        View menuButton;
        ImageView arrowIcon;

        RatingBar ratingBar;
        RatingBar qualityBar;
        RatingBar difficultyBar;

        int colorIndex;
        boolean expanded;

        /**
         * Volatile so a change to the bound item or the busy flag made on one thread is seen by
         * others reading the holder.
         */
        volatile Puzzle boundItem;
        volatile boolean busy;
        boolean selected;
        int position;
    }
}
