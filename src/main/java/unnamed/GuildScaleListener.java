package unnamed;

import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import com.mimeno.jcross.g.GuildMapView;
import com.mimeno.jcross.g.GuildMosaicView;

/**
 * Pinch zoom of the guild map (kind 2) and of the mosaic (any other kind): ScaleGestureHandler's guild kinds, given
 * their own class (that shared listener's kinds 0 and 1 are the dungeon view's and the game board's).
 */
public final class GuildScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final int kind;
    public final Object target;

    public GuildScaleListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Zooms by the step scale factor around the current focus and pans by how far the focus moved since the
     * previous event, then stores the current focus as the next "previous" one.
     */
    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 2:
                GuildMapView guildMapView = (GuildMapView) obj;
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

    /** Records the starting focus so the first onScale pans only by movement after the gesture began. */
    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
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
