/*
 * Connects the app to the Play Games SDK and parses a stored blob. connect initializes the SDK
 * once per process through the static initialized flag, then attaches a completion listener to the
 * handler's task; showMessage expects that earlier initialization and sends a resource string with
 * a pending value. parse reads a whole ReadableSource into bytes, sizing the buffer from the file
 * length when hintLength is set, and hands them to VersionedBlob.parseFrom. The stream is closed
 * on both success and failure.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;

import java.io.IOException;
import java.io.InputStream;

public final class PlayGamesHelper implements StreamParser {
	public boolean hintLength;
	public static boolean initialized;

	public PlayGamesHelper(final boolean hintLength) {
		this.hintLength = hintLength;
	}

	public static void connect(final Activity activity, final ConnectCallback callback) {
		if (!initialized) {
			GamesSdkState.initialize(activity);
			initialized = true;
		}

		ScriptHelpers.checkArgument("PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.", GamesSdkState.initialized);
		final GamesTaskHandler handler = GamesClients.get(GamesSdkState.getApplication());
		GamesClients.get(GamesSdkState.getApplication());
		final CompletionListener listener = (CompletionListener) handler.listenerProvider.get();
		// The listener comes from the handler's provider and is attached to its task handle;
		// completion goes to a ColorPreset built with 22, the activity and the callback.
		GamesTaskHandler.attach(handler.taskHandle, listener).addOnCompleteListener(new ColorPreset(22, activity, callback, false));
	}

	public static void showMessage(final BaseActivity activity, final int resId, final int pending) {
		ScriptHelpers.checkArgument("PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.", GamesSdkState.initialized);
		final Application application = GamesSdkState.getApplication();
		final GamesCall call = new GamesCall(2, GamesClients.get(application));
		final String string = activity.getString(resId);
		call.run(new GamesRequest(string, pending));
	}

	@Override
	public Object parse(ReadableSource source)
	throws IOException {
		InputStream stream = Sources.openStream(source);
		VersionedBlob result;
		try {
			int size;
			if (hintLength) {
				// Size the read buffer from the file length where it is known.
				if (stream instanceof FileBackedStream) {
					long len = ((FileBackedStream) stream).getFile().length();
					if (len == 0) {
						size = 512;
					} else {
						size = len < 4096 ? (int) len : 4096;
					}
				} else {
					size = 4096;
				}
				result = VersionedBlob.parseFrom(StreamBytes.readAll(stream, size), true);
			} else {
				result = VersionedBlob.parseFrom(StreamBytes.readAll(stream, 4096), false);
			}
		} catch (final Throwable error) {
			// The error is rethrown unchanged while closeFinally still closes the stream and is
			// handed that error.
			try {
				throw error;
			} finally {
				CloseUtils.closeFinally(stream, error);
			}
		}
		// On success the stream is closed with no pending error before the parsed result is
		// returned.
		CloseUtils.closeFinally(stream, null);
		return result;
	}

	public PlayGamesHelper() {}
}
