package unnamed;

import com.mimeno.jcross.UApp;

import java.util.ArrayList;

/** Asks the web API about a puzzle (api.php with its id); the answer goes to handler (ResponseHandler 2: it is then added to the favourites). */
public final class Responder {
    private Responder() {
    }

    public static NetTask respond(int puzzleId, ResultCallback2 handler) {
        ArrayList<FormField> params = new ArrayList<>();
        params.add(new FormField("id", String.valueOf(puzzleId)));
        return NetTask.start2(UApp.apiEndpoint, params, null, null, handler);
    }
}
