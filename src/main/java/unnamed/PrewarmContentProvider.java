/*
 * Content provider used only as an attach hook. attachInfo reads a boolean meta-data flag from the
 * provider entry, uses it to obtain an initializer, and starts early initialization, logging
 * either success or failure. Every data operation is inert, so the provider serves no content.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;

public abstract class PrewarmContentProvider extends ContentProvider {
    @Override // android.content.ContentProvider
    public final void attachInfo(Context context, ProviderInfo providerInfo) {
        // The getClass calls act as null checks, throwing NullPointerException before
        // super.attachInfo runs if either argument is null.
        context.getClass();
        providerInfo.getClass();
        super.attachInfo(context, providerInfo);
        BaseBundle metaData = providerInfo.metaData;
        // Stays false when the provider entry has no meta-data or lacks the key.
        boolean prewarmWebView = false;
        if (metaData != null) {
            prewarmWebView = metaData.getBoolean("com.google.android.libraries.ads.mobile.sdk.PREWARM_WEBVIEW", false);
        }
        // Any exception from obtaining or starting the initializer is caught and logged, so a
        // failure here never propagates out of provider attach.
        try {
            AdsSdkHolder.INSTANCE.getClass();
            ads_mobile_sdk.jo1 initializer = (ads_mobile_sdk.jo1) ((ads_mobile_sdk.sg0) ads_mobile_sdk.z01.a(context, null, prewarmWebView)).E3
                    .get();
            // Early initialization is started only once.
            if (initializer.B.compareAndSet(false, true)) {
                ads_mobile_sdk.sy3.a(initializer.b, null, new ads_mobile_sdk.a10(initializer, prewarmWebView, null), 3);
            }
            // Logged on every attach, including when the compare-and-set failed and nothing new
            // was started.
            ads_mobile_sdk.f11.b("SDK early initialization triggered from ContentProvider.", null);
        } catch (Exception e) {
            ads_mobile_sdk.f11.a("Failed to initialize SDK from ContentProvider.", e);
        }
    }

    @Override // android.content.ContentProvider
    public final int delete(Uri uri, String str, String[] strArr) {
        // Each data method only null-checks its Uri; nothing is stored, queried or changed.
        uri.getClass();
        return 0;
    }

    @Override // android.content.ContentProvider
    public final String getType(Uri uri) {
        uri.getClass();
        return null;
    }

    @Override // android.content.ContentProvider
    public final Uri insert(Uri uri, ContentValues contentValues) {
        uri.getClass();
        return null;
    }

    @Override // android.content.ContentProvider
    public final boolean onCreate() {
        return true;
    }

    @Override // android.content.ContentProvider
    public final Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        uri.getClass();
        return null;
    }

    @Override // android.content.ContentProvider
    public final int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        uri.getClass();
        return 0;
    }
}
