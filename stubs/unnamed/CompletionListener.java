package unnamed;

import com.google.android.gms.common.api.ApiException;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable2, PlayGamesHelper, StatusCode, VariantHolder and by stand-ins CallbackStub, CompletionStub, GamesTaskHandler, ReportQueue and by 7 library files that nothing calls; members as their callers use them.
public class CompletionListener {
    public void complete(Boolean p0) {
    }

    public void setException(ApiException p0) {
    }
}
