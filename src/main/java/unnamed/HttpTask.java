/*
 * Runs one of several unrelated jobs on a thread or handler, picked by taskType, and stores every
 * input in six untyped fields whose roles change with that type. Type 6, and any value other than
 * 0 to 6, performs one HTTP exchange: open the connection, add headers, gzip and upload an
 * optional body, read the whole response, then post the outcome to the shared event queue. Type 6
 * posts an HttpResult directly, while the default branch posts a DispatchTask through
 * deliverResult. The remaining types place tutorial guide lines, build and show the guild dialog,
 * add preference rows, check and submit an account form, or forward a session request. Each typed
 * constructor fixes which field holds what, so run must cast each field back to the type that
 * constructor stored.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.AvatarHelper;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.PrefsActivity;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.GuildMapView;
import com.mimeno.jcross.g.GuildMosaicView;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.CorrectGridView;
import com.mimeno.views.DiagonalLine;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.ObservableScrollView;
import com.mimeno.views.RealViewSwitcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Each instance does one job only, fixed at construction. Casts in run fail with
 * ClassCastException if a field holds something other than what the branch for taskType expects.
 */
public final class HttpTask implements Runnable {

    /**
     * The six Object fields are shared slots rather than fixed roles. For example, appId holds the
     * app id string for the HTTP types, the vertical label TextView for type 0 and a SeekBarItem
     * for type 2.
     */
    public final Object listener;
    public final Object owner;
    public final Object appId;
    public final Object body;
    public final Object target;
    public final Object headers;

    /**
     * Chooses the branch in run: 0 positions guide lines, 1 builds the guild screen, 2 adds
     * preferences, 3 submits the account form, 4 and 5 forward a session request, 6 calls
     * sendRequest. Every other value, including the 7 set by one constructor, falls to the default
     * upload branch.
     */
    public final int taskType;

    /**
     * Builds a type 6 upload task whose result is posted as an HttpResult carrying the
     * LogCallback. The holder must be non-null because sendRequest reaches the event queue, logger
     * and compressor through it. Both appId and url are passed to Assert2 before they are stored.
     */
    public HttpTask(ServiceHolder holder, String appId, URL url, byte[] content, Map<String, String> headers, LogCallback callback) {
        this.taskType = 6;

        Objects.requireNonNull(holder);
        this.owner = holder;
        Assert2.that(appId);
        Assert2.notNull(url);
        this.target = url;
        this.body = content;
        this.listener = callback;
        this.appId = appId;
        this.headers = headers;
    }

    /**
     * General constructor with no checks. The caller must pick a taskType whose branch in run
     * casts each field to the type passed here.
     */
    public HttpTask(Object target, Object body, Object listener, Object appId, Object headers, Object owner, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.body = body;
        this.listener = listener;
        this.appId = appId;
        this.headers = headers;
        this.owner = owner;
    }

    /**
     * Builds a task of type 7, which run sends to the default branch. The owner must be a
     * ServiceOwner because deliverResult and the default branch cast it to one. Unlike the type 6
     * constructor, url is stored without a null check.
     */
    public HttpTask(ServiceOwner owner, String appId, URL url, byte[] content, HashMap<String, String> headers, ResponseCallback callback) {
        this.taskType = 7;

        Objects.requireNonNull(owner);
        this.owner = owner;
        Assert2.that(appId);
        this.target = url;
        this.body = content;
        this.listener = callback;
        this.appId = appId;
        this.headers = headers;
    }

    /**
     * Type 0 keeps the activity, the horizontal and vertical guide lines, their labels and the
     * view that is made visible once all four have been placed.
     */
    public HttpTask(GA activity, DiagonalLine hLine, TextView hText, DiagonalLine vLine, TextView vText, View tut) {
        this.taskType = 0;
        this.owner = activity;
        this.target = hLine;
        this.listener = hText;
        this.body = vLine;
        this.appId = vText;
        this.headers = tut;
    }

    /**
     * Type 2 stores two runnables and three seek bar items. run interleaves them so each runnable
     * executes before the items that are added after it.
     */
    public HttpTask(PrefsActivity activity, ActionTask task1, SeekBarItem sbi1, DispatchRunnable task2, SeekBarItem sbi2, SeekBarItem sbi3) {
        this.taskType = 2;
        this.owner = activity;
        this.target = task1;
        this.body = sbi1;
        this.listener = task2;
        this.appId = sbi2;
        this.headers = sbi3;
    }

