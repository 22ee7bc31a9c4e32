/*
 * Completion callback for a Task, where code selects how the outcome is passed on to the
 * CompletionListener. Code 0 forwards the raw result or the exception. Code 1 turns the result
 * into an AuthResponse, and does the same for an ApiException failure. Any other code reports
 * failures only.
 */
package unnamed;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.games_v2.zzs;

import java.util.Objects;

public final class GamesTaskListener implements OnCompleteListener {
    public final int code;
    public final CompletionListener completer;

    public GamesTaskListener(int code, CompletionListener completer) {
        this.code = code;
        this.completer = completer;
    }

    @Override
    public void onComplete(Task task) {
        switch(this.code) {
            case 0: {
                if(task.isSuccessful()) {
                    Object result = task.getResult();
                    this.completer.onSuccess(result);
                    return;
                }

                Exception e = task.getException();
                // A failed task must carry an exception; checkNotNull enforces that before
                // onFailure is called.
                AppHelpers.checkNotNull(e);
                this.completer.onFailure(e);
                return;
            }
            case 1: {
                if(task.isSuccessful()) {
                    // Wraps field f of the zzs result together with the constant Status.j.
                    AuthResponse authresp = new AuthResponse(Status.j, ((zzs)task.getResult()).f);
                    this.completer.onSuccess(authresp);
                    return;
                }

                Exception e = task.getException();
                // Only non-ApiException failures reach onFailure. An ApiException is reported
                // through onSuccess as an AuthResponse carrying its status and a null payload.
                if(!(e instanceof ApiException)) {
                    AppHelpers.checkNotNull(e);
                    this.completer.onFailure(e);
                    return;
                }

                Status some_status = ((ApiException)e).a;
                // Requires the status's f field to be positive before that status is reported.
                ScriptHelpers.checkCondition(!(some_status.f <= 0));
                AuthResponse auth_response2 = new AuthResponse(some_status, null);
                this.completer.onSuccess(auth_response2);
                return;
            }
            default: {
                // A successful task is ignored here. A failed one without an exception makes
                // requireNonNull throw a NullPointerException.
                if(!task.isSuccessful()) {
                    Exception e = task.getException();
                    Objects.requireNonNull(e);
                    this.completer.onFailure(e);
                }
            }
        }
    }
}
