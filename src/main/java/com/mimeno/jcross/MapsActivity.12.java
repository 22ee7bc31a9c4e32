package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mimeno.jcross.PuzzleData.Catalog;
import com.mimeno.jcross.PuzzleData.Puzzle;
import com.mimeno.jcross.PuzzleData.PuzzleEntry;
import com.mimeno.jcross.PuzzleData.PuzzleGroup;
import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.Comparator;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {
    private static boolean dataChanged;
    public static String lastMessage;
    private boolean refreshPending;
    private boolean paused;
    private boolean multiSelect;
    private String filterText;
    private View contentView;
    private boolean searchOpen;
    ImageView listModeIcon;
    private PuzzleGroup currentGroup;
    private boolean editMode;
    private boolean showTags;
    private int listMode = 21;

    static class ItemViewHolder {
        ImageView arrowIcon;
        ImageView previewImage;
        TextView nameText;
        View container;
        View leftPanel;
        View rightPanel;
        View bottomBar;
        View divider;
        volatile Puzzle boundItem;
        volatile boolean busy;
        int colorIndex;
        boolean selected;
        boolean expanded;
        TextView authorText;
        View actionHolder;
        int position;
        TextView subtitleText;
        View menuButton;
        PixelImageView thumbnail;
        PixelImageView preview;
        ImageView statusIcon;
        View footer;
        View topBar;
        TextView sizeText;
        ProgrBar progressBar;
        View header;
        View badgeRow;
        LinearLayout infoLayout;
        ImageView statusIcon2;
        ImageView lockIcon;
        View rowDivider;
        View badgeView;
        LinearLayout ratingLayout;
        View badgeView2;
        View ratingDivider;
        RatingBar ratingBar;
        RatingBar difficultyBar;
        RatingBar qualityBar;
        TextView sizeText2;
        TextView countText;
        View actionRow;
        ImageView thumbImage;
    }

    private static class MapEntry {
        int id;
        int flags;
        int categoryIndex;
        String title;
        String author;
    }

    interface DataCallback {
        void onData(byte[] data);
    }

    // Capitalizes the first letter when the whole text is replaced at once (e.g. on paste).
    private static class CapitalizeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Act only when the edit leaves nothing of the old text, so that the new text becomes
            // the whole field. Typing into existing text is never altered.
            if (dest.length() - (dend - dstart) != 0) {
                // Returning null tells the EditText to accept the source as it is.
                return null;
            }
            // Inserts shorter than 3 characters are kept as typed, so single keystrokes are never
            // capitalized.
            if (end - start < 3) {
                return null;
            }
            char first = source.charAt(start);
            if (Character.isUpperCase(first)) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(Character.toUpperCase(first));
            for (int pos = start + 1; pos < end; pos++) {
                builder.append(source.charAt(pos));
            }
            if (source instanceof Spanned) {
                SpannableString string = new SpannableString(builder);
                // The builder has the same length as the source range, so spans from start..end
                // land at 0..length in the new string.
                TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, string, 0);
                return string;
            }
            return builder;
        }
    }

    private static class TitleComparator extends BaseItemComparator {
        private TitleComparator() {
            super();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((Puzzle) obj1, (Puzzle) obj2);
        }

        @Override
        public int compareItems(Puzzle first, Puzzle second) {
            String title1 = first.getDisplayName();
            String title2 = second.getDisplayName();
            boolean empty1 = TextUtils.isEmpty(title1);
            boolean empty2 = TextUtils.isEmpty(title2);
            if (!empty1 && !empty2) {
                int result = title1.compareToIgnoreCase(title2);
                if (result == 0) {
                    return compareDefault(first, second, direction);
                }
                return result * direction;
            }
            // items without a title are placed after titled ones
            return (empty1 && empty2 ? 0 : empty1 ? 1 : -1) * direction;
        }
    }

    private static class DifficultyComparator extends BaseItemComparator {
        private DifficultyComparator() {
            super();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((Puzzle) obj1, (Puzzle) obj2);
        }

        @Override
        public int compareItems(Puzzle first, Puzzle second) {
            float value1 = first.getDifficulty();
            float value2 = second.getDifficulty();
            if (value1 == value2) {
                return compareDefault(first, second, direction);
            }
            // With a positive direction, a higher difficulty sorts first. Equal values fall
            // through to the default order.
            return value1 < value2 ? direction : -direction;
        }
    }

    private static class PopularityComparator extends BaseItemComparator {
        private PopularityComparator() {
            super();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((Puzzle) obj1, (Puzzle) obj2);
        }

        @Override
        public int compareItems(Puzzle first, Puzzle second) {
            float value1 = first.getPopularity();
            float value2 = second.getPopularity();
            if (value1 == value2) {
                return compareDefault(first, second, direction);
            }
            // With a positive direction, higher popularity sorts first.
            return value1 < value2 ? direction : -direction;
        }
    }

    private static class RatingComparator extends BaseItemComparator {
        private RatingComparator() {
            super();
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareItems((Puzzle) obj1, (Puzzle) obj2);
        }

        @Override
        public int compareItems(Puzzle first, Puzzle second) {
            float value1 = first.getRating();
            float value2 = second.getRating();
            if (value1 == value2) {
                return compareDefault(first, second, direction);
            }
            // With a positive direction, a higher rating sorts first.
            return value1 < value2 ? direction : -direction;
        }
    }

    // Orders by weight, highest first.
    private static class CountComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareScores((NamedValue) obj1, (NamedValue) obj2);
        }

        public int compareScores(NamedValue s1, NamedValue s2) {
            // Equal weights return 0 with no further tie-break.
            return s1.weight == s2.weight ? 0 : s1.weight < s2.weight ? 1 : -1;
        }
    }

    private static class NamedValue {
        double weight;
        String label;

        NamedValue(String label) {
            this.label = label;
        }
    }

    static void showRenameDialog(final BaseActivity activity, final PuzzleEntry puzzle, String title, final int action, final boolean reload, final DataCallback callback) {
        final String mapTitle;
        // With no title given, the stored English name is used to pre-fill the field.
        if (Util.isEmpty(title)) {
            mapTitle = puzzle.getEnglishName();
        } else {
            mapTitle = title;
        }

        final String origName = puzzle.getLocalName();
        final String origLang = puzzle.getLanguage();

        final UDialog dlg = new UDialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dlg_adm_rename, null);
        styleDialogView(view);

        final EditText edNameEng = (EditText) view.findViewById(R.id.edNameEng);
        if (!TextUtils.isEmpty(mapTitle)) {
            edNameEng.append(mapTitle);
        }

        final EditText edNameLoc = (EditText) view.findViewById(R.id.edNameLocal);
        if (!TextUtils.isEmpty(origName)) {
            edNameLoc.append(origName);
        }

        final EditText edLang = (EditText) view.findViewById(R.id.edLang);
        if (!TextUtils.isEmpty(origLang)) {
            edLang.append(origLang);
        } else {
            final TextView btnPutLang = (TextView) view.findViewById(R.id.btnPutLang);

            // The button stays visible but disabled until the server's language answer arrives.
            btnPutLang.setText("<-");
            btnPutLang.setEnabled(false);
            btnPutLang.setClickable(false);
            btnPutLang.setVisibility(View.VISIBLE);

            // ask the server for the detected language of the puzzle
            final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
            RequestHelper.addCommonParams(params, false);
            params.add(new ApiClient.RequestParam("id", puzzle.getId()));
            params.add(new ApiClient.RequestParam("op", "gl"));

            ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                @Override
                public void onResult(ApiClient api, int error, byte[] data, String msg) {
                    // A valid answer is exactly 2 bytes. An empty body means no language was
                    // found. Any other length is reported as error 1300.
                    if (error == 0 && data.length != 2) {
                        if (data.length == 0) {
                            btnPutLang.setText("--");
                            return;
                        }
                        error = 1300;
                    }
                    if (error == 0) {
                        // The leading "" forces string concatenation; without it the two chars
                        // would be added as numbers.
                        final String lang = "" + (char) data[0] + (char) data[1];
                        btnPutLang.setText("<- " + lang);
                        btnPutLang.setEnabled(true);
                        btnPutLang.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edLang.setText(lang);
                            }
                        });
                    } else {
                        btnPutLang.setText("err: " + error);
                    }
                }
            };

            ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
        }

        // The filter is installed after the field is pre-filled, so the initial title is not
        // capitalized.
        edNameEng.setFilters(new InputFilter[] {new CapitalizeFilter()});

        view.findViewById(R.id.btnResetNameEng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edNameEng.setText("");
            }
        });
        view.findViewById(R.id.btnResetNameLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edNameLoc.setText("");
            }
        });

        view.findViewById(R.id.btnTranslateEng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsDialog.translate(activity, edNameEng.getText().toString(), false);
            }
        });
        view.findViewById(R.id.btnTranslateLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsDialog.translate(activity, edNameLoc.getText().toString(), true);
            }
        });

        view.findViewById(R.id.btnSwap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp1 = edNameEng.getText().toString().trim();
                String temp2 = edNameLoc.getText().toString().trim();
                // Clearing first makes the append a whole-text replacement, so CapitalizeFilter
                // capitalizes the swapped-in name when it has 3 or more characters.
                edNameEng.setText("");
                edNameEng.append(temp2);
                edNameLoc.setText("");
                edNameLoc.append(temp1);
            }
        });

        final CheckBox chkMarkComment = (CheckBox) view.findViewById(R.id.chkMarkComment);
        // The mark-comment option only exists when an action is given. Its initial state comes
        // from reload.
        chkMarkComment.setVisibility((action == 0) ? View.GONE : View.VISIBLE);
        chkMarkComment.setChecked(reload);

        dlg.setContentView(view, 1, false);

        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredName =    edNameEng.getText().toString().trim();
                String enteredNameLoc = edNameLoc.getText().toString().trim();
                String enteredLang =    edLang.getText().toString().trim();

                // The language must be empty or exactly 2 characters.
                if (!TextUtils.isEmpty(enteredLang) && enteredLang.length() != 2) {
                    UDialog.createMessageDialog(activity, "invalid language");
                    return;
                }
                // Names are cut to 40 characters and then trimmed again. For example, a
                // 45-character name whose 40th character is a space ends up 39 long.
                if (enteredName.length() > 40) {
                    enteredName = enteredName.substring(0, 40).trim();
                }
                if (enteredNameLoc.length() > 40) {
                    enteredNameLoc = enteredNameLoc.substring(0, 40).trim();
                }

                if (!TextUtils.isEmpty(enteredNameLoc)) {
                    // Cleaning happens after truncation, so the cleaned local name may be shorter
                    // than 40.
                    enteredNameLoc = ImageLoader.cleanName(enteredNameLoc, true);
                }
                // The English name is validated only when non-empty. An empty one is treated below
                // as unchanged.
                if (!TextUtils.isEmpty(enteredName) && !Puzzle.isValidName(enteredName)) {
                    UDialog.createMessageDialog(activity, "invalid english name");
                    return;
                }

                // null means "unchanged, do not send"
                if (TextUtils.isEmpty(enteredName) || Util.areEqual(enteredName, puzzle.getEnglishName())) {
                    enteredName = null;
                }
                // The local name is dropped only if both the name and the language are unchanged.
                // A language-only edit still resends the local name.
                if (Util.areEqual(enteredNameLoc, puzzle.getLocalName()) && Util.areEqual(enteredLang, puzzle.getLanguage())) {
                    enteredNameLoc = null;
                }
                if (enteredName == null && enteredNameLoc == null) {
                    UDialog.createMessageDialog(activity, "nothing to change");
                    return;
                }

                // A cleared local name (empty, not null) is still sent, and its language is
                // dropped with it.
                if (enteredNameLoc != null && enteredNameLoc.length() == 0) {
                    enteredLang = null;
                } else if (TextUtils.isEmpty(enteredLang)) {
                    enteredLang = puzzle.getLanguage();
                }

                // the local name is sent as "lang/name" when a language is known
                final String sendComment;
                if (!TextUtils.isEmpty(enteredNameLoc) && !TextUtils.isEmpty(enteredLang)) {
                    // For example, language "de" and name "Haus" are sent as "de/Haus".
                    sendComment = enteredLang + "/" + enteredNameLoc;
                } else {
                    sendComment = enteredNameLoc;
                }

                final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
                RequestHelper.addCommonParams(params, false);
                params.add(new ApiClient.RequestParam("id", puzzle.getId()));
                if (action != 0) {
                    if (chkMarkComment.isChecked()) {
                        // "mc" is sent only when an action is set and the box is checked.
                        params.add(new ApiClient.RequestParam("mc", String.valueOf(action)));
                    }
                }
                params.add(new ApiClient.RequestParam("op", "r"));
                if (enteredName != null) {
                    params.add(new ApiClient.RequestParam("nm", enteredName));
                }
                if (sendComment != null) {
                    params.add(new ApiClient.RequestParam("nml", sendComment));
                }

                // Final copies are needed so the response callback can capture the values.
                final String _enteredName = enteredName;
                final String _enteredNameLoc = enteredNameLoc;
                final String _enteredLang = enteredLang;

                ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                    @Override
                    public void onResult(ApiClient api, int error, byte[] data, String msg) {
                        // Local fields are updated only after the server accepts the change. The
                        // language is set to null when the local name was cleared.
                        if (error == 0) {
                            if (_enteredName != null) {
                                puzzle.setEnglishName(_enteredName);
                            }
                            if (_enteredNameLoc != null) {
                                puzzle.setLocalName(_enteredNameLoc);
                                puzzle.setLanguage(_enteredLang);
                            }
                            if (callback != null) {
                                callback.onData(data);
                            }
                            // A static flag, so any later screen sees the change.
                            dataChanged = true;
                        }
                        // The result is shown for both success and failure.
                        MapsActivity.showServerResult(activity, error, msg);
                    }
                };

                ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
            }
        });

        dlg.show(true);
    }

    private static void showDeleteDialog(final BaseActivity activity, final PuzzleEntry puzzle, final MapsActivity mapsScreen, final DataCallback callback, final Puzzle duplicate) {
        // With a list screen, deletion needs multi-select on and between 1 and 20 selected items.
        // Without one, only the single given puzzle is deleted.
        if (mapsScreen != null && !mapsScreen.multiSelect) {
            return;
        }
        if (mapsScreen != null && mapsScreen.selectedItems.isEmpty()) {
            return;
        }
        if (mapsScreen != null && mapsScreen.selectedItems.size() > 20) {
            UDialog.createMessageDialog(activity, "Max items to delete at once: " + 20);
            return;
        }

        final UDialog dlg = new UDialog(activity);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dlg_adm_delete, null);
        styleDialogView(view);

        String title;
        if (mapsScreen != null) {
            title = "DELETE " + mapsScreen.selectedItems.size() + " PUZZLES?";
        } else {
            title = "DELETE PUZZLE?\n" + puzzle.getDisplayName();
        }

        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(title);

        final RadioGroup group = (RadioGroup) view.findViewById(R.id.rgReason);
        // The duplicate reason is preselected when a duplicate is passed, and its tag is put into
        // the extra text below.
        group.check(duplicate != null ? R.id.rDuplicate : R.id.rNotSet);

        final EditText edExtra = (EditText) view.findViewById(R.id.edExtraText);

        if (duplicate != null && duplicate instanceof PuzzleEntry) {
            edExtra.append(buildMapTag((PuzzleEntry) duplicate, false));
        }

        final CheckBox chkDelComments = (CheckBox) view.findViewById(R.id.chkDelComments);

        dlg.setContentView(view, 1, true);

        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
                RequestHelper.addCommonParams(params, false);
                params.add(new ApiClient.RequestParam("op", "d"));

                int i = 0;
                final ArrayList<PuzzleEntry> entries = new ArrayList<PuzzleEntry>();

                if (mapsScreen != null) {
                    // ids are sent as id, id2, id3, ...
                    for (Puzzle item : mapsScreen.selectedItems) {
                        // For example, three selected items are sent as id, id2 and id3.
                        params.add(new ApiClient.RequestParam("id" + ((i > 0) ? (i + 1) : ""), item.getId()));
                        ++i;
                        // Entries are copied before the selection is cleared, because the response
                        // handler needs them after clearList.
                        entries.add((PuzzleEntry) item);
                    }
                    // The selection is cleared as soon as OK is pressed, before the server
                    // answers. A failed request leaves it cleared.
                    mapsScreen.clearList(true);
                } else {
                    params.add(new ApiClient.RequestParam("id", puzzle.getId()));
                    entries.add(puzzle);
                }

                String reason = "";
                int rid = group.getCheckedRadioButtonId();
                // The reason is the chosen radio button's label. "Not set", or no match, leaves it
                // empty.
                if (rid != 0 && rid != R.id.rNotSet) {
                    RadioButton rb = (RadioButton) group.findViewById(rid);
                    if (rb != null) {
                        reason = rb.getText().toString();
                    }
                }

                // The extra text is appended after the label with one space, e.g. "Duplicate" + "
                // " + tag. Either part may be sent alone.
                String extra = edExtra.getText().toString().trim();
                if (!Util.isEmpty(extra)) {
                    if (!Util.isEmpty(reason)) {
                        reason += " ";
                    }
                    reason += extra;
                }
                if (!Util.isEmpty(reason)) {
                    // "umsg" is omitted when both the reason and the extra text are empty.
                    params.add(new ApiClient.RequestParam("umsg", reason));
                }
                if (chkDelComments.isChecked()) {
                    params.add(new ApiClient.RequestParam("delc", "1"));
                }

                ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                    @Override
                    public void onResult(ApiClient api, int error, byte[] data, String msg) {
                        if (error == 0) {
                            // Any exception during local removal is swallowed, so the refresh and
                            // the result message still happen. Entries after the failing one stay
                            // in the local catalog.
                            try {
                                Catalog catalog = UApp.AppState.selectedMap.getCatalog();

                                for (PuzzleEntry entry : entries) {
                                    // Boxing picks remove(Object), so the value is removed rather
                                    // than a position.
                                    catalog.ids.remove(Integer.valueOf(entry.index));

                                    catalog.entries.remove(entry);
                                    catalog.removeEntry(entry);
                                    // Favorites are updated here only in list mode 20.
                                    if (activity instanceof MapsActivity
                                            && ((MapsActivity) activity).listMode == 20) {
                                        ((MapsActivity) activity).favoriteItems.remove(entry);
                                    }
                                    dataChanged = true;
                                }
                            } catch (Exception e) {
                            }

                            // Dropping the cached list makes the next display rebuild it from the
                            // catalog.
                            UApp.AppState.cachedList = null;

                            if (activity instanceof MapsActivity) {
                                ((MapsActivity) activity).refreshList();
                            }
                            if (callback != null) {
                                callback.onData(data);
                            }
                        }
                        MapsActivity.showServerResult(activity, error, msg);
                    }
                };
                ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
            }
        });

        dlg.show(true);
    }

    private static void showResurrectDialog(final BaseActivity activity, final PuzzleEntry puzzle, final DataCallback callback) {
        final UDialog dlg = new UDialog(activity);
        dlg.setTitle("RESURRECT PUZZLE?\n" + puzzle.getDisplayName());
        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<ApiClient.RequestParam> params = new ArrayList<ApiClient.RequestParam>();
                RequestHelper.addCommonParams(params, false);

                params.add(new ApiClient.RequestParam("op", "resurrect"));
                params.add(new ApiClient.RequestParam("id", puzzle.getId()));

                ApiClient.BaseCallback responseHandler = new ApiClient.BaseCallback() {
                    @Override
                    public void onResult(ApiClient api, int error, byte[] data, String msg) {
                        if (error == 0) {
                            if (activity instanceof MapsActivity) {
                                MapsActivity mapsScreen = (MapsActivity) activity;
                                // On success the puzzle leaves the favorites list whatever the
                                // list mode, and the list is redrawn.
                                mapsScreen.favoriteItems.remove(puzzle);
                                mapsScreen.refreshList();
                            }
                            if (callback != null) {
                                callback.onData(data);
                            }
                        }
                        MapsActivity.showServerResult(activity, error, msg);
                    }
                };
                ApiClient.send(UApp.apiServer, params, null, null, false, responseHandler);
            }
        });
        dlg.show(true);
    }

    static void showServerResult(Context context, int error, String msg) {
        if (error == 0) {
            UApp.showToast(context, "Server: OK", false);
        } else {
            // Server error text is turned into link text. The movement method makes those links
            // clickable in the dialog title.
            UDialog.createMessageDialog(context, ApiClient.toLinkText(ApiClient.getErrorText(context, error, msg)))
                    .setTitleMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void showRemoveTagDialog(final BaseActivity activity, final PuzzleEntry puzzle, final MapsActivity mapsScreen,
                                            final int hcv, final Dialog questionDlg) {
        final UDialog dlg = new UDialog(activity);

        String title = "REMOVE TAG?\n" + getCategoryTitle(activity, PuzzleData.tagToCategory(hcv), true, false);
        title += "\nfrom:\n";
        // The title shows the selection count when a list screen is given, otherwise the single
        // puzzle's name.
        title += mapsScreen != null ? (String.valueOf(mapsScreen.selectedItems.size()) + " objects") : puzzle.getDisplayName();

        dlg.setTitle(title);

        dlg.addButton(R.string.Cancel, null);
        dlg.addButton(R.string.Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionDlg != null) {
                    // The calling question dialog is closed before the update is sent, so it does
                    // not stay open behind the result.
                    questionDlg.dismiss();
                }
                MapsActivity.sendTagUpdate(activity, puzzle, mapsScreen, 0, 0, false, 0, hcv);
            }
        });

        dlg.show(true);
    }
}
