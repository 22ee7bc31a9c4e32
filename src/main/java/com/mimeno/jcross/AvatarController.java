/*
 * Downloads avatar maps in batches and tells weakly held listeners when a download round starts
 * and when it ends. Callers enqueue maps and call schedule(), which posts a runnable to the app's
 * main handler after 400 ms; that runnable runs flush(), which sends the "started" notice and
 * calls startRequest(). startRequest sends either one batched request for up to 25 maps or a plain
 * request for a single map, and its response handler stores each returned map through MapRegistry.
 * The handler then empties the queue, cancels any pending schedule and reports the outcome. The
 * activeRequest field allows one request in flight at a time.
 */
package com.mimeno.jcross;

import app.gfx.Logger;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class AvatarController {

    /**
     * Created when the class loads; the queue, flags and listeners are instance fields, so every
     * caller using this reference shares one queue.
     */
    public static AvatarController instance = new AvatarController();

    /**
     * Listeners are called with started=true and finished=false when a round begins, and with
     * started=false and finished set to the success flag when the response arrives.
     */
    public interface LoadListener {
        /**
         * The list passed as failedMaps is the batch that was sent in that request, whether or not
         * its maps were stored.
         */
        void onStateChanged(AvatarController controller, boolean started, boolean finished, ArrayList failedMaps);
    }

    /**
     * Used as a weak set: listeners are the keys and every value is null, so adding the same
     * listener twice keeps one entry, and a listener with no other references can be collected
     * without removeListener.
     */
    private WeakHashMap listeners = new WeakHashMap();

    public void addListener(LoadListener l) {
        listeners.put(l, null);
    }

    public void removeListener(LoadListener l) {
        if (l == null) return;
        listeners.remove(l);
    }

    // keeps the lowest priority requested
    public void enqueue(MapRegistry.AvatarMap map, int priority) {
        // Duplicates are found with contains(), and an already queued map returns before the
        // priority check, so re-enqueuing it with a lower number has no effect. Otherwise the
        // smallest number wins: enqueue with 5 and then 3 leaves priority 3, and a later 7 keeps
        // 3.
        if (map == null) return;
        if (pending.contains(map)) return;
        pending.add(map);
        if (this.priority > priority) {
            this.priority = priority;
        }
    }

    /**
     * Maps waiting for download; startRequest reads it and the response handler empties it after
     * every response.
     */
    private ArrayList pending = new ArrayList();
    /**
     * Lower numbers win in enqueue; flush resets it to 9, and startRequest sends it as "pr" only
     * in batch mode and only when it is above 0.
     */
    private int priority = 9;
    /**
     * True from schedule() until flush() or cancelScheduled(), so repeated schedule() calls post
     * the runnable only once.
     */
    private boolean scheduled;
    /**
     * The request in flight; while it is non-null, startRequest and flush return early, and the
     * response handler uses it to recognise a stale response.
     */
    private ApiRequest activeRequest;

    /**
     * Records whether the request was batched, so onResult knows which response layout to parse.
     */
    private static abstract class FlaggedResponseHandler extends ApiRequest.ResponseHandler {
        boolean multiple;
        FlaggedResponseHandler(boolean multiple) {
            this.multiple = multiple;
        }
    }

    private void startRequest() {
        // One request at a time; the response handler sets this back to null.
        if (activeRequest != null) {
            return;
        }

        if (pending.isEmpty()) return;

        // remove visible
        for (int i=0; i<pending.size(); i++) {
            // Maps that are already visible are dropped from the queue. The i-- makes up for the
            // shift after remove: with [A visible, B], A is removed at index 0, i becomes -1, and
            // the next pass checks B at index 0.
            MapRegistry.AvatarMap map = (MapRegistry.AvatarMap) pending.get(i);
            if (map.isVisible()) {
                pending.remove(i);
                i--;
                continue;
            }
        }
        if (pending.isEmpty()) return;

        // The mode is chosen after filtering, so two queued maps with one visible lead to a
        // single-map request.
        boolean multiple = (pending.size() > 1);

        int maxBatch = (multiple) ? 25 : 1;
        final ArrayList pendingBatch = new ArrayList();
        ApiRequest.RequestCallback apiCallback = null;
        ArrayList params = null;
        String maps = null;

        if (multiple) {
            apiCallback = UApp.puzzleRequest;
            params = new ArrayList();
            // The ids are the save suffixes of the first maxBatch maps joined with "_", so three
            // maps with suffixes s1, s2 and s3 give "s1_s2_s3". Only these maps go into
            // pendingBatch.
            String ids = "";
            for (int i=0; i< pending.size(); i++) {
                if (i >= maxBatch) break;
                if (i > 0) {
                    ids +="_";
                }
                MapRegistry.AvatarMap map = (MapRegistry.AvatarMap) pending.get(i);
                ids += map.getSaveSuffix();
                pendingBatch.add(map);
            }
            params.add( new ApiRequest.RequestParam("ids", ids) );
            if (this.priority > 0) {
                params.add(new ApiRequest.RequestParam("pr", String.valueOf(this.priority)));
            }
        } else {
            // The single-map path uses a different callback and passes the suffix as the maps
            // argument with no parameters, so no priority is sent.
            apiCallback = UApp.plainGetB;
            MapRegistry.AvatarMap map = (MapRegistry.AvatarMap) pending.get(0);
            maps = map.getSaveSuffix();
            pendingBatch.add(map);
        }

        // pendingBatch is final so the handler can hand it to listeners after pending has been
        // cleared.
        activeRequest = ApiRequest.startRequest(apiCallback, maps, params, null, null, false, new FlaggedResponseHandler(multiple) {
            @Override
            public void onResult(ApiRequest request, int result, byte[] data, String message) {
                // A response that is no longer the active request, or that arrives after the queue
                // was emptied, is dropped: the queue and activeRequest are reset without notifying
                // listeners.
                if ( request != activeRequest || pending.isEmpty()) {
                    Logger.log("discard");
                    pending.clear();
                    activeRequest = null;
                    return;
                }
                Logger.log("get_puzle, result: " + result + " " + message);

                // Only a zero result is treated as success, and only then is the body parsed.
                if (result == 0) {
                    if (multiple) {
                        // The batched body is a run of records, each an int map id followed by an
                        // int length and that many bytes; a zero id ends the run. If the data ends
                        // early, readInt throws EOFException, which is an IOException, so the
                        // result becomes 1300.
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        try {
                            for (;;) {
                                int mapId = dis.readInt();
                                if (mapId == 0) break;
                                // locate & remove map from pending list
                                MapRegistry.AvatarMap map = null;
                                for (int i=0; i<pending.size(); i++) {
                                    if (((MapRegistry.AvatarMap)pending.get(i)).mapId == mapId) {
                                        map = (MapRegistry.AvatarMap)pending.get(i);
                                        break;
                                    }
                                }
                                // An id that matches no queued map has its record skipped by its
                                // length. The same path also skips a repeated id, because the
                                // first record already removed that map.
                                if (map == null) {
                                    dis.skipBytes(dis.readInt());
                                    continue;
                                }
                                pending.remove(map);
                                int mapDataSize = dis.readInt();
                                // For a ByteArrayInputStream, available() is exactly the number of
                                // bytes left: with 10 bytes left, a declared size of 12 throws,
                                // and the catch turns that into 1300.
                                if (mapDataSize < 0 || mapDataSize > dis.available()) {
                                    throw new IOException("invalid map size");
                                }
                                byte[] mapData = new byte[mapDataSize];
                                // The size check above makes sure that this read fills the whole
                                // array from the in-memory stream.
                                dis.read(mapData);

                                // The first non-zero store result stops parsing and becomes the
                                // reported result; maps stored before it stay stored.
                                int storeResult = MapRegistry.storeDownloadedMap(map, mapData);
                                if (storeResult != 0) {
                                    // stop at the first error
                                    result = storeResult;
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            result = 1300;
                        }
                    } else {
                        // In single mode the whole response body is the data for the one queued
                        // map.
                        MapRegistry.AvatarMap map = (MapRegistry.AvatarMap)pending.get(0);
                        pending.remove(0);
                        result = MapRegistry.storeDownloadedMap(map, data);
                    }
                }

                // Every map still queued is discarded, including those beyond the first 25 and
                // those the server did not return, so they must be enqueued again to be fetched.
                pending.clear();
                activeRequest = null;
                // A schedule() made while this request was in flight only set the flag, so
                // clearing it here drops that schedule.
                cancelScheduled();
                boolean success = (result == 0);

                Set contextSet = listeners.keySet();
                Iterator iterator = contextSet.iterator();
                while (iterator.hasNext()) {
                    LoadListener loadListener = (LoadListener) iterator.next();
                    // Every listener receives the success flag and the list of maps sent in this
                    // request.
                    loadListener.onStateChanged(AvatarController.this, false, success, pendingBatch);
                }

                if (!success) {
                    cancelScheduled();
                }
            }
        });
    }

    /**
     * Runs from runner. It returns without work if the schedule was cancelled or a request is
     * still in flight.
     */
    private void flush() {
        if (!scheduled) {
            // canceled
            return;
        }
        if (activeRequest != null) {
            return;
        }
        priority = 9;

        Set contextSet = listeners.keySet();
        Iterator iterator = contextSet.iterator();
        while (iterator.hasNext()) {
            LoadListener loadListener = (LoadListener) iterator.next();
            // Listeners get started=true even when startRequest then sends nothing, because the
            // queue was empty or every map was visible; in that case no finished notice follows.
            loadListener.onStateChanged(this, true, false, null);
        }

        startRequest();
        // Cleared after startRequest, so a schedule() call made inside a listener's start notice
        // finds the flag still set and posts nothing.
        scheduled = false;
    }

    /**
     * Removes the posted runnable, if any, and clears the flag so the next schedule() can post
     * again.
     */
    private void cancelScheduled() {
        UApp.instance.mainHandler.removeCallbacks(runner);
        scheduled = false;
    }

    public void schedule() {
        if (scheduled) return;
        scheduled = true;
        // While a request is active, only the flag is set and nothing is posted; the response
        // handler then clears the flag through cancelScheduled.
        if (activeRequest != null) return;
        // The 400 ms delay lets several enqueue calls build up before one request is sent.
        UApp.instance.mainHandler.postDelayed(runner, 400);
    }

    /**
     * One final instance, so that removeCallbacks in cancelScheduled matches the runnable posted
     * in schedule.
     */
    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

}
