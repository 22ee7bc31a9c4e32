/*
 * Acts as the app's Application object. onCreate first makes this object the static instance. It
 * then checks the signing certificate and copies the asset archive into internal storage, opening
 * it with a key derived from that check. Next it loads the puzzle library, migrates old preference
 * keys and creates the sync, billing and consent objects. The rest of the app reaches it through
 * many alias fields and forwarding methods, which lead to a small core: SharedPreferences reads
 * and batched writes, hash-checked counters, rewarded and interstitial ad handoff between
 * activities, premium key checks, Firebase logging and language-aware contexts. The request
 * endpoints are built at class load and rebuilt in onCreate, once preferences can be read.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import unnamed.FontEntry;
import unnamed.HermeticOverrides;
import app.gfx.ArchiveReader;
import app.gfx.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.AdState;
import unnamed.GuildWorldInfo;
import unnamed.BaseActivity;
import unnamed.AppTask;
import unnamed.Game2;
import unnamed.DelegatingHolder;
import unnamed.DispatchRunnable;
import unnamed.RewardedLoadListener;
import unnamed.BaseGame;
import unnamed.FolderItem2;
import unnamed.ListFilter;
import unnamed.BoardState;
import unnamed.Item2;
import unnamed.CloudSyncManager;
import unnamed.DelegatingAdapter;
import unnamed.GameImprint;
import unnamed.MultiRoleAdapter;
import unnamed.PurchaseManager;
import unnamed.PuzzleLibrary;
import unnamed.ReadyCallback;
import unnamed.ServerConfig;
import unnamed.SessionRequest;

public class UApp extends Application {
	public Handler mainHandler;
	/**
	 * Wall-clock time taken in onCreate; withinSeconds measures the fresh-install window from it,
	 * so it is 0 until onCreate has run.
	 */
	private static long startTimeMillis;
	/**
	 * Key derived from the signing certificate in verifySignature and passed to ArchiveReader in
	 * extractAssets. It stays 0 when the package name check fails or the digest step throws. Once
	 * it is set, it is not computed again in this process.
	 */
	private static int guildHash;
	public static ApiRequest.ServerSpec plainGetA = new ApiRequest.ServerSpec(0, true, "");
	public static ApiRequest.ServerSpec plainGetB = new ApiRequest.ServerSpec(0, true, "");
	/**
	 * Field initializers like this run when the class loads, before onCreate sets instance, so
	 * apiHost cannot read the api_host pref here; initEndpoints rebuilds these specs after startup
	 * so a host set in that pref takes effect.
	 */
	public static ApiRequest.ServerSpec puzzleRequest = spec(0, "getpuzzle4.php");
	public static ApiRequest.ServerSpec plainPostA = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec plainPostB = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec plainPostC = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec plainPostD = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec plainGetC = new ApiRequest.ServerSpec(0, true, "");
	public static ApiRequest.ServerSpec commentsRequest = spec(0, "getcomments6.php");
	public static ApiRequest.ServerSpec plainPostE = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec deleteCommentRequest = spec(1, "delcomment.php");
	public static ApiRequest.ServerSpec editCommentRequest = spec(1, "edcomment.php");
	public static ApiRequest.ServerSpec plainPostF = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec plainPostG = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec mosaicRequest = spec(0, "mosaic/");
	public static ApiRequest.ServerSpec plainGetD = new ApiRequest.ServerSpec(0, true, "");
	public static ApiRequest.ServerSpec guildSendRequest = spec(1, "ghallsend4.php");
	public static ApiRequest.ServerSpec plainPostH = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec setAvatarRequest = spec(1, "setavatar.php");
	public static ApiRequest.ServerSpec getAvatarsRequest = spec(0, "getavatars.php");
	public static ApiRequest.ServerSpec plainGetE = new ApiRequest.ServerSpec(0, true, "");
	public static ApiRequest.ServerSpec plainPostI = new ApiRequest.ServerSpec(1, true, "");
	public static ApiRequest.ServerSpec plainPostJ = new ApiRequest.ServerSpec(1, true, "");
	
	public static final ApiRequest.ServerSpec nullRequestA = null;
	public static final ApiRequest.ServerSpec nullRequestB = null;
	public static final ApiRequest.ServerSpec nullRequestC = null;
	public static final ApiRequest.ServerSpec nullRequestD = null;
	public static final ApiRequest.ServerSpec nullRequestE = null;
	public static final ApiRequest.ServerSpec nullRequestF = null;

	private Locale locale;
	private String languageTag;
	private String systemLanguage;
	private short languageCode;
	/**
	 * Set as the first step of onCreate by registerAccessors. Static helpers such as
	 * getOrCreateUuid, openAsset, maybeAskForReview and the text formatters dereference it, so
	 * they cannot run before onCreate.
	 */
	public static UApp instance = null;
	public static final int emptyCodeA = packLanguageCode("");
	public static final int emptyCodeB = packLanguageCode("");
	static final String[] prefKeys = new String[] {
			"uuid", "", "", "BACKUP_RESTORED", "user_session_id", "user_session_name", "user_avatar", "user_session_token", "last_saved_progr", "LAST_GUILD_SLOT",
			"last_dwllist_time", "LAST_DWLLIST_TIMESTAMP", "LAST_DWLLIST_ACT_ID", "LAST_COMMENT_NOTIFY",
			"LAST_COMMENT_READEN", "playgames_signin", "auto_sync", "PLAYGAMES_DONT_USE_GAMES", "OPENGL_CRASHED_N",
			"EXTRA_HINTS", "", "EXTRA_HINTS_TIME", "REWARDED_ANSWER_TIME", "ANY_REWARD_TIME",
			"GUILD_MONETIZE_TIME", "GUILD_MONETIZE_TIME_RUBY", "GUILD_MONETIZE_TIME_HP2", "GUILD_MONETIZE_TIME_AMBR", "GUILD_REWARD_TIME",
			"SYNC_HINT_SHOWN_TIMES2", "SYNC_HINT_SHOWN_LASTTIME2", 
			"LAST_SYNC_SCORE_UC", "LAST_SYNC_TIME_UC", "DWLMAPS_USE_DB_FAILED", 
			"last_sync_time", "last_sync_time_success", "FIRST_START_TIME", "LAST_STAT_TIME",
			"STYLUS_HINT_SHOWN", "LAST_SYNC_IMPRINT", "LAST_GUILD_DAY_TIME", "LAST_GUILD_DAY_TIME_BOOT",
			"GUILD_PROD_LAST_UPD_TIME", "GUILD_PROD_LAST_UPD_TIME_BOOT", "GUILD_MAP_TAPPED", "MOSAIC_PRELOAD_LAST_TRY", "GUILD_SCROLL_HINT_SHOWN", 
			"GUILD_LAST_REPLACE_TIME", "GUILD_LAST_RESET_TIME", "GUILD_LAST_CONSUME_TIME", "BUILD_SLIDER_HINT_SHOWN", "ACHIEVEMENTS_SENT_GOOGLEPLAY",
			"", "", "TMP_GCAM", "vote_state", "vote_time", "VOTE_GP_COUNT", "GUILD_TOURNAMENT", "GUILD_TOURN_STARTED_MAP", "GU_SHOW_MOSAIC_IND",
			"GU_COLLAPSE1", "GU_COLLAPSE2", "GU_COLLAPSE3", "GU_COLLAPSE4", "GU_COLLAPSE5", "GU_COLLAPSE6", "GU_COLLAPSE_LVL", "GU_COLLAPSE_SHORTCUTS",
			"HINT_MP_DOOR", "HINT_MP_TRAP", "HINT_MP_CHEST", "HINT_MP_BOSS", "HINT_MP_PAGE", "HINT_FAMILIARS_SHOWN", 
			"DNG_HINT_WEBBED", "DUNGEON_ZOOM", "DNG_STATS_INFO_HINT_SHOWN", "DNG_PICK_TILE", "DNG_ALWAYS_RUN", "DNG_TRAPS_INDIF", "", 
			"GU_SHOW_PROD_WAREHOUSE", "GU_SHOW_BLD_WAREHOUSE", "LOCKED_PALETTE_IND", "DNG_PICK_HEROES_FAVS"
	};
	/**
	 * True only after checkPremium or activatePremium matched the key, or after onVipChanged
	 * copied the vip field; isPremium reads it for ad and VIP gating.
	 */
	private boolean premiumActive = false;
	public ArchiveReader assetStore = null;
	/**
	 * Non-null means startup failed: onCreate then returns early with initState 2, and
	 * reloadResources refuses to run while it is set.
	 */
	public String loadError = null;
	public String statusText = null;
	public Random random = new Random();
	public long lastStatSeed = 0;
	private static boolean unusedFlagA = false;
	private String unusedStringA = null;
	/**
	 * Set only once the archive has been opened; logAssetCorruption adds "int, " to its message
	 * when it is true.
	 */
	private boolean assetsExtracted = false;
	private static String cachedUuid = null;
	private static boolean uuidCreatedNow = false;
	private static long dismissGraceUntil = 0;
	private TaskExecutor guildUnlockState = null;
	private TaskExecutor guildLockState = null;
	public byte[] savedBytes = null;
	long savedTime = 0;
	long lastSyncMillis = 0;
	public boolean sessionFlag;
	/**
	 * Indexes 2, 3 and 14 are read by getSemiBoldTypeface, getBoldTypeface and getDigitsTypeface,
	 * so inserting or reordering entries changes the fonts those getters return. The first two
	 * entries name no font file; the others pass a .ttf file name.
	 */
	final FontEntry[] fontOptions = new FontEntry[] {
			new FontEntry("System Bold", null, true, 1.0f),  
			new FontEntry("System Regular", null, false, 1.0f),  
			new FontEntry(null, "Rajdhani-SemiBold-cut.ttf", false, 1.05f),  
			new FontEntry(null, "Rajdhani-Bold-cut.ttf", false, 1.05f),  
			new FontEntry(null, "", false, 1.0f), 
			new FontEntry(null, "Dosis-Medium-cut.ttf", false, 1.0f),  
			new FontEntry(null, "Anton-Regular-cut.ttf", false, 1.0f), 
			new FontEntry(null, "Cuprum-Bold-cut.ttf", false, 1.08f), 
			new FontEntry(null, "", false, 0.9f), 
			new FontEntry(null, "Aladin-Regular-cut.ttf", false, 1.0f), 
			new FontEntry(null, "Amarante-Regular-cut.ttf", false, 1.0f),  
			new FontEntry(null, "AveriaSansLibre-Bold-cut.ttf", false, 1.0f), 
			new FontEntry(null, "PatrickHand-Regular-cut.ttf", false, 1.2f), 
			new FontEntry(null, "Paprika-Regular.ttf", false, 0.85f),  
			new FontEntry(null, "manaspc_mod_nums.ttf", false, 0.95f),  
	};
	public static boolean isTestMode() { return false; }
	public boolean isDebugBuild() { return false; }
	/**
	 * Result of getGuildValue: the stored low word plus whether its check hash matched. The
	 * getters return 0 for a value whose check failed, while the raw value field still holds the
	 * stored number.
	 */
	public static class TimedValue {
		public int value;
		public boolean valid;
		TimedValue(int valueA, boolean validA) { this.value = valueA; this.valid = validA; }
		public int getValue() { if (valid) { return value; } else { return 0; } }
		public int value() { return getValue(); }
		public int get() { return getValue(); }
		public int getAmount() { return getValue(); }
	}
	
	/**
	 * Resolves the effective language: the "lang" pref when set, otherwise the system language
	 * captured in onCreate or onConfigurationChanged. The tag is then packed into languageCode and
	 * copied into the three alias fields. Example: pref empty and system "de" give tag "de" and
	 * code 0x6465.
	 */
	private void applyLanguagePref() {
		languageTag = getStringPref("lang", ""); if (Util.isEmptyString(languageTag)) { languageTag = systemLanguage; } 
		languageCode = packLanguageCode(languageTag);
		language = lang = localizedLanguage = languageTag;
	}
	
	/**
	 * Offset of the default time zone in seconds. With false it takes the offset in force at epoch
	 * 0 instead of now, which can differ from today's by a daylight-saving shift. Example: a zone
	 * currently at +2 hours returns 7200 with true.
	 */
	public static int timezoneOffsetSeconds(boolean fromCurrentTime) {
		return TimeZone.getDefault().getOffset(fromCurrentTime ? System.currentTimeMillis() : 0) / 1000;
	}
	
	/**
	 * A timestamp in the future counts as expired, so after the clock is moved back a stamp now
	 * ahead of it does not hold a wait open. Otherwise the stamp expires once timestamp + duration
	 * is no longer after now. Example: timestamp 1000 and duration 500 give false at now 1499 and
	 * true at now 1500. A stored 0 is long past and reads as expired.
	 */
	public static boolean isExpired(long timestampMillis, long durationMillis) {
		long now = System.currentTimeMillis();
		if (timestampMillis > now) { return true; }
		return (timestampMillis + durationMillis > now) ? false : true;
	}
	
	/**
	 * Same rule against SystemClock.elapsedRealtime, which restarts at boot; a stamp from before a
	 * reboot is usually larger than the new uptime and so reads as expired. treatZeroAsExpired
	 * makes an unset stamp expired even within the first durationMillis after boot.
	 */
	public static boolean isExpiredElapsed(long timestampMillis, long durationMillis, boolean treatZeroAsExpired) {
		if (treatZeroAsExpired && timestampMillis == 0) { return true; }
		long now = SystemClock.elapsedRealtime();
		if (timestampMillis > now) { return true; }
		return (timestampMillis + durationMillis > now) ? false : true;
	}
	
	/**
	 * Converts both millisecond stamps to seconds and delegates; the result is A's day index minus
	 * B's.
	 */
	static int daysBetween(long timestampA, long timestampB, long tzOffset, boolean fromCurrentTime) { return dayIndex(timestampA / 1000, timestampB / 1000, tzOffset, fromCurrentTime); }
	/**
	 * Shifts both second stamps by tzOffset minus the device's current offset, then counts whole
	 * 86400-second days with integer division and subtracts. Example: with a shift of 3600,
	 * timestampSeconds 172900 and timestampBSeconds 86500 give 169300/86400 - 82900/86400 = 1 - 0
	 * = 1. Division truncates toward zero, so stamps before the shifted epoch round up rather than
	 * down.
	 */
	public static int dayIndex(long timestampSeconds, long timestampBSeconds, long tzOffset, boolean fromCurrentTime) {
		long days = tzOffset - timezoneOffsetSeconds(fromCurrentTime);
		long dayIndexA = (timestampBSeconds - days) / 86400; 
		long dayIndexB = (timestampSeconds - days) / 86400;
		return (int)(dayIndexB - dayIndexA);
	}
	
	/**
	 * The unit id handed to the ads SDK is baseId passed through xorString.
	 */
	static String encodeAdUnit(String baseId) { return xorString("" + baseId); }
	
	/**
	 * XORs every char with 5, which is its own inverse: applying it twice restores the text.
	 * Example: 'a' (0x61) becomes 'd' (0x64).
	 */
	static String xorString(String str) {
		char[] chars = str.toCharArray(); int xorKey = 0x05;
		for (int i = 0; i < chars.length; i++) { chars[i] ^= xorKey; }
		return new String(chars);
	}
	
	static boolean adsAllowed() { return true; }
	
	/**
	 * Tries the Play Store app URI first and falls back to the web page when no activity handles
	 * it; if neither resolves, nothing happens and no error is shown.
	 */
	static void openPlayStore(Activity act) {
		try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mimeno.jcross"))); } 
		catch (ActivityNotFoundException ex) { 
			try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimeno.jcross"))); } 
			catch (ActivityNotFoundException ex2) { } 
		}
	}
	
	/**
	 * Checks the package name first; a mismatch sets loadError, reports it with force and returns,
	 * leaving guildHash at 0. When the name matches and guildHash is still 0, it hashes the first
	 * signing certificate and folds the digest into guildHash. Any exception in that step is
	 * swallowed and guildHash stays 0. onCreate calls this right before extractAssets, which needs
	 * the key.
	 */
	private void verifySignature() {
		String pkg = getPackageName();
		if (!Util.equalsOrBothEmpty(pkg, "com.mimeno.jcross")) { loadError = "load res failed: C" + 3; reportError(new Exception(loadError + " (" + pkg + ")"), true); return; }
		if (guildHash == 0) {
			try {
				// Flag 64 asks the package manager for the signatures array read here; a null or
				// empty array skips the computation.
				Signature[] signatures = getPackageManager().getPackageInfo(pkg, 64).signatures;
				if (signatures != null && signatures.length > 0) {
					Signature sig = signatures[0];
					// "SHA" names SHA-1 in the Java security providers, so the digest is 20 bytes
					// and the loop below runs 20 times.
					MessageDigest md = MessageDigest.getInstance("SHA"); md.update(sig.toByteArray());
					byte[] hash = md.digest();
					String gKey = buildSecretKey();
					// For each digest byte the running value is shifted right by 3. It is XORed
					// with itself times 13 plus 1, and with the low 8 bits of the byte mixed with
					// the next key char. The key index wraps to 0 at the key's end.
					long hVal = -1265057181L; int gIdx = 0;
					for (int i = 0; i < hash.length; i++) {
						byte b = hash[i]; 
						hVal = (hVal >>> 3) ^ ((hVal * 0x0d) + 0x01) ^ ((byte)((b << 4) ^ ((byte) gKey.charAt(gIdx) ^ b ^ (b >>> 3))) & 0xff);
						gIdx++; if (gIdx >= gKey.length()) { gIdx = 0; }
					}
					// Masking to the low 31 bits keeps the key non-negative.
					guildHash = (int)hVal & 0x7fffffff;
				}
			}
			catch (Exception e) {  }
		}
	}
	
	/**
	 * Counts calls in vote_state; a negative state stops all further prompts. A prompt needs more
	 * than 35 counted calls, at least 20 solved puzzles, a first start over a day old and the
	 * vote_time pause passed. Each prompt resets the counter, sets a two-day pause (172,800,000
	 * ms) and raises VOTE_GP_COUNT. Example: the fourth qualifying call finds gpCount 4 > 3,
	 * stores vote_state -1 and returns without prompting.
	 */
	public static void maybeAskForReview(final Activity activity) {
		int rvState = instance.getIntPref("vote_state", 0);
		if (rvState < 0) { return; }
		// The counter is stored before the other checks, so calls that fail them still move it
		// toward the 35 threshold.
		rvState++;
		instance.putIntPref("vote_state", rvState);
		if (rvState <= 35) { return; }
		if (unnamed.Achievements.solvedTotal < 20) { return; }
		// An unset FIRST_START_TIME reads as 0, which isExpired treats as long past.
		long firstTime = instance.getLongPref("FIRST_START_TIME", 0);
		if (!isExpired(firstTime, 86400000L)) { return; }
		long timeNext = instance.getLongPref("vote_time", 0);
		if (System.currentTimeMillis() < timeNext) { return; }
		int gpCount = instance.getIntPref("VOTE_GP_COUNT", 0);
		if (++gpCount > 3) { instance.putIntPref("vote_state", -1); return; }
		// The three writes go into one batch, so the reset counter, the pause and the count are
		// applied together.
		instance.beginPrefBatch();
		instance.putIntPref("vote_state", 0);
		timeNext = System.currentTimeMillis() + 172800000L;
		instance.putLongPref("vote_time", timeNext);
		instance.putIntPref("VOTE_GP_COUNT", gpCount);
		instance.commitPrefBatch();
		requestReviewFlow(activity);
	}
	
	/**
	 * Runs the two-step in-app review. requestReviewFlow fetches a ReviewInfo asynchronously, and
	 * launchReviewFlow starts only on success and while the activity is not finishing. The
	 * launch's completion fires whether or not a review was left, so gp_review_complete does not
	 * mean the user rated. A failed request is only logged, and exceptions from creating the
	 * manager are printed.
	 */
	private static void requestReviewFlow(final Activity activity) {
		Logger.log("req review");
		instance.logEvent("gp_review_start");
		try {
			final ReviewManager manager = ReviewManagerFactory.create(activity);
			manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
				@Override
				public void onComplete(Task task1) {
					if (task1.isSuccessful()) {
						if (activity.isFinishing()) { return; }
						ReviewInfo reviewInfo = (ReviewInfo) task1.getResult();
						manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(Task task) {
								Logger.log("req review: complete");
								instance.logEvent("gp_review_complete");
							}
						});
					} 
					else {
						Logger.log("req review: request failed");
					}
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Copies assets.dl from the APK into internal files storage on every start, overwriting the
	 * previous copy. It then opens the copy with ArchiveReader keyed by guildHash and points the
	 * four archive fields at that one reader. The copied flag separates a copy failure, when
	 * storage is missing or full, from a failure to open the copied file, and each case sets a
	 * different loadError.
	 */
	private void extractAssets() {
		long startTime = System.currentTimeMillis();
		boolean copied = false;
		try {
			Logger.log("extract data");
			File extDir = getFilesDir();
			if (extDir == null) { throw new IOException("no dir"); }
			File dataOut = new File(extDir, "assets.dl");
			Util.copyStream(getAssets().open("assets.dl"), new FileOutputStream(dataOut));
			copied = true;
			assetStore = assetReader = resources = config = new ArchiveReader(dataOut, guildHash);
			// Time the archive was opened; logAssetCorruption grades later read errors by the time
			// since this.
			this.sessionStartMillis = System.currentTimeMillis();
			this.assetsExtracted = true;
		} 
		catch (IOException e) {
			// Not forced, so an IOException whose trace mentions no space or a read-only file
			// system is not sent to Crashlytics.
			reportError(e, false);
			if (!copied) { 
				loadError = "File storage not accessible or have no space.";
				try {
					AssetFileDescriptor afd = getAssets().openFd("assets.dl");
					long len = afd.getLength();
					afd.close();
					// The asset's size in whole megabytes is appended, at least 1: a 3.5 MB file
					// shows 3, and a 500 KB file gives 0, raised to 1.
					loadError += "\nRequired ~" + Math.max(len / 1024 / 1024, 1) + ""; 
				} catch (IOException ex) {  }
			}
			else {
				loadError = "Extracting assets failed";
			}
		}
		Logger.log("init assets time: " + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Resets premium, then grants it only when the stored key equals the key computeSessionKey
	 * derives now. A missing key, or one derived from a different uuid, leaves premium off.
	 */
	private void checkPremium() { 
		this.premiumActive = false;
		String sessionKey = getStringPref("", null); 
		if (sessionKey == null) { return; } 
		String checkKey = computeSessionKey();
		if (!sessionKey.equals(checkKey)) { return; } 
		this.premiumActive = true;
		vip = isVip = premium = true;
	}

	public Locale getLocale() { return locale; }
	public String getLanguageTag() { return languageTag; }
	public short getLanguageCode() { return languageCode; }
	
	/**
	 * These getters read the "Prefs" file directly, so values put during an open batch are not
	 * visible here until commitPrefBatch applies the editor.
	 */
	public boolean getBooleanPref(String key, boolean defValue) { return getPrefs().getBoolean(key, defValue); }
	public float getFloatPref(String key, float defValue) { return getPrefs().getFloat(key, defValue); }
	public int getIntPref(String key, int defValue) { return getPrefs().getInt(key, defValue); }
	public long getLongPref(String key, long defValue) { return getPrefs().getLong(key, defValue); }
	public String getStringPref(String key, String defValue) { return getPrefs().getString(key, defValue); }
	
	/**
	 * Reads an int kept as text, the form putStringIntPref writes; empty or unparsable text yields
	 * defValue. readInt further down also accepts int and long storage.
	 */
	public int getIntFromString(String key, int defValue) {
		String value = getPrefs().getString(key, "");
		if (TextUtils.isEmpty(value)) { return defValue; }
		try { return Integer.parseInt(value); } 
		catch (NumberFormatException e) { return defValue; }
	}
	
	/**
	 * beginPrefBatch sets batchPrefs. While it is true, every put and remove goes into one lazily
	 * created editor held in prefsEditor, which commitPrefBatch applies and drops. Batches do not
	 * nest: the first commit ends the batch for every caller.
	 */
	private boolean batchPrefs; private SharedPreferences.Editor prefsEditor;
	/**
	 * getSharedPreferences returns the same cached object for a name within a process, so calling
	 * it on each access does not reload the file.
	 */
	public SharedPreferences getPrefs() { return getSharedPreferences("Prefs", MODE_PRIVATE); }
	/**
	 * Outside a batch each put is applied at once; apply makes the value visible in memory
	 * immediately and writes it to disk in the background.
	 */
	public void putBooleanPref(String key, boolean val) { 
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); }
			prefsEditor.putBoolean(key, val);
		}
		else {
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.putBoolean(key, val); 
			e.apply(); 
		}	
	}
	public void putFloatPref(String key, float val) { 
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); } 
			prefsEditor.putFloat(key, val);
		}
		else { 
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.putFloat(key, val); 
			e.apply(); 
		}	
	}
	public void putIntPref(String key, int val) {
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); } 
			prefsEditor.putInt(key, val); 
		}
		else { 
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.putInt(key, val); 
			e.apply(); 
		}	
	}
	public void putLongPref(String key, long val) { 
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); } 
			prefsEditor.putLong(key, val); 
		}
		else { 
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.putLong(key, val); 
			e.apply(); 
		}
	}
	public void putStringPref(String key, String val) { 
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); } 
			prefsEditor.putString(key, val); 
		}
		else {
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.putString(key, val); 
			e.apply(); 
		}
	}
	public void removePref(String key) {
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); } 
			prefsEditor.remove(key); 
		}
		else { 
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.remove(key); 
			e.apply(); 
		}
	}
	/**
	 * Stores the number as text, e.g. 1 as "1"; readInt and getIntFromString parse it back,
	 * getIntPref does not.
	 */
	public void putStringIntPref(String key, int val) {
		if (batchPrefs) { 
			if (prefsEditor == null) { prefsEditor = getPrefs().edit(); } 
			prefsEditor.putString(key, String.valueOf(val)); 
		}
		else { 
			SharedPreferences.Editor e = getPrefs().edit(); 
			e.putString(key, String.valueOf(val)); 
			e.apply(); 
		}
	}
	
	/**
	 * Sets the flag only; the editor is created by the first put, so a batch with no writes
	 * applies nothing.
	 */
	public void beginPrefBatch() {
		batchPrefs = true;
	}
	
	/**
	 * Applies every write since beginPrefBatch with one apply and ends the batch; without an open
	 * batch it does nothing.
	 */
	public void commitPrefBatch() {
		if (batchPrefs) {
			if (prefsEditor != null) {
				prefsEditor.apply();
				prefsEditor = null;
			}
			batchPrefs = false;
		}
	}
	
	/// show reward -----------------------------------------------------------------------------------------------------
	// next-gen ads SDK: loads answer on an ads thread; RewardedLoadListener posts the answer to `handler`
	// (SequentialExecutorWorker 21 keeps the ad and shows it if someone waits, AdLoadFailureRunnable tells the waiting
	// activity). rewardActivity/rewardCallback: who waits for the reward; loadingDialog: the "loading ad" dialog.
	public RewardedAd rewardedAd;
	public Runnable rewardCallback;
	/**
	 * True from the start of a load in loadRewardedAd; in this file it is cleared only when
	 * RewardedAd.load throws. While true it blocks a second load and keeps a modal loading
	 * dialog's dismiss able to cancel the wait.
	 */
	public boolean rewardedLoading;
	/**
	 * Set only for the duration of the ad.show call in showRewardedAd; requestRewardedAd refuses
	 * new requests while it is true.
	 */
	public boolean rewardedShowing;
	public final RewardedLoadListener rewardedLoadCallback = new RewardedLoadListener(this);
	// the reward listener (DelegatingHolder.onUserEarnedReward posts DeferredTask 4 -> onRewardEarned)
	private final DelegatingHolder rewardEarnedListener = new DelegatingHolder(0, this);
	
	/**
	 * Starts at most one load: it returns early while one is running or an ad is held, and the
	 * result arrives through rewardedLoadCallback. If load throws, the error is reported and
	 * rewardedLoading is cleared so a later call can retry.
	 */
	public void loadRewardedAd(final String unit) {
		Logger.log("load rwad called");
		if (rewardedLoading) { Logger.log("already loading"); return; }
		if (rewardedAd != null) { Logger.log("already loaded"); return; }
		instance.markAdsBusy();
		Logger.log("load rwad");
		rewardedLoading = true;
		try {
			RewardedAd.load(new AdRequest.Builder(encodeAdUnit(unit)).build(), rewardedLoadCallback);
		} catch (Throwable e) { reportError(e, false); rewardedLoading = false; }
	}
	
	/**
	 * Registers act as the activity waiting for a reward and returns the bottom dialog it shows,
	 * or null. It does nothing and returns null when act or callback is null, while an ad is on
	 * screen, or when act already waits. Another waiting activity is displaced: its dialog is
	 * dismissed and its callback dropped. A held ad is shown at once; otherwise an optional
	 * loading UI appears and a load starts.
	 */
	public MessageDialog.BottomDialog requestRewardedAd(String unit, BaseAdActivity act, boolean immersive, boolean showBlocking, RelativeLayout root, Runnable callback, DialogInterface.OnDismissListener dismissListener) {
		Logger.log("show rwad called");
		if (act == null || callback == null) { return null; }
		if (rewardedShowing) { Logger.log("already showing"); return null; }
		if (rewardActivity != null) {
			if (rewardActivity == act) { Logger.log("already expected"); return null; }
			if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; }
			rewardActivity = null;
			rewardCallback = null;
		}
		Logger.log("begin rwad");
		// The callback is replaced before the branch, so an earlier waiter's callback never runs
		// once a new request gets past the checks above.
		rewardCallback = callback;
		if (rewardedAd != null) {
			Logger.log("already loaded - show now");
			rewardActivity = (BaseActivity) act;
			showRewardedAd();
			return null;
		}
		MessageDialog.BottomDialog dialog = null;
		// With showBlocking false no dialog appears, but act still becomes the waiter below.
		if (showBlocking) {
		// A root layout gets an in-layout bottom dialog whose cancel button drops the wait.
		// Without one, a modal loading dialog is used instead. Only the bottom dialog is returned,
		// so callers get null in the modal case.
		if (root != null) {
			 dialog = new MessageDialog.BottomDialog(root, getString(StringIds2.loadingAd)).setIndicator(true);
			 dialog.addButtonRes(StringIds2.cancel, new View.OnClickListener() {
			 	@Override
			 	public void onClick(View view) {
			 		loadingDialog = null; rewardActivity = null; rewardCallback = null; rewardedPending = false;
			 	}
			 });
			 dialog.setOnDismissListener(dismissListener);
			 dialog.show();
			 loadingDialog = dialog;
		}
		else {
			Dialog loadDialog = MessageDialog.createLoadingDialogRes(act, StringIds2.loadingAd, true);
			loadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					loadingDialog = null;
					// The wait is cancelled only while rewardedLoading is still true; after that
					// rewardCallback is kept for onRewardEarned.
					if (rewardedLoading) { rewardActivity = null; rewardCallback = null; rewardedPending = false; }
				}
			});
			loadDialog.show();
			loadingDialog = loadDialog;
		}}
		rewardActivity = (BaseActivity) act;
		rewardedPending = true;
		// If a load is already running, loadRewardedAd returns early and that running load serves
		// this waiter.
		loadRewardedAd(unit);
		return dialog;
	}
	
	// shows the loaded ad to the waiting activity; the ad is used once
	public void showRewardedAd() {
		// Clearing both fields before showing means a repeated or re-entrant call finds nothing
		// and returns. If either was missing, the callback is dropped and no reward can follow.
		RewardedAd ad = rewardedAd;
		BaseActivity activity = rewardActivity;
		rewardedAd = null;
		rewardActivity = null;
		if (ad == null || activity == null) { rewardCallback = null; return; }
		rewardedShowing = true;
		try {
			ad.show(activity, rewardEarnedListener);
		} catch (Throwable e) {
			// A show failure drops the callback, so no reward runs for this request.
			Logger.log("rwad failed to show: " + e.getMessage());
			rewardCallback = null;
		}
		rewardedShowing = false;
	}
	
	// the user watched the ad (main thread)
	public void onRewardEarned() {
		Logger.log("rwad rewarded");
		// The callback is cleared before it runs, so a second reward event for the same ad does
		// nothing; with no callback the reward is only logged as rwad_ln.
		if (rewardCallback != null) { Runnable r = rewardCallback; rewardCallback = null; r.run(); }
		else {
			Logger.log("rwad_ln");
			instance.logEvent("rwad_ln");
		}
	}
	
	/// show fullscreen ---------------------------------------------------------------------------------------------
	// loaded through DispatchRunnable 24 (answer: MultiTypeHolder 26 -> SequentialExecutorWorker 22 / DeferredTask 6)
	public InterstitialAd interstitialAd;
	private Runnable pendingAdAction; public boolean interstitialLoading;
	/**
	 * With no interstitial ready, the callback runs at once. Otherwise the ad is taken, so each
	 * loaded ad is shown once, and the show time is stored under the key loadInterstitial checks.
	 * The callback runs right after ad.show returns, not when the ad closes. A show error is
	 * reported and the callback still runs.
	 */
	void showFullscreenAd(BaseAdActivity context, Runnable callback) {
		InterstitialAd ad = interstitialAd;
		if (ad == null) { Logger.log("fs ad not ready"); if (callback != null) { callback.run(); } return; }
		interstitialAd = null;
		pendingAdAction = callback; instance.putLongPref("", System.currentTimeMillis());
		try {
			ad.show(context);
		} catch (Exception e) {
			instance.reportError(e, false);
		}
		runPendingAdAction();
	}
	
	/**
	 * Runs and clears the action stored by showFullscreenAd, so a second call does nothing; the
	 * field is cleared after the run, so an action that throws stays stored.
	 */
	public void runPendingAdAction() {
		Runnable action = pendingAdAction;
		if (action != null) { action.run(); pendingAdAction = null; }
	}
	
	/**
	 * Skips while loading or holding an ad, when ads are not allowed, for premium users, and for
	 * 20 minutes (1,200,000 ms) after the last show stamped by showFullscreenAd. The
	 * DispatchRunnable is run on the calling thread. If adsEnabled is false afterwards, the
	 * loading flag is cleared so later calls are not blocked by it.
	 */
	void loadInterstitial() {
		if (interstitialLoading || interstitialAd != null) { return; }
		if (!adsAllowed() || instance.isPremium()) { return; }
		if (!isExpired(instance.getLongPref("", 0), 20 * 60 * 1000)) { return; }
		try {
			instance.markAdsBusy();
			interstitialLoading = true;
			new DispatchRunnable(24, this, encodeAdUnit(""), false).run();
			if (!adsEnabled) { interstitialLoading = false; }
		} catch (Throwable e) { instance.reportError(e, false); interstitialLoading = false; interstitialAd = null; }
	}
	
	/**
	 * Drops any held interstitial and clears the loading flag; activatePremium and onVipChanged
	 * call it so a newly premium user is not shown an ad that was already loaded.
	 */
	void resetAdState() {
		interstitialLoading = false;
		interstitialAd = null;
	}

	/// init in-app purchases ----------------------------------------------------------------------------------
	public PurchaseManager billing;
	
	/// stack traces -------------------------------------------------------------------------------------------
	abstract static class StackTraces {
		/**
		 * Renders the full printStackTrace output, including causes, into a string.
		 */
		public static String stackTraceString(Throwable e) {
	        StringWriter writer = new StringWriter();
	        e.printStackTrace(new PrintWriter(writer, true));
	        return writer.getBuffer().toString();
		}
		/**
		 * Cuts the trace to at most maxLength chars. Example: a 900-char trace with maxLength 400
		 * gives its first 400 chars.
		 */
		public static String truncatedStackTrace(Throwable e, int maxLength) {
	        String str = stackTraceString(e);
	        return str.length() > maxLength ? str.substring(0, maxLength) : str;
		}
	}
	
	/**
	 * Deletes dst first because File.renameTo can fail when the target exists; if the rename still
	 * fails an IOException is thrown, and the old dst is already gone by then.
	 */
	public static void renameFile(File src, File dst) throws IOException {
		if (dst.exists()) { dst.delete(); }
		if (!src.renameTo(dst)) { throw new IOException("rename failed"); }
	}
	
	/**
	 * Sync runs only for a logged-in user whose auto_sync pref is on; the pref defaults to on.
	 */
	public static boolean isAutoSyncEnabled() { return HermeticOverrides.isLoggedIn() && instance.getBooleanPref("auto_sync", true); }
	
	/// UI helpers ----------------------------------------------------------------------------------------------------------------------------------------
	public static void showToastRes(Context context, int messageId, boolean longDur) { showToast(context, context.getString(messageId), longDur); }
	public static void showToast(Context context, CharSequence message, boolean longDur) { showToastAt(context, message, longDur, Gravity.NO_GRAVITY, 0, 0); }
	/**
	 * Builds a toast around a custom centred 15sp TextView styled from app resources. Any gravity
	 * other than NO_GRAVITY places the toast at the top-left corner with offsets x and y, whatever
	 * value was passed; NO_GRAVITY keeps the system position.
	 */
	public static void showToastAt(Context context, CharSequence message, boolean longDur, int gravity, int x, int y) {
		Toast toast = new Toast(context);
		toast.setDuration(longDur ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		TextView view = new TextView(context);
        view.setTextSize(15);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(context.getResources().getColor(StringIds.toastText));
		view.setBackgroundResource(DrawableIds.toastBackground);
		view.setText(message);
		toast.setView(view);
		if (gravity != Gravity.NO_GRAVITY) { toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y); }
		toast.show();
	}
	
	/**
	 * The date part uses the short date style of the app locale from getLocale, not the context's
	 * locale; the time pattern is chosen by the device's 24-hour setting. With both flags a space
	 * joins the parts; with neither the result is empty.
	 */
	public static String formatDateTime(Context context, long timeMillis, boolean withDate, boolean withTime) {
		String text;
		if (withDate) { text = DateFormat.getDateInstance(DateFormat.SHORT, instance.getLocale()).format(new Date(timeMillis)); } 
		else { text = ""; }
		if (withDate && withTime) { text = text + " "; }
		if (withTime) {
			boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
			text = text + android.text.format.DateFormat.format(is24Hour ? "" : "", timeMillis);
		}
		return text;
	}
	
	/**
	 * Treats the int as unsigned seconds before converting to milliseconds, so values above
	 * Integer.MAX_VALUE stay positive. Example: -1 is read as 4,294,967,295 seconds.
	 */
	public static String formatUnixTime(Context context, int unixTime) { return formatDateTime(context, (unixTime & 0xffffffffL) * 1000L, true, true); }
	
	/**
	 * Passes high as true, so the amount gets a plus sign and a second "added" or "received" line.
	 */
	public static void showRewardToast(Context context, int amount, boolean added, String currencyName) {
		showToast(context, buildRewardMessage(context, amount, true, added, currencyName), false);
	}
	
	/**
	 * Puts the amount, with "+" when high, in place of the marker currencyName.replace looks for.
	 * That span is styled bold, in the highlight colour and 1.2 times larger; start comes from the
	 * marker's index and end adds the amount's length. Example: amount 15 with high gives "+15", a
	 * three-char span. If setting a span throws, for instance with an index outside the text, the
	 * plain message is returned.
	 */
	static CharSequence buildRewardMessage(Context context, int amount, boolean high, boolean added, String currencyName) {
		String plus = String.valueOf(amount); if (high) { plus = "+" + plus; }
		int start = currencyName.indexOf(""); int end = start + plus.length();
		String message = currencyName.replace("", plus);
		// The second line says the items were added or received, chosen by added.
		if (high) { 
			message += '\n' + context.getString(added ? StringIds2.itemsAdded : StringIds2.itemsReceived); 
		} 
		try {
			SpannableStringBuilder spannable = new SpannableStringBuilder(message);
			spannable.setSpan(new Spanut.TypefaceSpanComp(instance.getBoldTypeface(context)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(StringIds.rewardHighlight)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannable;
		} catch (Exception e) { 
			return message; 
		}
	}
	
	/**
	 * For the two language tags tested, returns the alternative separator with no trailing space;
	 * for any other language it returns ":" plus a space when trailingSpace is set.
	 */
	public static String localizedColon(boolean trailingSpace) {
		String lang = instance.getLanguageTag();
		boolean spaced = Util.equalsOrBothEmpty(lang, "") || Util.equalsOrBothEmpty(lang, "");
		String out = spaced ? "" : ":";
		return (trailingSpace && !spaced) ? (out + " ") : out;
	}
	
	/**
	 * Languages other than the two tested tags get ASCII parentheses, with a leading space when
	 * asked; those two get the wrapping built on the last line and no leading space.
	 */
	public static String parenthesize(String text, boolean leadingSpace) {
		String lang = instance.getLanguageTag();
		if (!Util.equalsOrBothEmpty(lang, "") && !Util.equalsOrBothEmpty(lang, "")) {
			return (leadingSpace ? " (" : "(") + text + ')';
		}
		return "" + text + "";
	}
	
	public static String formatQuestion(String text) { return formatQuestion(text, false); }
	
	/**
	 * For the first tested tag the text gets a prefix, and a second one when trailingSpace is set.
	 * The trailing space is added before the ending, and languages other than the two tested ones
	 * end with "?". Example: "Continue" with trailingSpace in such a language gives "Continue ?".
	 */
	public static String formatQuestion(String text, boolean trailingSpace) {
		String lang = instance.getLanguageTag();
		if (Util.equalsOrBothEmpty(lang, "")) {
			if (trailingSpace) { text = "" + text; }
			text = "" + text;
		}
		if (trailingSpace) { text = text + " "; }
		return (!Util.equalsOrBothEmpty(lang, "") && !Util.equalsOrBothEmpty(lang, "")) ? text + "?" : text + "";
	}
	
	/**
	 * Removes a final '!' or full-width '！', and only then a leading inverted '¡' (0xA1). Example:
	 * "¡Hola!" becomes "Hola", while "¡Hola" is left unchanged. Empty text is returned as is.
	 */
	public static String stripExclamation(String text) {
		if (Util.isEmptyString(text)) { return text; }
		int n = text.length(); char last = text.charAt(n - 1);
		if (last == '!' || last == '\uff01') { 
			text = text.substring(0, n - 1);
			if (!Util.isEmptyString(text) && text.charAt(0) == 0xa1) { text = text.substring(1); }
		}
		return text;
	}
	
	/**
	 * Drops the last character when either endsWith check matches; empty text comes back
	 * unchanged.
	 */
	public static String stripTrailingDot(String text) {
		if (Util.isEmptyString(text)) { return text; }
		return (text.endsWith(".") || text.endsWith("")) ? text.substring(0, text.length() - 1) : text;
	}
	
	/**
	 * Does nothing for premium users. The buy button starts disabled and is enabled only once
	 * billing reports ready with a non-empty "vip" price and the dialog is still showing or not
	 * yet shown, so a purchase cannot start before a price is displayed.
	 */
	static void showVipDialog(final Activity activity) {
		if (instance.isPremium()) { return; } 
		final MessageDialog dialog = new MessageDialog(activity);
        LayoutInflater inf = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setBackground(activity.getResources().getDrawable(DrawableIds.vipBackground));
        View dialogView = inf.inflate(LayoutIds.vipDialog, null);
        BaseAdActivity.enableSoundFxReqByPref(dialogView);
        TextView headerView = (TextView)dialogView.findViewById(ViewIds.vipHeader);
        TextView textView = (TextView)dialogView.findViewById(ViewIds.vipText);
        final TextView priceView = (TextView)dialogView.findViewById(ViewIds.vipPrice);
        headerView.setText(StringIds2.vipTitle);
        textView.setText(StringIds2.vipDescription);
        dialog.addContentView(dialogView, 2, true);
        dialog.makeVertical(false);
        final View buyButton = dialog.addButtonRes(StringIds2.buyVip, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instance.billing.launchPurchaseFlow(activity, "vip");
			}
        });
        buyButton.setEnabled(false);
        instance.billing.runWhenReady(new ReadyCallback() {
			@Override
			public void onReady() {
				String price = instance.billing.getProductPrice("vip");
				if (!Util.isEmptyString(price) && dialog.isShowingOrUnshown()) {
					priceView.setText(price); buyButton.setEnabled(true);
				}
			}
        });
        dialog.show(true);
	}
	
	/**
	 * Replaces the hint with a copy spanned at the given relative size, so only the hint text
	 * shrinks. Example: 0.85 draws the hint at 85% of the field's text size.
	 */
	public static void setScaledHint(EditText view, float scale) {
		CharSequence strHint = view.getHint();
		SpannableString spnHint = new SpannableString(strHint);
		spnHint.setSpan(new RelativeSizeSpan(scale), 0, strHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setHint(spnHint);
	}
	
	/**
	 * Reads each view's tag and installs a FrameDrawable for the three toolbar, dialog and guild
	 * bar tags; other tags and non-string tags are left alone. With recursive set, it walks the
	 * whole subtree depth-first, so tagged views anywhere inside get their frame.
	 */
	public static void applyToolbarBackgrounds(View view, boolean recursive) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof String) {
			String name = (String)tag;
			if (Util.equalsOrBothEmpty(name, "drawable/toolbar")) {
				view.setBackground(new FrameDrawable(view.getContext(), false));
			}
			else if (Util.equalsOrBothEmpty(name, "drawable/dialogbar")) {
				view.setBackground(new FrameDrawable(view.getContext(), true));
			}
			else if (Util.equalsOrBothEmpty(name, "drawable/guildbar")) {
				view.setBackground(new FrameDrawable(view.getContext(), DrawableIds.guildBar, true, false));
			}
		}
		if (recursive && view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for (int i=0;i<vg.getChildCount();i++) {
				applyToolbarBackgrounds(vg.getChildAt(i), true);
			}
		}
	}
	
	/// general UI ---------------------------------------------------------------------------------------------------------------------------------------
	public boolean isTabletScreen() { return screenWidthDp() >= 600; }
	/**
	 * Both thresholds are compared against the screenWidthDp integer resource: 600 for a tablet
	 * and 360 for a small tablet. A 411 dp width counts as a small tablet but not as a tablet.
	 */
	public boolean isSmallTablet() { return screenWidthDp() >= 360; }
	public int screenWidthDp() { return getResources().getInteger(MiscIds.screenWidthDp); }
	
	/**
	 * Bold text comes from fontOptions[3] and semi-bold from fontOptions[2].
	 */
	public Typeface getBoldTypeface(Context context) { return fontOptions[3].getTypeface(context); }
	Typeface getSemiBoldTypeface(Context context) { return fontOptions[2].getTypeface(context); }
	
	/// payments & premium ----------------------------------------------------------------------------------------------------------------------------------------
	public static final String[] iapProductIds = new String[] { "vip", "hints_1", "hints_2", "rubies_1", "rubies_2", "rubies_3", "potion_hp2_1", "ambrosia_1" };
	boolean isPremium() { return premiumActive; }
	
	/**
	 * Stores the freshly computed key and a marker int in one batch, so checkPremium accepts the
	 * key on the next start. It then switches premium on for this run and drops any loaded
	 * interstitial.
	 */
	void activatePremium() {
		String sessionKey = computeSessionKey();
		instance.beginPrefBatch();
		putStringPref("", sessionKey);
		putIntPref("", 2); 
		instance.commitPrefBatch();
		premiumActive = true; 
		vip = isVip = premium = true;
		resetAdState();	
	}
	
	// premium key derived from the device uuid and the secret key
	String computeSessionKey() {
		String uuid = getOrCreateUuid();
		String key = buildSecretKey();
		// The uuid's chars become bytes, then each secret-key char is folded into one byte, moving
		// through the uuid cyclically. With a 36-char uuid, the 37th key char mixes into byte 0
		// again. Base64 without line breaks makes the result storable as a single pref string.
		int length = uuid.length();
		byte[] bytes = new byte[length];
		for (int i = 0; i < uuid.length(); i++) { bytes[i] = (byte) uuid.charAt(i); }
		int idx = 0;
		for (int i = 0; i < key.length(); i++) {
			byte b = bytes[idx];
			bytes[idx] = (byte) ((b << 4) ^ (key.charAt(i) ^ b ^ (b >>> 3)));
			if (++idx >= length) { idx = 0; }
		}
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
	
	/**
	 * Returns the same string on every call, assembled from fixed pieces. verifySignature and
	 * computeSessionKey mix it in and PurchaseManager receives it. Changing it changes guildHash
	 * and the archive key, makes stored premium keys fail checkPremium, and changes what billing
	 * gets.
	 */
	String buildSecretKey() {
		String partA = new StringBuilder().append("").append("").toString() + "";
		String partB = partA + "";
		String partC = new StringBuilder().append("").append("").toString() + "";
		String partD = partB + "";
		String partE = partC + "";
		String partF = partD + "";
		return String.format(partF + "", partE, "").replace("", "");
	}
	
	/**
	 * sku names the store product. An amount of 0 makes showPendingPurchases show only a generic
	 * "items added" toast. The display name comes from titleRes, else textRes, else iconRes used
	 * as an item id.
	 */
	public static class ShopItem {
		public ShopItem(String s, String p, int a, int tr, int gr, int ir) { sku = s; rewardPref = p; amount = a; titleRes = tr; textRes = gr; iconRes = ir; }
		public String sku; public String rewardPref; public int amount; public int titleRes; public int textRes; public int iconRes;
	}
	/**
	 * The skus here are also passed to PurchaseManager in onCreate; the ids 122 and 123 are looked
	 * up in BoardState.activeItemsById to name their items.
	 */
	static final ShopItem[] shopItems = new ShopItem[] { 
		new ShopItem("hints_1", "EXTRA_HINTS", 80, StringIds2.hintsName, 0, 0), new ShopItem("hints_2", "EXTRA_HINTS", 200, StringIds2.hintsName, 0, 0), 
		new ShopItem("rubies_1", "", 5, 0, StringIds2.rubiesName, 0), new ShopItem("rubies_2", "", 15, 0, StringIds2.rubiesName, 0), new ShopItem("rubies_3", "", 50, 0, StringIds2.rubiesName, 0), 
		new ShopItem("potion_hp2_1", "", 15, 0, 0, 122), new ShopItem("ambrosia_1", "TMP_GCAM", 7, 0, 0, 123)
	};
	
	/**
	 * vipPurchased makes relaunchAfterVip act once per purchase; vipFromSubscription picks its
	 * thank-you text and is set in onVipChanged.
	 */
	public boolean vipPurchased; private boolean vipFromSubscription;
	/**
	 * Returns false and does nothing when no purchase is pending. Otherwise it consumes
	 * vipPurchased, shows a toast and restarts the app's launch activity with
	 * FLAG_ACTIVITY_CLEAR_TOP; a failure to start it is ignored.
	 */
	boolean relaunchAfterVip(BaseAdActivity context) {
		if (!vipPurchased) { return false; }
		vipPurchased = false;
		showToast(this, getString(vipFromSubscription ? StringIds2.itemsAdded : StringIds2.vipThanks), false);
		try {
			Intent intent = context.getBaseContext().getPackageManager().getLaunchIntentForPackage(context.getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Throwable e) { 
		}
		return true;
	}
	
	private ArrayList pendingPurchases = new ArrayList();
	/**
	 * For each queued sku it shows a toast for the first matching ShopItem, then passes the sku to
	 * dispatchMessage even when no item matched. The queue is emptied afterwards, and consumedSkus
	 * names the same list, so it empties too.
	 */
	void showPendingPurchases(BaseAdActivity activity) {
		if (pendingPurchases.isEmpty()) { return; }
		for (Object o : pendingPurchases) {
			String sku = (String)o;
			for (ShopItem item : shopItems) {
				if (Util.equalsOrBothEmpty(sku, item.sku)) {
					if (item.amount != 0) { 
						String name = ""; 
						if (item.titleRes != 0) { 
							name = getString(item.titleRes); 
						} 
						else if (item.textRes != 0) { 
							name += getString(item.textRes); 
						} 
						else if (item.iconRes != 0) {
							Item2 idef = BoardState.activeItemsById.get(Integer.valueOf(item.iconRes));
							if (idef != null) { name += idef.buildShortName(this); }
						}
						showRewardToast(this, item.amount, true, name); 
					} 
					else { showToast(this, getString(StringIds2.itemsAdded), false); }
					break;
				}
			}
			activity.dispatchMessage(sku);
		}
		pendingPurchases.clear();
	}
	
	/**
	 * A signed add starts from getValue, which is 0 when the check failed, so such a counter
	 * restarts at amount; an unsigned add uses the raw stored number. Example: a valid 50 plus 30,
	 * signed, is stored as 80 with a new hash.
	 */
	void addGuildReward(String key, int amount, boolean signed) {
		TimedValue current = getGuildValue(key);
		storeGuildValue(key, (signed ? current.getValue() : current.value) + amount, signed);
	}
	
	// the high word holds a check hash of the low word
	void storeGuildValue(String key, int value, boolean signed) {
		long raw = value;
		// The hash is written when signed, or when unsigned and the current value checks out. An
		// unsigned write over a failed value stores the raw number with a zero high word, which
		// normally fails the check again on read. Example: storing 10 signed writes (708817 << 32)
		// | 10, since 10 * 70289 + 5927 = 708817.
		putLongPref(key, !signed && getGuildValue(key).valid || signed ? raw | (long) hashGuildValue(value) << 32 : raw);
	}
	
	/**
	 * A missing key reads as 0 and valid. Otherwise the low 31 bits are the value, and the high
	 * word masked to 31 bits must equal hashGuildValue of it. Bit 31 of the low word is dropped,
	 * so only values from 0 to Integer.MAX_VALUE round-trip.
	 */
	public TimedValue getGuildValue(String key) {
		long stored = getLongPref(key, 0);
		if (stored == 0) { return new TimedValue(0, true); }
		int value = (int) (stored & 0x7fffffffL);
		boolean valid = (int) (0x7fffffffL & stored >>> 32) == hashGuildValue(value);
		return new TimedValue(value, valid);
	}
	
	/**
	 * A single slot: a new key replaces the previous payload. getCachedPayload returns the stored
	 * array itself, not a copy, only for the same key, else null. Both lock on this object, the
	 * same lock loadSaveBytes takes.
	 */
	void cachePayload(String key, byte[] data) { synchronized (this) { cachedPayloadKey = key; cachedPayload = data; } }
	byte[] getCachedPayload(String key) { 
		synchronized (this) { 
			if (cachedPayload != null && Util.equalsOrBothEmpty(cachedPayloadKey, key)) { 
				return cachedPayload; 
			} 
		} 
		return null; 
	}
	private byte[] cachedPayload = null; private String cachedPayloadKey = null;
	
	// UApp: ----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void attachBaseContext(Context context) {
		// Runs before onCreate, while instance is still null, which is why createBaseContext reads
		// the language pref from the raw context.
		super.attachBaseContext(createBaseContext(context));
	}
	
	/**
	 * The order matters. registerAccessors comes first because static helpers like getOrCreateUuid
	 * go through instance, and verifySignature must precede extractAssets, which needs guildHash.
	 * A loadError from either returns early with initState 2, leaving the library, sync and
	 * billing objects unset and initEndpoints not run. After the library loads, old preference
	 * keys are migrated in one batch, endpoints are rebuilt, and sync, billing and consent objects
	 * are created.
	 */
	@Override
	public void onCreate() { super.onCreate(); registerAccessors();
		Logger.setEnabled(false);
		Logger.setTag("jcross");
		Logger.log("*** start app com.mimeno.jcross ***");
		// Created on the main thread, so both handler fields post to the main looper.
		handler = mainHandler = new Handler();
		startTimeMillis = System.currentTimeMillis();
		// On the first run this creates the uuid and stamps FIRST_START_TIME, which isFreshInstall
		// and maybeAskForReview rely on.
		getOrCreateUuid(); 
		locale = Locale.getDefault(); systemLanguage = locale.getLanguage(); applyLanguagePref();
		updateClickSound(); checkScreen();
		// A failure while setting up analytics is ignored, so startup continues without tracking.
		try { initAnalytics(); } catch (Throwable e) { 
		} 
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// On the main thread the handler first tries to save the open puzzle screen. Crashes from
		// the AdWorker thread, from ads or webkit stacks, or from the Finalizer thread get a short
		// dedicated report. Main-thread crashes and those in threads matching the two name
		// prefixes drop started_puzzle, count OpenGL crashes and end through the previous handler,
		// or exit code 2. In any other thread only that thread dies, and unclassified crashes are
		// reported with the trace cut to 400 chars.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String tname = thread.getName(); Logger.log("exception!!! in thread: " + tname + " : " + ex.getLocalizedMessage());
				boolean wrapped = false; boolean mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
				boolean body = tname.startsWith("") || tname.startsWith(""); 
				// The save is wrapped, so a failure while saving cannot replace the crash being
				// handled.
				if (mainThread && activity != null) { try { activity.saveGame(false, false, true); } catch (Throwable t) { } }
				String stacktrace = StackTraces.stackTraceString(ex); 
				Logger.log(stacktrace);
				if (tname.startsWith("AdWorker")) { 
					wrapped = true; reportAdWorkerCrash(); 
				} 
				else if (stacktrace.contains("") || stacktrace.contains("com.google.android.gms.dynamite")) {
					wrapped = true; reportAdsCrash(); 
				}	
				else if (stacktrace.contains("android.webkit")) { 
					wrapped = true; reportWebviewCrash(); 
				} 
				else if (tname.startsWith("Finalizer")) { 
					wrapped = true; reportFinalizerCrash();
				} 
				if (mainThread || body) {
					try {
						instance.removePref("started_puzzle");
						if (stacktrace.contains("android.opengl")) { 
							instance.putIntPref("OPENGL_CRASHED_N", instance.getIntPref("OPENGL_CRASHED_N", 0) + 1);
						}
					} catch (Exception e) { 
					}
					if (oldHandler != null) { oldHandler.uncaughtException(thread, ex); } 
					else { System.exit(2); } 
				} 
				else {
					if (!wrapped) { 
						if (stacktrace.length() > 400) { stacktrace = stacktrace.substring(0, 400); } 
						reportError(new Exception("caught thread: " + thread.getName() + " : " + stacktrace), false); 
					}
				}
			}
		});
		checkPremium(); 
		logEventWithParam("app_start", null, isPremium() ? "" : "");
		// A non-zero ASYNC_SAVE_STARTED in the separate Prefs_info file is reset to 0 and then
		// reported, so each leftover value is reported once.
		SharedPreferences info = getSharedPreferences("Prefs_info", MODE_PRIVATE); 
		int asyncLast = info.getInt("ASYNC_SAVE_STARTED", 0);
		if (asyncLast != 0) { 
			instance.getSharedPreferences("Prefs_info", MODE_PRIVATE).edit().putInt("ASYNC_SAVE_STARTED", 0).apply(); 
			Logger.log("async_save_unfinished: " + asyncLast); 
			reportAsyncSaveUnfinished(asyncLast);
		}
		verifySignature();
		// After this early return the library and the objects below stay null, so callers must
		// check initState before using them.
		extractAssets(); if (loadError != null) { initState = 2; return; }
		// One PuzzleLibrary object is shared under all these names, so a change made through any
		// of them is seen through all.
		library = puzzles = catalog = puzzleLists = folderList = folder = saver = progressTracker = storage = data = puzzleStore = authorFilters = profile = saveIndex = new PuzzleLibrary();
		authors = library.favAuthors;
		// The filters wrap the library's favourites, deferred and trash lists, so they can only be
		// built after the library exists.
		firstFilter = new ListFilter(library.favList); secondFilter = new ListFilter(library.deferredList); thirdFilter = new ListFilter(library.trashList);
		reloadResources(true);
		// reloadResources can set loadError, so initState is decided only after it runs.
		initState = loadError == null ? 1 : 2;
		// Each legacy key is rewritten into the DRAW_TOOL* keys or newer keys and then removed, so
		// each conversion runs once. Reads inside the batch see the old stored values, because the
		// editor is applied only at commitPrefBatch.
		beginPrefBatch();
		// stright_line set to false becomes TOOL_FREELINE for both DRAW_TOOL keys. Otherwise
		// mode_line 1 maps to TOOL_FREELINE and 2 to TOOL_RECT, and mode_line_ed does the same for
		// the editor's keys; other values stay stored.
		if (!getBooleanPref("stright_line", true)) { 
			int toolLegacy = TOOL_FREELINE; // migrate
			putIntPref("DRAW_TOOL", toolLegacy); 
			putIntPref("DRAW_TOOL_SM", toolLegacy); 
			removePref("stright_line"); 
		} 
		else {
			int modeLine = getIntPref("mode_line", 0); 
			if (modeLine == 1) { 
				int toolLegacy = TOOL_FREELINE; 
				putIntPref("DRAW_TOOL", toolLegacy); 
				putIntPref("DRAW_TOOL_SM", toolLegacy); 
				removePref("mode_line"); 
			}
			else if (modeLine == 2) { 
				int toolLegacy = TOOL_RECT; 
				putIntPref("DRAW_TOOL", toolLegacy); 
				putIntPref("DRAW_TOOL_SM", toolLegacy); 
				removePref("mode_line");  
			}
			int modeLineEd = getIntPref("mode_line_ed", 0);
			if (modeLineEd == 1) { 
				int toolLegacy = TOOL_FREELINE; 
				putIntPref("DRAW_TOOL_ED", toolLegacy); 
				putIntPref("DRAW_TOOL_SM_ED", toolLegacy); 
				removePref("mode_line_ed"); 
			} 
			else if (modeLineEd == 2) { 
				int toolLegacy = TOOL_RECT; 
				putIntPref("DRAW_TOOL_ED", toolLegacy); 
				putIntPref("DRAW_TOOL_SM_ED", toolLegacy); 
				removePref("mode_line_ed"); 
			}
		}
		if (getBooleanPref("mode_move", false)) { 
			int toolLegacy = TOOL_MOVE; 
			putIntPref("DRAW_TOOL", toolLegacy); 
			removePref("mode_move"); 
		}
		// The toolbar and rotation options become ints stored as text, which readInt parses.
		if (!getBooleanPref("land_vertical_toolbar", true)) { 
			putStringIntPref("land_toolbar", 0); 
			removePref("land_vertical_toolbar"); 
		}
		if (getBooleanPref("lock_rotation", false)) { 
			putStringIntPref("SCREEN_ROTATION", 1); 
			removePref("lock_rotation"); 
		}
		// The old plain total_score is copied into the hash-checked total_score2 once, while
		// total_score2 does not exist; the old key is kept.
		if (!getPrefs().contains("total_score2") && getPrefs().contains("total_score")) { 
			storeGuildValue("total_score2", getIntPref("total_score", 0), true);
		}
		// A set PLAYGAMES_DONT_USE_GAMES is cleared and Play Games sign-in is switched off in its
		// place.
		if (getBooleanPref("PLAYGAMES_DONT_USE_GAMES", false)) {
			putBooleanPref("PLAYGAMES_DONT_USE_GAMES", false);
			putBooleanPref("playgames_signin", false);
		}
		commitPrefBatch();
		// Rebuilds the endpoints now that the api_host pref can be read.
		initEndpoints();
		cloudSync = sync = new CloudSyncManager();
		sync.callback = new DelegatingAdapter(0, this);
		if (!isPremium()) { markAdsBusy(); }
		// The shop skus are collected in shopItems order and passed with iapProductIds and
		// buildSecretKey to one PurchaseManager, which is shared under five names.
		String[] skus = new String[shopItems.length]; for (int i = 0; i < shopItems.length; i++) { skus[i] = shopItems[i].sku; }
		billing = purchases = shop = helpManager = bonusManager = new PurchaseManager(this, buildSecretKey(), iapProductIds, null, skus, new MultiRoleAdapter(0, this));
		// The consent information object is stored under three names.
		appHelper = UserMessagingPlatform.getConsentInformation(this);
		consentInformation = consentInfo = appHelper;
	}
	
	// draw tools as GA stores them in DRAW_TOOL* (the toolbar marker; GA's tool code = MathUtil2.values(9)[marker])
	static final int TOOL_MOVE = 0, TOOL_FREELINE = 2, TOOL_RECT = 3;

	/**
	 * Removes the dashes and forces exactly 32 chars, cutting or padding with '0'. Example: a
	 * random UUID's 36 chars lose 4 dashes and give 32 hex digits unchanged; a 30-char id gets two
	 * zeros appended.
	 */
	public static String getUuidHex32() {
		String uuid = getOrCreateUuid().replace("-", ""); 
		int n = uuid.length();
		if (n > 32) { uuid = uuid.substring(0, 32); } 
		else if (n < 32) { while (uuid.length() < 32) { uuid += "0"; } }
		return uuid;
	}
	
	/**
	 * Synchronized, so concurrent first calls create only one uuid. A new uuid is stored together
	 * with FIRST_START_TIME and sets uuidCreatedNow for the rest of the process, which limits
	 * isFreshInstall to the run that created it. Requires instance to be set.
	 */
	static synchronized String getOrCreateUuid() {
		if (cachedUuid == null) { 
			cachedUuid = instance.getStringPref("uuid", null); 
			if (cachedUuid == null) { cachedUuid = UUID.randomUUID().toString(); instance.putStringPref("uuid", cachedUuid); instance.putLongPref("FIRST_START_TIME", System.currentTimeMillis()); uuidCreatedNow = true; } 
		}
		return cachedUuid;
	}
	
	/**
	 * These link helpers swallow every failure, including when no browser is installed.
	 */
	public void openDeveloperSite(Context context) { try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"))); } catch (Exception e) { } }
	public void openHomepage(Context context) { try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example"))); } catch (Exception e) { } }
	public void openPrivacyPolicy(Context context) { try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/nonograms_katana/privacy/"))); } catch (Exception e) { } }
	public void openWiki(Context context) { try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://nonograms-katana.fandom.com/wiki/Nonograms_Katana_Wiki"))); } catch (Exception e) { } }
	
	/**
	 * The new system language takes effect only when no lang pref overrides it, because
	 * onLocaleChanged compares the resolved tag.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
		locale = newConfig.locale; systemLanguage = locale.getLanguage(); onLocaleChanged();
	}
	
	/**
	 * Reloads text resources only when the resolved tag actually changed. Example: a system change
	 * from de to fr with no lang pref reloads, while with lang set the tag stays the same and
	 * nothing reloads.
	 */
	void onLocaleChanged() {
		String oldTag = languageTag; applyLanguagePref();
		if (!languageTag.equals(oldTag)) { 
			Logger.log("new locale: " + languageTag); reloadResources(false);
		} 
	}
	
	boolean hasLanguageOverride() { return !Util.equalsOrBothEmpty(languageTag, ""); }
	
	// reloading the resources (after language change) -------------------------------------------------------------------------------------------
	private void reloadResources(boolean firstLoad) {
		// Skipped while loadError is set, and nothing here clears it, so after one failure later
		// language changes reload nothing. Resources switch to the app language first, so
		// achievement texts and the library load in that language; firstLoad also recalculates
		// achievements. Any exception sets loadError.
		if (loadError != null) { return; }
		updateResourcesLanguage(this);
		try {
			unnamed.Achievements.loadAchievementText(this, !firstLoad);
			library.load(this, firstLoad);
			if (firstLoad) { unnamed.Achievements.recalculateAll(null); }
		} catch (Exception e) {
			e.printStackTrace();
			reportError(e, false); 
			loadError = "Load resources failed";
		} 
	}
	
	static boolean withinHours(int hours) { return withinSeconds(hours * 3600); }
	/**
	 * True only in the process that created the uuid, and only until startTimeMillis + seconds.
	 * seconds * 1000 is computed in int, so seconds must stay below 2,147,484. Example:
	 * withinHours(3) checks 10,800 s, that is 10,800,000 ms after start.
	 */
	static boolean withinSeconds(int seconds) {
		return uuidCreatedNow && startTimeMillis + seconds * 1000 > System.currentTimeMillis();
	}
	static boolean isFreshInstall() { return withinHours(3); }
	
	/**
	 * Computes value * 70289 + 5927 in int arithmetic with wrap-around, then masks to 31 bits; the
	 * addition binds before &. Example: 10 gives 708817.
	 */
	private int hashGuildValue(int value) {
		int factor = 70289; int adder = 5927;
		return (value * factor) + adder & 0x7fffffff;
	}
	
	// assets --------------------------------------------------------------------------------------------------------------------
	public static InputStream openAsset(String name) throws IOException { 
		// Requires the archive opened by extractAssets. IOExceptions are logged as corruption and
		// rethrown; other exceptions are reported and turned into an IOException naming the asset.
		// A missing entry is reported and thrown too, so callers get a stream or an IOException,
		// never null.
		InputStream asset; 
		try { asset = instance.assetStore.openStream(name); } 
		catch (IOException e) { logAssetCorruption(e); throw e; }
		catch (Exception e) { instance.reportError(e, false); throw new IOException("asset exception: " + name); }
		if (asset == null) { IOException e = new IOException("asset not found: " + name); instance.reportError(e, false); throw e; }
		return asset;
	}
	
	/**
	 * Grades the time since the archive was opened: over an hour, over 10 minutes, over a minute,
	 * over a second, or less. Example: 90 s after opening gives "minute+". The message also
	 * carries the archive length and the error text.
	 */
	private static void logAssetCorruption(Exception ex) {
		long nowMillis = System.currentTimeMillis(); String age = "";
		if (nowMillis > instance.sessionStartMillis + 3600000L) { age = "hour+"; } 
		else if (nowMillis > instance.sessionStartMillis + 600000L) { age = "10_minute+"; } 
		else if (nowMillis > instance.sessionStartMillis + 60000L) { age = "minute+"; } 
		else if (nowMillis > instance.sessionStartMillis + 1000L) { age = "second+"; } 
		else { age = "less second"; }
		String msgLog = "assets corrupted: " + (instance.assetsExtracted ? "int, " : "") + age + "" + instance.assetStore.length() + " " + ex.getMessage();
		instance.reportError(new Exception(msgLog), false);
		Logger.log(msgLog);
	}
	
	/**
	 * Reads the whole entry into memory; an IOException is logged as corruption before it
	 * propagates.
	 */
	public static byte[] readAssetBytes(String name) throws FileNotFoundException {   
		try { return instance.assetStore.readEntry(name); } 
		catch (IOException e) { logAssetCorruption(e); throw e; }
	}
	
	/**
	 * The bytes are decoded with the platform default charset, UTF-8 on Android.
	 */
	static String readAssetText(String name) throws FileNotFoundException {  byte[] buf = readAssetBytes(name); return new String(buf); }
	/**
	 * inSampleSize 2 decodes at half width and height, and mutable asks for a bitmap that can be
	 * drawn into. BitmapFactory returns null rather than throwing for data it cannot decode. The
	 * stream is closed after decoding.
	 */
	public static Bitmap decodeAssetBitmap(String name, boolean scaled, boolean mutable, boolean argb, int inSampleSize) throws IOException { 
		InputStream is = openAsset(name); BitmapFactory.Options opt = bitmapOptions(scaled, argb); opt.inSampleSize = inSampleSize; opt.inMutable = mutable; Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt); is.close();
		return bitmap;
	}
	/**
	 * Any IOException, including an asset not in the archive, yields the missingImage resource
	 * instead, so a bad name shows a placeholder rather than failing.
	 */
	static Bitmap decodeBitmapOrDefault(String name, boolean scaled, int inSampleSize) {
		try { return decodeAssetBitmap(name, scaled, false, false, inSampleSize); } catch (IOException e) { }
		return BitmapFactory.decodeResource(instance.getResources(), DrawableIds.missingImage);
	}
	/**
	 * argb forces ARGB_8888 without dithering; otherwise the decoder picks the config. The
	 * purgeable and input-shareable flags are ignored by current Android versions.
	 */
	static BitmapFactory.Options bitmapOptions(boolean scaled, boolean argb) {
		BitmapFactory.Options o = new BitmapFactory.Options(); o.inPurgeable = true; o.inInputShareable = true;
		o.inScaled = scaled; if (argb) { o.inPreferredConfig = Bitmap.Config.ARGB_8888; o.inDither = false; }
		return o;
	}
	
	/**
	 * Names longer than 6 chars lose 3 chars at each end. Example: a 12-char name returns its
	 * middle 6 chars; names of 6 or fewer are returned whole.
	 */
	public static String getAppTitle(Context context) { String x = context.getString(StringIds2.appName); if (x.length() > 6) { x = x.substring(3, x.length() - 3); } return x; }
	public static String getAboutText(Context context) { return context.getString(StringIds2.aboutText); }
	
	/// translations -------------------------------------------------------------------------------------------------------------------------------------
	static Context applyLanguageContext(Context context) {
		// Returns the context unchanged when its resources already use the app language; otherwise
		// it returns a configuration context with that locale, leaving the original context's
		// resources as they were.
		Resources sysRes = context.getResources();
		String langSys = sysRes.getConfiguration().locale.getLanguage(); String langTag = instance.getLanguageTag();
		if (Util.equalsOrBothEmpty(langSys, langTag)) { return context; }
		Logger.log("create config lang");
		Configuration config = new Configuration(sysRes.getConfiguration());
		config.setLocale(new Locale(langTag));
		return context.createConfigurationContext(config);
	}
	
	/**
	 * Does the same check as applyLanguageContext, but from attachBaseContext before instance
	 * exists. The lang pref is therefore read straight from the context's "Prefs" file, with
	 * Locale.getDefault as the fallback.
	 */
	static Context createBaseContext(Context context) {
		Resources sysRes = context.getResources();
		String langSys = sysRes.getConfiguration().locale.getLanguage();
		String langTag = context.getSharedPreferences("Prefs", MODE_PRIVATE).getString("lang", "");
		if (Util.isEmptyString(langTag)) { langTag = Locale.getDefault().getLanguage(); }
		if (Util.equalsOrBothEmpty(langSys, langTag)) { return context; }
		Log.d("jcross", "create app config lang");
		Configuration config = new Configuration(sysRes.getConfiguration());
		config.setLocale(new Locale(langTag));
		return context.createConfigurationContext(config);
	}
	
	/**
	 * Unlike the two methods above, it changes the passed context's own Resources in place through
	 * updateConfiguration, so every later lookup through them uses the app language.
	 */
	static void updateResourcesLanguage(Context context) {
		Resources sysRes = context.getResources();
		String langSys = sysRes.getConfiguration().locale.getLanguage(); String langTag = instance.getLanguageTag();
		if (Util.equalsOrBothEmpty(langSys, langTag)) { return; }
		Logger.log("update config lang");
		Configuration config = new Configuration(sysRes.getConfiguration());
		config.setLocale(new Locale(langTag));
		sysRes.updateConfiguration(config, sysRes.getDisplayMetrics());
	}
	
	String getLanguageForUi() { return (Util.equalsOrBothEmpty(systemLanguage, "")) ? languageTag : systemLanguage; }
	
	/**
	 * Packs the low bytes of the first two chars into a short, first char high. Example: "en"
	 * gives 0x656E. A one-letter code leaves the low byte 0, and chars beyond the second are
	 * ignored. A first char of 0x80 or more makes the short negative.
	 */
	static short packLanguageCode(String langCode) {
		if (TextUtils.isEmpty(langCode)) { return 0; }
		short ret = (short)((short)(langCode.charAt(0) & 0xff) << 8);
        if (langCode.length() > 1) { ret |= (short)(langCode.charAt(1) & 0xff); }
        return ret;
	}
	
	/**
	 * Reverses the packing into two bytes, so a one-letter code comes back with a trailing zero
	 * char; 0 returns null.
	 */
	static String unpackLanguageCode(short langCode) {
		if (langCode == 0) { return null; }
		byte[] pack = new byte[2];
		pack[0] = (byte)(langCode >>> 8); pack[1] = (byte)(langCode & 0xff);
		return new String(pack);
	}

	/// other ---------------------------------------------------------------------------------------------------------------------------------------
	public boolean isNetworkAvailable() {
		// True only when an active network reports itself connected; this does not test that a
		// server can be reached.
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connMgr.getActiveNetworkInfo();
		return (net != null && net.isConnected());
	}
		
	/**
	 * Opens a chooser with the recipient, subject, body and optional attachment; binary picks
	 * message/rfc822, otherwise text/plain. Returns true once the chooser starts. When no app can
	 * handle it, a toast appears and false is returned.
	 */
	static boolean sendFeedbackEmail(final Context context, String email, String subject, CharSequence text, Uri attachment, boolean binary) {
		String[] recipients = new String[]{ email }; 
		Intent sendIntent = new Intent(Intent.ACTION_SEND); 
		if (binary) { sendIntent.setType("message/rfc822"); } else { sendIntent.setType("text/plain"); } 
		sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients); 
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (attachment != null) { sendIntent.putExtra(Intent.EXTRA_STREAM, attachment); }
		try { 
			context.startActivity(Intent.createChooser(sendIntent, null)); 
			return true; 
		} catch (android.content.ActivityNotFoundException ex) { 
			showToastRes(context, StringIds2.noEmailClient, false); 
		}
		return false;
	}
	
	
	/**
	 * Both executors are created on first use; runAsync submits to the one from getMainSession.
	 */
	TaskExecutor getGuildSession() { if (guildUnlockState == null) { guildUnlockState = new TaskExecutor(); } return guildUnlockState; }
	TaskExecutor getMainSession() { if (guildLockState == null) { guildLockState = new TaskExecutor(1); } return guildLockState; }
	boolean guildFlagA; boolean guildFlagB; boolean extraFlag;
	ConsentInformation appHelper;
	public Object guildProgress;
	public Object pendingLoot;
	
	/**
	 * These overloads all go through logFirebaseEvent, whose failures never reach callers.
	 */
	public void logEvent(String eventName) { logFirebaseEvent(eventName, null, null, true, true); }
	public void logEvent(String eventName, boolean logAlways) { logFirebaseEvent(eventName, null, null, true, logAlways); }
	public void logEventFlags(String eventName, boolean logFresh, boolean logAlways) { logFirebaseEvent(eventName, null, null, logFresh, logAlways); }
	public void logLongEvent(String eventName, long value) { logLongEventParam(eventName, null, value); }
	/**
	 * The value goes into a Bundle under paramName, or under "value" when paramName is null.
	 */
	public void logLongEventParam(String eventName, String paramName, long value) { try { Bundle params = new Bundle(); params.putLong(paramName == null ? "value" : paramName, value); FirebaseAnalytics.getInstance(this).logEvent(eventName, params); } catch (Exception e) { } }
	void logEventWithParam(String eventName, String paramName, String value) { logFirebaseEvent(eventName, paramName, value, true, true); }
	/**
	 * A parameter bundle is sent only for a non-empty value, under paramName or "name". logFresh
	 * adds an event built from eventName while isFreshInstall holds, the first three hours of the
	 * run that created the uuid. logAlways sends eventName itself. With both false nothing is
	 * logged.
	 */
	void logFirebaseEvent(String eventName, String paramName, String value, boolean logFresh, boolean logAlways) { try {
		Bundle params = null; if (!Util.isEmptyString(value)) { params = new Bundle(); params.putString(paramName == null ? "name" : paramName, value); }
		if (logFresh && isFreshInstall()) { FirebaseAnalytics.getInstance(this).logEvent("" + eventName, params); }
		if (logAlways) { FirebaseAnalytics.getInstance(this).logEvent(eventName, params); } 
	} catch (Exception e) { } }
	
	private static boolean analyticsEnabled = false;
	/**
	 * The "analytics" pref, off by default, switches both Analytics and Crashlytics collection,
	 * and sets the static flag reportError checks.
	 */
	void initAnalytics() {
		Logger.log("track enable: " + (analyticsEnabled = getBooleanPref("analytics", false)));
		FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(analyticsEnabled);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(analyticsEnabled); 
	}
	
	/**
	 * Without force, IOExceptions whose trace mentions no space or a read-only file system are
	 * dropped. Everything else goes to Crashlytics only while analytics is enabled, and failures
	 * of that call are ignored.
	 */
	public void reportError(Throwable e, boolean force) { 
		String strace = StackTraces.stackTraceString(e); 
		if (!force && e instanceof IOException && strace != null && (strace.contains("ENOSPC") || strace.contains("EROFS") || strace.contains("No space left") || strace.contains("Read-only"))) { return; }
		try { if (analyticsEnabled) { FirebaseCrashlytics.getInstance().recordException(e); } } catch (Exception ex) { } 
	}
	
	private void reportAdWorkerCrash() { reportError(new Exception("caught: AdWorker thread"), false); }
	private void reportAsyncSaveUnfinished(int value) { reportError(new Exception("async_save_unfinished: " + value), false); }
	private void reportFinalizerCrash() { reportError(new Exception("caught: finalizer"), false); }
	private void reportAdsCrash() { reportError(new Exception("caught: com.google.android.gms.ads"), false); }
	private void reportWebviewCrash() { reportError(new Exception("caught: android.webkit"), false); }
	
	boolean reviewChecked;
	/**
	 * Sets reviewChecked on the first call; later calls return at once.
	 */
	void markAdsBusy() {
		if (reviewChecked) { return; }
		reviewChecked = true;
	}
	
	// reward state of a finished puzzle (set by the result screen, read by its dismiss listener)
	public Object pendingGuildProgress;
	
	/**
	 * Number of dialogs reported open through incrementLock; guildSynced holds the hash of the
	 * activity that last raised it.
	 */
	private int puzzleLockCount;
	/**
	 * Each call raises the count and records the activity's hash, 0 for null; only the latest
	 * activity's hash is kept.
	 */
	public void incrementLock(BaseAdActivity activity) { puzzleLockCount++; guildSynced = (activity == null ? 0 : activity.hashCode()); }
	/**
	 * Never drops below 0. When the last dialog closes while a cloud blob waits, AppTask 2 is
	 * posted on the main handler after 2 seconds.
	 */
	public void decrementLock() { if (puzzleLockCount > 0) { puzzleLockCount--; if (puzzleLockCount == 0 && pendingGameBlob != null) { mainHandler.postDelayed(new AppTask(this, 2), 2000); } } }
	public boolean isLocked() { return puzzleLockCount > 0; }
	/**
	 * If dialogs are counted but a different activity (by hash) arrives, the count is reset to 0,
	 * since another activity raised it. Then a waiting cloud blob is posted after 1 second.
	 * Example: activity A left one dialog open and B calls this; the count goes from 1 to 0 and
	 * "force unlock" is logged. A null activity leaves an existing lock as it is.
	 */
	public void setActivityHashLock(BaseAdActivity activity) {
		if (puzzleLockCount > 0) { if (activity == null) { return; } if (guildSynced != activity.hashCode()) { puzzleLockCount = 0; Logger.log("force unlock"); } }
		if (puzzleLockCount == 0 && pendingGameBlob != null) { mainHandler.postDelayed(new AppTask(this, 2), 1000); }
	}
	private int guildSynced;
	
	// the puzzle screen while it is open (GA sets it in onResume, clears it in onDestroy); saved on a crash
	public GA activity, currentGame;
	
	
	public BaseAdActivity currentActivity;
	/**
	 * Returns the current activity only if it is a BaseActivity that is resumed and not finishing,
	 * otherwise null.
	 */
	public BaseActivity getActiveActivity() { return (currentActivity instanceof BaseActivity && !currentActivity.isFinishing() && currentActivity.isResumed()) ? (BaseActivity) currentActivity : null; }
	/**
	 * Each resumed activity calls this, and the last one becomes currentActivity.
	 */
	public void onActivityResumed(BaseAdActivity activity) {
		dismissGraceUntil = -1;
		currentActivity = activity;
	}
	
	private long sessionStartMillis;
	
	/**
	 * Clears currentActivity only if it is this activity, since another may already have resumed.
	 * If this activity was waiting for a reward, its loading dialog is dismissed and the wait
	 * dropped, so the reward callback cannot run for a destroyed activity.
	 */
	void onActivityDestroyed(BaseAdActivity activity) {
		dismissGraceUntil = System.currentTimeMillis() + 3000;
		if (currentActivity == activity) { currentActivity = null; }
		if (rewardActivity == activity) { 
			if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; } 
			rewardActivity = null; rewardCallback = null; rewardedPending = false;
		}
	}
	
	void onActivityStopped(BaseAdActivity activity) { }
	
	void onMainActivityDestroyed() { Logger.log("destroy main activity"); }
	
	void reinitAnalytics() {
		initAnalytics();
	}
	
	void updateDummyLanguage(BaseAdActivity activity) { }

	// ==========================================================================================================================================
	// The names the rest of the app reaches this Application by. Every accessor below points at the one UApp object (set in onCreate), and
	// every member is another name for what UApp above already holds, or state that its callers keep here.
	// ==========================================================================================================================================
	public static UApp app, inst, AppState, prefs, settings, appState, settingsStore, displayConfig;

	/**
	 * Must be the first step of onCreate: from here every static alias, including instance, names
	 * this object.
	 */
	private void registerAccessors() {
		instance = app = inst = AppState = prefs = settings = appState = settingsStore = displayConfig = this;
	}

	// endpoints of the web API: one host, "studio.example" by default; the system property "jcross.api_host" or the pref "api_host" points
	// the app at another server (the stand-in server of stubs/, on this machine)
	public static final String DEFAULT_API_HOST = "studio.example";
	/**
	 * The system property wins, then the api_host pref, then DEFAULT_API_HOST. The pref is skipped
	 * while instance is null, as during static field initialisation.
	 */
	public static String apiHost() {
		String host = System.getProperty("jcross.api_host");
		if ((host == null || host.length() == 0) && instance != null) { host = instance.getStringPref("api_host", null); }
		return (host == null || host.length() == 0) ? DEFAULT_API_HOST : host;
	}
	// the real server is reached over https; another host (the stand-in on this machine) over http
	public static boolean apiSecure() { return DEFAULT_API_HOST.equals(apiHost()); }
	/**
	 * Both builders join host + "/ujc/" + page with no scheme; spec also records whether https is
	 * used. Example: host "myhost" and page "rate.php" give "myhost/ujc/rate.php" with secure
	 * false.
	 */
	static ApiRequest.ServerSpec spec(int method, String page) { return new ApiRequest.ServerSpec(method, apiSecure(), apiHost() + "/ujc/" + page); }
	static ServerConfig endpoint(int method, String page) { return new ServerConfig(method, apiHost() + "/ujc/" + page); }
	public static ServerConfig apiUrl, apiServer, baseUrl, accountEndpoint, uploadEndpoint, listServer, detailsServer, batchDetailsServer,
			puzzleEndpoint, puzzleBatchEndpoint, syncEndpoint, rateUrl, RATE_URL, topListUrl, authorActionUrl, authorStatsRequest, usersRequest,
			apiEndpoint, requestContext, appContext, ANALYTICS_URL;
	/**
	 * Recomputes the request specs first built at class load and all ServerConfig endpoints from
	 * the current host, and sets ApiRequest's expected host and test URL. After api_host or the
	 * system property changes, it must run again for the change to apply. Several names share one
	 * ServerConfig object.
	 */
	public static void initEndpoints() {
		ApiRequest.expectedHost = apiHost(); ApiRequest.connectionHint = (apiSecure() ? "https://" : "http://") + apiHost() + "/ujc/test.php";
		puzzleRequest = spec(0, "getpuzzle4.php"); commentsRequest = spec(0, "getcomments6.php"); deleteCommentRequest = spec(1, "delcomment.php");
		// plainPostE starts as an empty spec at class load and gets the sendcomment page only
		// here.
		editCommentRequest = spec(1, "edcomment.php"); plainPostE = spec(1, "sendcomment.php"); mosaicRequest = spec(0, "mosaic/"); guildSendRequest = spec(1, "ghallsend4.php");
		setAvatarRequest = spec(1, "setavatar.php"); getAvatarsRequest = spec(0, "getavatars.php");
		accountEndpoint = apiServer = baseUrl = endpoint(1, "account.php");
		requestContext = uploadEndpoint = endpoint(1, "upload.php");
		syncEndpoint = endpoint(1, "sync.php");
		listServer = endpoint(1, "getlist.php");
		puzzleEndpoint = detailsServer = endpoint(1, "getpuzzle4.php");
		puzzleBatchEndpoint = batchDetailsServer = endpoint(1, "getpuzzles.php");
		apiUrl = rateUrl = RATE_URL = endpoint(1, "rate.php");
		topListUrl = endpoint(1, "ghall.php");
		authorActionUrl = endpoint(1, "author.php");
		authorStatsRequest = endpoint(1, "authorstats.php");
		usersRequest = endpoint(1, "getavatars.php");
		apiEndpoint = endpoint(1, "api.php");
		appContext = endpoint(1, "bonus.php");
		ANALYTICS_URL = endpoint(1, "log.php");
	}

	// the application's version data
	public static int initState = 0; // 0 nothing loaded yet, 1 loaded, 2 load failed (see loadError)
	public static final int dataVersion = 1;
	public static final int apiVersion = Build.VERSION.SDK_INT;
	public static final int storeVariant = 0;
	public static final int adsMode = 0;
	public static final int toastDuration = Toast.LENGTH_SHORT;
	public static int dpi;
	public static int contentMargin;
	public static final String[] backupExcludedKeys = new String[] { "uuid", "user_session_token", "OPENGL_CRASHED_N", "FIRST_START_TIME", "BACKUP_RESTORED" };

	// the puzzle library; each name is the one library object
	public PuzzleLibrary library, puzzles, catalog, puzzleLists, folderList, folder, saver, progressTracker, storage, data, puzzleStore,
			authorFilters, profile, saveIndex;
	public ArrayList authors;
	// the favourites, deferred and trash lists as the news list's folder menu checks them
	public ListFilter firstFilter, secondFilter, thirdFilter;
	public MultiRoleAdapter saveExecutor;
	public boolean batchEdit, namesPending, syncFlagEnabled = true;
	public Object commentNotice, cachedComments, cachedAvatar, saveBlocker;

	// the asset archive (assets.dl) under the names its readers use
	public ArchiveReader assetReader, resources, config;

	// error and warning texts; loadError is the one shown by ErrorActivity
	public String startupWarning;

	// language
	public String language, lang, localizedLanguage;

	// click sounds (pref "click_sound_on") under the names of the views that apply it
	public boolean clickSound = true, soundFx = true, soundEnabled = true, soundEffects = true, initialized = true, font = true, theme = true,
			uiStyle = true, viewStyle = true, colorSet = true, typeface = true;
	/**
	 * One pref, click_sound_on (default on), sets all these flags and themeId together, so they
	 * cannot differ after a call.
	 */
	public void updateClickSound() {
		clickSound = soundFx = soundEnabled = soundEffects = initialized = font = theme = uiStyle = viewStyle = colorSet = typeface = themeId = getBooleanPref("click_sound_on", true);
	}

	// fonts
	public FontEntry[] fonts = fontOptions;
	public Typeface getTypeface(Context context) { return getBoldTypeface(context); }
	public Typeface getFontBold(Context context) { return getBoldTypeface(context); }
	public Typeface getFont(Context context) { return getSemiBoldTypeface(context); }
	public Typeface getTitleTypeface(Context context) { return getSemiBoldTypeface(context); }
	public Typeface getGameTypeface(Context context) { return getBoldTypeface(context); }
	public Typeface getDigitsTypeface(Context context) { return fontOptions[14].getTypeface(context); }

	// screen
	public boolean isTablet() { return isTabletScreen(); }
	public boolean isLargeScreen() { return isTabletScreen(); }
	public boolean useLargeItems() { return isSmallTablet(); }
	public int getScreenWidthDp() { return screenWidthDp(); }
	public int getSmallestWidth() { return getResources().getConfiguration().smallestScreenWidthDp; }
	/**
	 * Stores the screen density and a content margin in pixels: 16 dp on tablets, 8 dp otherwise.
	 * Example: density 2.0 on a phone gives 16 px.
	 */
	public void checkScreen() { dpi = getResources().getDisplayMetrics().densityDpi; contentMargin = (int) (getResources().getDisplayMetrics().density * (isTabletScreen() ? 16 : 8)); }

	// preferences: reads ------------------------------------------------------------------------------------------------------------
	// an int pref may be stored as an int or, by the list preferences and setPref(String, String), as a string
	private int readInt(String key, int defValue) {
		// Works whatever type the key was stored with. A Long is narrowed: 5,000,000,000 becomes
		// 705,032,704. Text that is not a number, other types and missing keys all give defValue.
		Object v = getPrefs().getAll().get(key);
		if (v instanceof Integer) { return (Integer) v; }
		if (v instanceof Long) { return (int) (long) (Long) v; }
		if (v instanceof String) { try { return Integer.parseInt((String) v); } catch (NumberFormatException e) { return defValue; } }
		return defValue;
	}
	public boolean getBool(String key, boolean defValue) { return getBooleanPref(key, defValue); }
	public boolean getBoolean(String key, boolean defValue) { return getBooleanPref(key, defValue); }
	public boolean getPrefBoolean(String key, boolean defValue) { return getBooleanPref(key, defValue); }
	public boolean getPrefBool(String key, boolean defValue) { return getBooleanPref(key, defValue); }
	public boolean getBoolPref(String key, boolean defValue) { return getBooleanPref(key, defValue); }
	public boolean getFlag(String key, boolean defValue) { return getBooleanPref(key, defValue); }
	/**
	 * Several readers take defValue before the key; getInt exists in both orders and Java picks
	 * the overload by argument types, but all reach readInt.
	 */
	public int getPrefInt(int defValue, String key) { return readInt(key, defValue); }
	public int getIntPref(int defValue, String key) { return readInt(key, defValue); }
	public int getInt(int defValue, String key) { return readInt(key, defValue); }
	public int getInt(String key, int defValue) { return readInt(key, defValue); }
	public int getIntOption(int defValue, String key) { return readInt(key, defValue); }
	public int getIntSetting(int defValue, String key) { return readInt(key, defValue); }
	public int getSettingInt(int defValue, String key) { return readInt(key, defValue); }
	public int getListPref(int defValue, String key) { return readInt(key, defValue); }
	public long getLong(String key) { return getLongPref(key, 0); }
	public long getLong(String key, long defValue) { return getLongPref(key, defValue); }
	public long getLongPref(String key) { return getLongPref(key, 0); }
	public long getPrefLong(String key) { return getLongPref(key, 0); }
	public long getPrefLong(String key, long defValue) { return getLongPref(key, defValue); }
	public long getSavedLong(String key) { return getLongPref(key, 0); }
	public long getTimerStart(String key) { return getLongPref(key, 0); }
	public String getPrefString(String key, String defValue) { return getStringPref(key, defValue); }
	public String getPref(String key, String defValue) { return getStringPref(key, defValue); }
	public String getString(String key, String defValue) { return getStringPref(key, defValue); }
	public String getStr(String key, String defValue) { return getStringPref(key, defValue); }

	// preferences: writes (apply at once, or into the open batch) ---------------------------------------------------------------------
	public void putBoolean(String key, boolean value) { putBooleanPref(key, value); }
	public void putBool(String key, boolean value) { putBooleanPref(key, value); }
	public void putPrefBoolean(String key, boolean value) { putBooleanPref(key, value); }
	public void putBoolPref(String key, boolean value) { putBooleanPref(key, value); }
	public void putPrefBool(String key, boolean value) { putBooleanPref(key, value); }
	public void setBooleanPref(String key, boolean value) { putBooleanPref(key, value); }
	public void setPrefBool(String key, boolean value) { putBooleanPref(key, value); }
	public void setBoolPref(String key, boolean value) { putBooleanPref(key, value); }
	public void setPrefBoolean(String key, boolean value) { putBooleanPref(key, value); }
	public void setBoolSetting(String key, boolean value) { putBooleanPref(key, value); }
	public void setBool(String key, boolean value) { putBooleanPref(key, value); }
	public void setPref(String key, boolean value) { putBooleanPref(key, value); }
	public void savePreferences(String key, boolean value) { putBooleanPref(key, value); }
	public void markDone(String key) { putBooleanPref(key, true); }
	public void setCollapsed(String key, boolean collapsed) { putBooleanPref(key, collapsed); }
	/**
	 * These writers take the value before the key; all forward to putIntPref in key, value order.
	 */
	public void putPrefInt(int value, String key) { putIntPref(key, value); }
	public void putInt(int value, String key) { putIntPref(key, value); }
	public void putInt(String key, int value) { putIntPref(key, value); }
	public void setInt(int value, String key) { putIntPref(key, value); }
	public void setInt(String key, int value) { putIntPref(key, value); }
	public void setPrefInt(int value, String key) { putIntPref(key, value); }
	public void setPrefInt(String key, int value) { putIntPref(key, value); }
	public void setIntPref(int value, String key) { putIntPref(key, value); }
	public void setIntSetting(int value, String key) { putIntPref(key, value); }
	public void setSettingInt(int value, String key) { putIntPref(key, value); }
	public void saveInt(int value, String key) { putIntPref(key, value); }
	public void putLong(String key, long value) { putLongPref(key, value); }
	public void putPrefLong(String key, long value) { putLongPref(key, value); }
	public void setLongPref(String key, long value) { putLongPref(key, value); }
	public void setPrefLong(String key, long value) { putLongPref(key, value); }
	public void putString(String key, String value) { putStringPref(key, value); }
	public void putPref(String key, String value) { putStringPref(key, value); }
	public void setPrefString(String key, String value) { putStringPref(key, value); }
	/**
	 * setStringPref and setPref(String, String) take the value first; swapping the arguments
	 * stores the key as the value.
	 */
	public void setStringPref(String value, String key) { putStringPref(key, value); }
	public void setPref(String value, String key) { putStringPref(key, value); }
	public void setPrefFloat(String key, float value) { putFloatPref(key, value); }
	public void removeKey(String key) { removePref(key); }
	public void remove(String key) { removePref(key); }
	/**
	 * Stores id under key as a plain int.
	 */
	public void invalidateCache(int id, String key) { putIntPref(key, id); }
	public boolean prefsDirty, prefsChanged, settingsChanged;
	public void beginBatch() { beginPrefBatch(); }
	public void beginEdit() { beginPrefBatch(); }
	/**
	 * Ends the batch and clears the three dirty flags; the other commit names forward here.
	 */
	public void savePrefs() { commitPrefBatch(); prefsDirty = prefsChanged = settingsChanged = false; }
	public void commitPrefs() { savePrefs(); }
	public void commit() { savePrefs(); }
	public void saveSettings() { savePrefs(); }
	public void endBatch() { savePrefs(); }

	// the signed counters (see storeGuildValue) ------------------------------------------------------------------------------------
	public TimedValue getCounter(String key) { return getGuildValue(key); }
	public TimedValue getTimedValue(String key) { return getGuildValue(key); }
	public TimedValue getStat(String key) { return getGuildValue(key); }
	public TimedValue getIntPref(String key) { return getGuildValue(key); }
	public TimedValue getItem(String key) { return getGuildValue(key); }
	public TimedValue readSecureInt(String key) { return getGuildValue(key); }
	public void putSecureInt(String key, boolean signed, int value) { storeGuildValue(key, value, signed); }
	public void setItemAmount(String key, boolean signed, int value) { storeGuildValue(key, value, signed); }
	public void setFlag(String key, boolean signed, int amount) { addGuildReward(key, amount, signed); }
	public void addStat(String key, boolean signed, int amount) { addGuildReward(key, amount, signed); }
	public void submitScore(String key, boolean signed, int amount) { addGuildReward(key, amount, signed); }

	// analytics ----------------------------------------------------------------------------------------------------------------------
	public boolean analyticsAnswered;
	public void trackEvent(String eventName) { logEvent(eventName); }
	public void logEvent(String eventName, String paramName, String value) { logEventWithParam(eventName, paramName, value); }
	public void trackEvent(String eventName, boolean logFresh) { logEventFlags(eventName, logFresh, true); }
	public void trackEvent(String eventName, boolean logFresh, boolean logAlways) { logEventFlags(eventName, logFresh, logAlways); }
	public void trackEvent(String eventName, String paramName, String value) { logEventWithParam(eventName, paramName, value); }
	public void reportEvent(String eventName, boolean logFresh) { logEventFlags(eventName, logFresh, true); }
	public void logAction(String eventName) { logEvent(eventName); }
	public void logStat(String eventName) { logEventFlags(eventName, false, true); }
	public void logValue(long value, String eventName, String paramName) { logLongEventParam(eventName, paramName, value); }
	public void logParam(String eventName, String paramName, String value) { logEventWithParam(eventName, paramName, value); }
	public void updateAnalytics() { initAnalytics(); }
	public static boolean isAnalyticsReady() { return analyticsEnabled; }
	public static boolean isFirstDay() { return withinHours(24); }

	// errors ---------------------------------------------------------------------------------------------------------------------------
	public static void logException(Throwable e, boolean force) { instance.reportError(e, force); }
	public static void reportException(Throwable e, boolean force) { instance.reportError(e, force); }
	public static void handleException(Throwable e, boolean force) { instance.reportError(e, force); }
	public static void logError(Throwable e, boolean force) { instance.reportError(e, force); }
	public static void logError(Throwable e) { instance.reportError(e, false); }
	public static void reportAssetError(Exception e) { logAssetCorruption(e); }
	public void report(String message, boolean force) { reportError(new Exception(message), force); }

	// time checks ----------------------------------------------------------------------------------------------------------------------
	public static boolean hasElapsed(long timestampMillis, long durationMillis) { return isExpired(timestampMillis, durationMillis); }
	public static boolean isTimePassed(long timestampMillis, long durationMillis) { return isExpired(timestampMillis, durationMillis); }
	public static boolean isTimeElapsed(long timestampMillis, long durationMillis) { return isExpired(timestampMillis, durationMillis); }
	public static boolean isElapsed(long timestampMillis, long durationMillis) { return isExpired(timestampMillis, durationMillis); }
	public static boolean isDue(long timestampMillis, long durationMillis) { return isExpired(timestampMillis, durationMillis); }
	/**
	 * Takes the duration in seconds. Example: 60 becomes a 60,000 ms window.
	 */
	public static boolean isIntervalPassed(long timestampMillis, long durationSeconds) { return isExpired(timestampMillis, durationSeconds * 1000L); }
	/**
	 * The negation of isExpired, so it is also false for a stamp in the future.
	 */
	public static boolean isWithinPeriod(long timestampMillis, long durationMillis) { return !isExpired(timestampMillis, durationMillis); }
	public static long getTimeOffset(boolean fromCurrentTime) { return timezoneOffsetSeconds(fromCurrentTime); }
	public static long getTimeOffset() { return timezoneOffsetSeconds(true); }
	public static String formatTime(Context context, long timeMillis, boolean withDate, boolean withTime) { return formatDateTime(context, timeMillis, withDate, withTime); }
	public static String formatTimestamp(Context context, long timeMillis, boolean withDate, boolean withTime) { return formatDateTime(context, timeMillis, withDate, withTime); }
	/**
	 * Returns now plus the given days in milliseconds as text; the L suffix keeps days * 86400000
	 * in long math. Example: 2 adds 172,800,000 ms.
	 */
	public static String makeStamp(int days) { return String.valueOf(System.currentTimeMillis() + days * 86400000L); }
	public long lastRewardTime, lastRwAdPreloadTime, lastSyncTime, lastSyncRequestTime, savedAt;

	// texts ------------------------------------------------------------------------------------------------------------------------------
	public static String separator(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String labelSeparator(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String labelSep(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String getSeparator(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String colon(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String colonSep(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String getColon(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String getDelim(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String currencyPrefix(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String getLevelPrefix(boolean trailingSpace) { return localizedColon(trailingSpace); }
	public static String localizeText(String text) { return formatQuestion(text); }
	public static String formatText(String text, boolean trailingSpace) { return formatQuestion(text, trailingSpace); }
	public static String styleText(String text, boolean trailingSpace) { return formatQuestion(text, trailingSpace); }
	public static String linkText(String text, boolean trailingSpace) { return formatQuestion(text, trailingSpace); }
	public static String formatTitle(String text, boolean trailingSpace) { return formatQuestion(text, trailingSpace); }
	public static String toTitle(String text, boolean trailingSpace) { return formatQuestion(text, trailingSpace); }
	public static String formatLabel(String text, boolean trailingSpace) { return formatQuestion(text, trailingSpace); }
	public static String formatLabel(String text) { return stripTrailingDot(text); }
	public static String prepareText(String text) { return stripTrailingDot(text); }
	public static String formatSuffix(String text, boolean leadingSpace) { return parenthesize(text, leadingSpace); }
	public static CharSequence formatAmount(Context context, int amount, boolean high, boolean added, String currencyName) { return buildRewardMessage(context, amount, high, added, currencyName); }
	public static CharSequence formatCount(Context context, int amount, boolean high, boolean added, String currencyName) { return buildRewardMessage(context, amount, high, added, currencyName); }
	public static String getContinueText(Context context) { return context.getString(R.string.Continue); }
	/**
	 * The Continue string followed by the localized separator without a trailing space.
	 */
	public static String buildTitle(Context context) { return context.getString(R.string.Continue) + localizedColon(false); }
	public static String getRateValue(int rate) { return String.valueOf(rate); }
	public static short langCode(String langCode) { return packLanguageCode(langCode); }
	public String getLanguage() { return getLanguageTag(); }
	public void updateLanguage() { onLocaleChanged(); }
	public static void applyLocale(Activity activity) { updateResourcesLanguage(activity); }

	// toasts ---------------------------------------------------------------------------------------------------------------------------
	public static void showMessage(Context context, CharSequence message, boolean longDur) { showToast(context, message, longDur); }
	public static void showMessage(int messageId, Context context, boolean longDur) { showToastRes(context, messageId, longDur); }
	public static void showMessageRes(int messageId, Context context, boolean longDur) { showToastRes(context, messageId, longDur); }
	public static void showTooltip(Context context, CharSequence message, boolean longDur, int gravity, int x, int y) { showToastAt(context, message, longDur, gravity, x, y); }

	// the dialog frame backgrounds (see applyToolbarBackgrounds) under the names of the dialogs that apply them
	public static void prepareView(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void configureView(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void styleViews(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupView(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupViews(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupContent(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupLayout(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupRoot(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupDialogView(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void applyFont(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void applyViewStyle(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void applyStyle(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void applyTheme(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void initDialogLayout(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void initLayout(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void prepareLayout(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void prepareRoot(View view, boolean recursive) { applyToolbarBackgrounds(view, recursive); }
	public static void setupEditText(EditText view) { setScaledHint(view, 0.85f); }
	public static void setupEnglishInput(EditText view) { setScaledHint(view, 0.85f); }

	// assets ---------------------------------------------------------------------------------------------------------------------------
	public static Bitmap loadBitmap(String name, boolean scaled, boolean mutable, boolean argb, int inSampleSize) throws IOException { return decodeAssetBitmap(name, scaled, mutable, argb, inSampleSize); }
	public static Bitmap loadAsset(String name, boolean scaled, boolean mutable, boolean argb, int inSampleSize) throws IOException { return decodeAssetBitmap(name, scaled, mutable, argb, inSampleSize); }
	/**
	 * The overload without argb lets the decoder pick the config; the three-argument form never
	 * throws and falls back to the placeholder image.
	 */
	public static Bitmap loadAssetBitmap(String name, boolean scaled, boolean mutable, int inSampleSize) throws IOException { return decodeAssetBitmap(name, scaled, mutable, false, inSampleSize); }
	public static Bitmap loadAssetBitmap(String name, boolean scaled, int inSampleSize) { return decodeBitmapOrDefault(name, scaled, inSampleSize); }
	public static void replaceFile(File src, File dst) throws IOException { renameFile(src, dst); }
	// a save of GA still being written (pendingSaveKey/Data, cleared by SaveGameTask) is read from memory
	public byte[] loadSaveBytes(String key) { synchronized (this) { if (pendingSaveData != null && Util.equalsOrBothEmpty(pendingSaveKey, key)) { return pendingSaveData; } } return getCachedPayload(key); }
	public String pendingSaveKey; public byte[] pendingSaveData;

	// device and user ids ------------------------------------------------------------------------------------------------------------
	public static String getUid() { return getUuidHex32(); }
	public static String getInstallId() { return getUuidHex32(); }
	public static String clientId() { return getUuidHex32(); }

	// the request holder of the account, publish and upload dialogs
	public final SessionRequest accountState = new SessionRequest();
	public SessionRequest getSession() { return accountState; }
	public SessionRequest getAccount() { return accountState; }
	public SessionRequest getSessionToken() { return accountState; }
	public String userLabel = "";

	// worker threads
	public Handler handler;
	private MultiRoleAdapter taskQueue;
	/**
	 * Created on first use. With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows
	 * past its core size of 1, so tasks run one at a time in submission order despite the maximum
	 * of 2.
	 */
	public MultiRoleAdapter getTaskQueue() {
		if (taskQueue == null) { taskQueue = new MultiRoleAdapter(5, new ThreadPoolExecutor(1, 2, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())); }
		return taskQueue;
	}
	public MultiRoleAdapter getWorker() { return getTaskQueue(); }
	public MultiRoleAdapter getDispatch() { return getTaskQueue(); }
	public void runAsync(Runnable task) { getMainSession().execute(task); }

	// cloud sync ----------------------------------------------------------------------------------------------------------------------
	public CloudSyncManager cloudSync, sync;
	public GA openGame;
	// a guild progress from the cloud that differs from the last synced one waits here for the user's choice (AppTask 2)
	public byte[] pendingGameBlob; public int pendingGameMeta; public int pendingGameTime; public Object pendingGameImprint;
	public boolean conflictDialogShown;
	
	/**
	 * The guild progress received from the cloud replaces the local one (CloudSyncManager, or the user's choice in the
	 * conflict dialog). A blob that is not a guild save leaves a new guild and says so. metaLen and remoteTime describe
	 * the blob on the server (kept in the log); openGame is the puzzle screen open meanwhile, firstGame true when there
	 * was no local guild yet.
	 */
	public static void applyCloudGame(byte[] blob, int metaLen, int remoteTime, GA openGame, boolean firstGame) {
		// A null blob is ignored. Otherwise it is unpacked by GameImprint and loaded into the
		// single Game2. On success the replace time is stamped, GUILD_TOURN_STARTED_MAP reset and
		// achievements recalculated. Both branches persist the game, and the active screen, unless
		// it is the puzzle screen passed in, rebuilds its layout.
		if (blob == null) { return; }
		Game2 game = Game2.instance;
		byte[] saved = GameImprint.unpack(blob);
		if (saved != null && game.loadFromBytes(saved, true)) {
			Logger.log("guild progress replaced from cloud (" + metaLen + ", " + remoteTime + (firstGame ? ", first" : "") + ")");
			instance.putLongPref("GUILD_LAST_REPLACE_TIME", System.currentTimeMillis());
			instance.putIntPref("GUILD_TOURN_STARTED_MAP", 0);
			game.persist();
			unnamed.Achievements.recalculateAll(null);
		}
		else {
			Logger.log("guild progress replace failed");
			showToast(instance, "Load failed!", false);
			game.persist();
		}
		BaseAdActivity act = instance.getActiveActivity();
		if (act != null && act != openGame) { act.onLayoutInflated(); }
	}
	public boolean restorePending;
	public static boolean isSyncEnabled() { return isAutoSyncEnabled(); }
	public static boolean isCloudEnabled() { return isAutoSyncEnabled(); }
	/**
	 * Reads only the pref, whereas isSyncEnabled also requires a login.
	 */
	public static boolean isSyncAllowed() { return instance.getBooleanPref("auto_sync", true); }
	public boolean hasNetwork() { return isNetworkAvailable(); }
	/** After a backup restore: puzzles of the folder marked in progress whose save file did not come back start over. True if any changed. */
	public boolean checkFolder(FolderItem2 folder) { return clearMissingSaves(folder.cells); }
	
	// resets puzzles whose save file no longer exists
	private boolean clearMissingSaves(ArrayList list) {
		// Entries with type bits 1 whose first save file, index 0, no longer exists among the
		// app's files are set to 0. The list must hold BaseGame items, or the loop's cast fails.
		boolean changed = false;
		for (BaseGame entry : (ArrayList<BaseGame>) list) {
			if (entry.getTypeBits() == 1 && !getFileStreamPath(entry.getSaveFileName(0)).exists()) {
				entry.setTypeBits(0);
				changed = true;
			}
		}
		return changed;
	}

	// dialogs: the guild conflict dialog waits while these are open (see incrementLock)
	public Object currentDialog;
	public DialogInterface dialog, loadingDialog, adWaitDialog;
	public BaseActivity dialogActivity, rewardActivity, adActivity;
	public void onDialogShown(BaseAdActivity activity) { incrementLock(activity); }
	public void onDialogOpened(BaseAdActivity activity) { incrementLock(activity); }
	public void onDialogOpen(BaseAdActivity activity) { incrementLock(activity); }
	public void onDialogShow(BaseAdActivity activity) { incrementLock(activity); }
	public void onDlgShow(BaseAdActivity activity) { incrementLock(activity); }
	public void prepareDialog(BaseAdActivity activity) { incrementLock(activity); }
	public void dialogOpened(BaseAdActivity activity) { incrementLock(activity); }
	public void lockInput(BaseAdActivity activity) { incrementLock(activity); }
	public void onDialogDismissed() { decrementLock(); }
	public void onDialogDismiss() { decrementLock(); }
	public void onDialogClosed() { decrementLock(); }
	public void onDlgHide() { decrementLock(); }
	public void dialogClosed() { decrementLock(); }
	public void unlockInput() { decrementLock(); }
	public final UApp activityTracker = this;
	public BaseActivity currentActivity() { return (BaseActivity) getActiveActivity(); }
	public boolean isSoundMuted() { return !clickSound; }
	public Random rnd = random;
	/**
	 * Posts AppTask 2 for a waiting cloud blob at once, without the lock check that
	 * setActivityHashLock makes.
	 */
	public void onActivityResumed() { if (pendingGameBlob != null) { mainHandler.post(new AppTask(this, 2)); } }
	public boolean interceptResume(BaseAdActivity activity) { return relaunchAfterVip(activity); }
	public void refreshActivity(BaseAdActivity activity) { relaunchAfterVip(activity); }
	public boolean skipBarLayoutCheck() { return false; }
	public boolean getActiveState() { return getIntPref("vote_state", 0) >= 0; }
	public boolean useCustomToolbar() { return getBooleanPref("QUICKBAR", false); }
	public boolean isShortTitles() { return !isTabletScreen(); }
	public boolean stylusUsed, stylusModeOn, autoCheck, forceBackBtn, monochrome, halfCostMode, extra, bonusActive, puzzleStarted;
	public String pendingRequest, pendingMessage;
	public Object pendingStats, pendingQuest, pendingResult;
	public Runnable pendingAction;
	public int returnCount, returnActivityHash;
	public int findIndex(int value, String name) { return PuzzleLibrary.findCategoryIndex(name); }

	// purchases, VIP and ads -----------------------------------------------------------------------------------------------------------
	public PurchaseManager purchases, shop, helpManager, bonusManager;
	public boolean vip, isVip, premium, senpai, senpaiUnlocked, vipUnlocked, vipPending, vipFresh, subscribed, unlockedFromPurchase, promoPending;
	public boolean extraHintsActive, adsEnabled = true, adLoading, adShowPending, rewardedPending, consentChecked, consentGathered, privacyOptionsRequired;
	public Object vipToken, promoData, adCallback, adRequest, pendingAd;
	/** The mosaic world of a loot waiting for its dialog (DialogDismissListener: GuildLootDialog's world info). */
	public GuildWorldInfo pendingAdState;
	/**
	 * consumedSkus names the pendingPurchases list itself, and storeItems below is the shopItems
	 * array itself.
	 */
	public final ArrayList consumedSkus = pendingPurchases, unlockedItems = new ArrayList();
	public static final ShopItem[] storeItems = shopItems;
	public ConsentInformation consentInformation, consentInfo;
	public boolean isVip() { return isPremium(); }
	public boolean isPro() { return isPremium(); }
	public boolean isAdFree() { return isPremium(); }
	public boolean isAdsDisabled() { return isPremium() || !adsAllowed(); }
	public boolean canReward() { return adsAllowed(); }
	/**
	 * Repeats loadRewardedAd's guards and adds the premium check, so true means a call would start
	 * a load.
	 */
	public boolean canLoadRwAd() { return adsAllowed() && !isPremium() && !rewardedLoading && rewardedAd == null; }
	public String getLangCode() { return getLanguage(); }
	public Typeface getTitleFont(Context context) { return getTitleTypeface(context); }
	// elapsed-realtime stamps (SystemClock), as the guild's ad timers store them
	public static boolean isElapsedSince(long elapsedStamp, long durationMillis, boolean zeroIsElapsed) { return isExpiredElapsed(elapsedStamp, durationMillis, zeroIsElapsed); }
	public static Spanned fromHtml(String html) { return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY); }
	public static void setVisible(View view, boolean visible) { if (view != null) { view.setVisibility(visible ? View.VISIBLE : View.GONE); } }
	// the click-sound flag under the name the guild lists pass to BaseActivity.applyTheme
	public boolean themeId = true;
	public boolean isHintBonusEnabled() { return isPremium(); }
	/**
	 * Returns this device's premium key from computeSessionKey, whatever the index.
	 */
	public static String valueAt(int index) { return instance.computeSessionKey(); }
	public String getBillingKey() { return buildSecretKey(); }
	public void addSignedValue(String key, int amount, boolean signed) { addGuildReward(key, amount, signed); }
	public static String getAdUnitId(String baseId) { return encodeAdUnit(baseId); }
	public static void openVipScreen(Activity activity) { showVipDialog(activity); }
	public static void openBuyVip(Activity activity) { showVipDialog(activity); }
	/**
	 * Queues the sku and shows its toast at once when a screen is active; otherwise it waits in
	 * the queue for the next showPendingPurchases.
	 */
	public void onPurchaseConfirmed(String sku) { pendingPurchases.add(sku); BaseAdActivity act = getActiveActivity(); if (act != null) { showPendingPurchases(act); } }
	public void grantItem(String rewardPref, boolean signed, int amount) { addGuildReward(rewardPref, amount, signed); }
	// purchases changed: the toasts for what was bought, then the screen hears which products (skus) changed
	public void onItemsChanged(BaseAdActivity activity) {
		// The skus are copied first because showPendingPurchases empties the queue.
		ArrayList skus = new ArrayList(pendingPurchases);
		showPendingPurchases(activity);
		BaseActivity screen = activity instanceof BaseActivity ? (BaseActivity) activity : getActiveActivity();
		if (screen != null) { screen.onKeysChanged(skus); }
	}
	// a bought VIP (its key stored by PurchaseManager, as activatePremium stores it): the app restarts as VIP
	public void onVipChanged(BaseAdActivity activity) { premiumActive = isVip = premium = vip; vipFromSubscription = !vipFresh; resetAdState(); relaunchAfterVip(activity); }
	public void onManySolved() { maybeAskForReview(getActiveActivity()); }
	/**
	 * Submits only when the main screen is current and the playgames_signin pref is on.
	 */
	public void notifyNewAchievements() { if (currentActivity instanceof MainActivity && getBooleanPref("playgames_signin", false)) { unnamed.Achievements.submitToGooglePlay((MainActivity) currentActivity, ((MainActivity) currentActivity).playGamesHelper); } }
	/**
	 * Both names show an interstitial when one is loaded and then run the callback; without one
	 * the callback runs at once.
	 */
	public void startNewGame(BaseAdActivity activity, Runnable callback) { showFullscreenAd(activity, callback); }
	public void runWhenReady(BaseAdActivity activity, Runnable callback) { showFullscreenAd(activity, callback); }
	public void requestAction(String adUnit) { loadRewardedAd(adUnit); }
	public void preloadRwAd(String adUnit) { loadRewardedAd(adUnit); }
	/**
	 * The overloads without a showBlocking argument pass true, so a loading dialog appears while
	 * the ad loads.
	 */
	public MessageDialog.BottomDialog showRewardedAd(String unit, BaseActivity act, boolean immersive, RelativeLayout root, Runnable callback, DialogInterface.OnDismissListener dismissListener) { return requestRewardedAd(unit, act, immersive, true, root, callback, dismissListener); }
	public MessageDialog.BottomDialog showRewardedAd(String unit, BaseAdActivity act, boolean immersive, boolean showBlocking, RelativeLayout root, Runnable callback, DialogInterface.OnDismissListener dismissListener) { return requestRewardedAd(unit, act, immersive, showBlocking, root, callback, dismissListener); }
	public MessageDialog.BottomDialog showTipPopup(String unit, BaseActivity act, boolean immersive, RelativeLayout root, Runnable callback, DialogInterface.OnDismissListener dismissListener) { return requestRewardedAd(unit, act, immersive, true, root, callback, dismissListener); }
	// the bourse's ad offer: its "sku" is the rewarded ad's unit, and onDone runs when the ad's reward is earned
	public void purchaseItem(String sku, BaseActivity activity, boolean immersive, Object root, Runnable onDone, Object dismissListener) { requestRewardedAd(sku, activity, immersive, true, (RelativeLayout) root, onDone, (DialogInterface.OnDismissListener) dismissListener); }
}
