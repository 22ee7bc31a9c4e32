/*
 * Binder interface type whose descriptor is built by turning each dollar sign into a dot.
 */
package unnamed;

import android.os.IInterface;

public interface JsSandboxConsoleCallback extends IInterface {
    static final String DESCRIPTOR = "org$chromium$android_webview$js_sandbox$common$IJsSandboxConsoleCallback".replace('$', '.');
}
