/*
 * Runs one of five unrelated jobs chosen by kind, with payload, target, extra and requestCode
 * holding that job's inputs in shared Object fields. Kind 0 decodes an image through LibraryPuzzle
 * on the calling thread and posts the result to the activity's UI thread. Kind 1 applies a toolbar
 * item drop, kind 2 applies an airship route selection, kind 3 hands an HttpTask's result to its
 * listener, and any other value runs the service's intent handling. run casts the fields back to
 * the types the constructor stored, so kind and field contents must match.
 */
package unnamed;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.GA;
import com.mimeno.jcross.Toolbar;
import com.mimeno.jcross.ToolbarItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public final class DispatchTask implements Runnable {
    /**
     * Kinds 0, 3 and 4 are fixed by their constructors; kinds 1 and 2 can only come from the
     * View-based constructor.
     */
    public final int kind;
    public final Object payload;
    /**
     * Kind 0: the expected low 24 bits of the view's mapFlags. Kind 1: insertion position in the
     * toolbar, with -1 meaning none. Kind 2: route index to select. Kind 3: first argument to
     * onResponse. Other kinds: the service start id.
     */
    public final int requestCode;
    public final Object target;
    public final Object extra;

    @Override // java.lang.Runnable
    public final void run() {
        Bitmap bitmap;
        int i = this.kind;
        int i2 = 0;
        int i3 = this.requestCode;

        switch (i) {
            case 0:
                int mapFlags = ((AvaView) this.payload).mapFlags;
                // Only the low 24 bits are compared, so mapFlags 0x01000007 matches a requestCode
                // of 7; on a mismatch the view wants another image and the task does nothing.
                if ((mapFlags & 0xFFFFFF) == i3) {
                    DecodedBitmap decoded = null;
                    try {
                        decoded = ((LibraryPuzzle) this.target).decodeImage(mapFlags, ((AvaView) this.payload).zoomed);
                    } catch (IOException unused) {
                    }
                    // Decoding can take time, so the flags are checked again; if the view has
                    // moved on meanwhile, the new bitmap is recycled and dropped instead of being
                    // shown.
                    if ((((AvaView) this.payload).mapFlags & 0xFFFFFF) != i3) {
                        if (decoded != null && (bitmap = decoded.bitmap) != null) {
                            bitmap.recycle();
                        }
                        if (decoded != null) {
                            decoded.bitmap = null;
                            return;
                        }
                        return;
                    }
                    // A failed decode, including one whose IOException was swallowed above, sets
                    // loadState to 5 and posts nothing.
                    if (decoded == null) {
                        ((AvaView) this.payload).loadState = 5;
                        return;
                    } else {
                        ((Activity) this.extra).runOnUiThread(new DispatchRunnable(1, this, decoded, false));
                        return;
                    }
                }
                return;

            case 1:
                Toolbar toolbar = (Toolbar) this.extra;
                // the toolbar drag listener that posted this move: its registered items and activity
                ToolbarDragListener kg0Var = (ToolbarDragListener) this.payload;
                ArrayList arrayList = kg0Var.registeredItems;
                GA gameActivity = kg0Var.activity;
                ToolbarItem toolbarItem = (ToolbarItem) this.target;

                // A clone (it has an origItem) dropped on a toolbar that does not hold clones is
                // deleted: unlinked from its original, removed from its toolbar and the registered
                // list, and taken out of edit mode.
                if (toolbarItem.origItem != null && !toolbar.clones) {
                    Toolbar findToolbar = Toolbar.findToolbar(toolbarItem);
                    if (findToolbar != null) {
                        ToolbarItem toolbarItem2 = toolbarItem.origItem;
                        if (toolbarItem2 != null) {
                            toolbarItem2.cloneItem = null;
                            toolbarItem.origItem = null;
                        }
                        findToolbar.removeElement(toolbarItem, true);
                        arrayList.remove(toolbarItem);
                        toolbarItem.setOnTouchListener(null);
                        toolbarItem.setEdit(false);
                        return;
                    }
                    return;
                }

                boolean z = false;
                // Dropping an item from another toolbar onto a cloning toolbar inserts a fresh
                // clone instead; z records that the item is new, and a null clone aborts the drop.
                if (toolbar.clones) {
                    if (Toolbar.findToolbar(toolbarItem) != toolbar) {
                        toolbarItem = gameActivity.cloneItem(toolbarItem);
                        if (toolbarItem == null) {
                            return;
                        }
                        z = true;
                    }
                }
                if (i3 == -1) {
                    return;
                }
                ArrayList arrayList2 = toolbar.elements;
                // Positions above the element count are ignored; a position equal to the size
                // appends.
                if (i3 <= arrayList2.size()) {
                    Toolbar findToolbar2 = Toolbar.findToolbar(toolbarItem);
                    // A new clone must not belong to any toolbar yet, while a moved item must
                    // belong to one; either violation abandons the drop.
                    if (z) {
                        if (findToolbar2 != null) {
                            return;
                        }
                    } else {
                        if (findToolbar2 == null) {
                            return;
                        }
                        if (findToolbar2 != toolbar) {
                            findToolbar2.removeElement(toolbarItem, true);
                        } else {
                            int indexOf = arrayList2.indexOf(toolbarItem);
                            // Dropping an item just before or just after itself would not move it,
                            // so these cases return early.
                            if (indexOf == -1 || i3 == indexOf || i3 == indexOf + 1) {
                                return;
                            }
                            toolbar.removeElement(toolbarItem, false);
                            // Removal shifts later positions left by one. Moving B of [A,B,C,D] to
                            // position 3 removes it to give [A,C,D], lowers the position to 2, and
                            // yields [A,C,B,D].
                            if (i3 > indexOf) {
                                i3--;
                            }
                        }
                    }
                    toolbar.addElement(i3, toolbarItem, true);
                    // Only new clones are registered with this listener and put in edit mode here.
                    if (z) {
                        arrayList.add(toolbarItem);
                        toolbarItem.setOnTouchListener(kg0Var);
                        toolbarItem.setEdit(true);
                    }
                    int[] iArr = GA.ZOOM_LEVELS;
                    gameActivity.refreshToolbarSelection(false);
                    ArrayList arrayList3 = gameActivity.dirtyItems;
                    ArrayList arrayList4 = gameActivity.editableViews;
                    gameActivity.updateToolbarSelection();
                    // For non-cloning toolbars the item is taken out of both lists. On the main
                    // toolbar only, it is put back at positions that follow the toolbar's order.
                    if (!toolbar.clones) {
                        arrayList3.remove(toolbarItem);
                        arrayList4.remove(toolbarItem);
                        Toolbar mainToolbar = gameActivity.mainToolbar;
                        if (toolbar == mainToolbar) {
                            int indexOf2 = mainToolbar.elements.indexOf(toolbarItem);
                            if (indexOf2 != -1) {
                                if (indexOf2 > 0) {
                                    // The item goes right after the view that precedes it on the
                                    // main toolbar. It goes at the end when that view is not in
                                    // editableViews, and at 0 when the item is first.
                                    int indexOf3 = arrayList4.indexOf((View) gameActivity.mainToolbar.elements.get(indexOf2 - 1));
                                    if (indexOf3 != -1) {
                                        i2 = indexOf3 + 1;
                                    } else {
                                        i2 = arrayList4.size();
                                    }
                                }
                                arrayList4.add(i2, toolbarItem);
                                ItemRules itemRules = toolbarItem.desc;
                                // Items whose rules are marked hidden return to editableViews but
                                // not to dirtyItems.
                                if (itemRules == null || !itemRules.hidden) {
                                    arrayList3.add(toolbarItem);
                                }
                            }
                        }
                    }
                    gameActivity.relayoutToolbarItems();
                    return;
                }
                return;

            case 2:
                // the building dialog's airship route row (ToolbarActionListener's owner)
                BuildingDialog panel = ((ToolbarActionListener) this.payload).owner;
                panel.bindAirRouteView((View) this.target, (AirshipRoute) this.extra, false);
                BoardState boardState = BoardState.instance;
                int i4 = this.requestCode;
                // the selection changes only while the airship (building 23) is idle
                if (!boardState.allies[23].isBusy()) {
                    boardState.selectedIndex = i4;
                    boardState.validateAirship();
                }
                // The slot refresh, list update and change callback run whether or not the
                // selection changed.
                panel.refreshAirshipSlots(true, true);
                panel.inv.notifyDataSetChanged();
                Runnable runnable = panel.onChangeListener;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;

            case 3:
                ((ResponseListener) ((HttpTask) this.target).listener).onResponse(i3, (Exception) this.extra, (byte[]) this.payload);
                return;

            default:
                Callback2 callback2 = (Callback2) this.target;
                int i5 = this.requestCode;
                Logger3 logger3 = (Logger3) this.extra;
                Intent intent = (Intent) this.payload;
                Service service = (Service) callback2.service;
                JobServiceCallbacks callbacks = (JobServiceCallbacks) service;
                // The intent is handled only when shouldRescheduleJob returns true for this start
                // id; otherwise the task ends without logging.
                if (callbacks.shouldRescheduleJob(i5)) {
                    logger3.trace.logValue(i5, "Local AppMeasurementService processed last upload request. StartId");
                    Logger3 logger32 = AppServices.obtain(service, null, null, null).logger;
                    // The services' logger must be made ready before it records the completion
                    // trace.
                    AppServices.ensureReady(logger32);
                    logger32.trace.log("Completed wakeful intent.");
                    callbacks.onHandleIntent(intent);
                    return;
                }
                return;
        }
    }

    /**
     * Argument order differs from the fields: obj becomes payload, view target, obj2 extra, i
     * requestCode and i2 kind.
     */
    public DispatchTask(Object obj, View view, Object obj2, int i, int i2) {
        this.kind = i2;
        this.payload = obj;
        this.target = view;
        this.extra = obj2;
        this.requestCode = i;
    }

    public DispatchTask(AvaView avaView, int i, LibraryPuzzle puzzleLibrary, Activity activity) {
        this.kind = 0;
        this.payload = avaView;
        this.requestCode = i;
        this.target = puzzleLibrary;
        this.extra = activity;
    }

    public DispatchTask(Callback2 callback2, int i, Logger3 logger3, Intent intent) {
        this.kind = 4;
        this.target = callback2;
        this.requestCode = i;
        this.extra = logger3;
        this.payload = intent;
    }

    public DispatchTask(HttpTask httpTask, int i, Exception exc, byte[] bArr, Map map) {
        this.kind = 3;
        this.target = httpTask;
        this.requestCode = i;
        this.extra = exc;
        this.payload = bArr;
    }
}
