/*
 * Handles the buttons of a per-puzzle menu dialog, and can also run as a posted step. The action
 * code fixed at construction picks what happens. Every onClick branch except the complaint prompt
 * dismisses the menu dialog first. The branches then start the puzzle, open a preview or its
 * comments, change the favourites list and refresh the list view, or copy a solver tag to the
 * clipboard. Action 7 builds and shows an info dialog section by section, then starts a network
 * request when no local data value was found.
 */
package unnamed;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.PixelImageView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.RatingBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Instances are either click handlers that hold a menu dialog and a puzzle, or bare Runnables that
 * hold only the activity and an action code.
 */
public final class MenuActionListener implements View.OnClickListener, Runnable {
   /**
    * Selects the onClick branch; in run only the value 5 has any effect.
    */
   public final int action;
   public final MA activity;
   public final Dialog dialog;
   public final LibraryPuzzle puzzle;

   /** A step posted by the library: action 5 shows the user folder after an import. */
   public MenuActionListener(final MA activity, final int action) {
      // Leaves puzzle and dialog null; run() reads neither of them.
      this(action, null, null, activity);
   }

   @Override
   public final void run() {
      // Any action code other than 5 makes run a no-op.
      if (this.action == 5) {
         this.activity.navigateTo(28, null, 5);
      }
   }

   public MenuActionListener(final int action, final LibraryPuzzle puzzle,
      final Dialog dialog, final MA activity ) {
      this.action = action;
      this.activity = activity;
      this.dialog = dialog;
      this.puzzle = puzzle;
   }

