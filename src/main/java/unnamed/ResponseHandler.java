/*
 * Handles network task results for several unrelated screens, with the branch chosen by the kind
 * fixed at construction and target cast to whatever that branch expects. A result of 0 means
 * success in every branch. Branches 2, 3, 4 and the default show failures through
 * NetTask.formatError.
 */
package unnamed;

import android.widget.BaseAdapter;

import com.mimeno.jcross.CommentDialogs;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ResponseHandler extends ResultCallback2 {
    public final int kind;
    public final Object target;

    public ResponseHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResponse(NetTask task, int result, byte[] parts, String context) {
        String extracted = null;
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                final CommentDialogs.CommentDialog self = (CommentDialogs.CommentDialog) obj;
                // Ignored unless the host is ready. loadingPage is cleared either way, but page
                // advances only when result is 0 and parseComments returns 0; the list is
                // refreshed in both cases.
                if (self.host.isReady()) {
                    self.loadingPage = false;
                    boolean success = (result == 0) &&
                            (CommentDialogs.parseComments(self, parts, true, null, 0) == 0);

                    if (success) {
                        self.page += 1;
                    }
                    self.refreshList(true);
                }
                break;

            case 1:
                Game2 game = (Game2) obj;
                ArrayList holder = game.history;
                // Only the response to the task held in game.clock is handled, and clearing clock
                // first means a stale or repeated task is ignored.
                if (task == game.clock) {
                    game.clock = null;
                    if (!holder.isEmpty()) {
                        if (result == 0) {
                            // A payload whose first byte is 2 resets the two guild tournament
                            // settings. The head entry of history is then removed and the timer
                            // restarted.
                            if (parts != null && parts.length >= 1 && parts[0] == 2) {
                                UApp.instance.setIntSetting(0, "GUILD_TOURN_STARTED_MAP");
                                UApp.instance.setBoolSetting("GUILD_TOURNAMENT", false);
                            }
                            holder.remove(0);
                            game.ensureTimerStarted();
                        } else {
                            // On failure the head Message's attempts count rises and the entry is
                            // dropped at 5. Example: attempts 4 becomes 5 and the entry is
                            // removed. If entries remain, a TaskRunnable2 of kind 23 wrapping this
                            // handler is posted after 10000 ms.
                            Message msg = (Message) holder.get(0);
                            msg.attempts += 1;
                            if (msg.attempts >= 5) {
                                holder.remove(0);
                            }
                            if (!holder.isEmpty()) {
                                UApp.instance.handler.postDelayed(new TaskRunnable2(23, this), 10000L);
                            }
                        }
                    }
                }
                break;

            case 2:
                MenuActionListener data = (MenuActionListener) ((ActionClickListener) obj).second;
                // On success the puzzle is added to favourites only if it is not already there,
                // and the adapter is refreshed when present. Cancel codes and inactive activities
                // get no error dialog.
                if (result == 0) {
                    if (!UApp.instance.library.favList.contains((LibraryPuzzle) data.puzzle)) {
                        UApp.instance.library.addToFavs((LibraryPuzzle) data.puzzle, (MA) data.activity);
                        BaseAdapter ad = ((MA) data.activity).adapter;
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    }
                    UApp.showMessage(
                            (MA) data.activity,
                            ((MA) data.activity).getString(R.string.Ok),
                            false
                    );
                } else if (!NetTask.isCancelCode(result) && ((MA) data.activity).active) {
                    String erj = NetTask.formatError((MA) data.activity, context, result);
                    CustomDialog.create(
                            (MA) data.activity,
                            erj,
                            R.drawable.ic_solver_wonder_med
                    );
                }
                break;

            case 3:
                final ActionClickListener6 act = (ActionClickListener6) ((ActionClickListener6) obj).target;
                // The session is cleared on success before popups are dismissed. A dialog appears
                // only while the activity is active, and cancel codes are not filtered out in this
                // branch.
                if (result == 0) {
                    HermeticOverrides.clearSession();
                }
                ((PrefsActionTask) ((ClickHandler3) act.target).owner).activity.dismissPopups();
                if (((PrefsActionTask) ((ClickHandler3) act.target).owner).activity.active) {
                    if (result == 0) {
                        CustomDialog.create(
                                ((PrefsActionTask) ((ClickHandler3) act.target).owner).activity,
                                "Goodbye!",
                                R.drawable.ic_solver_hi_look
                        );
                    } else {
                        String erj = NetTask.formatError(
                                ((PrefsActionTask) ((ClickHandler3) act.target).owner).activity,
                                context,
                                result
                        );
                        CustomDialog.create(
                                ((PrefsActionTask) ((ClickHandler3) act.target).owner).activity,
                                erj,
                                R.drawable.ic_solver_wonder_med
                        );
                    }
                }
                break;

            case 4:
                // the avatar's long-click handler (EmailSyncDialog's editCallback2) whose delete was sent
                LongClickHandler customDialog = (LongClickHandler) obj;
                // Visibility 8 is View.GONE, so the avatar holder disappears on success. Failures
                // show an error unless the result is a cancel code or context2 is inactive.
                if (result == 0) {
                    ((EmailSyncDialog) customDialog.target).avatarHolder.setVisibility(8);
                    UApp.showMessageRes(
                            R.string.Ok,
                            ((EmailSyncDialog) customDialog.target).activity,
                            false
                    );
                } else if (!NetTask.isCancelCode(result) && ((EmailSyncDialog) customDialog.target).context2.active) {
                    String erj2 = NetTask.formatError(
                            ((EmailSyncDialog) customDialog.target).activity,
                            context,
                            result
                    );
                    CustomDialog.create(
                            ((EmailSyncDialog) customDialog.target).activity,
                            erj2,
                            R.drawable.ic_solver_wonder_med
                    );
                }
                break;

            default:
                final EmailSyncDialog game2 = (EmailSyncDialog) obj;
                // Acts only while a sync is pending, the dialog is showing and the user is logged
                // in. Clearing syncPending first makes any further response ignored until it is
                // set again.
                if (game2.syncPending && game2.dialog.isShowing() && HermeticOverrides.isLoggedIn()) {
                    game2.syncPending = false;
                    if (result == 0) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(parts);
                            DataInputStream slotId = new DataInputStream(bais);
                            // The string is read only when the payload starts with the int
                            // 534144606. Any other start, or an IOException, leaves extracted
                            // null.
                            if (slotId.readInt() == 534144606) {
                                extracted = CommonUtils.readShortString(slotId);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            UApp.logException(e, false);
                        }
                        game2.lastEmail = extracted;
                        // A missing string turns the result into 1300, so the error block below
                        // reports it through formatError.
                        if (extracted == null) {
                            result = 1300;
                        } else {
                            game2.txtStatus.setText(extracted);
                            // Visibility 0 is View.VISIBLE, and the icon gets a
                            // CloudDialogClickListener of kind 1.
                            game2.txtEmailIcon.setVisibility(0);
                            game2.txtEmailIcon.setOnClickListener(new CloudDialogClickListener(game2, 1));
                        }
                    }
                    if (result != 0) {
                        game2.txtStatus.setText(
                                NetTask.formatError(game2.activity, context, result)
                        );
                        game2.txtStatus.setClickable(true);
                    }
                }
                break;
        }
    }

}
