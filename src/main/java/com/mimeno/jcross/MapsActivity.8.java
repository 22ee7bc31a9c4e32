package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.JCross.FilterSettings;
import com.mimeno.jcross.JCross.Puzzle;
import com.mimeno.jcross.JCross.PuzzleEntry;
import com.mimeno.jcross.JCross.PuzzleGroup;
import com.mimeno.util.Util;
import com.mimeno.views.NumberPickerSpinner;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.SimpleSpinner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

    public static String lastMessage;

    private String stateText;
    private TextView infoView;
    private View overlayView;

    private ArrayList<PuzzleEntry> mapList   = new ArrayList<>();
    private int currentMode = 21;
    private int listMode    = 21;
    private int selectedIndex = -1;
    private boolean animating = false;

    ImageView imageView;

    private HashMap<Puzzle, Integer> indexByItem = new HashMap<>();

    private boolean     filterActive    = false;

    private ArrayList<Puzzle> favoriteItems = new ArrayList<>();

    private PuzzleGroup currentGroup;

    private boolean showTags;

    // ---------------------

    static class ItemViewHolder {
        ImageView  statusIcon;
        ImageView  arrowIcon;
        TextView   countText;
        View       topBar;
        View       bottomBar;
        View       leftPanel;
        View       rightPanel;
        View       menuButton;
        /**
         * These two fields are volatile so that a write made on one thread is seen by reads on
         * another.
         */
        volatile
        Puzzle     boundItem;
        volatile boolean busy;
        int        position;
        boolean    selected;
        boolean    expanded;
        TextView   qualityText;
        View       container;
        int        colorIndex;
        TextView   nameText;
        View       header;
        PixelImageView thumbnail;
        PixelImageView preview;
        ImageView  thumbImage;
        View       footer;
        View       actionRow;
        TextView   titleText;
        ProgrBar   progressBar;
        View       ratingDivider;
        View       rowDivider;
        LinearLayout ratingLayout;
        ImageView  statusIcon2;
        ImageView  lockIcon;
        View       divider;
        View       badgeRow;
        LinearLayout infoLayout;
        View       extraRow;
        View       sidePanel;
        RatingBar  ratingBar;
        RatingBar  qualityBar;
        RatingBar  difficultyBar;
        TextView   sizeText;
        TextView   authorText;
        View       actionPanel;
        ImageView  actionIcon;
    }


    /**
     * Reports the result of a picker. When ok is false the caller ignores values, and values may
     * be null or empty.
     */
    abstract public static class ResultCallback {
        abstract public void onResult(Object callerData, boolean ok, ArrayList<Integer> values);
    }


    /**
     * Rewrites an insertion only when it would become the field's whole content, is at least 3
     * characters long and starts lower case. Pasting "abc" into an empty field gives "Abc".
     * Returning null keeps the edit as typed.
     */
    private static class CapitalizeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // leave input unchanged if the field keeps other text
            if (dest.length() - (dend - dstart) != 0)
                return null;

            if (end - start < 3)
                return null;

            char c = source.charAt(start);
            if (Character.isUpperCase(c))
                return null;

            // Set first letter to upper case
            StringBuilder sb = new StringBuilder();
            sb.append(Character.toUpperCase(c));

            // keep rest of characters (unchanged)
            for (int i = start+1; i < end; i++)
                sb.append(source.charAt(i));


            // Styled input keeps its spans so the result replaces the source without losing
            // formatting.
            if (source instanceof Spanned) {
                SpannableString spContent = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, spContent, 0);
                return spContent;
            } else
                return sb;
        }
    }

    private static class NameComparator extends BaseItemComparator {

        private NameComparator() {
            super();
        }

        @Override
        public int compare(Object i1, Object i2) {
            return compareItems((Puzzle)i1, (Puzzle)i2);
        }

        /**
         * Unnamed items sort after named ones and flip with direction. Equal names, ignoring case,
         * fall back to compareWithDirection for a stable order.
         */
        @Override
        public int compareItems(Puzzle i1, Puzzle i2) {
            String s1 = i1.getName();
            String s2 = i2.getName();
            boolean hasName1 = !TextUtils.isEmpty(s1);
            boolean hasName2 = !TextUtils.isEmpty(s2);
            if (!hasName1 || !hasName2) {
                // items without a name go after named ones
                return (!hasName1 && !hasName2? 0 : !hasName1? 1 : -1) * direction;
            }
            int c = s1.compareToIgnoreCase(s2);
            if (c == 0)
                return compareWithDirection(i1, i2, direction);
            return c*direction;
        }
    }

    private static class RatingComparator extends BaseItemComparator {

        private RatingComparator() {
            super();
        }

        @Override
        public int compare(Object i1, Object i2) {
            return compareItems((Puzzle)i1, (Puzzle)i2);
        }

        /**
         * With direction 1 the higher rating sorts first, since a1 < a2 returns a positive value.
         * Ties fall back to compareWithDirection.
         */
        @Override
        public int compareItems(Puzzle i1, Puzzle i2) {
            float a1 = i1.getRating();
            float a2 = i2.getRating();
            if (a1 == a2)
                return compareWithDirection(i1, i2, direction);
            return (a1 < a2? direction : -direction);
        }
    }

    private static class DifficultyComparator extends BaseItemComparator {

        private DifficultyComparator() {
            super();
        }

        @Override
        public int compare(Object i1, Object i2) {
            return compareItems((Puzzle)i1, (Puzzle)i2);
        }

        /**
         * Same ordering as RatingComparator, applied to difficulty.
         */
        @Override
        public int compareItems(Puzzle i1, Puzzle i2) {
            float a1 = i1.getDifficulty();
            float a2 = i2.getDifficulty();
            if (a1 == a2)
                return compareWithDirection(i1, i2, direction);
            return (a1 < a2? direction : -direction);
        }
    }

    static private class CountComparator implements Comparator {

        @Override
        public int compare(Object i1, Object i2) {
            return compareItems((NamedValue)i1, (NamedValue)i2);
        }

        /**
         * Sorts by weight, heaviest first. Equal weights compare as 0, so their order is left to
         * the sort.
         */
        public int compareItems(NamedValue i1, NamedValue i2) {
            if (i1.weight == i2.weight) return 0;
            return (i1.weight < i2.weight? 1 : -1);
        }
    }

    private static class NamedValue {
        NamedValue(String name) {
            label = name;
        }
        String label;
        double weight;
    }

    private static class MatchParams {
        MatchParams(float _weight, int _len1, int _len2) {
            weight = _weight;
            count  = _len1;
            count2 = _len2;
        }
        float weight;
        int count;
        int count2;
    }

    private static class MapEntry {
        int     id;
        int     categoryIndex;
        int     flags;
        String  title;
        String  author;
    }

    interface DataCallback {
        void onData(byte[] data);
    }

    /**
     * Builds and shows the filter dialog for the current listMode. It loads the stored
     * FilterSettings, wires every control to the FilterHolder and applies the result through
     * switchMode.
     */
    private void showFilterDialog() {

        final boolean green = listMode == 2;

        final View rootDlg = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_filter, null);

        final View.OnClickListener tagPickerListener;

        final EditText          nameField = (EditText)rootDlg.findViewById(R.id.editName);
        final EditText          authorField = (EditText)rootDlg.findViewById(R.id.editAuthor);

        final SimpleSpinner     sizePresetField = rootDlg.findViewById(R.id.spinnerSizePreset);
        final NumberPickerSpinner widthField    = (NumberPickerSpinner)rootDlg.findViewById(R.id.numWidth);
        final NumberPickerSpinner heightField   = (NumberPickerSpinner)rootDlg.findViewById(R.id.numHeight);

        final ImageView sidesField    = rootDlg.findViewById(R.id.chkSides);

        final View x5Field    = rootDlg.findViewById(R.id.chkX5);
        final View bwField    = rootDlg.findViewById(R.id.chkBlackWhite);
        final View colField   = rootDlg.findViewById(R.id.chkColored);
        final View lowField   = rootDlg.findViewById(R.id.chkLowRated);

        final View notloadedField = rootDlg.findViewById(R.id.chkNotLoaded);
        final View notstartedField = rootDlg.findViewById(R.id.chkNotStarted);
        final View startedField = rootDlg.findViewById(R.id.chkStarted);
        final View solvedField = rootDlg.findViewById(R.id.chkSolved);

        final View oxoNoneField   = rootDlg.findViewById(R.id.chkSL_NotMarked);
        final View oxoTrueField   = rootDlg.findViewById(R.id.chkSL_True);
        final View oxoColorFField = rootDlg.findViewById(R.id.chkSL_ColoringFew);
        final View oxoColorLField = rootDlg.findViewById(R.id.chkSL_ColoringLot);
        final View oxoVsymField   = rootDlg.findViewById(R.id.chkSL_Symmetry);
        final View oxoMosaicField = rootDlg.findViewById(R.id.chkSL_Mosaic);
        final View oxoContrField  = rootDlg.findViewById(R.id.chkSL_Contradict);
        final View oxoBackField   = rootDlg.findViewById(R.id.chkSL_Backtrack);

        final RatingBar rating1 = (RatingBar)rootDlg.findViewById(R.id.rating1);
        final RatingBar rating2 = (RatingBar)rootDlg.findViewById(R.id.rating2);
        final RatingBar rating3 = (RatingBar)rootDlg.findViewById(R.id.rating3);

        final TextView range1Text = (TextView)rootDlg.findViewById(R.id.txtR1range);
        final TextView range2Text = (TextView)rootDlg.findViewById(R.id.txtR2range);
        final TextView range3Text = (TextView)rootDlg.findViewById(R.id.txtR3range);

        final View incTagsBtn = rootDlg.findViewById(R.id.btnTagsInclude);
        final View excTagsBtn = rootDlg.findViewById(R.id.btnTagsExclude);
        final View addTagBtn = rootDlg.findViewById(R.id.btnAddTag);
        final TextView[] tagFields = {rootDlg.findViewById(R.id.tag1), rootDlg.findViewById(R.id.tag2), rootDlg.findViewById(R.id.tag3), rootDlg.findViewById(R.id.tag4),
                rootDlg.findViewById(R.id.tag5), rootDlg.findViewById(R.id.tag6)};

        // prepare rating range labels

        Rect rect = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(range1Text.getTextSize());
        // Measures the widest expected label text, "≥4.0" for the one-sided ratings and "4.0-5.0"
        // for the range, with a 5 px margin. This keeps the label widths fixed while the ratings
        // are dragged.
        textPaint.getTextBounds("\u22654.0", 0, 4, rect);

        range1Text.setMinWidth(rect.width()+5);
        range3Text.setMinWidth(rect.width()+5);

        textPaint.getTextBounds("4.0-5.0", 0, 7, rect);
        range2Text.setMinWidth(rect.width()+5);

        // prepare size presets

        sizePresetField.setArray(getResources().getStringArray(R.array.sizePresets_list));

        // Both dimensions are limited to 5..80 cells.
        widthField.setRange(5, 80);
        heightField.setRange(5, 80);

        // Holds the settings being edited and the copy taken on opening. It moves values between
        // the settings and the dialog's views.
        class FilterHolder {
            FilterSettings settings;
            FilterSettings original;

            boolean sidesAny;

            boolean saved;

            public void updateSidesIcon() {
                sidesField.setImageResource(sidesAny? R.drawable.ic_sides_any : R.drawable.ic_sides_both);
            }

            /**
             * init is true only on the first load. The delete button reloads with default settings
             * and init false.
             */
            public void load(boolean init, FilterSettings s) {
                settings = s;
                // The original is copied only on the first load, so a reset through the delete
                // button is still compared against the filter the dialog opened with.
                if (init) {
                    original = new FilterSettings();
                    original.copyFrom(s);
                }
                // fill in fields
                nameField.setText("");
                if (!TextUtils.isEmpty(settings.name))
                    nameField.append(settings.name);

                authorField.setText("");
                if (!TextUtils.isEmpty(settings.author))
                    authorField.append(settings.author);

                widthField.setValue(settings.width);
                heightField.setValue(settings.height);
                selectSpinnerItem(sizePresetField, settings.width, settings.height);

                // Bit 8 selects "any side"; when it is clear, "both sides" is shown.
                sidesAny = (settings.flags & 8) != 0;
                updateSidesIcon();

                x5Field.setSelected((settings.flags & 0x100000) != 0);
                bwField.setSelected((settings.flags & 1) != 0);
                colField.setSelected((settings.flags & 2) != 0);
                lowField.setSelected((settings.flags & 0x10) != 0);

                notloadedField.setSelected((settings.flags & 0x80) != 0);
                notstartedField.setSelected((settings.flags & 0x100) != 0);
                startedField.setSelected((settings.flags & 0x200) != 0);
                solvedField.setSelected((settings.flags & 0x40) != 0);

                // These checks are inverted to match save(): a cleared bit means the option is
                // selected.
                oxoNoneField.setSelected((settings.flags & 0x1000) == 0);
                oxoTrueField.setSelected((settings.flags & 0x2000) == 0);

                oxoColorFField.setSelected((settings.flags & 0x4000) == 0);
                oxoColorLField.setSelected((settings.flags & 0x8000) == 0);
                oxoVsymField.setSelected((settings.flags & 0x10000) == 0);
                oxoMosaicField.setSelected((settings.flags & 0x80000) == 0);
                oxoContrField.setSelected((settings.flags & 0x20000) == 0);
                oxoBackField.setSelected((settings.flags & 0x40000) == 0);

                rating1.setRatingLowX10(settings.rating1Low);
                rating2.setRatingLowX10(settings.rating2Low);
                rating2.setRatingHiX10(settings.rating2High);
                rating3.setRatingLowX10(settings.rating3Low);

                setRatingLabel(range1Text, rating1, false);
                setRatingLabel(range2Text, rating2, true);
                setRatingLabel(range3Text, rating3, false);

                incTagsBtn.setSelected((settings.flags & 0x200000) != 0);
                excTagsBtn.setSelected((settings.flags & 0x200000) == 0);

                bindTagViews(settings.tags, rootDlg, tagFields, addTagBtn);
            }

            /**
             * force is true for apply and pin and false on a plain dismiss. Flags are rebuilt from
             * zero, so every bit comes only from the current state of the views.
             */
            public void save(boolean force) {
                String name = nameField.getText().toString().trim();
                String author = authorField.getText().toString().trim();

                if (force || Util.isEmpty(name))
                    settings.name = name;
                if (force || Util.isEmpty(author))
                    settings.author = author;

                settings.width = widthField.getValue();
                settings.height = heightField.getValue();

                settings.flags = 0;
                if (sidesAny)
                    settings.flags |= 8;

                if (x5Field.isSelected())
                    settings.flags |= 0x100000;

                if (bwField.isSelected())
                    settings.flags |= 1;
                if (colField.isSelected())
                    settings.flags |= 2;
                if (lowField.isSelected())
                    settings.flags |= 0x10;

                if (notloadedField.isSelected())
                    settings.flags |= 0x80;
                if (notstartedField.isSelected())
                    settings.flags |= 0x100;
                if (startedField.isSelected())
                    settings.flags |= 0x200;
                if (solvedField.isSelected())
                    settings.flags |= 0x40;

                // These bits are inverted: a set bit means the option is switched off. A flags
                // value of 0 therefore selects every option in this group, and load() reads them
                // back with == 0.
                if (!oxoNoneField.isSelected())
                    settings.flags |= 0x1000;
                if (!oxoTrueField.isSelected())
                    settings.flags |= 0x2000;

                if (!oxoColorFField.isSelected())
                    settings.flags |= 0x4000;
                if (!oxoColorLField.isSelected())
                    settings.flags |= 0x8000;
                if (!oxoVsymField.isSelected())
                    settings.flags |= 0x10000;
                if (!oxoMosaicField.isSelected())
                    settings.flags |= 0x80000;
                if (!oxoContrField.isSelected())
                    settings.flags |= 0x20000;
                if (!oxoBackField.isSelected())
                    settings.flags |= 0x40000;

                // Bit 0x200000 set means the tags are included; cleared means they are excluded.
                // The two buttons are kept mutually exclusive.
                if (incTagsBtn.isSelected())
                    settings.flags |= 0x200000;

                settings.rating1Low = rating1.getRatingLowX10();
                settings.rating2Low = rating2.getRatingLowX10();
                settings.rating2High = rating2.getRatingHiX10();
                settings.rating3Low = rating3.getRatingLowX10();

                // The green list (listMode 2) keeps its own stored filter apart from the other
                // lists.
                UApp.instance.putString(green? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", settings.toString());
                // Marks the settings as stored, so the dismiss listener does not save them a
                // second time.
                saved = true;
            }

        }

        final FilterHolder holder = new FilterHolder();
        holder.load(true, new FilterSettings(UApp.instance.getString(green? "FILTER_SETTINGS_GREEN" : "FILTER_SETTINGS", (String) null)));


        rating1.setOnChangingListener(new Runnable() {
            @Override
            public void run() {
                setRatingLabel(range1Text, rating1, false);
            }
        });

        rating2.setOnChangingListener(new Runnable() {
            @Override
            public void run() {
                setRatingLabel(range2Text, rating2, true);
            }
        });

        rating3.setOnChangingListener(new Runnable() {
            @Override
            public void run() {
                setRatingLabel(range3Text, rating3, false);
            }
        });

        incTagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incTagsBtn.setSelected(true);
                excTagsBtn.setSelected(false);
            }
        });
        excTagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incTagsBtn.setSelected(false);
                excTagsBtn.setSelected(true);
            }
        });

        tagPickerListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String intagsInitial = holder.settings.tags == null? "" : holder.settings.tags;
                showTagPicker(MapsActivity.this, false, intagsInitial, true, null, new ResultCallback() {
                    @Override
                    public void onResult(Object callerData, boolean ok, ArrayList<Integer> tagIndices) {
                        if (!ok)
                            return;

                        // Tags are stored as one char per category, id + 32, sorted by index and
                        // cut at 6 to match the six tag slots. For example, id 5 becomes char code
                        // 37.
                        holder.settings.tags = "";
                        if (tagIndices != null && !tagIndices.isEmpty()) {
                            Collections.sort(tagIndices);
                            for (int i = 0; i < tagIndices.size(); i++) {
                                int id = JCross.Category[tagIndices.get(i)].id;
                                holder.settings.tags += (char)(id +32);
                                if (holder.settings.tags.length() >= 6)
                                    break;
                            }
                        }

                        bindTagViews(holder.settings.tags, rootDlg, tagFields, addTagBtn);
                    }
                });

            }
        };

        addTagBtn.setOnClickListener(tagPickerListener);

        for (int i = 0; i < 6; i++) {
            final int slot = i;
            tagFields[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.settings.tags == null)
                        return;
                    // Clicking a filled slot removes that tag and shifts later tags left. Empty
                    // slots beyond the string length do nothing.
                    if (slot < holder.settings.tags.length()) {
                        holder.settings.tags = holder.settings.tags.substring(0, slot) + holder.settings.tags.substring(slot + 1);
                        bindTagViews(holder.settings.tags, rootDlg, tagFields, addTagBtn);
                    }
                }
            });
        }

        sidesField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.sidesAny = !holder.sidesAny;
                holder.updateSidesIcon();
            }
        });

        View.OnClickListener groupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v == bwField || v == colField) {
                    // at least one of the group stays selected
                    if (!bwField.isSelected() && !colField.isSelected()) {
                        if (v == bwField)
                            colField.setSelected(true);
                        else
                            bwField.setSelected(true);
                    }
                } else if (v == notstartedField || v == startedField || v == solvedField) {
                    if (!notstartedField.isSelected() && !startedField.isSelected() && !solvedField.isSelected()) {
                        if (v == notstartedField)
                            startedField.setSelected(true);
                        else
                            notstartedField.setSelected(true);
                    }

                }
            }
        };
        View.OnClickListener simpleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        };

        // x5, low rated and not loaded share this listener but belong to no group, so for them it
        // is a plain toggle.
        x5Field.setOnClickListener(groupListener);
        bwField.setOnClickListener(groupListener);
        colField.setOnClickListener(groupListener);
        lowField.setOnClickListener(groupListener);

        notloadedField.setOnClickListener(groupListener);

        notstartedField.setOnClickListener(groupListener);
        startedField.setOnClickListener(groupListener);
        solvedField.setOnClickListener(groupListener);

        oxoNoneField.setOnClickListener(simpleListener);
        oxoTrueField.setOnClickListener(simpleListener);

        oxoColorFField.setOnClickListener(simpleListener);
        oxoColorLField.setOnClickListener(simpleListener);
        oxoVsymField.setOnClickListener(simpleListener);
        oxoMosaicField.setOnClickListener(simpleListener);
        oxoContrField.setOnClickListener(simpleListener);
        oxoBackField.setOnClickListener(simpleListener);

        // Visibility depends on listMode: mode 18 has no author field, and some lists hide the
        // black-white/colored pair.
        if (listMode == 18)
            rootDlg.findViewById(R.id.authorHolder).setVisibility(View.GONE);

        if (listMode == 0 || listMode == 1 || isListScreen()
                || listMode == 17 && JCross.Category[selectedIndex].group != -1) {
            bwField.setVisibility(View.GONE);
            colField.setVisibility(View.GONE);
        }
        // Low rated stays visible only in the listed modes and is hidden everywhere else.
        if ((isInfoListScreen() && listMode != 3) || isSortTargetList()
                || listMode == 17 && JCross.Category[selectedIndex].hasTags
                || listMode == 18 || listMode == 19 || listMode == 9 || listMode == 10 || listMode == 2) {
            ; // keep Low rated visible
        } else {
            lowField.setVisibility(View.GONE);
        }

        // Lists 9 and 10 offer no progress-state filter.
        if (listMode == 9 || listMode == 10) {
            notstartedField.setVisibility(View.GONE);
            startedField.setVisibility(View.GONE);
            solvedField.setVisibility(View.GONE);
        }

        // The SL options are hidden for categories that have sections, and the tag options for
        // category index 31 and above.
        if (listMode == 17 && JCross.Category[selectedIndex].sectionCount != 0)
            rootDlg.findViewById(R.id.SLholder).setVisibility(View.GONE);
        if (listMode == 17 && selectedIndex >= 31)
            rootDlg.findViewById(R.id.tagsAllowed).setVisibility(View.GONE);

        rootDlg.findViewById(R.id.btnResetName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameField.setText("");
            }
        });

        rootDlg.findViewById(R.id.btnResetAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorField.setText("");
            }
        });

        AdapterView.OnItemSelectedListener engageSizePresets = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // item 0 is not a preset
                if (position >= 1 && position-1 < SizePresets.points.length) {
                    Util.Point point = SizePresets.points[position-1];
                    widthField.setValue(point.x);
                    heightField.setValue(point.y);
                }
            }
        };

        sizePresetField.setOnItemSelectedListener(engageSizePresets);

        widthField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Keeps width <= height: a larger width raises the height to match. For example,
                // width 20 with height 15 sets height to 20.
                int width = widthField.getValue();
                int height = heightField.getValue();
                if (height < width)
                    heightField.setValue(width);
                selectSpinnerItem(sizePresetField, width, height);
            }
        });

        heightField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Keeps width <= height from this side: a smaller height lowers the width to
                // match.
                int width = widthField.getValue();
                int height = heightField.getValue();
                if (width > height)
                    widthField.setValue(height);
                selectSpinnerItem(sizePresetField, width, height);
            }
        });

        final UDialog dialog = new UDialog(this);

        dialog.setContent(rootDlg, 1, true);

        dialog.addButton(R.drawable.ic_help_blk, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String txt = getString(R.string.guide_filter);

                SpannableStringBuilder ssb = new SpannableStringBuilder(txt);

                UDialog.applyFormatting(MapsActivity.this, ssb);
                UDialog.showText(MapsActivity.this, ssb, null, false, true, false, 0, false, R.dimen.dlg_ext_w, true);
            }
        });

        dialog.addButton(R.drawable.ic_delete_blk, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.load(false, new FilterSettings());
            }
        });
        if (canShowResults()) {
            dialog.addButton(R.drawable.ic_pin_blk, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pinning saves everything and keeps the filter active across lists only while
                    // it differs from the default. The flag is persisted and the current list is
                    // reloaded.
                    holder.save(true);
                    filterActive = !holder.settings.isDefault();
                    UApp.instance.putBoolean("FILTER_PINNED", filterActive);
                    switchMode(listMode);
                }
            });
        }

        final Runnable applyHandler = new Runnable() {
            @Override
            public void run() {
                holder.save(true);

                if (green) {
                    if (holder.settings.sameAs(holder.original))
                        switchMode(2);
                } else {
                    // A filter reset to the default can no longer stay pinned, so the pin is
                    // dropped and persisted.
                    if (filterActive && holder.settings.isDefault()) {
                        filterActive = false;
                        UApp.instance.putBoolean("FILTER_PINNED", filterActive);
                    }

                    // A name or author, an unpinned filter, or a list that cannot be searched
                    // sends the user to mode 13. Otherwise the current list is reloaded with the
                    // pinned filter.
                    if (!Util.isEmpty(holder.settings.name) || !Util.isEmpty(holder.settings.author) || !filterActive || !canSearch()) {
                        switchMode(13);
                    } else {
                        switchMode(listMode);
                    }
                }
            }
        };

        dialog.addButton(R.drawable.ic_play_black, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHandler.run();
            }
        });

        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs only when the dialog closes without apply or pin, because save() sets
                // saved. After the editor's Go action, which applies and then dismisses, this does
                // nothing.
                if (!holder.saved) {
                    holder.save(false);
                    if (green) {
                        if (holder.settings.sameAs(holder.original))
                            switchMode(2);
                    } else {
                        // A default filter clears a pinned one and refreshes the list if results
                        // can be shown. A changed non-default filter refreshes only when it is
                        // pinned and the list can be searched.
                        if (holder.settings.isDefault()) {
                            if (filterActive) {
                                filterActive = false;
                                UApp.instance.putBoolean("FILTER_PINNED", filterActive);
                                if (canShowResults())
                                    switchMode(listMode);
                            }
                        } else {
                            if (holder.settings.changedFrom(holder.original)) {
                                if (filterActive && canSearch())
                                    switchMode(listMode);
                            }
                        }
                    }
                }
            }
        });

        final TextView.OnEditorActionListener editorDoneListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the keyboard applies the filter and closes the dialog. Returning false
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    applyHandler.run();
                    dialog.dismiss();
                }
                return false;
            }
        };

        nameField.setOnEditorActionListener(editorDoneListener);
        authorField.setOnEditorActionListener(editorDoneListener);

        dialog.show(true);
    }
}
