/*
 * Decides whether a service-based HSDP feature may be used. isFeatureEnabled first reads the
 * feature's own flag. It then checks for an installed Play Store that is enabled, has a verified
 * signature and a high enough version code. Last, it checks that some service resolves the HSDP
 * service intent. Any failed step returns false. The four flag readers are public and can also be
 * called on their own.
 */
package com.google.android.play.core.hsdp.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import unnamed.PlayLogger;
import unnamed.PlayStoreVerifier;
import unnamed.TextFormatter;

/** Helper for finding out whether service based HSDP features are enabled with the current configuration. */
public final class HsdpFeatureHelper {

  private HsdpFeatureHelper() {}

  /** Determines if the given feature is enabled. */
  public static boolean isFeatureEnabled(Context context, HsdpFeature hsdpFeature) {
    boolean featureRequested;
    // The switch goes by enum ordinal, so reordering the HsdpFeature constants changes which flag
    // each one reads; an ordinal past 3 throws.
    switch (hsdpFeature.ordinal()) {
      case 0:
        featureRequested = shouldAttemptServiceBasedHsdp(context);
        break;
      case 1:
        featureRequested = shouldAttemptPrewarm(context);
        break;
      case 2:
        featureRequested = shouldAttemptHpoa(context);
        break;
      case 3:
        featureRequested = shouldAttemptServiceBasedHpoa(context);
        break;
      default:
        throw new RuntimeException(null, null);
    }
    // The flag check runs first, so the package lookups happen only for features that were
    // requested.
    if (!featureRequested || !isServiceBasedHsdpSupported(context)) {
      return false;
    }

    return isServiceAvailable(context);
  }

  private static boolean isServiceAvailable(Context context) {
    final Intent intent = HsdpDeepLinkServiceFactory.createHsdpServiceIntent();

    final PackageManager packageManager = context.getPackageManager();
    final List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, 0);
    // A null or empty result means no installed service answers the intent.
    if (resolveInfo == null || resolveInfo.isEmpty()) {
      return false;
    }
    return true;
  }

  private static boolean isServiceBasedHsdpSupported(Context context) {
    PlayLogger logger = PlayStoreVerifier.logger;
    // Stays 0, and so fails the final comparison, unless the package exists, is enabled and has a
    // recognised signature.
    int versionCode = 0;
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      // only an enabled, properly signed Play Store counts
      if (applicationInfo != null
          && applicationInfo.enabled
          && PlayStoreVerifier.hasPlayStoreSignature(packageInfo.signatures)) {
        versionCode = packageInfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Play Store not installed
    }
    return versionCode >= 80512000;
  }

  public static boolean shouldAttemptHpoa(Context context) {
    return TextFormatter.isFlagEnabled(context, "flag_enable_hpoa");
  }

  public static boolean shouldAttemptPrewarm(Context context) {
    return TextFormatter.isFlagEnabled(context, "flag_enable_hsdp_service_prewarm");
  }

  public static boolean shouldAttemptServiceBasedHpoa(Context context) {
    return TextFormatter.isFlagEnabled(context, "flag_enable_hpoa_in_hsdp_service");
  }

  public static boolean shouldAttemptServiceBasedHsdp(Context context) {
    return TextFormatter.isFlagEnabled(context, "flag_enable_hsdp_service");
  }
}
