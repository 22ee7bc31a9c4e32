/*
 * Forwards pinch gestures to one of four views chosen by kind: 0 a DungameView, 1 a BoardAnimator,
 * 2 a GuildMapView, anything else a GuildMosaicView. onScaleBegin sets a flag on the target and
 * stores the focus point in two float fields. Each onScale then zooms using that stored previous
 * focus, the current focus and the incremental scale factor, and overwrites the stored point with
 * the current focus. Clearing the target's velocity tracker after each step keeps pinch motion out
 * of any later fling speed.
 */
package unnamed;

import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.d.DungameView;
import com.mimeno.jcross.g.GuildMapView;
import com.mimeno.jcross.g.GuildMosaicView;

public final class ScaleGestureHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * Values 0, 1 and 2 select their own branch in both callbacks; any other value casts target to
     * GuildMosaicView.
     */
    public final int kind;
    public final Object target;

    public ScaleGestureHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                DungameView dungameView = (DungameView) obj;
                // Zooms only while multiTouch is set and gestureLocked is clear; onScale still
                // returns true, so the detector treats the event as handled and does not carry
                // that movement over to the next call.
                if (dungameView.multiTouch && !dungameView.gestureLocked) {
                    float focusX = scaleGestureDetector.getFocusX();
                    float focusY = scaleGestureDetector.getFocusY();
                    dungameView.zoomAt(dungameView.pinchStartDistance, dungameView.zoomStart, focusX, focusY, scaleGestureDetector.getScaleFactor());
                    // Despite their names, these two fields hold the previous focus x and y, which
                    // the next onScale call reads.
                    dungameView.pinchStartDistance = focusX;
                    dungameView.zoomStart = focusY;
                    VelocityTracker velocityTracker = dungameView.velocityTracker;
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                    }
                }
                return true;
            case 1:
                BoardAnimator boardAnimator = (BoardAnimator) obj;
                // The zoom is applied only when isModeOne reports true.
                if (boardAnimator.isModeOne()) {
                    float focusX2 = scaleGestureDetector.getFocusX();
                    float focusY2 = scaleGestureDetector.getFocusY();
                    float f = boardAnimator.scaleFactor;
                    float f2 = boardAnimator.fullHeight;
                    float scaleFactor = scaleGestureDetector.getScaleFactor();
                    GA gameActivity = boardAnimator.game;
                    float oldScale = gameActivity.savedScale;
                    // The new scale is the saved scale times this event's factor, passed through
                    // clampZoom, so the ratio actually applied is newScale / oldScale rather than
                    // the raw factor.
                    float newScale = gameActivity.clampZoom(scaleFactor * oldScale);
                    gameActivity.savedScale = newScale;
                    float halfWidth = boardAnimator.viewWidth / 2;
                    float halfHeight = boardAnimator.viewHeight / 2;
                    float dx = focusX2 - halfWidth;
                    float dy = focusY2 - halfHeight;
                    // Zoom around the focus point, then pan by how far the focus moved.
                    gameActivity.savedScrollX = (gameActivity.savedScrollX + dx) * newScale / oldScale - dx + (f - halfWidth) - dx;
                    // Both lines use offsets from the view centre: (scroll + d) * newScale /
                    // oldScale - d keeps the focus point fixed, and (previous - half) - d reduces
                    // to previous focus minus current focus; e.g. scroll 100, dy 50, scale 1 to 2
                    // with the focus unmoved gives 150 * 2 - 50 = 250.
                    gameActivity.savedScrollY = (gameActivity.savedScrollY + dy) * newScale / oldScale - dy + (f2 - halfHeight) - dy;
                    boardAnimator.updateZoomBounds(true);
                    // scaleFactor and fullHeight hold the previous focus x and y here, not a scale
                    // or a height.
                    boardAnimator.scaleFactor = focusX2;
                    boardAnimator.fullHeight = focusY2;
                    VelocityTracker velocityTracker2 = boardAnimator.velocityTracker;
                    if (velocityTracker2 != null) {
                        velocityTracker2.clear();
                    }
                }
                return true;
            case 2:
                GuildMapView guildMapView = (GuildMapView) obj;
                // The map zooms only while isScaling is set.
                if (guildMapView.isScaling) {
                    float focusX3 = scaleGestureDetector.getFocusX();
                    float focusY3 = scaleGestureDetector.getFocusY();
                    guildMapView.zoomAt(guildMapView.gestureDx, guildMapView.gestureDy, focusX3, focusY3, scaleGestureDetector.getScaleFactor());
                    guildMapView.gestureDx = focusX3;
                    guildMapView.gestureDy = focusY3;
                    VelocityTracker velocityTracker3 = guildMapView.velocityTracker;
                    if (velocityTracker3 != null) {
                        velocityTracker3.clear();
                    }
                }
                return true;
            default:
                GuildMosaicView guildMosaicView = (GuildMosaicView) obj;
                // Zooms only while pinching is set, and onScaleBegin sets that flag for this kind.
                if (guildMosaicView.pinching) {
                    float focusX4 = scaleGestureDetector.getFocusX();
                    float focusY4 = scaleGestureDetector.getFocusY();
                    guildMosaicView.zoomAt(guildMosaicView.pinchStartSpan, guildMosaicView.pinchSpan, focusX4, focusY4, scaleGestureDetector.getScaleFactor());
                    guildMosaicView.pinchStartSpan = focusX4;
                    guildMosaicView.pinchSpan = focusY4;
                    VelocityTracker velocityTracker4 = guildMosaicView.velocityTracker;
                    if (velocityTracker4 != null) {
                        velocityTracker4.clear();
                    }
                }
                return true;
        }
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                DungameView dungameView = (DungameView) obj;
                dungameView.pinching = true;
                // Records the starting focus so the first onScale call measures movement from
                // where the pinch began.
                dungameView.pinchStartDistance = scaleGestureDetector.getFocusX();
                dungameView.zoomStart = scaleGestureDetector.getFocusY();
                // SimpleOnScaleGestureListener.onScaleBegin returns true, so the detector goes on
                // to deliver onScale events.
                return super.onScaleBegin(scaleGestureDetector);
            case 1:
                BoardAnimator boardAnimator = (BoardAnimator) obj;
                boardAnimator.isSnapEnabled = true;
                boardAnimator.scaleFactor = scaleGestureDetector.getFocusX();
                boardAnimator.fullHeight = scaleGestureDetector.getFocusY();
                return super.onScaleBegin(scaleGestureDetector);
            case 2:
                GuildMapView guildMapView = (GuildMapView) obj;
                guildMapView.isRotating = true;
                guildMapView.gestureDx = scaleGestureDetector.getFocusX();
                guildMapView.gestureDy = scaleGestureDetector.getFocusY();
                return super.onScaleBegin(scaleGestureDetector);
            default:
                GuildMosaicView guildMosaicView = (GuildMosaicView) obj;
                guildMosaicView.pinching = true;
                guildMosaicView.pinchStartSpan = scaleGestureDetector.getFocusX();
                guildMosaicView.pinchSpan = scaleGestureDetector.getFocusY();
                return super.onScaleBegin(scaleGestureDetector);
        }
    }
}
