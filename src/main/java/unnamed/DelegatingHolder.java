/*
 * A single adapter class that fills many callback interfaces; its behavior depends on the object
 * held in delegate, which the constructors choose from kind or take as given. Most interface
 * methods cast delegate to the one type they need, so a holder must only receive the calls that
 * match its delegate, or a ClassCastException follows. The calls cover the tavern comments page,
 * applying puzzle settings to the game grid, install-result logging, crash-report breadcrumbs and
 * settings, picking a security provider, and resuming a continuation from a finished task. Where
 * one interface can mean two delegate types, as in get and applyBottomPadding, kind picks the
 * branch. The holder also stores a scrambled integer through setEncoded and getDecoded, which undo
 * each other.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.MainActivity;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.Pages;
import com.mimeno.util.Spanut;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class DelegatingHolder implements CommentsHost, SettingsListener, ProfileDiagnostics, EventReceiver, SettingsContinuation, InsetsListener, InstanceProvider, SuccessListener, Startable, EngineSource, ToggleListener, TextCallback, CommentsController, OnUserEarnedRewardListener, TaskCompleteListener, CommentDialogs.DialogHost {
   public static volatile DelegatingHolder instance;

   public final int kind;

   public Object delegate;

   /**
    * Kind 3 holds a counter starting at 0, kind 12 an ArrayList (the shape copyList expects), kind
    * 22 an insertion-ordered set, and every other kind a HashSet.
    */
   public DelegatingHolder(int kind) {
      this.kind = kind;
      switch (kind) {
         case 3:
            this.delegate = new AtomicInteger(0);
            return;
         case 12:
            this.delegate = new ArrayList<>();
            new HashMap<>();
            new HashMap<>();
            return;
         case 22:
            this.delegate = new LinkedHashSet<>();
            return;
         default:
            this.delegate = new HashSet<>();
      }
   }

   /**
    * Builds one flat JSON object, for example name "level_end" with a bundle holding score=5 gives
    * {"name":"level_end","parameters":{"score":5}}; params must not be null, since keySet is
    * called on it.
    */
   public static String buildEventJson(String name, Bundle params) throws JSONException {
      JSONObject event = new JSONObject();
      JSONObject parameters = new JSONObject();

      for(String key : params.keySet()) {
         parameters.put(key, params.get(key));
      }

      event.put("name", name);
      event.put("parameters", parameters);
      return event.toString();
   }

   public void disableFavicons() {
      ((WebSettingsBoundaryInterface)this.delegate).setDownloadFaviconsEnabled(false);
   }

   public void setInitCallbackEnabled(boolean enabled) {
      // The watcher is reached through two wrappers: the DelegatingAdapter's delegate is a
      // ColorPreset whose payload is the EmojiWatcher.
      EmojiWatcher watcher = (EmojiWatcher)((ColorPreset)((DelegatingAdapter)this.delegate).delegate).payload;
      // Setting the state it already has does nothing, so the callback is never removed twice and
      // processing is not repeated.
      if (watcher.enabled != enabled) {
         if (watcher.initCallback != null) {
            // Unregister the pending init callback under the loader's write lock.
            EmojiLoader loader = EmojiLoader.get();
            EmojiInitCallback callback = watcher.initCallback;
            ArgChecks.checkNotNull(callback, "initCallback cannot be null");
            ReentrantReadWriteLock lock = loader.lock;
            lock.writeLock().lock();
            try {
               loader.initCallbacks.remove(callback);
            } finally {
               lock.writeLock().unlock();
            }
         }

         watcher.enabled = enabled;
         if (enabled) {
            // Only enabling triggers work here, and it passes the loader's load state at this
            // moment to the watcher's edit text.
            EmojiWatcher.processOnEnable(watcher.editText, EmojiLoader.get().getLoadState());
         }
      }

   }

   @Override
   public boolean isReady() {
      // setComment and the other page calls read page.activity, so this should be true before they
      // are used.
      return ((Pages.PageTavern)this.delegate).activity != null;
   }

   @Override
   public void setComment(String comment) {
      Pages.PageTavern page = (Pages.PageTavern)this.delegate;
      if (comment != null) {
         // A non-null comment is shown under the page title on a second line; a null comment
         // restores the plain title resource.
         SpannableStringBuilder builder = new SpannableStringBuilder(page.activity.getString(page.gridLayout.textRes));
         builder.append("\n");
         // start is taken after the newline, so the spans below style only the comment, for
         // example a 6-character title gives start 7.
         int start = builder.length();
         builder.append(comment);
         // The dimension is converted to pixels here, which matches the false (not dip) flag
         // passed to AbsoluteSizeSpan.
         int textSize = (int)page.activity.getResources().getDimension(R.dimen.commentsDate);
         // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge later does
         // not pick up these styles.
         builder.setSpan(new Spanut.TypefaceSpanComp(Typeface.DEFAULT_BOLD), start, builder.length(), 33);
         builder.setSpan(new ForegroundColorSpan(page.activity.getResources().getColor(R.color.dark_red_text)), start, builder.length(), 33);
         builder.setSpan(new ScaleXSpan(1.2F), start, builder.length(), 33);
         builder.setSpan(new AbsoluteSizeSpan(textSize, false), start, builder.length(), 33);
         page.host.headerText.setText(builder);
      } else {
         page.host.headerText.setText(page.gridLayout.textRes);
      }

   }

   /** Case 19: the tavern panel's language filter label goes under the page title. */
   @Override
   public void setLangFilter(int filter, String label) {
      // The filter value is ignored; only the label reaches the header, and a null label brings
      // back the bare title.
      setComment(label);
   }

   @Override
   public void setOnDismissListener(android.content.DialogInterface.OnDismissListener listener) {
      ((Pages.PageTavern)this.delegate).dismissListener = listener;
   }

   @Override
   public Window getWindow() {
      return ((Pages.PageTavern)this.delegate).host.dialog.getWindow();
   }

   @Override
   public void setModel(CommentDialogs.CommentDialog panel) {
      Pages.PageTavern page = (Pages.PageTavern)this.delegate;
      // The panel is stored before onLayout runs so the layout pass sees the new panel.
      page.popup = panel;
      page.onLayout();
   }

   @Override
   public void dismiss() {
      ((Pages.PageTavern)this.delegate).host.dialog.dismiss();
   }

   @Override
   public void applySettings(
      int colorMode, int width, int height, String name, String altName, boolean flagEnabled, int[] extra
   ) {
      // All checks compare against gameState2 for the grid and gameState for the name fields; each
      // detected change is applied in place.
      GA game = (GA)this.delegate;
      Grid grid = game.gameState2;
      // Any change to name, alt name or the flag bit sets filledCount and cellPadding to -1; such
      // changes alone do not push history.
      if (!CommonUtils.equalsOrBothEmpty(game.gameState.name, name)) {
         game.gameState.setName(name);
         game.filledCount = -1;
         game.cellPadding = -1;
      }

      if (!CommonUtils.equalsOrBothEmpty(game.gameState.altName, altName)) {
         game.gameState.setAltName(altName);
         game.filledCount = -1;
         game.cellPadding = -1;
      }

      BaseGame state = game.gameState;
      // 8388608 is bit 23; the test is true only when the stored bit differs from flagEnabled.
      if (((state.flags & 8388608) != 0) != flagEnabled) {
         state.setFlags(8388608, flagEnabled);
         game.filledCount = -1;
         game.cellPadding = -1;
      }

      // Any nonzero colorMode counts as a colored grid.
      boolean multiColor = colorMode != 0;
      boolean changed;
      if (multiColor != grid.colored) {
         grid.setColorType(multiColor);
         // On leaving colored mode every cell with a state above 1 is set to 1, so no cell keeps a
         // color state on a plain grid.
         if (!grid.colored) {
            for(CardState cell : grid.cells) {
               if (cell.currentState > 1) {
                  cell.setState(1, false, false);
               }
            }
         }

         // After a type switch the clues are rebuilt, the premultiplied flag mirrors the new type,
         // tool 1 is selected and the color bar is rebuilt.
         grid.updateClues();
         game.gameState.setPremultiplied(grid.colored);
         game.activeToolIndex = 1;
         game.setupColorBar(true);
         if (grid.colored) {
            // The long-click handler on checkItem6 exists only while the grid is colored.
            game.checkItem6.setOnLongClickListener(new ToolbarLongClickListener(game, 4));
         } else {
            game.checkItem6.setOnLongClickListener(null);
         }

         game.updateEraseIcon();
         game.updateHintDialog(true);
         game.boardView.refreshBoard();
         changed = true;
      } else {
         changed = false;
      }

      if (width != grid.width || height != grid.height) {
         // Sizes are clamped to 5..80, so a request can end up equal to the current size, for
         // example 100 on an 80-wide grid gives 80, which the next check then treats as no change.
         int newWidth = CommonUtils.clampInt(width, 5, 80);
         int newHeight = CommonUtils.clampInt(height, 5, 80);
         int oldWidth = grid.width;
         if (oldWidth != newWidth || grid.height != newHeight) {
            // When shrinking, shift the kept area towards the content so it is not cut off.
            Rect bounds;
            int offsetX;
            int offsetY;
            if ((newWidth < oldWidth || newHeight < grid.height) && (bounds = grid.getBounds()) != null) {
               int currentWidth = grid.width;
               int left;
               if (newWidth < currentWidth && (left = bounds.left) > 0) {
                  // With width 20 going to 15, bounds.left 6 and bounds.right 2, offsetX = min(6,
                  // max(20 - 15 - 2, 0)) = 3, so copying starts at old column 3; the shift never
                  // exceeds bounds.left.
                  offsetX = Math.min(left, Math.max(currentWidth - newWidth - bounds.right, 0));
               } else {
                  offsetX = 0;
               }

               int currentHeight = grid.height;
               int top;
               if (newHeight < currentHeight && (top = bounds.top) > 0) {
                  offsetY = Math.min(top, Math.max(currentHeight - newHeight - bounds.bottom, 0));
               } else {
                  offsetY = 0;
               }
            } else {
               offsetY = 0;
               offsetX = 0;
            }

            // The old array and size are kept because setSize replaces both, and the copy below
            // still needs them.
            CardState[] oldCells = grid.cells;
            int previousWidth = grid.width;
            int previousHeight = grid.height;
            grid.setSize(newWidth, newHeight);
            int copyWidth = Math.min(grid.width, previousWidth);
            int copyHeight = Math.min(grid.height, previousHeight);

            // Only the area both sizes share is copied: new cell (row, column) takes old cell (row
            // + offsetY, column + offsetX), both stored row-major.
            for(int row = 0; row < copyHeight; ++row) {
               for(int column = 0; column < copyWidth; ++column) {
                  grid.cells[grid.width * row + column].copyFrom(oldCells[(row + offsetY) * previousWidth + column + offsetX]);
               }
            }

            game.boardView.refreshBoard();
            changed = true;
         }
      }

      if (changed) {
         // Color or size changes push a single history entry and stop the timers, even when both
         // happened in this call.
         game.pushHistory(false, true);
         game.stopGameTimers();
      }

   }

   @Override
   public View getCommentsMenuButton() {
      return ((Pages.PageTavern)this.delegate).host.rootView.findViewById(R.id.btnHdrCommentsMenu);
   }

   @Override
   public void setContainer(ViewGroup container) {
      ((Pages.PageTavern)this.delegate).container = container;
      container.setClickable(true);
   }

   @Override
   public Object get() {
      // Kind 11 wraps the Provider4 held inside a DelegatingAdapter; any other kind treats
      // delegate as another InstanceProvider and wraps what it returns.
      switch (this.kind) {
         case 11:
            Provider4 source = (Provider4)((DelegatingAdapter)this.delegate).delegate;
            return new Provider4Wrapper(source);
         default:
            ProvidedInstance provided = (ProvidedInstance)((InstanceProvider)this.delegate).get();
            return new InstanceHolder(provided);
      }
   }

   @Override
   public TextView getHeaderTextView() {
      return null;
   }

   @Override
   public void onProfileCompressed() {
      Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
   }

   @Override
   public ViewGroup getContainer() {
      return ((Pages.PageTavern)this.delegate).container;
   }

   @Override
   public void onInstallResult(int code, Object data) {
      String message;
      // Codes 9 and any unknown code map to an empty message but are still logged and forwarded.
      switch (code) {
         case 1:
            message = "RESULT_INSTALL_SUCCESS";
            break;
         case 2:
            message = "RESULT_ALREADY_INSTALLED";
            break;
         case 3:
            message = "RESULT_UNSUPPORTED_ART_VERSION";
            break;
         case 4:
            message = "RESULT_NOT_WRITABLE";
            break;
         case 5:
            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            break;
         case 6:
            message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
            break;
         case 7:
            message = "RESULT_IO_EXCEPTION";
            break;
         case 8:
            message = "RESULT_PARSE_EXCEPTION";
            break;
         case 9:
         default:
            message = "";
            break;
         case 10:
            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            break;
         case 11:
            message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
      }

      // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for those codes data
      // must be a Throwable or null.
      if (code != 6 && code != 7 && code != 8) {
         Log.d("ProfileInstaller", message);
      } else {
         Log.e("ProfileInstaller", message, (Throwable)data);
      }

      ((ProfileInstallReceiver)this.delegate).setResultCode(code);
   }

   @Override
   public void setAnalyticsReceiver(BreadcrumbReceiver receiver) {
      // This replaces whatever delegate held before; logEvent later reads the receiver back from
      // this field.
      this.delegate = receiver;
      // Level 3 is Log.DEBUG, so the message is written only when debug logging is on for this
      // tag.
      if (Log.isLoggable("FirebaseCrashlytics", 3)) {
         Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null);
      }

   }

   @Override
   public Task onSettingsLoaded(Object result) {
      AppSettings settings = (AppSettings)result;
      ColorPreset holder = (ColorPreset)this.delegate;
      // Both branches return an already completed task with a null result; only the non-null path
      // sends cached reports.
      if (settings == null) {
         Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null);
         return SharedUtils.forResult(null);
      } else {
         ReportController controller = (ReportController)holder.payload;
         ReportFilter filter = ReportController.REPORT_FILTER;
         // Reports are prepared before sending, and the provided-action result is set only after
         // sending has been handed to the common worker.
         controller.prepareReports();
         controller.reportManager.sendReports(null, (SerialWorker)controller.workers.commonWorker);
         controller.reportActionProvided.trySetResult(null);
         return SharedUtils.forResult(null);
      }
   }

   @Override
   public void setOptions(ClickHandler5 options) {
      ((Pages.PageTavern)this.delegate).options = options;
   }

   @Override
   public void applyBottomPadding(int inset, boolean visible) {
      // Kind 6 forwards the inset to a comment panel; every other kind treats delegate as the main
      // activity.
      switch (this.kind) {
         default:
            MA activity = (MA)this.delegate;
            // Below API 35 the activity branch changes nothing.
            if (Build.VERSION.SDK_INT >= 35) {
               boolean compact = false;
               int height = activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
               if (height != 0) {
                  // Compact means the window is shorter than 500 dp, for example density 2.0 with
                  // a height of 900 px is under 1000 px; a height of 0 never counts as compact.
                  if ((float)height < activity.getResources().getDisplayMetrics().density * 500.0F) {
                     compact = true;
                  }
               }

               // The padding is the larger of the system inset and the bar size, so the bar never
               // shrinks below its dimension.
               activity.headerView.findViewById(R.id.bottomPadHolder)
                  .setPadding(
                     0,
                     0,
                     0,
                     Math.max(
                        inset,
                        (int)activity.getResources()
                           .getDimension(compact ? R.dimen.bar_bottom_sz_compact : R.dimen.bar_bottom_sz)
                     )
                  );
            }

            return;
         case 6:
            CommentDialogs.CommentDialog panel = (CommentDialogs.CommentDialog)this.delegate;
            panel.bottomPadding = inset;
            panel.updatePadding();
      }
   }

   @Override
   public void onComplete(Task task) {
      Exception error = task.getException();
      // The exception is checked first, so a failed task resumes with a FailureResult and never
      // reaches the cancel branch; a canceled task cancels; otherwise the continuation resumes
      // with the task result.
      if (error == null) {
         if (task.canceled) {
            ((Continuation)this.delegate).cancel(null);
         } else {
            ((Continuation)this.delegate).resumeWith(task.getResult());
         }
      } else {
         ((Continuation)this.delegate).resumeWith(new FailureResult(error));
      }

   }

   @Override
   public void onSuccess(Object result) {
      Intent intent = (Intent)result;
      // Request code 9102 is what comes back with the result in the activity's onActivityResult.
      try {
         ((ResolutionHost)this.delegate).activity.startActivityForResult(intent, 9102);
      } catch (Exception e) {
      }

   }

   @Override
   public void onUserEarnedReward(RewardItem item) {
      // The reward's type and amount are read but not kept; the follow-up work runs later on the
      // app handler as DeferredTask kind 4 with this holder.
      item.getType();
      item.getAmount();
      ((UApp)this.delegate).handler.post(new DeferredTask(4, this));
   }

   @Override
   public void start() {
      ((Shimmerable)this.delegate).start();
   }

   @Override
   public Object getInstance(String algorithm) {
      EngineCreator creator = (EngineCreator)this.delegate;
      // Preferred security providers, tried in order before the default one.
      String[] providerNames = {"GmsCore_OpenSSL", "AndroidOpenSSL"};
      ArrayList providers = new ArrayList<>();
      int index = 0;
      for (int i = 0; i < 2; i++) {
         Provider provider = Security.getProvider(providerNames[i]);
         if (provider != null) {
            providers.add(provider);
         }
      }

      int size = providers.size();
      Exception firstError = null;
      while (index < size) {
         Object item = providers.get(index);
         index++;
         Provider provider = (Provider)item;
         try {
            return creator.create(algorithm, provider);
         } catch (Exception e) {
            if (firstError == null) {
               firstError = e;
            }
         }
      }

      // If no preferred provider is installed or all of them fail, create is called with a null
      // provider, and any exception from that call propagates.
      return creator.create(algorithm, null);
   }

   @Override
   public void onVisibilityChanged(boolean first, boolean second) {
   }

   @Override
   public void updateTitle(String folder) {
      // The folder goes into a static field, so it is shared by every MA, and it is set before the
      // game screen opens.
      MA.currentFolder = folder;
      MainActivity activity = (MainActivity)this.delegate;
      int flag = MainActivity.DEFAULT_FLAG;
      activity.openGameScreen();
   }

   @Override
   public void logEvent(String name, Bundle params) {
      BreadcrumbReceiver receiver = (BreadcrumbReceiver)this.delegate;
      // With no receiver registered the event is dropped without any log.
      if (receiver != null) {
         try {
            String message = "" + buildEventJson(name, params);
            CrashReportCore core = receiver.core;
            // The breadcrumb time is milliseconds since core.startTime, and writing is handed to
            // the common worker instead of running on the caller.
            long elapsed = System.currentTimeMillis() - core.startTime;
            ((SerialWorker)core.workers.commonWorker).submit(new BreadcrumbLogTask(core, elapsed, message));
         } catch (JSONException e) {
            Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null);
         }
      }

   }

   @Override
   public ImageView getScrollButton() {
      return (ImageView)((Pages.PageTavern)this.delegate).host.rootView.findViewById(R.id.btnHdrCommentsScroll);
   }

   // The stored value has its nibbles swapped and is masked with a constant.
   public int getDecoded() {
      // A null value decodes to 0.
      Integer stored = (Integer)this.delegate;
      if (stored == null) {
         return 0;
      }

      // The masks 0xF0F0F0F0 and 0x0F0F0F0F swap the two nibbles of every byte, for example 0x12
      // becomes 0x21, and then the XOR is applied; this undoes setEncoded, so getDecoded after
      // setEncoded(v) returns v.
      int high = (stored.intValue() & -252645136) >>> 4;
      return ((((Integer)this.delegate).intValue() & 252645135) << 4 | high) ^ 0x3693cad;
   }

   public List copyList() {
      ArrayList items = (ArrayList)this.delegate;
      Object result;
      // The empty case returns a shared immutable list without taking the lock; writers must lock
      // on this same list for the copy to be consistent.
      if (items.isEmpty()) {
         result = Collections.emptyList();
      } else {
         synchronized((ArrayList)this.delegate) {
            // The caller gets its own snapshot, so later changes to the held list do not show in
            // it.
            result = new ArrayList((ArrayList)this.delegate);
         }
      }

      return (List)result;
   }

   public KeyListener wrapKeyListener(KeyListener listener) {
      // NumberKeyListener instances and ones already wrapped in m60 are returned as they are, so
      // repeated calls never nest wrappers; null stays null.
      if (!(listener instanceof NumberKeyListener)) {
         if (!(listener instanceof m60)) {
            if (listener == null) {
               listener = null;
            } else if (!(listener instanceof NumberKeyListener)) {
               listener = new m60(listener);
            }
         }
      }

      return listener;
   }

   public void setEncoded(int value) {
      // The XOR comes first and the nibble swap second, the reverse of getDecoded, and the result
      // is boxed into delegate.
      value ^= 0x3693cad;
      this.delegate = (value & 252645135) << 4 | (value & -252645136) >>> 4;
   }

   public DelegatingHolder(int kind, boolean unused) {
      // The boolean only selects this overload; delegate stays null until something sets it.
      this.kind = kind;
   }

   public DelegatingHolder(int kind, Object delegate) {
      this.kind = kind;
      this.delegate = delegate;
   }

   public DelegatingHolder(int maxIdle, long keepAlive) {
      this.kind = 7;
      // Kind 7 holds a pool built on the shared TaskScheduler with the given idle limit and
      // keep-alive.
      IdleConnectionPool pool = new IdleConnectionPool(TaskScheduler.shared, maxIdle, keepAlive);
      this.delegate = pool;
   }

   public DelegatingHolder(View view) {
      this.kind = 24;
      // Kind 24 picks the helper by API level; on API 30 and up the view field is also set
      // directly after construction.
      if (Build.VERSION.SDK_INT >= 30) {
         ViewCompatHelper30 helper = new ViewCompatHelper30(23, view);
         helper.view = view;
         this.delegate = helper;
      } else {
         this.delegate = new ViewCompatHelper(23, view);
      }
   }

   public DelegatingHolder(EditTextHost editText) {
      this.kind = 2;
      // Kind 2 wraps the edit-text host in a DelegatingAdapter.
      this.delegate = new DelegatingAdapter(editText);
   }
}