    /**
     * Type 6 upload path. Exactly one HttpResult is posted on each way out: on success, on
     * IOException and on any other Throwable, which is rethrown after posting. The queue is
     * readied and prepared before any network work so the post at the end has a target.
     */
    private final void sendRequest() {
        LogCallback callback = (LogCallback) this.listener;
        String appId = (String) this.appId;
        ServiceHolder holder = (ServiceHolder) this.owner;
        AppServices services = (AppServices) holder.services;
        EventQueue eventQueue = services.queue;
        AppServices.ensureReady(eventQueue);
        eventQueue.prepare();

        // These stay null or zero until the matching step succeeds. The catch blocks use that to
        // decide what to close and to report a response code of 0 and null headers when the
        // failure came before a response arrived.
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        Map<String, List<String>> headerFields = null;
        int responseCode = 0;
        byte[] response;
        try {
            URLConnection urlConnection = ((URL) this.target).openConnection();
            // openConnection can return a non-HTTP connection for other URL schemes such as file.
            // That case becomes an IOException and is reported through the normal error path.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Failed to obtain HTTP connection");
            }
            HttpURLConnection opened = (HttpURLConnection) urlConnection;
            opened.setDefaultUseCaches(false);
            ConfigHolder config = services.config;
            // The connect timeout is 60 s and the read timeout 61 s, both in milliseconds.
            // Redirects are not followed, so a 3xx status reaches the callback as its response
            // code.
            opened.setConnectTimeout(60000);
            opened.setReadTimeout(61000);
            opened.setInstanceFollowRedirects(false);
            opened.setDoInput(true);
            connection = opened;

            // Headers are added rather than set, so a name that is already present gets one more
            // value instead of replacing it. A null map sends no extra headers.
            Map headers = (Map) this.headers;
            if (headers != null) {
                for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                    connection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            byte[] content = (byte[]) this.body;
            // A null body means no upload, so the request keeps the connection's default method.
            // With a body, the compressed bytes are sent with gzip content encoding.
            if (content != null) {
                Compressor compressor = holder.engine.compressor;
                // The compressor comes from the holder's engine and is checked by Guard before
                // use. Only its output length is logged and declared, so the declared size matches
                // the bytes that are actually sent.
                Guard.require(compressor);
                byte[] compressed = compressor.compress(content);
                AppLogger logger = services.logger;
                AppServices.ensureReady(logger);
                int length = compressed.length;
                logger.sizeStats.record(length, "Uploading data. size");
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Encoding", "gzip");
                // Fixed-length streaming sends exactly the compressed length without buffering.
                // Writing more or fewer bytes than this length makes the request fail with an
                // IOException.
                connection.setFixedLengthStreamingMode(length);
                connection.connect();
                outputStream = connection.getOutputStream();
                outputStream.write(compressed);
                outputStream.close();
                // The stream is nulled after a successful close so the catch blocks do not close
                // it again. A non-null value there means the failure happened mid-upload.
                outputStream = null;
            }

            // getResponseCode waits for the server's reply. For statuses of 400 and above,
            // HttpURLConnection.getInputStream throws, so those replies reach the IOException path
            // with responseCode and headerFields already filled.
            responseCode = connection.getResponseCode();
            headerFields = connection.getHeaderFields();
            InputStream inputStream = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                inputStream = connection.getInputStream();
                // Reads in 1024-byte chunks until read returns -1. For example, a 2500-byte reply
                // arrives as 1024, 1024 and 452 bytes and ends up as one 2500-byte array.
                byte[] bytes = new byte[1024];
                while (true) {
                    int next = inputStream.read(bytes);
                    if (next <= 0) {
                        break;
                    }
                    bos.write(bytes, 0, next);
                }
                response = bos.toByteArray();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException exception) {
            // Closing the half-written upload stream may itself throw. That error is only logged,
            // with the app id passed through AppLogger.maskId, so the original exception is still
            // the one reported.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    AppLogger logger = services.logger;
                    AppServices.ensureReady(logger);
                    logger.sink.error(AppLogger.maskId(appId), closeError, "Error closing HTTP compressed POST connection output stream. appId");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            EventQueue resultQueue = services.queue;
            AppServices.ensureReady(resultQueue);
            // Failure result: carries the exception, no data, and whatever status code and headers
            // were read before the failure.
            resultQueue.post(new HttpResult(appId, callback, responseCode, exception, null, headerFields));
            return;
        } catch (Throwable throwable) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    AppLogger logger = services.logger;
                    AppServices.ensureReady(logger);
                    logger.sink.error(AppLogger.maskId(appId), closeError, "Error closing HTTP compressed POST connection output stream. appId");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            EventQueue resultQueue = services.queue;
            AppServices.ensureReady(resultQueue);
            resultQueue.post(new HttpResult(appId, callback, responseCode, null, null, headerFields));
            throw throwable;
        }

