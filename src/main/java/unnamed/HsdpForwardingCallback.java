/*
 * Binder-backed HsdpCallback that relays session events to a target callback. It checks session
 * state on the way: whether the session is closed, whether HPOA is supported, and whether onShown
 * has arrived yet. The full constructor chosen decides the mode; mode 1 also posts a
 * SessionUiRunnable to the activity's UI thread on dismiss, error and show. Errors with code 8 are
 * forwarded directly. Other errors first run a FallbackRunnable on the UI thread with the stored
 * activity, ids and extras, and are then forwarded as well. Nothing is forwarded while
 * forwardingStopped is true.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public final class HsdpForwardingCallback extends android.os.Binder
implements HsdpCallback 
{
	
   public  final HsdpSessionClient session;
   public  int mode; // 0 or 1, chosen by the full constructor used
   public  HsdpCallback fallbackCallback;
   /**
    * Set by forwardShown; forwardDismissed ignores dismissals until this is true.
    */
   public  boolean hasBeenShown;
   public  boolean forwardingStopped;
   public  final HsdpCallback forwardTarget;
   public  HsdpSessionClient activeSession;
   public  Activity activity;
   public  String deepLinkId;
   public  String sessionId;
   public  Map extras;


    /**
     * Sets only the session, the target and the two flags; the longer constructors call this first
     * and then fill in the rest.
     */
    public HsdpForwardingCallback(HsdpSessionClient session, HsdpCallback forwardCallback) {
        this.session = session;
        this.hasBeenShown = false;
        this.forwardingStopped = false;
        this.forwardTarget = forwardCallback;
    }
    
    public  HsdpForwardingCallback(HsdpSessionClient session, HsdpCallback forwardCallback, HsdpCallback initialTask,  final Activity hsdpActivity, String stepNumber, String sessionId, final Map extras) {
        this(session, forwardCallback);
        this.mode = 0;
        this.fallbackCallback = initialTask;
        this.activity = hsdpActivity;
        this.deepLinkId = stepNumber;
        this.sessionId = sessionId;
        this.extras = extras;
        this.activeSession = session;
    }

    /**
     * Differs from the other full constructor only in the order of the activity and callback
     * parameters, and that order selects mode 1.
     */
    public  HsdpForwardingCallback(HsdpSessionClient session, HsdpCallback forwardCallback, final Activity hsdpActivity, HsdpCallback initialTask, String stepNumber, String sessionId, final Map extras) {
        this(session, forwardCallback);
        this.mode = 1;
        this.activity = hsdpActivity;
        this.fallbackCallback = initialTask;
        this.deepLinkId = stepNumber;
        this.sessionId = sessionId;
        this.extras = extras;
        this.activeSession = session;
    }

    public final void forwardAffordanceEnded() {
       // Priority 4 is Log.INFO, so this logs only when info logging is enabled for the tag.
       if (Log.isLoggable("HsdpDeepLinkServiceImpl", 4)) {
          Log.i("HsdpDeepLinkServiceImpl", "onAffordanceEnded: isForwardingStopped=" + this.forwardingStopped);
       }

       if (!this.forwardingStopped && this.forwardTarget != null) {
          this.forwardTarget.onAffordanceEnded();
       }

    }

    public final void forwardAffordanceStarted() {
       if (!this.forwardingStopped && this.forwardTarget != null) {
          this.forwardTarget.onAffordanceStarted();
       }

    }

    public final void forwardDismissed(Bundle bundle) {
       HsdpSessionClient session = this.session;
       boolean hpoaSupported = session.hpoaSupported;
       if (Log.isLoggable("HsdpDeepLinkServiceImpl", 4)) {
          Log.i("HsdpDeepLinkServiceImpl", "onDismissed: isForwardingStopped=" + this.forwardingStopped + ", hasBeenShown=" + this.hasBeenShown + ", isHpoaSupported=" + hpoaSupported);
       }

       // A dismissal is acted on only if forwarding is active, onShown was seen, and the session
       // is not closed, in that order.
       if (!this.forwardingStopped) {
          if (!this.hasBeenShown) {
             Log.i("HsdpDeepLinkServiceImpl", "Ignoring onDismissed callback received before onShown (likely late callback from previous session).");
          } else {
             boolean closed = HsdpSessionClient.isClosed(session);
             Context context = session.context;
             ActiveSessionRegistry sessions = session.activeSessions;

             if (!closed) {
                if (sessions != null) {
                   Log.i("HsdpDeepLinkServiceImpl", "Removing session from activeSessions onDismissed");
                   // The session's context is cast to Activity, so the session must have been
                   // created with an Activity context.
                   sessions.remove((Activity)context);
                }

                if (this.forwardTarget != null) {
                   this.forwardTarget.onDismissed(bundle);
                }

                String pendingDeepLink = session.pendingDeepLink;
                // After forwarding, a pending deep link is dispatched on the UI thread, but only
                // when HPOA is supported.
                if (hpoaSupported && pendingDeepLink != null) {
                   Activity what = (Activity) context;
                   what.runOnUiThread(new DispatchRunnable(this, pendingDeepLink, what, 22, false));
                }
             }
          }
       }

    }

    /**
     * Like forwardDismissed, but with no onShown requirement: an error unregisters a still-open
     * session and is forwarded.
     */
    public final void forwardError(Bundle bundle) {
       if (Log.isLoggable("HsdpDeepLinkServiceImpl", 4)) {
          Log.i("HsdpDeepLinkServiceImpl", "onError: isForwardingStopped=" + this.forwardingStopped + ", event=" + bundle);
       }

       if (!this.forwardingStopped) {
          HsdpSessionClient session = this.session;
          boolean closed = HsdpSessionClient.isClosed(session);
          ActiveSessionRegistry sessions = session.activeSessions;
          if (!closed) {
             if (sessions != null) {
                Log.i("HsdpDeepLinkServiceImpl", "Removing session from activeSessions onError");
                sessions.remove((Activity)session.context);
             }

             if (this.forwardTarget != null) {
                this.forwardTarget.onError(bundle);
             }
          }
       }
    }

    public final void forwardShown(Bundle bundle) {
       if (!this.forwardingStopped) {
          // Marked as shown before forwarding, which lets later dismissals through.
          this.hasBeenShown = true;
          if (this.forwardTarget != null) {
             this.forwardTarget.onShown(bundle);
          }
       }

    }

    @Override
    public final void onAffordanceEnded() {
       // Both modes behave the same here: forward when the active session supports HPOA, otherwise
       // throw.
       switch(this.mode) {
       case 0:
          if (this.activeSession.hpoaSupported) {
             this.forwardAffordanceEnded();
             return;
          }

          throw new UnsupportedOperationException("HPOA service should not be called in service based HSDP.");
       default:
          if (this.activeSession.hpoaSupported) {
             this.forwardAffordanceEnded();
          } else {
             throw new UnsupportedOperationException("HPOA service should not be called in service based HSDP.");
          }
       }
    }

    @Override
    public final void onAffordanceStarted() {
       switch(this.mode) {
       case 0:
          if (this.activeSession.hpoaSupported) {
             this.forwardAffordanceStarted();
             return;
          }

          throw new UnsupportedOperationException("HPOA service should not be called in service based HSDP.");
       default:
          if (this.activeSession.hpoaSupported) {
             this.forwardAffordanceStarted();
          } else {
             throw new UnsupportedOperationException("HPOA service should not be called in service based HSDP.");
          }
       }
    }

    @Override
    public final void onDeepLinkStarted() {
       // Every mode throws, so this callback must never be used to start the deep link activity.
       switch(this.mode) {
       case 0:
       default:
          throw new UnsupportedOperationException("HSDP Activity should not be started in service based HSDP.");
       }
    }

    @Override
    public void onDismissed(Bundle bundle) {
       switch(this.mode) {
       case 0:
          this.forwardDismissed(bundle);
          return;
       default:
          // In mode 1, a closed session drops the dismissal entirely; otherwise the UI task with
          // code 0 is posted before forwarding.
          if (!HsdpSessionClient.isClosed(this.activeSession)) {
             this.activity.runOnUiThread(new SessionUiRunnable(this, 0));
             this.forwardDismissed(bundle);
          }

       }
    }

   @Override
   public final void onError(Bundle bundle) {
      switch(this.mode) {
      case 0:
         if (HsdpSessionClient.isClosed(this.activeSession)) {
            return;
         }

         // A missing errorCode defaults to 6, so only an explicit code 8 takes the direct-forward
         // path.
         if (bundle.getInt("errorCode", 6) == 8) {
            this.forwardError(bundle);
            return;
         }

         // In mode 0 the fallback runs only when a fallback callback was given; either way, the
         // switch breaks and the error is forwarded at the end.
         if (this.fallbackCallback != null) {
             Activity what = this.activity;
             String deepLinkId = this.deepLinkId;
             String sessionId = this.sessionId;
             Map extras = this.extras;
             FallbackRunnable fallbackTask = new FallbackRunnable(this, what, deepLinkId, sessionId, this.fallbackCallback, extras, 4);
             what.runOnUiThread(fallbackTask);
         }

         break;
      default:
          if (HsdpSessionClient.isClosed(this.activeSession)) {
             return;
          }

          if (bundle.getInt("errorCode", 6) == 8) {
             Activity what = this.activity;
             Runnable uiTask = new SessionUiRunnable(this, 1);
             what.runOnUiThread(uiTask);
             this.forwardError(bundle);
             return;
          }

          Activity what = this.activity;
          String deepLinkId = this.deepLinkId;
          String sessionId = this.sessionId;
          Map extras = this.extras;
          HsdpCallback cb = this.fallbackCallback;
          // Mode 1 passes the callback before the activity and uses code 5, while mode 0 uses the
          // other parameter order and code 4.
          FallbackRunnable fallbackTask = new FallbackRunnable(this, cb, what, deepLinkId, sessionId, extras, 5);
          what.runOnUiThread(fallbackTask);
       }

       // Reached only by non-8 errors on an open session, after any fallback has been posted.
       this.forwardError(bundle);
    }

    @Override
    public void onShown(Bundle bundle) {
       switch(this.mode) {
       case 0:
          this.forwardShown(bundle);
          return;
       default:
          // The UI task with code 2 is posted before the shown flag is set by forwardShown.
          this.activity.runOnUiThread(new SessionUiRunnable(this, 2));
          this.forwardShown(bundle);
       }
    }
}
