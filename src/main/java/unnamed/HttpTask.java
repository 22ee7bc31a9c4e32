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
 * One Runnable serving several unrelated jobs chosen by taskType. The six Object fields have no
 * fixed meaning: each constructor, and each case in run(), assigns them a different role. Always
 * read and write them through the mapping of the case in question. Types 6 and 7 share one field
 * layout (URL, body, headers, callback, appId, services owner), but case 6 posts HttpResult and
 * the default branch posts DispatchTask.
 */
public final class HttpTask implements Runnable {

    public final Object listener;
    public final Object owner;
    public final Object appId;
    public final Object body;
    public final Object target;
    public final Object headers;

    public final int taskType;


    /**
     * General form used by the other task types. Arguments are stored as-is, and their meaning
     * depends on taskType.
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


    public HttpTask(GA activity, DiagonalLine hLine, TextView hText, DiagonalLine vLine, TextView vText, View tut) {
        this.taskType = 0;
        this.owner = activity;
        this.target = hLine;
        this.listener = hText;
        this.body = vLine;
        this.appId = vText;
        this.headers = tut;
    }

    public HttpTask(PrefsActivity activity, ActionTask task1, SeekBarItem sbi1, DispatchRunnable task2, SeekBarItem sbi2, SeekBarItem sbi3) {
        this.taskType = 2;
        this.owner = activity;
        this.target = task1;
        this.body = sbi1;
        this.listener = task2;
        this.appId = sbi2;
        this.headers = sbi3;
    }



    @Override
    public final void run() {
        // Each case casts the fields back to the types its constructor stored. A task built for
        // one type and dispatched as another fails with ClassCastException. Any taskType other
        // than 0 to 6, including 7, runs the HTTP branch at the bottom.
        switch (this.taskType) {
            case 0: {
                DiagonalLine vLine = (DiagonalLine) this.body;
                DiagonalLine hLine = (DiagonalLine) this.target;
                TextView vText = (TextView) this.appId;
                TextView hText = (TextView) this.listener;
                GA activity = (GA) this.owner;
                BoardAnimator boardView = activity.boardView;
                // No board yet means nothing to align against, so the views are left untouched and
                // hidden.
                if (boardView == null) {
                    return;
                }

                // Sizes scale with density. At density 2, panelSize is 80 px and sz_h is 5 px.
                // When mirrored, the horizontal offsets are negated so the lines sit on the other
                // side of offsetX.
                float density = activity.density;
                float panelSize = 40.0F * density;
                float sz_h = density * 2.5F;
                float offsetX = boardView.offsetX;
                boolean mirrored = activity.hasPendingInput;
                float handleSize = boardView.handleSize;
                float hLineX = (mirrored ? -handleSize : handleSize) * 0.4F + offsetX;
                float offsetY = boardView.offsetY;
                float offs_hy = handleSize * 0.4F + offsetY - panelSize;
                float clipSlop = boardView.clipSlop;
                float halfPanel = boardView.panelSize * 0.5F;
                float vShift = clipSlop + halfPanel;
                float vLineX = offsetX + (mirrored ? -vShift : vShift);
                float vLineY = offsetY + boardView.clipSlop2 + halfPanel;

                RelativeLayout.LayoutParams hLineParams = (RelativeLayout.LayoutParams) hLine.getLayoutParams();
                hLineParams.setMargins((int) hLineX, (int) offs_hy, 0, 0);
                hLine.setLayoutParams(hLineParams);

                RelativeLayout.LayoutParams hTextParams = (RelativeLayout.LayoutParams) hText.getLayoutParams();
                // The label is centered on its line by subtracting half its width. getWidth() is 0
                // before the view has been laid out, in which case the label is offset by half its
                // width.
                hTextParams.setMargins((int) (activity.boardView.offsetX - hText.getWidth() / 2 + panelSize),
                        (int) (offs_hy - hText.getHeight() + sz_h), 0, 0);
                hText.setLayoutParams(hTextParams);

                RelativeLayout.LayoutParams vLineParams = (RelativeLayout.LayoutParams) vLine.getLayoutParams();
                vLineParams.setMargins((int) vLineX, (int) vLineY, 0, 0);
                vLine.setLayoutParams(vLineParams);

                RelativeLayout.LayoutParams vTextParams = (RelativeLayout.LayoutParams) vText.getLayoutParams();
                BoardAnimator currentBoard = activity.boardView;
                vTextParams.setMargins((int) (0.7F * panelSize + (currentBoard.offsetX + currentBoard.clipSlop - vText.getWidth() / 2)),
                        (int) (vLineY + panelSize - sz_h), 0, 0);
                vText.setLayoutParams(vTextParams);

                ((View) this.headers).setVisibility(0);
                activity.refreshLayout();
                break;
            }
            case 2: {
                // Preference items are added in this order, with the two tasks run between them.
                // Keep the order if items or tasks depend on earlier ones.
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
                // on the device locale (for example Turkish dotted and dotless i). The password is
                // trimmed but keeps its case.
                String email = ((EditText) this.target).getText().toString().trim().toLowerCase(Locale.US);
                String pass = ((EditText) this.body).getText().toString().trim();
                String name = ((EditText) this.listener).getText().toString().trim();
                String code = ((EditText) this.appId).getText().toString().trim();

                // Inputs are saved into publishState before validation, so they remain there even
                // when a check below rejects the attempt.
                final PublishState publishState = (PublishState) this.headers;
                publishState.email = email;
                publishState.password = pass;
                publishState.username = name;
                publishState.resetCode = code;

                if (!HermeticOverrides.isValidEmail(email)) {
                    CustomDialog.showMessage(publishState.activity, R.string.invalidEmail);
                    return;
                }

                // Modes as used below: 1 login, 2 register, 3 reset request, 4 reset with code. A
                // password of at least 5 characters is required for 1, 2 and 4, but not for 3,
                // which sends no password hash.
                int mode = publishState.mode;
                if (mode == 2 || mode == 1 || mode == 4) {
                    if (pass == null || pass.length() < 5) {
                        CustomDialog.showMessage(publishState.activity, R.string.passwordTooShort);
                        return;
                    }

                    if (publishState.mode == 2 && !HermeticOverrides.isValidUsername(name)) {
                        CustomDialog.showMessage(publishState.activity, R.string.invalidName);
                        return;
                    }

                    // A reset code must be exactly 6 or 32 characters long.
                    if (publishState.mode == 4 && (code == null || (code.length() != 6 && code.length() != 32))) {
                        CustomDialog.showMessage(publishState.activity, R.string.resetCodeHint);
                        return;
                    }
                }

                ((CustomDialog) this.owner).dismiss();

                int requestMode = publishState.mode;
                if (requestMode == 1) {
                    ArrayList params = HermeticOverrides.buildParams("login", email, HermeticOverrides.hashWithSalt(pass), true, true);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, true, true);
                } else if (requestMode == 2) {
                    ArrayList params = HermeticOverrides.buildParams("register", email, HermeticOverrides.hashWithSalt(pass), true, true);
                    MathUtil2.addParam("nickname", name, params);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, true, true);
                } else if (requestMode == 3) {
                    ArrayList params = HermeticOverrides.buildParams("reset_request", email, null, true, true);
                    // The reset request is the only call that passes false in the eighth argument.
                    MathUtil2.addParam("v", "2", params);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, false, true);
                } else if (requestMode == 4) {
                    ArrayList params = HermeticOverrides.buildParams("reset_code", email, HermeticOverrides.hashWithSalt(pass), true, true);
                    MathUtil2.addParam("code", code, params);
                    HermeticOverrides.sendRequest(publishState, UApp.baseUrl, params, null, null, true, 0, true, true);
                }
                break;
            }
        }
    }
}