        // Only reached when no exception was thrown, so connection and response are both set here.
        connection.disconnect();
        EventQueue resultQueue = services.queue;
        AppServices.ensureReady(resultQueue);
        resultQueue.post(new HttpResult(appId, callback, responseCode, null, response, headerFields));
    }

    /**
     * Posts a DispatchTask that wraps this task with the outcome. The owner is cast to
     * ServiceOwner, so this works only for tasks built with one, such as the type 7 constructor.
     */
    public void deliverResult(int responseCode, IOException error, byte[] data, Map headerFields) {
        EventQueue queue = ((AppServices) ((ServiceOwner) this.owner).services).queue;
        AppServices.ensureReady(queue);
        queue.post(new DispatchTask(this, responseCode, error, data, headerFields));
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            // Positions two guide lines and their labels relative to the board and then shows the
            // view stored in headers. If the board view does not exist yet, nothing is changed and
            // that view stays as it was.
            case 0: {
                DiagonalLine vLine = (DiagonalLine) this.body;
                DiagonalLine hLine = (DiagonalLine) this.target;
                TextView vText = (TextView) this.appId;
                TextView hText = (TextView) this.listener;
                GA activity = (GA) this.owner;
                BoardAnimator boardView = activity.boardView;
                if (boardView == null) {
                    return;
                }

                float density = activity.density;
                // The local panelSize is 40 dp in pixels and differs from boardView.panelSize. For
                // example, at density 2 it is 80 px and sz_h is 5 px.
                float panelSize = 40.0F * density;
                float sz_h = density * 2.5F;
                float offsetX = boardView.offsetX;
                boolean mirrored = activity.hasPendingInput;
                float handleSize = boardView.handleSize;
                // When hasPendingInput is set, the horizontal line shifts left of offsetX instead
                // of right. With handleSize 100 and offsetX 200 it lands at x 240, or at 160 when
                // mirrored.
                float hLineX = (mirrored ? -handleSize : handleSize) * 0.4F + offsetX;
                float offsetY = boardView.offsetY;
                // The horizontal line sits one local panel height above the board edge. With
                // offsetY 300, handleSize 100 and density 2 this gives 300 + 40 - 80 = 260.
                float offs_hy = handleSize * 0.4F + offsetY - panelSize;
                float clipSlop = boardView.clipSlop;
                float halfPanel = boardView.panelSize * 0.5F;
                float vShift = clipSlop + halfPanel;
                // The vertical line is placed half a board panel plus clipSlop from offsetX, on
                // the left side when mirrored. Its y uses clipSlop2 instead.
                float vLineX = offsetX + (mirrored ? -vShift : vShift);
                float vLineY = offsetY + boardView.clipSlop2 + halfPanel;

                RelativeLayout.LayoutParams hLineParams = (RelativeLayout.LayoutParams) hLine.getLayoutParams();
                hLineParams.setMargins((int) hLineX, (int) offs_hy, 0, 0);
                hLine.setLayoutParams(hLineParams);

                RelativeLayout.LayoutParams hTextParams = (RelativeLayout.LayoutParams) hText.getLayoutParams();
                // The horizontal label is centred on offsetX plus one local panel and placed just
                // above the line, lowered by sz_h. getWidth and getHeight return 0 before layout,
                // so the result relies on the label having been measured already.
                hTextParams.setMargins((int) (activity.boardView.offsetX - hText.getWidth() / 2 + panelSize),
                        (int) (offs_hy - hText.getHeight() + sz_h), 0, 0);
                hText.setLayoutParams(hTextParams);

                RelativeLayout.LayoutParams vLineParams = (RelativeLayout.LayoutParams) vLine.getLayoutParams();
                vLineParams.setMargins((int) vLineX, (int) vLineY, 0, 0);
                vLine.setLayoutParams(vLineParams);

                RelativeLayout.LayoutParams vTextParams = (RelativeLayout.LayoutParams) vText.getLayoutParams();
                BoardAnimator currentBoard = activity.boardView;
                // The vertical label is offset by 0.7 of the local panel to the right of offsetX
                // plus clipSlop and is not mirrored. Its top is placed one panel minus sz_h below
                // the vertical line. All margins are truncated to whole pixels by the int casts.
                vTextParams.setMargins((int) (0.7F * panelSize + (currentBoard.offsetX + currentBoard.clipSlop - vText.getWidth() / 2)),
                        (int) (vLineY + panelSize - sz_h), 0, 0);
                vText.setLayoutParams(vTextParams);

                ((View) this.headers).setVisibility(0);
                // The stored view is shown (visibility 0 is VISIBLE) only after every margin is
                // set, and the activity then refreshes its layout.
                activity.refreshLayout();
                break;
            }
            case 1: {
                // Builds the guild dialog from scratch. The screen gets the callbacks stored in
                // this task and is registered with the host's activeScreens and with
                // SelectionActions before any views exist.
                GuildScreen screen = new GuildScreen();
                CloudSyncActivity host = (CloudSyncActivity) this.target;
                DialogInterface.OnDismissListener listener = (DialogInterface.OnDismissListener) this.body;
                Runnable primaryAction = (Runnable) this.listener;
                Runnable secondaryAction = (Runnable) this.appId;
                Object animHelper = this.headers;
                Object ticker = this.owner;
                screen.activity = host;
                screen.dismissListener = listener;
                screen.primaryAction = primaryAction;
                screen.secondaryAction = secondaryAction;
                screen.animHelper = animHelper;
                screen.ticker = ticker;
                // The shared BoardState instance supplies the boosters, inventory, cache and
                // mosaic counts used below.
                BoardState c = BoardState.instance;
                screen.boardState = c;
                screen.density = host.getResources().getDisplayMetrics().density;
                // Gets the inflater through the layout_inflater system service name.
                screen.inflater = (LayoutInflater) screen.activity.getSystemService("layout_inflater");
                screen.soundEnabled = UApp.settings.getBoolean("sound_guild", true);
                screen.activity.activeScreens.add(screen);
                SelectionActions selectionActions = SelectionActions.instance;
                selectionActions.register(screen);
                screen.dialog = new PopupHolder(screen, screen.activity);
                // Inflated with no parent and handed to the dialog later through setContentView,
                // after every view has been wired.
                RelativeLayout view1 = (RelativeLayout) screen.inflater.inflate(R.layout.guild, null);
                screen.rootView = view1;
                BaseActivity.enableSoundFxReqByPref(view1);
                BaseActivity.applyWindowTheme(screen.activity, screen.dialog.getWindow());
                BaseActivity.setupWindow(screen.dialog.getWindow());
                BaseActivity.applyNavBar(screen.dialog.getWindow(), screen.rootView, true, R.drawable.navbar_bk_dark_soft, false,
                        screen);
                // Soft input mode 16 is adjust-resize, so the dialog window resizes when the
                // keyboard opens.
                screen.dialog.getWindow().setSoftInputMode(16);
                screen.dialog.setCanceledOnTouchOutside(true);
                screen.dialog.setCancelable(true);
                // Only the wood background gets a scale, 0.75 times density. The two vine
                // drawables share the same resource, and the level one is mirrored and drawn at
                // alpha 70.
                DecorDrawable woodBackground = new DecorDrawable(screen.activity, 0, "img/wood.jpg", screen.density * 0.75F, 0, 0);
                screen.rootView.findViewById(R.id.backHolder).setBackground(woodBackground);
                screen.frontBackground = new DecorDrawable(screen.activity, 0, null, 0.0F, R.drawable.vine, 0);
                screen.frontHolder = (RelativeLayout) screen.rootView.findViewById(R.id.frontHolder);
                screen.frontHolder.setBackground(screen.frontBackground);
                DecorDrawable levelBackground = new DecorDrawable(screen.activity, 0, null, 0.0F, R.drawable.vine, 0);
                screen.levelBackground = levelBackground;
                levelBackground.mirrored = true;
                levelBackground.setAlphaValue(70);
                screen.levelHolderParent = screen.rootView.findViewById(R.id.lvlHolderParent);
                screen.levelHolderAni = screen.rootView.findViewById(R.id.lvlHolderAni);
                screen.levelHolderParent.setBackground(screen.levelBackground);
                screen.collapseLevelImage = (ImageView) screen.rootView.findViewById(R.id.imgCollapseLvl);
                screen.levelClickableLine = screen.rootView.findViewById(R.id.lvlClickableLine);
                screen.headerText = (TextView) screen.rootView.findViewById(R.id.hdrText);
                screen.headerIcon = (ImageView) screen.rootView.findViewById(R.id.hdrIco);
                // The header icon starts hidden (visibility 8 is GONE).
                screen.headerIcon.setVisibility(8);
                screen.titleHolder = (LinearLayout) screen.rootView.findViewById(R.id.titleHolder);
                screen.shortcutsScroll = (HorizontalScrollView) screen.rootView.findViewById(R.id.shortcutsScroll);
                screen.shortcutsHolder = (LinearLayout) screen.rootView.findViewById(R.id.shortcutsHolder);
                screen.scroll = (ObservableScrollView) screen.rootView.findViewById(R.id.scroll);
                screen.emptyScroll = screen.rootView.findViewById(R.id.emptyScroll);
                screen.scrollContentHolder = (ViewGroup) screen.rootView.findViewById(R.id.scrollContentHolder);
                screen.pageHolder = (ViewGroup) screen.rootView.findViewById(R.id.pageHolder);
                ((ImageView) screen.rootView.findViewById(R.id.hdrDecor))
                        .setColorFilter(new PorterDuffColorFilter(-2006933264, PorterDuff.Mode.MULTIPLY));
                screen.headerRightButtonHolder = screen.rootView.findViewById(R.id.hdrRightBtnHolder);
                screen.commentsHolder = screen.rootView.findViewById(R.id.hdrCommentsHolder);
                screen.collapseShortcutsImage = (ImageView) screen.rootView.findViewById(R.id.imgCollapseShortcuts);
                screen.updateShortcutVisibility(true);
                screen.currentTitle = HermeticOverrides.getSessionName();
                screen.nicknameText = (TextView) screen.rootView.findViewById(R.id.txtNickname);
                // A nickname and an avatar are shown only when the session name is non-empty.
                // Otherwise the nickname view is hidden and the avatar view is never looked up or
                // configured.
                boolean noNickname = CommonUtils.isNullOrEmpty(screen.currentTitle);
                TextView nicknameText = screen.nicknameText;
                if (!noNickname) {
                    nicknameText.setText(screen.currentTitle);
                    screen.avatarView = (AvaView) screen.rootView.findViewById(R.id.avatar);
                    screen.avatarView.setPadPerc(0.01F);
                    screen.avatarView.setMapIdAndVisibility(screen.activity, AvatarHelper.getSavedAvatar(), selectionActions, 8);
                } else {
                    nicknameText.setVisibility(8);
                }

                screen.levelProgress = (ProgrBarCircle) screen.rootView.findViewById(R.id.progrLvl);
                screen.expText = (TextView) screen.rootView.findViewById(R.id.txtExp);
                // One listener object with mode 8 handles taps on both the collapse icon and the
                // clickable level line, so both toggle the same thing.
                GuildClickListener listener2 = new GuildClickListener(screen, 8);
                screen.collapseLevelImage.setOnClickListener(listener2);
                screen.levelClickableLine.setOnClickListener(listener2);
                // GU_COLLAPSE_LVL defaults to false, so the level block starts expanded and shows
                // the collapse icon. When the setting is true, the expand icon is shown and the
                // title is hidden.
                boolean collapseLvl = UApp.settings.getBoolean("GU_COLLAPSE_LVL", false);
                boolean expanded = !collapseLvl;
                screen.collapseLevelImage.setImageResource(!collapseLvl ? R.drawable.ic_gu_collapse : R.drawable.ic_gu_expand);
                screen.setTitleVisible(expanded);
                screen.refreshLevelStats(true);
                screen.refreshClassInfo();
                TextView skillsText = (TextView) screen.rootView.findViewById(R.id.txtSkillsList);
                GuildScreen.fillRewardList(screen.activity, c.boosters, skillsText);
                screen.buildStatsText();

                CorrectGridView inventoryGrid = (CorrectGridView) screen.rootView.findViewById(R.id.gridInventory);
                // The inventory and depository grids are backed by board state lists with mode 1.
                // The artifact and craftifact grids get no list and use modes 8 and 9, and only
                // their adapter is kept on the screen for later access.
                screen.inventoryAdapter = new GuildListAdapter(screen.activity, screen.boardState.inventory, 1, screen.inventoryListener);
                inventoryGrid.setAdapter(screen.inventoryAdapter);
                GuildScreen.setupInventoryGrid(inventoryGrid, 7, true, true);
                screen.tipView = screen.rootView.findViewById(R.id.depositoryVisHolder);
                // The depository holder appears only when the cache has at least one entry.
                screen.tipView.setVisibility(c.cache.entries.isEmpty() ? 8 : 0);
                CorrectGridView depositoryGrid = (CorrectGridView) screen.rootView.findViewById(R.id.gridDepository);
                screen.depositoryAdapter = new GuildListAdapter(screen.activity, screen.boardState.cache, 1, screen.depositoryListener);
                depositoryGrid.setAdapter(screen.depositoryAdapter);
                GuildScreen.setupInventoryGrid(depositoryGrid, 7, true, true);
                CorrectGridView artifactsGrid = (CorrectGridView) screen.rootView.findViewById(R.id.gridArtifacts);
                artifactsGrid.setAdapter(new GuildListAdapter(screen.activity, null, 8, screen.artifactsListener));
                GuildScreen.setupInventoryGrid(artifactsGrid, 5, true, true);
                CorrectGridView craftifactsGrid = (CorrectGridView) screen.rootView.findViewById(R.id.gridCraftifacts);
                screen.craftifactsAdapter = new GuildListAdapter(screen.activity, null, 9, screen.craftifactsListener);
                craftifactsGrid.setAdapter(screen.craftifactsAdapter);
                GuildScreen.setupInventoryGrid(craftifactsGrid, 5, true, true);

                screen.mosaicSwitcher = (RealViewSwitcher) screen.rootView.findViewById(R.id.mosaicSwitcher);
                // Page count is the number of finished mosaics, plus one for a mosaic in progress,
                // raised to at least 10 and capped at the length of MOSAICS. For example, 3 done
                // with progress gives 4, which rises to 10. 14 done with progress gives 15, which
                // is cut to the array length if that is smaller.
                int doneIndex = screen.firstIndex = screen.boardState.mosaicsDone;
                int pageCount = c.mosaicsDone;
                if (c.mosaicProgress > 0) {
                    pageCount++;
                }
                if (10 >= pageCount) {
                    pageCount = 10;
                }
                MosaicInfo[] mosaicInfoArray = BoardState.MOSAICS;
                if (pageCount > mosaicInfoArray.length) {
                    pageCount = mosaicInfoArray.length;
                }
                screen.pageCount = pageCount;
                // Only when every counted page is finished does a saved index from
                // GU_SHOW_MOSAIC_IND replace the done count. A stored -1, the default, leaves the
                // done count in place.
                if (doneIndex >= pageCount) {
                    int shownIndex = UApp.settings.getInt(-1, "GU_SHOW_MOSAIC_IND");
                    if (shownIndex != -1) {
                        screen.firstIndex = shownIndex;
                    }
                }

                int index = screen.firstIndex;
                int count = screen.pageCount;
                // Clamps the starting page to the last valid index. For example, with 10 pages an
                // index of 12 becomes 9.
                if (index >= count) {
                    index = count - 1;
                    screen.firstIndex = index;
                }
                int currentScreen;
                // The switcher is set to screen 0, 1 or 2 so that firstIndex ends up as the page
                // of the middle screen. Index 0 shows screen 0 with firstIndex 1. The last index,
                // for example 9 of 10, shows screen 2 with firstIndex 8. Any other index shows
                // screen 1 unchanged.
                if (index == 0) {
                    screen.firstIndex = index + 1;
                    currentScreen = 0;
                } else if (index == count - 1) {
                    screen.firstIndex = index - 1;
                    currentScreen = 2;
                } else {
                    currentScreen = 1;
                }

                screen.mosaicSwitcher.setCurrentScreen(currentScreen);
                screen.updateMosaicItem(currentScreen);
                screen.mosaicSwitcher.setOnScreenSwitchListener(new MultiRoleAdapter(17, screen));
                screen.navLeft = screen.rootView.findViewById(R.id.scrollMosaicLeft);
                screen.navRight = screen.rootView.findViewById(R.id.scrollMosaicRight);
                screen.updateChapterArrows(-1);
                screen.navLeft.setOnClickListener(new GuildClickListener(screen, 5));
                screen.navRight.setOnClickListener(new GuildClickListener(screen, 6));
                // Every child of the switcher is cast to GuildMosaicView and gets its own mode 7
                // click listener.
                for (int child = 0; child < screen.mosaicSwitcher.getChildCount(); child++) {
                    ((GuildMosaicView) screen.mosaicSwitcher.getChildAt(child)).setOnClickListener(new GuildClickListener(screen, 7));
                }

                screen.cardHolder = (LimitedLinearLayout) screen.rootView.findViewById(R.id.mapHolder);
                screen.mapView = (GuildMapView) screen.rootView.findViewById(R.id.mapView);
                BoardState state = BoardState.instance;
                // The daily reward tick runs on the shared state before the map preview is
                // configured.
                state.tickDailyReward();
                screen.mapView.setPreview(true);
                // The tap-to-enter hint shows until the GUILD_MAP_TAPPED setting is true.
                if (!UApp.settings.getBoolean("GUILD_MAP_TAPPED", false)) {
                    screen.mapView.setStrIntro(screen.activity.getString(R.string.tap_to_enter));
                }
                screen.mapView.setOnClickListener(screen.mapClickListener);

                // Each collapsible section keeps its own preference key, so sections stay expanded
                // or collapsed separately across openings.
                GuildScreen.bindCollapsibleSection(screen.rootView, screen.scroll, R.id.hdrTerritory, R.id.bodyTerritory, "GU_COLLAPSE1", null);
                GuildScreen.bindCollapsibleSection(screen.rootView, screen.scroll, R.id.hdrMosaic, R.id.bodyMosaic, "GU_COLLAPSE2", null);
                GuildScreen.bindCollapsibleSection(screen.rootView, screen.scroll, R.id.hdrWarehouse, R.id.gridInventory, "GU_COLLAPSE3", null);
                GuildScreen.bindCollapsibleSection(screen.rootView, screen.scroll, R.id.hdrDepository, R.id.gridDepository, "GU_COLLAPSE6", null);
                GuildScreen.bindCollapsibleSection(screen.rootView, screen.scroll, R.id.hdrArtifacts, R.id.gridArtifacts, "GU_COLLAPSE4", null);
                GuildScreen.bindCollapsibleSection(screen.rootView, screen.scroll, R.id.hdrCraftifacts, R.id.gridCraftifacts, "GU_COLLAPSE5", null);
                screen.refreshTabs(false);
                screen.headerHolder = screen.rootView.findViewById(R.id.hdrHolder);
                screen.headerHolder.setOnClickListener(new GuildClickListener(screen, 14));
                screen.fullscreenHolder = screen.rootView.findViewById(R.id.fullscreenHolder);
                screen.backButtonHolder = screen.rootView.findViewById(R.id.backBtnHolderTop);
                screen.backButtonHolder.setVisibility(8);
                screen.bottomBar = screen.rootView.findViewById(R.id.bottomBar);
                screen.backButtonHolder.setOnClickListener(new GuildClickListener(screen, 15));
                screen.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new HeaderResizeListener(screen));
                screen.rootView.findViewById(R.id.btnChangeClass).setOnClickListener(new GuildClickListener(screen, 16));
                screen.rootView.findViewById(R.id.btnLearnSkills).setOnClickListener(new GuildClickListener(screen, 0));
                screen.rootView.findViewById(R.id.btnInfo).setOnClickListener(new GuildClickListener(screen, 1));
                screen.rootView.findViewById(R.id.btnLeave).setOnClickListener(new GuildClickListener(screen, 2));
                screen.dialog.setContentView(screen.rootView);

                // Players who have not joined get the join page pushed first. Joined players get
                // the dungeon page only when findChapterQuests returns false, sShowingTip is set
                // and the state has an active snapshot.
                if (!screen.boardState.joined) {
                    Pages.PageJoin joinPage = new Pages.PageJoin(false);
                    joinPage.callback = new DelayedHint(screen, 0);
                    screen.pushPageFull(joinPage, screen.pageHolder, false);
                } else if (!screen.findChapterQuests(false, false) && GuildScreen.sShowingTip && state.hasActiveSnapshot(false)) {
                    screen.pushPageFull(new PageDungeon(), screen.pageHolder, false);
                }

                // The static flag is cleared after its single use, so only this opening can push
                // the dungeon page because of it.
                GuildScreen.sShowingTip = false;
                screen.dialog.setOnDismissListener(new GuildDismissListener(screen, 0));
                // The static popup reference is set before show, so other code reaching
                // GuildScreen.sPopupHolder sees this dialog while it is on screen.
                GuildScreen.sPopupHolder = screen.dialog;
                GuildScreen.sPopupHolder.show();
                if (screen.boardState.joined) {
                    // Posted to the scroll view so the hint runs after the current layout pass,
                    // and only for joined players. The second hint always runs 400 ms later.
                    screen.scroll.post(new DelayedHint(screen, 1));
                }
                screen.grantExpPacks();
                screen.rootView.postDelayed(new DelayedHint(screen, 2), 400L);
                break;
            }
            case 2: {
                // Order matters: the first runnable executes before the first seek bar item is
                // added, and the second runnable executes before the last two are added.
                PrefsActivity activity = (PrefsActivity) this.owner;
                ((ActionTask) this.target).run();
                activity.addPreference((SeekBarItem) this.body);
                ((DispatchRunnable) this.listener).run();
                activity.addPreference((SeekBarItem) this.appId);
                activity.addPreference((SeekBarItem) this.headers);
                break;
            }
            case 3: {
                // The email is trimmed and lowercased with Locale.US so the result does not depend
                // on the device locale's case rules. The other fields are only trimmed.
                String email = ((EditText) this.target).getText().toString().trim().toLowerCase(Locale.US);
                String pass = ((EditText) this.body).getText().toString().trim();
                String name = ((EditText) this.listener).getText().toString().trim();
                String code = ((EditText) this.appId).getText().toString().trim();

                final PublishState publishState = (PublishState) this.headers;
                publishState.email = email;
                publishState.password = pass;
                publishState.username = name;
                publishState.resetCode = code;

                // A bad email stops every mode and leaves the form dialog open so the user can
                // correct it.
                if (!HermeticOverrides.isValidEmail(email)) {
                    CustomDialog.showMessage(publishState.activity, R.string.invalidEmail);
                    return;
                }

                // Modes 1, 2 and 4 need a password of at least 5 characters. Mode 2 also checks
                // the username, and mode 4 needs a code of exactly 6 or 32 characters. Mode 3
                // checks only the email.
                int mode = publishState.screenMode;
                if (mode == 2 || mode == 1 || mode == 4) {
                    if (pass == null || pass.length() < 5) {
                        CustomDialog.showMessage(publishState.activity, R.string.passwordTooShort);
                        return;
                    }

                    if (publishState.screenMode == 2 && !HermeticOverrides.isValidUsername(name)) {
                        CustomDialog.showMessage(publishState.activity, R.string.invalidName);
                        return;
                    }

                    if (publishState.screenMode == 4 && (code == null || (code.length() != 6 && code.length() != 32))) {
                        CustomDialog.showMessage(publishState.activity, R.string.resetCodeHint);
                        return;
                    }
                }

                ((CustomDialog) this.owner).dismiss();

                // Mode 1 sends login, 2 register with a nickname parameter, 3 reset_request with v
                // set to 2, and 4 reset_code with the code. Modes 1, 2 and 4 send the password
                // through hashWithSalt, mode 3 sends no password, and any other mode sends
                // nothing.
                int requestMode = publishState.screenMode;
                if (requestMode == 1) {
                    ArrayList params = HermeticOverrides.buildParams("login", email, HermeticOverrides.hashWithSalt(pass), true, true);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, true, true);
                } else if (requestMode == 2) {
                    ArrayList params = HermeticOverrides.buildParams("register", email, HermeticOverrides.hashWithSalt(pass), true, true);
                    MathUtil2.addParam("nickname", name, params);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, true, true);
                } else if (requestMode == 3) {
                    ArrayList params = HermeticOverrides.buildParams("reset_request", email, null, true, true);
                    MathUtil2.addParam("v", "2", params);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, false, true);
                } else if (requestMode == 4) {
                    ArrayList params = HermeticOverrides.buildParams("reset_code", email, HermeticOverrides.hashWithSalt(pass), true, true);
                    MathUtil2.addParam("code", code, params);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, true, true);
                }
                break;
            }
            case 4: {
                // Forwards straight through the callback's session. Here body is the activity,
                // listener and appId are the two strings, headers is the fallback and owner is the
                // parameter map.
                HsdpForwardingCallback callback = (HsdpForwardingCallback) this.target;
                callback.session.forward(
                        (Activity) this.body,
                        (String) this.listener,
                        (String) this.appId,
                        (Fallback) this.headers,
                        (Map) this.owner,
                        false);
                break;
            }
            case 5: {
                // Clears the session first and then forwards only when a fallback exists. The
                // slots differ from type 4: listener holds the activity, appId and headers the two
                // strings, body the fallback and owner the map.
                HsdpForwardingCallback forwardingCallback = (HsdpForwardingCallback) this.target;
                HsdpSessionClient hsdpSession = forwardingCallback.session;
                hsdpSession.clear();

                Fallback fallback = (Fallback) this.body;
                if (fallback != null) {
                    Map params = (Map) this.owner;
                    String url = (String) this.headers;
                    String method = (String) this.appId;
                    Activity activity2 = (Activity) this.listener;
                    hsdpSession.forward(activity2, method, url, fallback, params, false);
                }
                break;
            }
            case 6:
                this.sendRequest();
                break;
            // Upload path for type 7 and any other value outside 0 to 6. It matches sendRequest
            // except that the body is gzipped here and every outcome goes through deliverResult
            // instead of an HttpResult post.
            default: {
                final String appId = (String) this.appId;
                ServiceOwner serviceOwner = (ServiceOwner) this.owner;
                AppServices services = (AppServices) serviceOwner.services;
                EventQueue queue = services.queue;
                AppServices.ensureReady(queue);
                queue.prepare();

                OutputStream outputStream = null;
                Map<String, List<String>> headerFields = null;
                int responseCode = 0;
                HttpURLConnection con = null;
                byte[] response;
                try {
                    URLConnection urlConnection = ((URL) this.target).openConnection();
                    if (!(urlConnection instanceof HttpURLConnection)) {
                        throw new IOException("Failed to obtain HTTP connection");
                    }
                    HttpURLConnection opened = (HttpURLConnection) urlConnection;
                    opened.setDefaultUseCaches(false);
                    ConfigHolder config = services.config;
                    opened.setConnectTimeout(60000);
                    opened.setReadTimeout(61000);
                    opened.setInstanceFollowRedirects(false);
                    opened.setDoInput(true);
                    con = opened;

                    Map headers = (Map) this.headers;
                    if (headers != null) {
                        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                            con.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
                        }
                    }

                    byte[] content = (byte[]) this.body;
                    if (content != null) {
                        byte[] data;
                        try {
                            ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();
                            // The gzip stream must be closed before toByteArray because closing
                            // writes the gzip trailer. Closing a ByteArrayOutputStream has no
                            // effect.
                            OutputStream gzs = new GZIPOutputStream(bufferedOutputStream);
                            gzs.write(content);
                            gzs.close();
                            bufferedOutputStream.close();
                            data = bufferedOutputStream.toByteArray();
                        } catch (IOException gzipError) {
                            AppLogger logger = services.logger;
                            AppServices.ensureReady(logger);
                            logger.sink.warn(gzipError, "Failed to gzip post request content");
                            throw gzipError;
                        }

                        AppLogger logger = services.logger;
                        AppServices.ensureReady(logger);
                        int length = data.length;
                        logger.sizeStats.record(length, "Uploading data. size");
                        con.setDoOutput(true);
                        con.addRequestProperty("Content-Encoding", "gzip");
                        // The declared length is the compressed size, so the server receives
                        // exactly the gzip bytes declared in the gzip Content-Encoding header.
                        con.setFixedLengthStreamingMode(length);
                        con.connect();
                        outputStream = con.getOutputStream();
                        outputStream.write(data);
                        outputStream.close();
                        outputStream = null;
                    }

                    responseCode = con.getResponseCode();
                    headerFields = con.getHeaderFields();
                    InputStream inputStream = null;
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        inputStream = con.getInputStream();
                        byte[] bytes = new byte[1024];
                        while (true) {
                            int next = inputStream.read(bytes);
                            if (next <= 0) {
                                break;
                            }
                            bos.write(bytes, 0, next);
                        }
                        response = bos.toByteArray();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (IOException exception) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException closeError) {
                            AppLogger logger = services.logger;
                            AppServices.ensureReady(logger);
                            logger.sink.error(AppLogger.maskId(appId), closeError, "Error closing HTTP compressed POST connection output stream. appId");
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                    // IO failures, including error statuses that make getInputStream throw, are
                    // delivered with the exception and any status and headers already read, and
                    // the method returns without rethrowing.
                    this.deliverResult(responseCode, exception, null, headerFields);
                    return;
                } catch (Throwable throwable) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException closeError) {
                            AppLogger logger = services.logger;
                            AppServices.ensureReady(logger);
                            logger.sink.error(AppLogger.maskId(appId), closeError, "Error closing HTTP compressed POST connection output stream. appId");
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                    // Other throwables are delivered with no error object and no data so the
                    // callback still fires, and are then rethrown from run.
                    this.deliverResult(responseCode, null, null, headerFields);
                    throw throwable;
                }

                con.disconnect();
                // Success: the full response body is delivered together with its status code and
                // headers.
                this.deliverResult(responseCode, null, response, headerFields);
                break;
            }
        }
    }
}
