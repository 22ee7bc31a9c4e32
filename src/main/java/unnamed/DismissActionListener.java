/*
 * One dialog dismiss listener shared by many screens. kind picks the action, and target is cast to
 * the type that kind expects. Most cases clear references held between a dialog and its owner, and
 * many tell UApp.instance that a dialog closed. Others finish an activity, run a follow-up task,
 * or restore views and theme state. A kind paired with the wrong target type only fails, with
 * ClassCastException, when the dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.mimeno.jcross.ErrorActivity;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.ImportFileActivity;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.PageOffice;
import com.mimeno.jcross.g.Pages;

public final class DismissActionListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Any kind above 21 falls to default, which treats target as a CloudSyncActivity.
        switch (kind) {
            case 0: ((SequentialExecutorWorker)target).run(); break;
            case 1: {
                var interaction =
                        ((com.mimeno.jcross.CommentDialogs.CommentDialog)target).activity;
                // Starts publishing with the current session, handing over a new adapter built
                // with kind 5 around this listener.
                HermeticOverrides.startPublish(interaction, UApp.instance.getSession(),
                        new DelegatingAdapter(5, this));
                break;
            }
            // Kind 2 does nothing on dismiss.
            case 2: break;
            case 3: {
                DungameView view = (DungameView)target;
                view.leaveDialog = null;
                view.uiHolder = null;
                break;
            }
            case 4: ((ErrorActivity)target).finish(); break;
            case 5: {
                ThemeDialog themeDialog = (ThemeDialog)target;
                final Bitmap[] bitmaps = themeDialog.bitmaps;
                final TaskRunnable2 refreshTask = themeDialog.delayedRunnable;
                final GA activity = themeDialog.activity;

                // A queued toggle refresh is removed from the handler and then run at once. This
                // way it runs a single time, and before the theme is applied or saved below.
                if (themeDialog.togglePending) {
                    activity.getHandler().removeCallbacks(refreshTask);
                    refreshTask.run();
                }

                themeDialog.dismissed = true;

                // If applied, the dialog's day and night themes are copied into the activity, and
                // boardState points at the one matching nightMode. Otherwise the activity's night
                // flag is stored under NIGHT and its theme is saved.
                if (themeDialog.applied) {
                    activity.nightMode = themeDialog.nightMode;
                    activity.backupBoard.copyFrom(themeDialog.dayTheme, true);
                    activity.nightTheme.copyFrom(themeDialog.nightTheme, true);

                    activity.boardState =
                            activity.nightMode ? activity.nightTheme : activity.backupBoard;
                    // The view refresh is skipped when no board view exists, while the copied
                    // themes are kept.
                    if (activity.boardView != null) {
                        activity.applyGameState();
                        activity.applyTheme(true);
                        activity.boardView.overlay.loadColorFilters();
                        activity.boardView.overlay.onRefresh();
                        activity.boardView.refreshHandles();
                    }
                } else {
                    UApp.instance.putBoolean("NIGHT", activity.nightMode);
                    activity.saveTheme(false);
                }

                // Recycles each preview bitmap and clears its slot, so no recycled bitmap stays
                // reachable through the array.
                for (int i = 0; i < bitmaps.length; ++i) {
                    if (bitmaps[i] != null) {
                        bitmaps[i].recycle();
                        bitmaps[i] = null;
                    }
                }

                themeDialog.previewContainer.removeAllViews();

                // In read-only mode, a refresh is scheduled only when level info exists and has
                // flag 0x100 set.
                if (activity.isReadOnly) {
                    GameState info =
                            activity.currentLevelInfo();
                    if (info != null && (info.flags & 0x100) != 0)
                        activity.scheduleRefresh();
                }
                break;
            }
            case 6: {
                // Cases 6 to 12 clear the links between a dialog and its owner, then report the
                // dismissal to UApp.instance.
                PurchaseTask task = (PurchaseTask)target;
                task.owner = null;
                task.dialog = null;
                UApp.instance.onDialogDismissed();
                break;
            }
            case 7: {
                RequestHolder holder = (RequestHolder)target;
                holder.owner = null;
                holder.target = null;
                UApp.instance.onDialogDismissed();
                break;
            }
            case 8: {
                ComponentHolder holder = (ComponentHolder)target;
                holder.settings = null;
                holder.declaredDependencies = null;
                UApp.instance.onDialogDismissed();
                break;
            }
            case 9: {
                ClassDialog classDialog = (ClassDialog)target;
                classDialog.owner = null;
                classDialog.dialog = null;
                UApp.instance.onDialogDismissed();
                break;
            }
            case 10: {
                RequestHolder holder = (RequestHolder)target;
                holder.owner = null;
                holder.label = null;
                UApp.instance.onDialogDismissed();
                break;
            }
            case 11: {
                ComponentHolder holder = (ComponentHolder)target;
                holder.settings = null;
                holder.declaredDependencies = null;
                UApp.instance.onDialogDismissed();
                break;
            }
            case 12: {
                BuildingDialog buildingDialog = (BuildingDialog)target;
                // The pending refresh is removed and the dialog unregistered from the activity's
                // listeners before act is cleared, because both steps go through act.
                buildingDialog.act.getHandler()
                        .removeCallbacks(buildingDialog.refreshTask);
                buildingDialog.act.listeners
                        .remove(buildingDialog);
                buildingDialog.act = null;
                buildingDialog.dialog = null;

                // The optional change callback runs after cleanup but before UApp is told.
                if (buildingDialog.onChangeListener != null)
                    buildingDialog.onChangeListener.run();

                UApp.instance.onDialogDismissed();
                break;
            }
            case 13: {
                // Moves the mosaic view out of its current parent and back into its own holder. It
                // then resets the background, turns zoom and pan off, restores the click listener
                // and clears wasShown.
                GuildLootDialog lootDialog = (GuildLootDialog)target;
                ((ViewGroup)lootDialog.mosaicView.getParent())
                        .removeView(lootDialog.mosaicView);
                lootDialog.mosaicDirectHolder
                        .addView(lootDialog.mosaicView);
                lootDialog.mosaicView.setBackgroundResource(0);
                lootDialog.mosaicView.setZoomPan(false);
                lootDialog.mosaicView.setOnClickListener(
                        lootDialog.mosaicClickListener);
                lootDialog.wasShown = false;
                break;
            }
            case 14: ((ImportFileActivity)target).finish(); break;
            case 15: ((MA)target).onSyncStateChanged(); break;
            case 16: {
                ClickListener listener = (ClickListener)target;
                listener.activity.lastSelected = null;
                listener.activity.progressDialog = null;
                break;
            }
            case 17: {
                // Reports the dismissal first, then runs the Runnable if one was given; a null
                // target is allowed here.
                UApp.instance.onDialogDismissed();
                if (target != null)
                    ((Runnable)target).run();
                break;
            }
            case 18: {
                GuildScreen screen = ((PageOffice)target).screen;

                // The level-up check is skipped when the office page has no screen.
                if (screen != null)
                    screen.checkLevelUp(true);
                break;
            }
            case 19: {
                Pages.PageCauldron cauldron = (Pages.PageCauldron)target;
                // While the cauldron is busy, nothing is refreshed. Otherwise the follow-up
                // runnable wraps this listener with kind 25.
                if (!cauldron.isBusy()) {
                    cauldron.updateProgress(false);
                    cauldron.inventoryAdapter.notifyDataSetChanged();
                    GuildScreen.levelUp(cauldron.activity,
                            new SwitchRunnable(25, this));
                }
                break;
            }
            case 20: ((ExpeditionClickListener)target).expedition.dialog = null; break;
            case 21: {
                ProfileState state = ((ProfileDialog)target).state;
                // Reopens the login dialog with the profile state, cast to PublishState, in its
                // own screen mode.
                HermeticOverrides.showLoginDialog((PublishState) state, state.screenMode);
                break;
            }
            default: {
                CloudSyncActivity activity = (CloudSyncActivity)target;
                // Removes the dialog from SelectionActions only if one exists, and clears the
                // field either way.
                if (activity.ucloudDialog != null)
                    SelectionActions.instance.remove(activity.ucloudDialog);
                activity.ucloudDialog = null;
                break;
            }
        }
    }
}
