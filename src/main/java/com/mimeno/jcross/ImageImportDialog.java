/*
 * Runs a modal dialog for creating or editing a puzzle: title, author, size, two-color or colored
 * mode, and an optional picture chosen in another app. Static fields hold the open dialog, its
 * view and any imported bitmap, so the picker result can reach the dialog after the activity hands
 * it to onActivityResult. launchFilePicker starts the picker with request code 10018, and
 * onActivityResult passes the returned Uri to loadImportedImage, which checks the image, fixes
 * size and mode, and locks those controls. The OK button sends every value to the ImportListener,
 * and dismissing the dialog clears the shared state and recycles the bitmap.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.gfx.Logger;
import com.mimeno.util.Util;
import com.mimeno.views.NumberPickerSpinner;
import naming.FileNameGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class ImageImportDialog {
    /**
     * Receives the confirmed values. The pixels are null when no image was imported; otherwise
     * they are the imported ARGB pixels or the result of BoardModel.Board.bitmapToBits.
     */
    public static interface ImportListener {
        void onImportConfirmed(int mode, int width, int height,
                               String puzzleTitle, String author, boolean showChars, int[] pixels);
    }

    /**
     * Caps an EditText's length and allows only ASCII letters, digits and a fixed set of
     * punctuation, plus any char at or above 128 when allowUnicode is set.
     */
    public static class MaxLengthInputFilter implements InputFilter {
        int maxLength;
        boolean allowUnicode;

        public MaxLengthInputFilter(int maxLength, boolean allowUnicode) {
            this.maxLength = maxLength;
            this.allowUnicode = allowUnicode;
        }

        /**
         * Follows the InputFilter contract: returning null accepts the source unchanged, and any
         * other return value replaces the inserted text.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Room left after the replaced range is removed. For example, with maxLength 40, a
            // 38-char field and "abc" typed at the end, keep is 2, so only "ab" is passed on.
            int keep = maxLength - (dest.length() - (dend - dstart));
            if (keep <= 0) {
                // The field is already full, so the insertion is rejected as a whole.
                return "";
            }
            boolean allValid = true;
            if (end - start > keep) {
                end = start + keep;
                allValid = false;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);

                if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9'
                        || " _-+&?!():,.'\"".indexOf(ch) > -1 || allowUnicode && ch >= 128) {
                    sb.append(ch);
                } else {
                    allValid = false;
                }
            }

            // Nothing was cut or dropped, so null lets the framework keep the original text and
            // its spans.
            if (allValid) {
                return null;
            }

            // Returns a Spanned when the source was one, so styling on the kept characters is not
            // lost.
            if (source instanceof Spanned) {
                SpannableString ss = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned) source,
                        start, sb.length(), null, ss, 0);
                return ss;
            } else {
                return sb;
            }
        }
    }

    /**
     * hasPixels is true when importedPixels came from loadImportedImage. colored is the mode that
     * loadImportedImage worked out. syncSize and syncSuppressed drive width-to-height copying in a
     * new puzzle.
     */
    private static boolean hasPixels, colored, syncSize, syncSuppressed;
    /**
     * Shared with the dismiss listener and both result paths. Any holder recycles it before
     * replacing it or letting it go.
     */
    private static Bitmap importedBitmap;
    private static int[]  importedPixels;
    /**
     * Null when no dialog is open, and the result handlers then ignore picker results.
     */
    private static View dialogView;
    private static DialogUtil dialog;

    /**
     * Accepted MIME types. The hint text shows their subtypes, and loadImportedImage checks
     * decoded images against this list.
     */
    private static String[] mimeTypes = new String[]{"image/png", "image/bmp", "image/gif"};

    /**
     * mapLoader null means a new puzzle, which gets a 15x15 default, size syncing and the image
     * import button. Otherwise the fields are filled from the loaded puzzle, and board, when
     * given, supplies the size, color mode and fit-size button.
     */
    public static void showImportDialog(final Activity activity, final MapRegistry.MapLoader mapLoader, final BoardModel.Board board,
                                        final ImportListener listener) {

        final String uiLanguage = UApp.instance.getLanguageForUi();
        final boolean isEnglish = Util.equalsOrBothEmpty(uiLanguage, "en");

        final DialogUtil dl = new DialogUtil(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dv = inflater.inflate(LayoutIds.import_dialog, null);
        BaseAdActivity.enableSoundFxReqByPref(dv);

        // A bitmap left over from an earlier dialog is released before this dialog takes over the
        // static state.
        if (importedBitmap != null) {
            importedBitmap.recycle();
            importedBitmap = null;
            importedPixels = null;
        }

        dialogView = dv;
        dialog = dl;

        // A new dialog starts with height following width until the user changes the height by
        // hand.
        syncSize = true;
        syncSuppressed = false;

        final EditText et_puzzleTitle = (EditText) dv.findViewById(ViewIds.et_title);
        final EditText et_picAuthor = (EditText) dv.findViewById(ViewIds.et_author);
        // The title allows non-ASCII characters but the author field does not. The OK handler
        // applies the same 40-char limit and the same character rules again through sanitize.
        et_puzzleTitle.setFilters(new InputFilter[]{new MaxLengthInputFilter(40, true)});
        et_picAuthor.setFilters(new InputFilter[]{new MaxLengthInputFilter(40, false)});
        UApp.setScaledHint(et_picAuthor, 0.85f);
        final CheckBox cb_showChars = (CheckBox) dv.findViewById(ViewIds.cb_show_chars);
        // The show-chars checkbox only matters for non-English UIs, because in English the title
        // is always treated as the English title.
        cb_showChars.setVisibility(isEnglish ? View.GONE : View.VISIBLE);

        final NumberPickerSpinner np_Width = (NumberPickerSpinner) dv.findViewById(ViewIds.np_width);
        final NumberPickerSpinner np_Height = (NumberPickerSpinner) dv.findViewById(ViewIds.np_height);
        final View color_a = dv.findViewById(ViewIds.color_a);
        final View color_b = dv.findViewById(ViewIds.color_b);
        final View bt_Color_a = dv.findViewById(ViewIds.bt_color_a);
        final View bt_Color_b = dv.findViewById(ViewIds.bt_color_b);

        // Both pickers allow 5 to 80, the same 80 limit that loadImportedImage enforces for
        // images.
        np_Width.setRange(5, 80);
        np_Height.setRange(5, 80);

        // This local shadows the static field of the same name. It only sets the starting color
        // selection from the board.
        boolean colored = false;
        if (mapLoader == null) {
            // Defaults are set before the listeners are attached.
            np_Width.setValue(15);
            np_Height.setValue(15);

            np_Width.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> a, View view, int pos, long id) {
                    // Marks the height change as coming from code, so the height listener, if it
                    // fires for it, clears the flag instead of ending the sync.
                    if (syncSize) {
                        syncSuppressed = true;
                        np_Height.setValue(np_Width.getValue());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> a) {
                }
            });
            np_Height.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> a, View view, int pos, long id) {
                    // Any height change not made by the width listener turns syncing off for good
                    // in this dialog.
                    if (syncSuppressed) {
                        syncSuppressed = false;
                    } else {
                        syncSize = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> a) {
                }
            });

            View queBt = dv.findViewById(ViewIds.bt_import_image);
            queBt.setVisibility(View.VISIBLE);
            queBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The guide dialog shows until loadImportedImage succeeds and sets this
                    // preference.
                    if (UApp.instance.getBooleanPref("IMPORT_GUIDE_SHOWN", false)) {
                        launchFilePicker(activity);
                    } else {
                        String tt = buildFormatHint(activity, false) + "\n";
                        tt += buildSizeHint(activity) + "\n";
                        tt += BoardModel.limitMessage(true);

                        DialogUtil dlg = new DialogUtil(activity);
                        dlg.setTitleRes(StringIds2.import_image);
                        dlg.setMessage(tt);
                        dlg.setMessageGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        dlg.addButtonRes(StringIds2.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchFilePicker(activity);
                            }
                        });
                        dlg.show(true);
                    }
                }
            });

        } else {
            // current game title and author
            cb_showChars.setChecked((mapLoader.flags & 0x800000) != 0);

            // Without a board there is no size or color to edit, so those sections are hidden.
            if (board == null) {
                dv.findViewById(ViewIds.size_section).setVisibility(View.GONE);
                dv.findViewById(ViewIds.color_section).setVisibility(View.GONE);
            } else {
                colored = board.colored;
                np_Width.setValue(board.width);
                np_Height.setValue(board.height);

                // Offers to shrink the size to the drawn content.
                View overrideBt = dv.findViewById(ViewIds.bt_fit_size);
                overrideBt.setVisibility(View.VISIBLE);
                overrideBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // calculate puzzle size based on current puzzle bounding rect
                        Rect bounds = board.boundingRect();
                        // The code treats the rect's fields as empty margins on each side. For
                        // example, width 20 with left 3 and right 4 gives 13, and the result is
                        // never below 5. A null rect restores the board's full size.
                        if (bounds != null) {
                            // new puzzle size based on actual puzzle bits
                            int newWidth = Math.max(board.width - bounds.left - bounds.right, 5);
                            int newHeight = Math.max(board.height - bounds.top - bounds.bottom, 5);
                            np_Width.setValue(newWidth);
                            np_Height.setValue(newHeight);
                        } else {
                            np_Width.setValue(board.width);
                            np_Height.setValue(board.height);
                        }
                    }
                });
            }

            String gameTitle = mapLoader.getTitle();
            String picAuthor = mapLoader.getAuthor();

            // Only non-empty values are filled in, and the cursor goes to the end of each one.
            if (!TextUtils.isEmpty(gameTitle)) {
                et_puzzleTitle.setText(gameTitle);
                et_puzzleTitle.setSelection(et_puzzleTitle.getText().length());
            }
            if (!TextUtils.isEmpty(picAuthor)) {
                et_picAuthor.setText(picAuthor);
                et_picAuthor.setSelection(et_picAuthor.getText().length());
            }
        }

        // Updates the title hint and swaps the title and author fields
        final LinearLayout ll1 = (LinearLayout) dv.findViewById(ViewIds.ll_first_field);
        // Rows that the title and author fields are moved between. The title starts in ll1.
        final LinearLayout ll2 = (LinearLayout) dv.findViewById(ViewIds.ll_second_field);

        // Shows the title hint for the current mode and, in English mode, swaps the fields so the
        // author comes first. applied starts false, which matches the layout as inflated.
        final Runnable refresh = new Runnable() {
            boolean applied;

            void update(boolean author) {
                String word;
                // In English mode the hint asks for an English title. Otherwise it names the UI
                // language, as in "[de]" for a German UI.
                if (author) {
                    word = activity.getString(StringIds2.hint_title_english);
                } else {
                    word = activity.getString(StringIds2.hint_title);
                    if (!isEnglish) {
                        word += " [" + uiLanguage + "]";
                    }
                }

                word += UApp.formatSuffix(activity.getString(StringIds2.hint_suffix), true);
                et_puzzleTitle.setHint(word);
                UApp.setScaledHint(et_puzzleTitle, 0.85f);

                // The hint is always refreshed, but the fields are only moved when the mode
                // actually changes.
                if (applied == author) {
                    return;
                }

                // Each field is removed from its current parent before being added to the other
                // row, because a view can have only one parent.
                applied = author;
                ((ViewGroup) et_puzzleTitle.getParent()).removeView(et_puzzleTitle);
                ((ViewGroup) et_picAuthor.getParent()).removeView(et_picAuthor);
                if (author) {
                    ll1.addView(et_picAuthor, 0);
                    ll2.addView(et_puzzleTitle, 0);
                } else {
                    ll1.addView(et_puzzleTitle, 0);
                    ll2.addView(et_picAuthor, 0);
                }
                // Title lookup and author generation only show when the title is the
                // native-language one.
                dv.findViewById(ViewIds.bt_lookup_title).setVisibility(author ? View.GONE : View.VISIBLE);
                dv.findViewById(ViewIds.bt_generate_author).setVisibility(author ? View.GONE : View.VISIBLE);
            }

            @Override
            public void run() {
                // English mode applies either in an English UI or when the checkbox is ticked.
                update(isEnglish || cb_showChars.isChecked());
            }
        };

        // Sets the hints and layout for the starting checkbox state.
        refresh.run();

        if (!isEnglish) {
            cb_showChars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The title field's meaning changes with the checkbox, as its hint shows, so
                    // its text is cleared before refresh applies the new layout.
                    et_puzzleTitle.setText("");
                    refresh.run();
                }
            });
        }

        // color_a is the two-color choice and color_b the colored one. The OK handler reads
        // color_b's selected state as mode 1.
        color_a.setSelected(!colored);
        color_b.setSelected(colored);

        View.OnClickListener colorBtListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons act as a radio pair, so exactly one color view stays selected.
                boolean selectedColor = v == bt_Color_b;
                color_a.setSelected(!selectedColor);
                color_b.setSelected(selectedColor);
            }
        };

        bt_Color_a.setOnClickListener(colorBtListener);
        bt_Color_b.setOnClickListener(colorBtListener);

        dv.findViewById(ViewIds.bt_lookup_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialogs.openTextLookup(activity, et_puzzleTitle.getText().toString(), true);
            }
        });

        dv.findViewById(ViewIds.bt_generate_author).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing for a blank title. Otherwise it replaces the author field with a
                // name built from the title by FileNameGenerator.
                String tt = et_puzzleTitle.getText().toString().trim();
                if (Util.isEmptyString(tt)) {
                    return;
                }
                String fileName = FileNameGenerator.generate(UApp.instance.assetStore, tt);
                et_picAuthor.setText(fileName);
                et_picAuthor.setSelection(et_picAuthor.getText().length());
            }
        });

        dl.addContentView(dv, 1, true);

        // Cancel
        dl.addButtonRes(StringIds2.cancel, null);

        // OK Button
        dl.addButtonRes(StringIds2.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a listener, OK just closes the dialog.
                if (listener != null) {
                    // If text entry field length exceeds 40, truncate and trim it

                    String title = et_puzzleTitle.getText().toString().trim();
                    String author = et_picAuthor.getText().toString().trim();

                    // The title is trimmed again after cutting, so a cut at a space leaves no
                    // trailing blank. The author's cut is trimmed by sanitize below.
                    if (title.length() > 40) {
                        title = title.substring(0, 40).trim();
                    }
                    if (author.length() > 40) {
                        author = author.substring(0, 40);
                    }
                    title = sanitize(title, true);
                    author = sanitize(author, false);

                    // An author identical to the title is dropped. This also covers both being
                    // empty.
                    if (author.equals(title)) {
                        author = "";
                    }

                    boolean showChars = cb_showChars.isChecked();

                    int mode = color_b.isSelected() ? 1 : 0;
                    int w = np_Width.getValue();
                    int h = np_Height.getValue();
                    int[] pixels = null;

                    // If a picture came from loadImportedImage, its checked pixels, size and mode
                    // override the controls, which were disabled then. A bitmap from the 10017
                    // path is instead converted at the chosen size and mode.
                    if (importedBitmap != null) {
                        if (hasPixels) {
                            // This reads the static colored set by loadImportedImage, not the
                            // local variable of the same name.
                            mode = ImageImportDialog.colored ? 1 : 0;
                            w = importedBitmap.getWidth();
                            h = importedBitmap.getHeight();
                            pixels = importedPixels;
                        } else {
                            pixels = BoardModel.Board.bitmapToBits(importedBitmap, w, h, mode == 1, 2);
                        }
                    }

                    listener.onImportConfirmed(mode, w, h, title, author, showChars, pixels);
                }
            }
        });

        // Releases the shared state so later picker results are ignored.
        dl.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (ImageImportDialog.dialog != null) {
                    ImageImportDialog.dialog = null;
                }
                if (dialogView != null) {
                    // The ImageView is cleared before the bitmap is recycled, because drawing a
                    // recycled bitmap fails.
                    ImageView picture = (ImageView) dialogView.findViewById(ViewIds.iv_picture);
                    picture.setImageBitmap(null);
                    dialogView = null;
                }
                if (importedBitmap != null) {
                    importedBitmap.recycle();
                    importedBitmap = null;
                    importedPixels = null;
                }
            }
        });

        dl.show(true);
    }

    public static void showImportFailed(Context context) {
        UApp.showToast(context, "Import failed, please try other app to pick image", true);
    }

    /**
     * Returns the part after the first slash, so "image/png" becomes "png". Strings without a
     * slash come back unchanged.
     */
    private static String afterSlash(String str) {
        int pos = str.indexOf('/');
        if (pos == -1) {
            return str;
        }
        return str.substring(pos + 1);
    }

    /**
     * Keeps the same characters as MaxLengthInputFilter and trims the result. Null input returns
     * null.
     */
    public static String sanitize(String s, boolean unicodeOK) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            if (ch >= 'A' && ch <= 'Z' ||
                    ch >= 'a' && ch <= 'z' ||
                    ch >= '0' && ch <= '9' ||
                    " _-+&?!():,.'\"".indexOf(ch) > -1 ||
                    unicodeOK && ch >= 128) {
                sb.append(ch);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Builds a label followed by "png, bmp, gif" from mimeTypes. The separator after the colon is
     * a newline or a space.
     */
    private static String buildFormatHint(Context context, boolean addCrLfEveryItem) {
        String tt = context.getString(StringIds2.supported_formats) + ":" + (addCrLfEveryItem ? "\n" : " ");
        for (int i = 0; i < mimeTypes.length; i++) {
            if (i > 0) {
                tt += ", ";
            }
            tt += afterSlash(mimeTypes[i]);
        }
        return tt;
    }

    private static String buildSizeHint(Context context) {
        // The text is fixed to match the 80-pixel limit that loadImportedImage checks.
        return context.getString(StringIds2.max_size) + ": 80x80";
    }

    private static File getTempImageFile(Activity activity) {
        // Temporary file read by the 10017 result path, which deletes it afterwards.
        return new File(activity.getExternalCacheDir(), "tmp_import.png");
    }

    /**
     * Does nothing if the dialog is already closed. Each rejection shows a message dialog and
     * leaves the earlier import untouched, and any exception shows its message.
     */
    private static void loadImportedImage(Context context, Uri imageUri) {
        if (dialogView == null) {
            return;
        }

        try {
            InputStream is = context.getContentResolver().openInputStream(imageUri);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // Full ARGB, no scaling and no dithering, so the decoded pixels keep their exact
            // colors for the color count.
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            o.inDither = false;
            o.inSampleSize = 1;
            o.inScaled = false;

            // The first pass reads only size and MIME type. The stream is closed here and opened
            // again below, because decoding uses it up.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            is.close();

            Logger.log("mime: " + o.outMimeType);
            if (o.outWidth <= 0 || o.outHeight <= 0) {
                DialogUtil.createWithText(context, buildFormatHint(context, true));
                return;
            }
            // A null MIME type skips this check, so only size limits apply to such images.
            if (o.outMimeType != null) {
                boolean compatible = false;
                for (String s : mimeTypes) {
                    if (Util.equalsOrBothEmpty(s, o.outMimeType)) {
                        compatible = true;
                        break;
                    }
                }
                if (!compatible) {
                    DialogUtil.createWithText(context, buildFormatHint(context, true));
                    return;
                }
            }

            // Too-large images are rejected before the full decode allocates memory.
            if (o.outWidth > 80 || o.outHeight > 80) {
                DialogUtil.createWithText(context, buildSizeHint(context));
                return;
            }

            is = context.getContentResolver().openInputStream(imageUri);

            o.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, o);
            is.close();

            if (bitmap == null) {
                DialogUtil.createWithText(context, context.getString(StringIds2.image_decode_failed));
                return;
            }

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int sz = w * h;
            Logger.log("imp sz: " + w + " " + h);

            // The decoded size is checked again, since the bounds pass could differ from the real
            // decode.
            if (w <= 0 || h <= 0 || w > 80 || h > 80) {
                bitmap.recycle();
                DialogUtil.createWithText(context, buildSizeHint(context));
                return;
            }

            int[] pix = new int[sz];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);

            TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
            // Fills map with the image's distinct colors as keys. The return value is only passed
            // on to BoardModel.checkPuzzle.
            int maxA = BoardModel.countColors(pix, map, false, false, false);

            boolean txWhite = false;

            // Colors close to white are turned into pure white
            for (Iterator<Map.Entry<Integer, Integer>> i = map.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<Integer, Integer> me = i.next();
                int r = me.getKey();

                // A color counts as near white when red, green and blue are each at least 240,
                // whatever its alpha. Its pixels become -1, which is opaque white (0xFFFFFFFF).
                if ((r >>> 16 & 255) >= 240 &&
                        (r >>> 8 & 255) >= 240 &&
                        (r & 255) >= 240) {
                    for (int j = 0; j < sz; j++) {
                        if (pix[j] == r) {
                            pix[j] = -1;
                        }
                    }
                    // Iterator.remove keeps the loop valid while the map is being changed.
                    i.remove();
                    txWhite = true;
                }
            }

            if (txWhite) {
                // All near-whites are merged into a single white entry.
                map.put(-1, 0);
            }

            // An image with one color left, such as an all-white picture, has nothing to solve.
            if (map.size() <= 1) {
                DialogUtil.createWithText(context, BoardModel.limitMessage(true));
                return;
            }

            // Two-color mode only applies when exactly white plus one other color remain. For
            // example, {white, red} gives two-color, while {red, blue} or {white, red, blue} gives
            // colored.
            boolean isColored = map.size() != 2 || !txWhite;
            ImageImportDialog.colored = isColored;

            if (isColored) {
                BoardModel.checkPuzzle(map, maxA, true, false, false, true);
            } else {
                // Two-color image: the remaining color becomes opaque black
                int first = map.firstKey();
                for (int j = 0; j < sz; j++) {
                    if (pix[j] == first) {
                        pix[j] = 0xFF000000;
                    }
                }
                map.remove(first);
                map.put(0xFF000000, 0);
            }

            NumberPickerSpinner np_Width = (NumberPickerSpinner) dialogView.findViewById(ViewIds.np_width);
            NumberPickerSpinner np_Height = (NumberPickerSpinner) dialogView.findViewById(ViewIds.np_height);
            View color_a = dialogView.findViewById(ViewIds.color_a);
            View color_b = dialogView.findViewById(ViewIds.color_b);
            View bt_Color_a = dialogView.findViewById(ViewIds.bt_color_a);
            View bt_Color_b = dialogView.findViewById(ViewIds.bt_color_b);

            // syncSize is cleared first, so setting the width cannot copy it onto the height.
            syncSize = false;
            np_Width.setValue(w);
            np_Height.setValue(h);
            color_a.setSelected(!isColored);
            color_b.setSelected(isColored);
            // Size and mode now come from the image, so these controls are locked. The OK handler
            // uses the image values instead.
            np_Width.setEnabled(false);
            np_Height.setEnabled(false);
            color_a.setEnabled(false);
            color_b.setEnabled(false);
            bt_Color_a.setEnabled(false);
            bt_Color_b.setEnabled(false);

            importedBitmap = bitmap;
            importedPixels = pix;
            // Marks importedPixels as ready, so the OK handler skips bitmapToBits.
            hasPixels = true;

            ImageView picture = (ImageView) dialogView.findViewById(ViewIds.iv_picture);
            picture.setImageBitmap(bitmap);
            picture.setVisibility(View.VISIBLE);

            UApp.instance.putBooleanPref("IMPORT_GUIDE_SHOWN", true);
        } catch (Exception e) {
            DialogUtil.createWithText(context, e.getMessage());
        }
    }

    /**
     * Decodes from file when it is non-null and from uri otherwise. The result fits inside
     * maxWidth x maxHeight and keeps the aspect ratio. Null is returned for unreadable input or an
     * I/O error.
     */
    public static Bitmap decodeScaledBitmap(File file, Context context, Uri uri, int maxWidth, int maxHeight) {

        maxWidth = Math.max(1, maxWidth);
        maxHeight = Math.max(1, maxHeight);

        try {

            InputStream is = file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(uri);

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, o);
            is.close();

            if (o.outWidth <= 0 || o.outHeight <= 0) {
                return null;
            }

            // Tightens one of the limits to the image's aspect ratio. For a 1000x500 image with
            // 256x256, desiredWidth is 512, which is not below 256, so maxHeight becomes 128. A
            // 500x1000 image gives maxWidth 128 instead.
            int desiredWidth = (int) (maxHeight * (float) o.outWidth / o.outHeight);

            if (maxWidth > desiredWidth) {
                maxWidth = desiredWidth;
            } else {
                maxHeight = (int) (maxWidth * (float) o.outHeight / o.outWidth);
            }

            int scale = 1;

            // Doubles the sample size while halving again would still stay at or above both
            // limits. For 1000x500 against 256x128, scale stops at 2, which decodes to 500x250.
            while (maxWidth <= o.outWidth / scale / 2 &&
                    maxHeight <= o.outHeight / scale / 2) {
                scale *= 2;
            }

            is = file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(uri);

            o.inJustDecodeBounds = false;
            o.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, o);
            is.close();

            if (bitmap == null) {
                return null;
            }

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Whatever sampling leaves over the limit is scaled down exactly, for example 500x250
            // to 256x128.
            if (w > maxWidth || h > maxHeight) {
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,
                        maxWidth, maxHeight, true);
                bitmap.recycle();
                bitmap = newBitmap;
            }

            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    // Returns true if activity result was handled
    public static boolean onActivityResult(Activity activity,
                                           int requestCode, int resultCode, Intent intent) {

        // Reads the temporary image file. Decoding happens only while a dialog is open, but the
        // file is deleted in either case. A missing file shows the failure toast.
        if (requestCode == 10017) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    File imageFile = getTempImageFile(activity);
                    if (imageFile.exists()) {
                        if (dialogView != null) {
                            Bitmap bitmap = decodeScaledBitmap(imageFile, null, null,
                                    256, 256);

                            if (bitmap != null) {
                                Logger.log("imp sz: " + bitmap.getWidth() + " " + bitmap.getHeight());
                                ImageImportDialog.importedBitmap = bitmap;
                                // Leaves pixel data unset, so the OK handler converts this bitmap
                                // at the chosen size and mode.
                                hasPixels = false;

                                ImageView picture = (ImageView) dialogView.findViewById(ViewIds.iv_picture);
                                picture.setImageBitmap(bitmap);
                                picture.setVisibility(View.VISIBLE);
                            }
                        }
                        imageFile.delete();
                    } else {
                        showImportFailed(activity);
                    }
                }
            }
            // Both known request codes count as handled, even when canceled or ignored.
            return true;
        }

        // Request code set by launchFilePicker.
        if (requestCode == 10018) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null && dialogView != null) {
                    Uri imageUri = intent.getData();
                    if (imageUri != null) {
                        Logger.log("import uri:" + imageUri);
                        loadImportedImage(activity, imageUri);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a chooser with request code 10018, so the result comes back through onActivityResult.
     */
    private static void launchFilePicker(Activity activity) {
        // open file picker
        Intent filePicker = new Intent(Intent.ACTION_GET_CONTENT);

        // Any openable file may be picked, so the real format check happens in loadImportedImage.
        filePicker.setType("*/*");
        filePicker.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(
                    Intent.createChooser(filePicker, activity.getString(StringIds2.import_image)),
                    10018);
        } catch (ActivityNotFoundException ex) {

            filePicker.setType("image/*");

            try {
                activity.startActivityForResult(
                        Intent.createChooser(filePicker, activity.getString(StringIds2.import_image)),
                        10018);
            } catch (ActivityNotFoundException ex2) {
                DialogUtil.createWithText(activity, "Please install a File Manager");
            }
        }

    }

}
