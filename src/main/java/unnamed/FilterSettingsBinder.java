/*
 * Moves filter settings between a form of views and a FilterSettings object in both directions.
 * bindSettings must run first, because it sets the settings field that saveSettings writes into.
 * It fills the text fields, pickers, toggles and rating bars, and can keep a copy of the incoming
 * values. saveSettings reads the views back, packs the toggles into a flags bit mask, and stores
 * the settings' string form as a preference whose key depends on greenTheme. updateEnabledState
 * dims and enables the controls that depend on markToggle and the two fixed flags.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;
import com.mimeno.views.NumberPickerSpinner;
import com.mimeno.views.RatingBar;
import com.mimeno.views.SimpleSpinner;

public final class FilterSettingsBinder {
   public final MA app;
   public final ImageView sidesIcon;
   public final EditText titleInput;
   public final EditText authorInput;
   public final NumberPickerSpinner widthPicker;
   public final NumberPickerSpinner heightPicker;
   public final SimpleSpinner spinner;
   public final View anyLetterToggle;
   public final View hintToggle;
   public final View markToggle;
   public final View autoCheckToggle;
   public final View showTimerToggle;
   public final View soundToggle;
   public final View vibrateToggle;
   public final View gridToggle;
   public final View shortWordsToggle;
   public final View longWordsToggle;
   public final View rareWordsToggle;
   public final View commonWordsToggle;
   public final View nonNumericToggle;
   public final View allowDuplicatesToggle;
   public final View useDictionaryToggle;
   public final View useNumbersToggle;
   public final View showOnlyUnsolvedToggle;
   public final RatingBar lengthRating;
   public final RatingBar sizeRating;
   public final RatingBar difficultyRating;
   public final TextView titleLabel;
   public final TextView authorLabel;
   public final TextView sourceLabel;
   public final RatingBar ratingRange;
   public final TextView ratingLabel;
   public final View strictToggle;
   public final View looseToggle;
   public final View optionPanel;
   public final TextView[] labels;
   public final View footer;
   public final boolean enabledFlag;
   public final boolean lockedFlag;
   public final TextView summaryText;
   public final boolean greenTheme;
   /**
    * The object being edited. It stays null until bindSettings is called.
    */
   public FilterSettings settings;
   /**
    * A separate object holding the field values present when bindSettings was called with makeCopy
    * true.
    */
   public FilterSettings savedSettings;
   /**
    * Mirrors bit 8 of the flags. bindSettings sets it, and saveSettings writes it back.
    */
   public boolean anySides;
   /**
    * Set to true after every save. No shown code clears it.
    */
   public boolean dirty;

   public FilterSettingsBinder(MA app, ImageView sidesIcon, EditText titleInput, EditText authorInput, NumberPickerSpinner widthPicker, NumberPickerSpinner heightPicker, SimpleSpinner spinner, View anyLetterToggle, View hintToggle, View markToggle, View autoCheckToggle, View showTimerToggle, View soundToggle, View vibrateToggle, View gridToggle, View shortWordsToggle, View longWordsToggle, View rareWordsToggle, View commonWordsToggle, View nonNumericToggle, View allowDuplicatesToggle, View useDictionaryToggle, View useNumbersToggle, View showOnlyUnsolvedToggle, RatingBar lengthRating, RatingBar sizeRating, RatingBar difficultyRating, TextView titleLabel, TextView authorLabel, TextView sourceLabel, RatingBar ratingRange, TextView ratingLabel, View strictToggle, View looseToggle, View optionPanel, TextView[] labels, View footer, boolean enabledFlag, boolean lockedFlag, TextView summaryText, boolean greenTheme) {
      this.app = app;
      this.sidesIcon = sidesIcon;
      this.titleInput = titleInput;
      this.authorInput = authorInput;
      this.widthPicker = widthPicker;
      this.heightPicker = heightPicker;
      this.spinner = spinner;
      this.anyLetterToggle = anyLetterToggle;
      this.hintToggle = hintToggle;
      this.markToggle = markToggle;
      this.autoCheckToggle = autoCheckToggle;
      this.showTimerToggle = showTimerToggle;
      this.soundToggle = soundToggle;
      this.vibrateToggle = vibrateToggle;
      this.gridToggle = gridToggle;
      this.shortWordsToggle = shortWordsToggle;
      this.longWordsToggle = longWordsToggle;
      this.rareWordsToggle = rareWordsToggle;
      this.commonWordsToggle = commonWordsToggle;
      this.nonNumericToggle = nonNumericToggle;
      this.allowDuplicatesToggle = allowDuplicatesToggle;
      this.useDictionaryToggle = useDictionaryToggle;
      this.useNumbersToggle = useNumbersToggle;
      this.showOnlyUnsolvedToggle = showOnlyUnsolvedToggle;
      this.lengthRating = lengthRating;
      this.sizeRating = sizeRating;
      this.difficultyRating = difficultyRating;
      this.titleLabel = titleLabel;
      this.authorLabel = authorLabel;
      this.sourceLabel = sourceLabel;
      this.ratingRange = ratingRange;
      this.ratingLabel = ratingLabel;
      this.strictToggle = strictToggle;
      this.looseToggle = looseToggle;
      this.optionPanel = optionPanel;
      this.labels = labels;
      this.footer = footer;
      this.enabledFlag = enabledFlag;
      this.lockedFlag = lockedFlag;
      this.summaryText = summaryText;
      this.greenTheme = greenTheme;
   }

   /**
    * With force false, a non-empty title or author entry does not replace the stored query, but an
    * empty entry clears it.
    */
   public final void saveSettings(boolean force) {
      String title = this.titleInput.getText().toString().trim();
      String author = this.authorInput.getText().toString().trim();
      // Both queries are trimmed before the empty test, so a field holding only spaces counts as
      // empty.
      if (force || CommonUtils.isNullOrEmpty(title)) {
         this.settings.nameQuery = title;
      }

      if (force || CommonUtils.isNullOrEmpty(author)) {
         this.settings.authorQuery = author;
      }

      // The width picker supplies minSize and the height picker supplies maxSize; bindSettings
      // reads them back the same way.
      this.settings.minSize = this.widthPicker.getValue();
      this.settings.maxSize = this.heightPicker.getValue();
      // Clearing the mask first means bits from the earlier settings never survive. The anySides
      // branch can assign 8 outright because nothing has been set yet.
      this.settings.flags = 0;
      if (this.anySides) {
         this.settings.flags = 8;
      }

      if (this.anyLetterToggle.isSelected()) {
         this.settings.flags |= 1048576;
      }

      if (this.hintToggle.isSelected()) {
         this.settings.flags |= 1;
      }

      if (this.markToggle.isSelected()) {
         this.settings.flags |= 2;
      }

      if (this.autoCheckToggle.isSelected()) {
         this.settings.flags |= 16;
      }

      if (this.showTimerToggle.isSelected()) {
         this.settings.flags |= 128;
      }

      if (this.soundToggle.isSelected()) {
         this.settings.flags |= 256;
      }

      if (this.vibrateToggle.isSelected()) {
         this.settings.flags |= 512;
      }

      if (this.gridToggle.isSelected()) {
         this.settings.flags |= 64;
      }

      // From here on, most word toggles are stored inverted: a bit is set when its toggle is off.
      // For example, an unselected short-words toggle adds 4096, and a selected one leaves that
      // bit clear; bindSettings undoes this with == 0.
      if (!this.shortWordsToggle.isSelected()) {
         this.settings.flags |= 4096;
      }

      if (!this.longWordsToggle.isSelected()) {
         this.settings.flags |= 8192;
      }

      if (!this.rareWordsToggle.isSelected()) {
         this.settings.flags |= 16384;
      }

      if (!this.commonWordsToggle.isSelected()) {
         this.settings.flags |= 32768;
      }

      if (!this.nonNumericToggle.isSelected()) {
         this.settings.flags |= 65536;
      }

      if (!this.allowDuplicatesToggle.isSelected()) {
         this.settings.flags |= 524288;
      }

      if (!this.useDictionaryToggle.isSelected()) {
         this.settings.flags |= 131072;
      }

      if (!this.useNumbersToggle.isSelected()) {
         this.settings.flags |= 262144;
      }

      // Only the strict toggle is read. The loose toggle is not saved, and bindSettings sets it as
      // the opposite of this bit.
      if (this.strictToggle.isSelected()) {
         this.settings.flags |= 2097152;
      }

      // Also inverted: bit 32 is set when the show-only-unsolved toggle is off.
      if (!this.showOnlyUnsolvedToggle.isSelected()) {
         this.settings.flags |= 32;
      }

      // The rating bars report values times ten. The first bar gives only a lower bound, and the
      // second gives both bounds.
      this.settings.minRating = this.lengthRating.getRatingLowX10();
      this.settings.minDifficulty = this.sizeRating.getRatingLowX10();
      this.settings.maxDifficulty = this.sizeRating.getRatingHiX10();
      this.settings.minScore = this.difficultyRating.getRatingLowX10();
      // Maps the bar's tenths to a colour count. For example, a low of 20 gives 20/10+3 = 5 and a
      // high of 40 gives 40/10+2 = 6. Integer division drops any remainder, so 25 also gives 5.
      this.settings.minColors = this.ratingRange.getRatingLowX10() / 10 + 3;
      this.settings.maxColors = this.ratingRange.getRatingHiX10() / 10 + 2;
      UApp application = UApp.instance;
      String key;
      // Separate keys keep the green-theme filter and the normal filter stored apart.
      if (this.greenTheme) {
         key = "FILTER_SETTINGS_GREEN";
      } else {
         key = "FILTER_SETTINGS";
      }

      application.putPref(key, this.settings.toString());
      this.dirty = true;
   }

   /**
    * Passing makeCopy false points the binder at the new settings but keeps the previous snapshot.
    */
   public final void bindSettings(boolean makeCopy, FilterSettings settings) {
      this.settings = settings;
      if (makeCopy) {
         FilterSettings copy = new FilterSettings();
         this.savedSettings = copy;
         copy.flags = settings.flags;
         copy.minSize = settings.minSize;
         copy.maxSize = settings.maxSize;
         copy.minRating = settings.minRating;
         copy.minDifficulty = settings.minDifficulty;
         copy.maxDifficulty = settings.maxDifficulty;
         copy.minScore = settings.minScore;
         copy.minColors = settings.minColors;
         copy.maxColors = settings.maxColors;
         copy.nameQuery = settings.nameQuery;
         copy.authorQuery = settings.authorQuery;
         // tagCodes is assigned, not rebuilt, so the snapshot holds the same value or reference as
         // the source.
         copy.tagCodes = settings.tagCodes;
      }

      EditText input = this.titleInput;
      // Clearing before appending means a null or empty query leaves the field blank instead of
      // showing stale text.
      input.setText("");
      if (!CommonUtils.isNullOrEmpty(settings.nameQuery)) {
         input.append(settings.nameQuery);
      }

      input = this.authorInput;
      input.setText("");
      if (!CommonUtils.isNullOrEmpty(settings.authorQuery)) {
         input.append(settings.authorQuery);
      }

      this.widthPicker.setValue(settings.minSize);
      this.heightPicker.setValue(settings.maxSize);
      // Chooses the spinner preset from the min and max size pair just loaded into the pickers.
      MA.selectSpinnerPreset(this.spinner, settings.minSize, settings.maxSize);
      this.anySides = (settings.flags & 8) != 0;
      int iconRes;
      // The icon shows whether bit 8 was set, matching the anySides value that saveSettings will
      // write back.
      if (this.anySides) {
         iconRes = com.mimeno.jcross.R.drawable.ic_sides_any;
      } else {
         iconRes = com.mimeno.jcross.R.drawable.ic_sides_both;
      }

      this.sidesIcon.setImageResource(iconRes);
      this.anyLetterToggle.setSelected((settings.flags & 1048576) != 0);
      this.hintToggle.setSelected((settings.flags & 1) != 0);
      this.markToggle.setSelected((settings.flags & 2) != 0);
      this.autoCheckToggle.setSelected((settings.flags & 16) != 0);
      this.showTimerToggle.setSelected((settings.flags & 128) != 0);
      this.soundToggle.setSelected((settings.flags & 256) != 0);
      this.vibrateToggle.setSelected((settings.flags & 512) != 0);
      this.gridToggle.setSelected((settings.flags & 64) != 0);
      // Inverted bits: a clear bit selects the toggle, mirroring saveSettings.
      this.shortWordsToggle.setSelected((settings.flags & 4096) == 0);
      this.longWordsToggle.setSelected((settings.flags & 8192) == 0);
      this.rareWordsToggle.setSelected((settings.flags & 16384) == 0);
      this.commonWordsToggle.setSelected((settings.flags & 32768) == 0);
      this.nonNumericToggle.setSelected((settings.flags & 65536) == 0);
      this.allowDuplicatesToggle.setSelected((settings.flags & 524288) == 0);
      this.useDictionaryToggle.setSelected((settings.flags & 131072) == 0);
      this.useNumbersToggle.setSelected((settings.flags & 262144) == 0);
      this.showOnlyUnsolvedToggle.setSelected((settings.flags & 32) == 0);
      this.lengthRating.setRatingLowX10(settings.minRating);
      this.sizeRating.setRatingLowX10(settings.minDifficulty);
      this.sizeRating.setRatingHiX10(settings.maxDifficulty);
      this.difficultyRating.setRatingLowX10(settings.minScore);
      // Each label is refreshed only after its rating bar holds the new value, so it shows the
      // loaded range.
      MA app = this.app;
      app.showRatingRange(this.titleLabel, this.lengthRating, false);
      app.showRatingRange(this.authorLabel, this.sizeRating, true);
      app.showRatingRange(this.sourceLabel, this.difficultyRating, false);
      // The reverse of the colour mapping in saveSettings. For example, minColors 5 gives (5-3)*10
      // = 20 and maxColors 6 gives (6-2)*10 = 40, so colour counts survive a round trip.
      this.ratingRange.setRatingLowX10((settings.minColors - 3) * 10);
      this.ratingRange.setRatingHiX10((settings.maxColors - 2) * 10);
      app.showSizeRange(this.ratingLabel, this.ratingRange);
      // Exactly one of strict and loose is selected after binding.
      this.strictToggle.setSelected((settings.flags & 2097152) != 0);
      this.looseToggle.setSelected((settings.flags & 2097152) == 0);
      // Runs after markToggle has been restored, because the enabled state is computed from it.
      this.updateEnabledState();
      app.bindTags(settings.tagCodes, this.optionPanel, this.labels);
   }

   /**
    * Enabled when markToggle is selected, or when enabledFlag is true and lockedFlag is false.
    * Otherwise the summary, rating label, unsolved toggle and colour bar drop to half opacity, and
    * the toggle and bar stop taking input.
    */
   public final void updateEnabledState() {
      boolean enabled;
      if (!this.markToggle.isSelected() && (!this.enabledFlag || this.lockedFlag)) {
         enabled = false;
      } else {
         enabled = true;
      }

      float alpha;
      if (enabled) {
         alpha = 1.0F;
      } else {
         alpha = 0.5F;
      }

      this.summaryText.setAlpha(alpha);
      this.ratingLabel.setAlpha(alpha);
      View toggle = this.showOnlyUnsolvedToggle;
      toggle.setEnabled(enabled);
      toggle.setAlpha(alpha);
      RatingBar bar = this.ratingRange;
      bar.setAlpha(alpha);
      bar.setInput(enabled);
   }
}