   /**
    * The clicked view is never read, so the result depends only on the action code and the stored
    * puzzle, dialog and activity.
    */
   public final void onClick(final View v )
   {
      final MA activity = this.activity;
      final LibraryPuzzle puzzle = this.puzzle;
      final Dialog dialog = this.dialog;

      switch (this.action)
      {
      case 0:
         dialog.dismiss();

         activity.startPuzzleActivity(puzzle, false, true);
         break;

      case 1:
      {
         dialog.dismiss();
         // The preview receives this listener wrapped in an ActionCallback with code 13, so it can
         // call back into the same puzzle context; the filter index passed here is 0, not the
         // current one.
         MA.showPuzzlePreview(activity, puzzle, false, 0, false, new ActionCallback(13, this), null, null, true);
         break;
      }

      case 2:
      {
         // Builds a confirmation prompt instead of dismissing the menu dialog; only the OK button
         // gets a listener (ActionClickListener6 with code 9 and this), and Cancel gets none.
         final CustomDialog dlg = new CustomDialog(activity);
         dlg.setTitle(UApp.styleText(activity.getString(R.string.complain), false));
         dlg.addButtonRes(R.string.Cancel, null);
         dlg.addButtonRes(R.string.Ok, new ActionClickListener6(9, this));
         dlg.show(true);
         break;
      }

      case 3:
         dialog.dismiss();

         UApp.instance.library.favList.remove(puzzle, true, true);

         // With filter index 9 the whole list is rebuilt; with any other filter the adapter is
         // only told that its data changed.
         if (activity.currentFilterIndex == 9)
         {
            activity.refreshList2();
         }
         else
         {
            activity.adapter.notifyDataSetChanged();
         }
         break;

      case 4:
         dialog.dismiss();

         UApp.instance.library.addToFavs(puzzle, activity);
         
         // With filter index 13 selection mode is reset before the list is rebuilt; with any other
         // filter the adapter is only notified.
         if (activity.currentFilterIndex == 13)
         {
            activity.resetSelectionMode();
            activity.refreshList2();
         }
         else
         {
            activity.adapter.notifyDataSetChanged();
         }
         break;

      case 5:
      {
         dialog.dismiss();

         final int filterIndex = activity.currentFilterIndex;
         // The comments of the puzzle, opened from the current filter.
         CommentsScreen.show(activity, puzzle, false, null, null, filterIndex, activity.callbackB, activity.callbackA);
         break;
      }

      case 6:
         dialog.dismiss();

         // The same tag string serves as both the clip label and the clip text.
         final String tag = MA.formatSolverTag(puzzle, false);
         ((ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(tag, tag));
         break;

      case 7:
         dialog.dismiss();

         {
            // Inflates the info layout without a parent, wraps it in an InfoDialog, and fills each
            // section before the dialog is shown.
            final android.view.LayoutInflater inflater = (android.view.LayoutInflater)activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

            final View inLay = inflater.inflate(R.layout.dlg_puzzle_info, null);
            BaseActivity.enableSoundFxReqByPref(inLay);
            final InfoDialog infoDlg = new InfoDialog(activity, activity, inLay);
            CustomDialog.setupDialog(infoDlg, true, true);

            infoDlg.setContentView(inLay);

            // title
            {
               final TextView tvTitle = (TextView)inLay.findViewById(R.id.tvTitle);
               final android.text.SpannableStringBuilder b = new android.text.SpannableStringBuilder();
               final String mainTitle;
               final String auxTitle;

               // With both names, prefersTitle() decides which one is main and which goes in
               // parentheses. With only name, it stands alone. With no name, altName or the
               // literal "Unknown" is used. Example: name "A", altName "B", prefersTitle() true
               // gives bold "B" and then "(A)" on the next line.
               if (!TextUtils.isEmpty(puzzle.name) )
               {
                  if (!TextUtils.isEmpty(puzzle.altName) )
                  {
                     if (puzzle.prefersTitle() )
                     {
                        mainTitle = puzzle.altName;
                        auxTitle = puzzle.name;
                     }
                     else
                     {
                        mainTitle = puzzle.name;
                        auxTitle = puzzle.altName;
                     }
                  }
                  else
                  {
                     mainTitle = puzzle.name;
                     auxTitle = null;
                  }
               }
               else
               {
                  mainTitle = (TextUtils.isEmpty(puzzle.altName) ? "Unknown" : puzzle.altName);
                  auxTitle = null;
               }

               SpanTextUtils.appendBoldText(b, mainTitle);

               // The secondary title goes on its own line, in parentheses, at 0.9 relative size.
               if (!StringUtil.isNullOrEmpty(auxTitle) )
               {
                  b.append("\n");
                  SpanTextUtils.appendRelSizeText(b, "(" + auxTitle + ")", 0.9f, false);
               }

               tvTitle.setText(b);
            }

            // thumb
            if (MA.shouldShowPuzzle(puzzle, true, false, activity.editMode, activity.allowDelete, activity.filterText, activity.currentFilterIndex) )
            {
               // The thumbnail is filled only when shouldShowPuzzle accepts the puzzle under the
               // current edit mode, delete permission, filter text and filter index.
               final PixelImageView imgPreview = (PixelImageView)inLay.findViewById(R.id.imgPreview);
               imgPreview.setHWAccel(false);

               try
               {
                  // A failed decode is swallowed, so the preview keeps whatever image the layout
                  // gave it.
                  imgPreview.setImageBitmap(puzzle.decodeBitmap(false) );
               }
               catch (final IOException e) {}
            }

            // stat
            final TextView tvStat0;
            // Stays 0 unless one of the branches below finds a value; a 0 here later triggers the
            // network request at the end.
            int dataType = 0;
            {
               tvStat0 = (TextView)inLay.findViewById(R.id.text1);
               final TextView tvId = (TextView)inLay.findViewById(R.id.tvId);
               final android.text.SpannableStringBuilder b = new android.text.SpannableStringBuilder();
               // The id line is a bold "#id", a half-height break, the dimensions and a 20 dp
               // colour-mode icon. Premultiplied puzzles also get a number from bits 8 to 11 of
               // flags: flags 0x0350 gives (0x0350 & 0xf00) >>> 8 = 3.
               SpanTextUtils.appendBoldText(b, "#" + puzzle.id);
               b.append("\n");
               SpanTextUtils.appendLineBreakWithSize(b, 0.5f);
               b.append(puzzle.getDimensions() );
               b.append(" ");
               // Premultiplied puzzles with unknown colours get the question icon, other
               // premultiplied puzzles the colour icon, and all remaining puzzles the
               // black-and-white icon.
               SpanTextUtils.appendDrawable(activity, b, (puzzle.isPremultiplied() ? (puzzle.hasUnknownColors() ? R.drawable.ic_question_color_bk : R.drawable.ic_color_transp) : R.drawable.ic_black_white_transp), (int)(activity.density * 20), 0);

               if (puzzle.isPremultiplied() )
               {
                  b.append(" " + String.valueOf((puzzle.flags & 0xf00) >>> 8) );
               }

               tvId.setText(b);

               // Unstored puzzles take their value from getCredits(). Stored puzzles look up their
               // id in DwlCategory.current.byRank and keep 0 when the id is absent.
               if (!puzzle.isStored() )
               {
                  dataType = puzzle.getCredits();
               }
               else
               {
                  final Integer tvalue = (Integer)DwlCategory.current.byRank.get(puzzle.id);

                  if (tvalue != null)
                  {
                     dataType = tvalue.intValue();
                  }
               }

               // Fills the stat view now; the same view is handed to the network callback later.
               activity.fillMapInfo(puzzle, tvStat0, dataType, null);
            } // stat

            // top
            final TextView tvTop;
            {
               tvTop = (TextView)inLay.findViewById(R.id.tvTop);
               // drFlags holds an icon size of 24 density-scaled pixels, not flags.
               final int drFlags = (int)(activity.density * 24);
               final android.text.SpannableStringBuilder b = new android.text.SpannableStringBuilder();

               // Checks rank maps 0 to 2 in order. For each map that contains the id, it appends
               // that map's badge and topRank(k), with two spaces between entries. Example:
               // present in maps 0 and 2 gives "[lite] r0  [new] r2".
               for (int k = 0; k < 3; k++)
               {
                  if (((HashMap)DwlCategory.current.rankMaps.get(k)).get(puzzle.id) != null)
                  {
                     if (b.length() > 0)
                     {
                        b.append("  ");
                     }

                     final int res;

                     switch (k)
                     {
                     default:
                     case 0:
                        res = R.drawable.ic_top100_lite;
                        break;

                     case 1:
                        res = R.drawable.ic_top100_week;
                        break;

                     case 2:
                        res = R.drawable.ic_top100_new;
                        break;
                     }

                     SpanTextUtils.appendDrawable(activity, b, res, drFlags, 0);
                     b.append(" " + String.valueOf(puzzle.topRank(k)) );
                  }
               }

               if (b.length() > 0)
               {
                  tvTop.setText(b);
               }

               // The badge row is hidden when the id is in none of the three maps.
               tvTop.setVisibility(b.length() > 0 ? View.VISIBLE : View.GONE);
            }

            // res

            {
               final TextView tvSolver = (TextView)inLay.findViewById(R.id.tvSL);
               final android.text.SpannableStringBuilder b = new android.text.SpannableStringBuilder();
               String args = null;
               // An icon id of 0 means no solver line. Otherwise the base type picks the text, and
               // types not listed (such as 0, 4, 5 or above 12) leave args null, which hides the
               // line.
               final int solution = puzzle.getIconResId();

               if (solution != 0)
               {
                  switch (puzzle.getBaseType() )
                  {
                  case 1:
                     args = activity.getString(R.string.solve_not_found);
                     break;
                  case 2:
                     args = activity.getString(R.string.solve_multi);
                     break;
                  case 6:
                     args = activity.getString(R.string.solve_contradictions) + " (" + activity.getString(R.string.trial_and_error) + ")";
                     break;
                  case 3:
                     args = activity.getString(R.string.solve_trivial);
                     break;
                  case 7:
                     args = activity.getString(R.string.solve_recursion);
                     break;

                  case 8:
                     args = activity.getString(R.string.solve_true_nonogram);
                     break;

                  case 9:
                     args = activity.getString(R.string.symmetry) + " (95%)";
                     break;

                  case 10:
                     args = activity.getString(R.string.solve_coloring_few);
                     break;

                  case 12:
                     args = activity.getString(R.string.solve_mosaic_desc) + " (" + activity.getString(R.string.mosaic) + ")";
                     break;

                  case 11:
                     args = activity.getString(R.string.solve_coloring_lot) + " (" + activity.getString(R.string.coloring) + ")";
                     break;
                  }
               }

               if (!StringUtil.isNullOrEmpty(args) )
               {
                  int resId = solution;
                  int extraSpace = (int)(activity.density * 4);

                  // The sl_true icon is swapped for its big variant and gets no extra spacing;
                  // every other icon gets 4 density-scaled pixels.
                  if (resId == R.drawable.sl_true)
                  {
                     resId = R.drawable.sl_true_big;
                     extraSpace = 0;
                  }

                  final int drWidth = (int)(activity.density * 24);
                  final int startIdx = b.length();
                  b.append(args);
                  final Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), resId);
                  // The BitmapLeadingSpan covers the whole appended text, so the icon is drawn in
                  // front of it.
                  final BitmapLeadingSpan iconSpan = new BitmapLeadingSpan(bmp, (int)(activity.density * 4), drWidth, drWidth, extraSpace, 0);
                  b.setSpan(iconSpan, startIdx, b.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               }

               if (b.length() > 0)
               {
                  tvSolver.setText(b);
               }

               tvSolver.setVisibility(b.length() > 0 ? View.VISIBLE : View.GONE);
            } // res

            // rating

            float rating1 = 0, rating2 = 0, rating3 = 0;

            // Only stored puzzles have ratings; for all others the three values stay 0 and every
            // rating row is hidden.
            if (puzzle.isStored() )
            {
               rating1 = puzzle.getScaleX();
               rating2 = puzzle.getScaleY();
               rating3 = puzzle.getScale();
            }

            // A rating of 0 counts as absent. Each holder is shown only for a nonzero value, and
            // the separator is hidden only when all three are 0.
            inLay.findViewById(R.id.ratingSep).setVisibility((rating1 == 0 && rating2 == 0 && rating3 == 0) ? View.GONE : View.VISIBLE);

            inLay.findViewById(R.id.rating1Holder).setVisibility((rating1 != 0) ? View.VISIBLE : View.GONE);
            inLay.findViewById(R.id.rating2Holder).setVisibility((rating2 != 0) ? View.VISIBLE : View.GONE);
            inLay.findViewById(R.id.rating3Holder).setVisibility((rating3 != 0) ? View.VISIBLE : View.GONE);

            if (rating1 != 0)
            {
               final RatingBar ratingBar = (RatingBar)inLay.findViewById(R.id.rating1);
               final TextView tvRating = (TextView)inLay.findViewById(R.id.tvRating1);
               ratingBar.setRating(rating1);
               // Locale.US fixes the decimal point regardless of device locale; for example 3.456
               // is shown as "3.46".
               tvRating.setText(String.format(Locale.US, "%.02f", Float.valueOf(rating1 )));
            }

            if (rating2 != 0)
            {
               final RatingBar ratingBar = (RatingBar)inLay.findViewById(R.id.rating2);
               final TextView tvRating = (TextView)inLay.findViewById(R.id.tvRating2);
               ratingBar.setRating(rating2);
               tvRating.setText(String.format(Locale.US, "%.02f", Float.valueOf(rating2 )));
            }

            if (rating3 != 0)
            {
               final RatingBar ratingBar = (RatingBar)inLay.findViewById(R.id.rating3);
               final TextView tvRating = (TextView)inLay.findViewById(R.id.tvRating3);
               ratingBar.setRating(rating3);
               tvRating.setText(String.format(Locale.US, "%.02f", Float.valueOf(rating3 )));
            }

            // category

            final int cat_id1 = puzzle.getHint(0);
            // Category ids of 0 or below mean no category. Positive ids are mapped to an index by
            // categoryIndexOf before the label and icon are looked up.
            final int cat_id2 = puzzle.getHint(1);
            final MapEntry grp = activity.findGroup(puzzle);
            // The tag separator is hidden only when there are no categories and no series group.
            inLay.findViewById(R.id.tagsSep).setVisibility((cat_id1 <= 0 && cat_id2 <= 0 && grp == null) ? View.GONE : View.VISIBLE);
            inLay.findViewById(R.id.tag1Holder).setVisibility((cat_id1 > 0) ? View.VISIBLE : View.GONE);

            if (cat_id1 > 0)
            {
               final TextView tag_tv = (TextView)inLay.findViewById(R.id.tag1Text);
               final ImageView tag_img = (ImageView)inLay.findViewById(R.id.tag1Ico);
               final int cat_index = PuzzleLibrary.categoryIndexOf(cat_id1);
               tag_tv.setText(MA.getCategoryLabel(cat_index, activity, true, false));
               tag_img.setImageResource(MA.getCategoryIcon(cat_index));
            }

            inLay.findViewById(R.id.tag2Holder).setVisibility((cat_id2 > 0) ? View.VISIBLE : View.GONE);

            if (cat_id2 > 0)
            {
               final TextView tag_tv = (TextView)inLay.findViewById(R.id.tag2Text);
               final ImageView tag_img = (ImageView)inLay.findViewById(R.id.tag2Ico);
               final int cat_index = PuzzleLibrary.categoryIndexOf(cat_id2);
               tag_tv.setText(MA.getCategoryLabel(cat_index, activity, true, false));
               tag_img.setImageResource(MA.getCategoryIcon(cat_index));
            }

            // The series row shows the title of the group that findGroup returns and is hidden
            // when it returns null.
            inLay.findViewById(R.id.tagSeriesHolder).setVisibility((grp != null) ? View.VISIBLE : View.GONE);

            if (grp != null)
            {
               final TextView tag_tv = (TextView)inLay.findViewById(R.id.tagSeriesText);
               tag_tv.setText(grp.title);
            }

            // The dialog is shown before any request starts, so the network result arrives while
            // it is already on screen.
            infoDlg.show();

            UApp.instance.trackEvent("show_puz_info");

            // Only when no local value was found is a request with the single field "id" sent to
            // the API endpoint. The callback receives the activity, dialog, puzzle and stat view.
            if (dataType == 0)
            {
               final ArrayList fieldPairs = new ArrayList<FormField>();
               fieldPairs.add(new FormField("id", String.valueOf(puzzle.id)));
               NetTask.start2(UApp.apiEndpoint, fieldPairs, null, null, new PuzzleInfoCallback(activity, infoDlg, puzzle, tvStat0));
            }
         }

         break;
         
         // Any action code outside 0 to 7 dismisses the menu and opens a plain preview using the
         // current filter index and no callback.
         default:
            dialog.dismiss();
            
            MA.showPuzzlePreview(activity, puzzle, false, activity.currentFilterIndex, false, null, null, null, false);
      }
   }
}
