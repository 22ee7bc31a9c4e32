package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.work.OverwritingInputMerger;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.android.gms.internal.games_v2.zzq;
import com.google.android.gms.internal.games_v2.zzx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.chromium.net.UrlResponseInfo;
import org.chromium.net.X509Util;
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;
import org.xmlpull.v1.XmlPullParserException;

public final class VariantHolder implements TaskExecutor, ObjectProvider, LazyProvider, SystemIdInfoStore, EntryListSource, TaskCompleteListener, StartUpResult, DependencyFactory, CheckedRunnable {
    public static volatile VariantHolder sharedInstance;
    public final int kind;
    public Object tertiary;
    public Object primary;
    public Object secondary;

    public VariantHolder(int kind) {
        this.kind = kind;
        try {
            switch (kind) {
                case 18:
                    this.primary = CertificateFactory.getInstance("X.509");
                    try {
                        KeyStore store = KeyStore.getInstance("AndroidCAStore");
                        this.secondary = store;
                        try {
                            store.load(null);
                        } catch (IOException ignored) {
                        }

                        this.tertiary = new File(System.getenv("ANDROID_ROOT") + "/etc/security/cacerts");
                    } catch (KeyStoreException ignored) {
                    }

                    KeyChainChangeReceiver receiver = new KeyChainChangeReceiver(3);
                    IntentFilter filter = new IntentFilter();
                    int vers = Build.VERSION.SDK_INT;
                    if (vers >= 26) {
                        filter.addAction("android.security.action.KEYCHAIN_CHANGED");
                        filter.addAction("android.security.action.KEY_ACCESS_CHANGED");
                        filter.addAction("android.security.action.TRUST_STORE_CHANGED");
                    } else {
                        filter.addAction("android.security.STORAGE_CHANGED");
                    }

                    Context context = MarkupRenderer.appContext;
                    if (vers >= 26) {
                        ReceiverRegistrar.registerReceiverWithFlags(context, receiver, filter, 0);
                    } else {
                        context.registerReceiver(receiver, filter, null, null);
                    }
                    break;
                case 15:
                    this.primary = Collections.EMPTY_LIST;
                    this.secondary = this.primary;
                    break;
                case 16:
                    this.primary = new WorkSpecEntry("", 0L, null);
                    this.secondary = new WorkSpecEntry("", 0L, null);
                    this.tertiary = new ArrayList();
                    break;
                case 20:
                    this.primary = new ReentrantReadWriteLock(false);
                    this.secondary = new HashMap();
                    this.tertiary = new AtomicInteger();
                    new ArrayList();
                    break;
                default:
                    this.tertiary = new ArrayList();
                    break;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public VariantHolder(int kind, boolean unused) {
        this.kind = kind;
    }

    public VariantHolder(AccessorBase accessorBase, ResourceDescriptor resourceDescriptor, ValueHolder valueHolder) {
        kind = 12;
        primary = accessorBase;
        secondary = resourceDescriptor;
        tertiary = valueHolder;
    }

    public VariantHolder(Activity activity) {
        kind = 24;
        tertiary = null;
        primary = activity;
        secondary = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    public VariantHolder(Context context, TypedArray typedArray) {
        kind = 9;
        primary = context;
        secondary = typedArray;
    }

    public VariantHolder(ExecutorService delegate) {
        kind = 14;
        Handler h = new Handler(Looper.getMainLooper());
        secondary = h;
        tertiary = new DeferredCall(1, this);
        primary = new SerialExecutor(delegate);
    }

    public VariantHolder(File file, int segmentSize) {
        kind = 11;
        try {
            Logger2 logger = new Logger2(0, 0);
            primary = logger;
            logger.segmentSize = segmentSize;
            secondary = file;
            tertiary = new HashMap<>();

            if (!file.isFile()) {
                throw new IOException("file not exist: " + file.getAbsolutePath());
            }

            RandomAccessFile raFile = new RandomAccessFile(file, "r");
            try {
                byte[] intBytes = new byte[4];

                int magicNum = readLeInt(raFile, intBytes);
                int fileCount = readLeInt(raFile, intBytes);
                readLeInt(raFile, intBytes);

                if (magicNum != 26590) {
                    throw new IOException("invalid format");
                }

                byte[] indexTableData = logger.readBlock(raFile, intBytes);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(indexTableData);

                // Index entries: NUL-terminated name followed by a little-endian offset
                int i = 0;
                while (i < fileCount) {
                    String fileName = new String();
                    while (true) {
                        int read = inputStream.read();
                        if (read < 0) {
                            throw new IOException("truncated index");
                        }
                        char currentChar = (char) read;
                        if (currentChar == '\u0000') {
                            inputStream.read(intBytes, 0, 4);
                            int fileOff = (intBytes[0] & 0xFF) | ((intBytes[1] & 0xFF) << 8) | ((intBytes[2] & 0xFF) << 16) | ((intBytes[3] & 0xFF) << 24);
                            String normalizedPath = fileName.replace('\\', '/').toLowerCase(Locale.US);
                            ((HashMap) tertiary).put(normalizedPath, fileOff);
                            i++;
                            break;
                        }
                        fileName = fileName + currentChar;
                    }
                }
            } finally {
                raFile.close();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public VariantHolder(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
    }

    public VariantHolder(WorkDatabase_Impl workDatabase_Impl) {
        kind = 8;
        primary = workDatabase_Impl;
        secondary = new SystemIdInfoDao(workDatabase_Impl, 2);
        tertiary = new PreferenceDao(workDatabase_Impl, 0);
    }

    public VariantHolder(String str) {
        kind = 21;
        ItemSheet item = new ItemSheet(26, false);
        tertiary = item;
        secondary = item;
        primary = str;
    }

    public VariantHolder(Class workerClazz) {
        kind = 0;
        HashSet s = new HashSet();
        tertiary = s;
        primary = UUID.randomUUID();
        secondary = new WorkSpec(((UUID) primary).toString(), workerClazz.getName());
        s.add(workerClazz.getName());
        ((WorkSpec) secondary).inputMergerClassName = OverwritingInputMerger.class.getName();
    }

    public VariantHolder(WorkSpecEntry workSpecEntry) {
        kind = 16;
        primary = workSpecEntry;
        secondary = workSpecEntry.clone();
        tertiary = new ArrayList();
    }

    public VariantHolder(LifecycleSource lifecycleSource) {
        kind = 5;
        primary = new androidx.lifecycle.a(lifecycleSource);
        secondary = new Handler();
    }

    public static int deriveKey(byte[] data) {
        int intValue = ((data[3] & 0xFF) << 24 | ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16))) ^ 0x73521128;
        return intValue << 24 | (((intValue << 8) & 0xFF0000) | (intValue >>> 24) | ((intValue >>> 8) & 0xFF00));
    }

    public static VariantHolder obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new VariantHolder(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    public static VariantHolder getInstance() {
        if (sharedInstance == null) {
            Object sLock = X509Util.sLock;
            synchronized (sLock) {
                if (sharedInstance == null) {
                    sharedInstance = new VariantHolder(18);
                }
            }
        }

        return sharedInstance;
    }

    public static int mixBytes(byte[] bytes, int length, int key) {
        int num = 0;
        int checksum = 0;

        for (int limit = (length - (length & 3)); num < limit; num += 4) {
            key += 0x11111111;
            key *= 13;

            int shifted = (bytes[num] & 0xFF) | ((bytes[num + 1] & 0xFF) << 8) | ((bytes[num + 2] & 0xFF) << 16) | ((bytes[num + 3] & 0xFF) << 24);

            int xorRes = shifted ^ key;
            checksum ^= xorRes;
            bytes[num] = (byte) (xorRes & 0xFF);
            bytes[num + 1] = (byte) ((xorRes >>> 8) & 0xFF);
            bytes[num + 2] = (byte) ((xorRes >>> 16) & 0xFF);
            bytes[num + 3] = (byte) ((xorRes >>> 24) & 0xFF);
        }

        for (int byteIndex = 0; num < length; ++byteIndex) {
            int localShifted = (bytes[num] & 0xFF) ^ (key & 0xFF);
            bytes[num] = (byte) localShifted;
            checksum ^= localShifted << (byteIndex * 8);
            key >>>= 8;
            ++num;
        }

        return checksum;
    }

    public static int readLeInt(RandomAccessFile file, byte[] buffer) {
        try {
            file.readFully(buffer, 0, 4);
            return (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public List getEntries() {
        return (List) primary;
    }

    @Override
    public List getSnapshot() {
        return (List) secondary;
    }

    public WorkSpecAndTags buildWorkSpec() {
        UUID uuid = (UUID) primary;
        WorkSpec workSpec = (WorkSpec) secondary;
        HashSet set = (HashSet) tertiary;
        WorkSpecAndTags result = new WorkSpecAndTags();
        result.id = uuid;
        result.workSpec = workSpec;
        result.tags = set;
        Constraints constraints = workSpec.constraints;
        boolean required = ((constraints.contentUriTriggers.triggers.size() > 0) || (constraints.requiresBatteryNotLow) || (constraints.requiresCharging) || (constraints.requiresDeviceIdle));
        if (((WorkSpec) secondary).expedited) {
            if (required) {
                Check.argumentError("Expedited jobs only support network and storage constraints");
                return null;
            }
        }
        primary = UUID.randomUUID();
        WorkSpec oldSpec = (WorkSpec) secondary;
        WorkSpec newSpec = new WorkSpec();
        newSpec.state = 1;
        newSpec.output = BackoffPolicy.EMPTY;
        newSpec.input = BackoffPolicy.EMPTY;
        newSpec.constraints = Constraints.NONE;
        newSpec.backoffPolicy = 1;
        newSpec.backoffDelayDuration = 30000L;
        newSpec.scheduleRequestedAt = -1L;
        newSpec.outOfQuotaPolicy = 1;
        newSpec.id = oldSpec.id;
        newSpec.workerClassName = oldSpec.workerClassName;
        newSpec.state = oldSpec.state;
        newSpec.inputMergerClassName = oldSpec.inputMergerClassName;
        newSpec.input = new BackoffPolicy(oldSpec.input);
        newSpec.output = new BackoffPolicy(oldSpec.output);
        newSpec.initialDelay = oldSpec.initialDelay;
        newSpec.intervalDuration = oldSpec.intervalDuration;
        newSpec.flexDuration = oldSpec.flexDuration;
        Constraints oldConstraints = oldSpec.constraints;
        Constraints constraints2 = new Constraints(0);
        constraints2.requiredNetworkType = 1;
        constraints2.triggerContentUpdateDelay = -1L;
        constraints2.triggerMaxContentDelay = -1L;
        constraints2.contentUriTriggers = new ContentUriTriggers();
        constraints2.requiresCharging = oldConstraints.requiresCharging;
        constraints2.requiresDeviceIdle = oldConstraints.requiresDeviceIdle;
        constraints2.requiredNetworkType = oldConstraints.requiredNetworkType;
        constraints2.requiresBatteryNotLow = oldConstraints.requiresBatteryNotLow;
        constraints2.requiresStorageNotLow = oldConstraints.requiresStorageNotLow;
        constraints2.contentUriTriggers = oldConstraints.contentUriTriggers;
        newSpec.constraints = constraints2;
        newSpec.runAttemptCount = oldSpec.runAttemptCount;
        newSpec.backoffPolicy = oldSpec.backoffPolicy;
        newSpec.backoffDelayDuration = oldSpec.backoffDelayDuration;
        newSpec.lastEnqueueTime = oldSpec.lastEnqueueTime;
        newSpec.minimumRetentionDuration = oldSpec.minimumRetentionDuration;
        newSpec.scheduleRequestedAt = oldSpec.scheduleRequestedAt;
        newSpec.expedited = oldSpec.expedited;
        newSpec.outOfQuotaPolicy = oldSpec.outOfQuotaPolicy;
        secondary = newSpec;
        newSpec.id = ((UUID) primary).toString();
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        if (kind == 16) {
            VariantHolder holder = new VariantHolder(((WorkSpecEntry) primary).clone());
            for (WorkSpecEntry innerEntry : (ArrayList<WorkSpecEntry>) tertiary) {
                ((ArrayList<WorkSpecEntry>) holder.tertiary).add(innerEntry.clone());
            }
            return holder;
        }
        return super.clone();
    }

    public CryptoResult buildRsaSsaPkcs1Key() throws GeneralSecurityException {
        if (primary == null) {
            Logger3.error("Cannot build without parameters");
            return null;
        } else if (secondary == null) {
            Logger3.error("Cannot build without modulus");
            return null;
        } else if (((BigInteger) secondary).bitLength() != ((RsaSsaPkcs1Parameters) primary).modulusSizeBits) {
            throw new GeneralSecurityException(IndexUtil.formatMismatch(((BigInteger) secondary).bitLength(), ((RsaSsaPkcs1Parameters) primary).modulusSizeBits, "Got modulus size ", ", but parameters requires modulus size "));
        } else if (!((RsaSsaPkcs1Parameters) primary).hasIdRequirement() || tertiary != null) {
            if (!((RsaSsaPkcs1Parameters) primary).hasIdRequirement() && tertiary != null) {
                Logger3.error("Cannot create key with ID requirement with parameters without ID requirement");
                return null;
            } else {
                IdRequirement idRequirement;
                Pkcs1Variant variant = ((RsaSsaPkcs1Parameters) primary).variant;
                if (variant == Pkcs1Variant.NO_PREFIX) {
                    idRequirement = SignatureIdRequirement.EMPTY_PREFIX;
                } else if (variant != Pkcs1Variant.LEGACY && variant != Pkcs1Variant.CRUNCHY) {
                    if (variant == Pkcs1Variant.TINK) {
                        idRequirement = SignatureIdRequirement.tinkPrefix((Integer) tertiary);
                    } else {
                        ErrorLog.unknownValue(((RsaSsaPkcs1Parameters) primary).variant, "Unknown RsaSsaPkcs1Parameters.Variant: ");
                        return null;
                    }
                } else {
                    idRequirement = SignatureIdRequirement.legacyPrefix((Integer) tertiary);
                }

                return new CryptoResult((RsaSsaPkcs1Parameters) primary, (BigInteger) secondary, idRequirement, (Integer) tertiary);
            }
        } else {
            Logger3.error("Cannot create key without ID requirement with parameters with ID requirement");
            return null;
        }
    }

    public RsaSsaPssPublicKey buildRsaSsaPssKey() throws GeneralSecurityException {
        if (primary == null) {
            Logger3.error("Cannot build without parameters");
            return null;
        } else if (secondary == null) {
            Logger3.error("Cannot build without modulus");
            return null;
        } else if (((BigInteger) secondary).bitLength() != ((RsaSsaPssParameters) primary).modulusSizeBits) {
            throw new GeneralSecurityException(IndexUtil.formatMismatch(((BigInteger) secondary).bitLength(), ((RsaSsaPssParameters) primary).modulusSizeBits, "Got modulus size ", ", but parameters requires modulus size "));
        } else if (!((RsaSsaPssParameters) primary).hasIdRequirement() || tertiary != null) {
            if (!((RsaSsaPssParameters) primary).hasIdRequirement() && tertiary != null) {
                Logger3.error("Cannot create key with ID requirement with parameters without ID requirement");
                return null;
            } else {
                IdRequirement idRequirement;
                PssVariant variant = ((RsaSsaPssParameters) primary).variant;
                if (variant == PssVariant.NO_PREFIX) {
                    idRequirement = SignatureIdRequirement.EMPTY_PREFIX;
                } else if (variant != PssVariant.LEGACY && variant != PssVariant.CRUNCHY) {
                    if (variant == PssVariant.TINK) {
                        idRequirement = SignatureIdRequirement.tinkPrefix((Integer) tertiary);
                    } else {
                        ErrorLog.unknownValue(((RsaSsaPssParameters) primary).variant, "Unknown RsaSsaPssParameters.Variant: ");
                        return null;
                    }
                } else {
                    idRequirement = SignatureIdRequirement.legacyPrefix((Integer) tertiary);
                }

                return new RsaSsaPssPublicKey((RsaSsaPssParameters) primary, (BigInteger) secondary, idRequirement, (Integer) tertiary);
            }
        } else {
            Logger3.error("Cannot create key without ID requirement with parameters with ID requirement");
            return null;
        }
    }

    @Override
    public void dispatchCallback() throws IOException {
        if (kind == 28) {
            UrlRequestCallbackAdapter adapter = (UrlRequestCallbackAdapter) primary;
            UrlRequestState urlRequestState = adapter.request;
            if (urlRequestState.state.compareAndSet(5, 4)) {
                adapter.callback.onReadCompleted(urlRequestState, (UrlResponseInfo) secondary, (ByteBuffer) tertiary);
            }
        } else {
            UrlRequestCallbackAdapter adapter = (UrlRequestCallbackAdapter) primary;
            adapter.callback.onRedirectReceived(adapter.request, (UrlResponseHeaders) secondary, (String) tertiary);
        }
    }

    @Override
    public Object get() {
        if (kind != 4) {
            if (kind == 6) {
                return new ComponentBundle((ServiceContainer) ((LazyProvider) primary).get(), (Dispatcher) ((LazyProvider) secondary).get(), (Scheduler) ((LazyProvider) tertiary).get());
            }
            ComponentProvider componentProvider = new ComponentProvider(15);
            ComponentProvider componentProvider2 = new ComponentProvider(13);
            return new ServiceFactory(componentProvider, componentProvider2, (Clock) ((RequestHolder) primary).get(), (Registry) ((RegistryProvider) secondary).get(), (ByteSource) ((ByteSource) tertiary).get());
        }

        return new BuildingIcons((Context) ((ObjectProvider) primary).get(), (ContextHolder2) ((ObjectProvider) secondary).get(), (ApiClient) ((ComponentProvider) tertiary).get(), 24, false);
    }

    @Override
    public Long getMaxTimePerTaskInUiThreadMillis() {
        return ((WebViewStartUpResultBoundaryInterface) tertiary).getMaxTimePerTaskInUiThreadMillis();
    }

    @Override
    public Long getTotalTimeInUiThreadMillis() {
        return ((WebViewStartUpResultBoundaryInterface) tertiary).getTotalTimeInUiThreadMillis();
    }

    public void post2(Runnable runnable) {
        ((SerialExecutor) primary).execute(runnable);
    }

    @Override
    public Object createProvider() {
        DependencyValue dependencyValue = (DependencyValue) ((Provider2) primary).provide();
        Application application = (Application) ((ApplicationHolder) secondary).application;
        SharedState sharedState = ThreadUtils.sharedState;
        ResourceUtils.checkNotNull(sharedState);
        Session session = (Session) ((Provider2) tertiary).provide();
        return new SessionProvider(application, sharedState, session, false);
    }

    public ColorStateList getColorStateList(int i) {
        TypedArray backing = (TypedArray) secondary;
        if (backing.hasValue(i)) {
            int resId = backing.getResourceId(i, 0);
            if (resId != 0) {
                ColorStateList resList = ResourceUtils.loadColorStateList((Context) primary, resId);
                if (resList != null) {
                    return resList;
                }
            }
        }

        return backing.getColorStateList(i);
    }

    public Drawable getDrawable(int i) {
        TypedArray ta = (TypedArray) secondary;
        if (ta.hasValue(i)) {
            int resId = ta.getResourceId(i, 0);
            if (resId != 0) {
                return DrawableCompat2.getDrawable((Context) primary, resId);
            }
        }

        return ta.getDrawable(i);
    }

    public Typeface loadFont(int resId, int style, FontCallback callback) {
        int resId2 = ((TypedArray) secondary).getResourceId(resId, 0);
        Typeface tf = null;
        if (resId2 != 0) {
            TypedValue tv = (TypedValue) tertiary;
            if (tv == null) {
                tv = new TypedValue();
                tertiary = tv;
            }

            Context context = (Context) primary;
            ThreadLocal threadLocal = FontLoader.typedValueCache;
            if (!context.isRestricted()) {
                Resources r = context.getResources();
                r.getValue(resId2, tv, true);
                CharSequence charSequence = tv.string;
                if (charSequence == null) {
                    throw new Resources.NotFoundException("Resource \"" + r.getResourceName(resId2) + "\" (" + Integer.toHexString(resId2) + ") is not a Font: " + tv);
                }
                String fontName = charSequence.toString();
                if (!fontName.startsWith("res/")) {
                    callback.onFailure();
                } else {
                    int cookie = tv.assetCookie;
                    FontCache fc = ResourceFontLoader.typefaceCache;
                    Typeface result = (Typeface) fc.get(ResourceFontLoader.cacheKey(r, resId2, fontName, cookie, style));
                    if (result != null) {
                        (new Handler(Looper.getMainLooper())).post(new TaskRunnable(callback, 14, result));
                        tf = result;
                    } else {
                        try {
                            if (fontName.toLowerCase().endsWith(".xml")) {
                                FontFamily2 familyResource = FontFamilyParser.parse(r.getXml(resId2), r);
                                if (familyResource == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag");
                                    callback.onFailure();
                                    return tf;
                                }
                                return ResourceFontLoader.loadFromFamily(context, familyResource, r, resId2, fontName, tv.assetCookie, style, callback);
                            }
                            int assetCookie = tv.assetCookie;
                            result = ResourceFontLoader.impl.createFromFontFile(context, r, resId2, fontName, style);
                            if (result != null) {
                                fc.put(ResourceFontLoader.cacheKey(r, resId2, fontName, assetCookie, style), result);
                            }

                            if (result != null) {
                                (new Handler(Looper.getMainLooper())).post(new TaskRunnable(callback, 14, result));
                            } else {
                                callback.onFailure();
                            }

                            return result;
                        } catch (XmlPullParserException e) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource " + fontName, e);
                        } catch (IOException e) {
                            Log.e("ResourcesCompat", "Failed to read xml resource " + fontName, e);
                        }

                        callback.onFailure();
                    }
                }
                return tf;
            }
        }
        return null;
    }

    public SystemIdInfo getSystemIdInfo(String str) {
        WorkDatabase_Impl primary = (WorkDatabase_Impl) this.primary;
        RoomQuery acquire = RoomQuery.acquire(1, "SELECT `SystemIdInfo`.`work_spec_id` AS `work_spec_id`, `SystemIdInfo`.`system_id` AS `system_id` FROM SystemIdInfo WHERE work_spec_id=?");
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }

        primary.assertNotSuspendingTransaction();
        Cursor query = primary.query(acquire, null);
        try {
            int columnIdx = CursorUtils.getColumnIndexOrThrow(query, "work_spec_id");
            int secondColumnIdx = CursorUtils.getColumnIndexOrThrow(query, "system_id");
            SystemIdInfo info = null;
            if (query.moveToFirst()) {
                String wsId = query.getString(columnIdx);
                int sysId = query.getInt(secondColumnIdx);
                info = new SystemIdInfo(wsId, sysId);
            }
            return info;
        } finally {
            query.close();
            acquire.release();
        }
    }

    public void insertSystemIdInfo(SystemIdInfo systemIdInfo) {
        WorkDatabase_Impl db = (WorkDatabase_Impl) primary;
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            ((SystemIdInfoDao) secondary).insert(systemIdInfo);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onComplete(Task task) {
        GamesTaskHandler handler = (GamesTaskHandler) primary;
        CompletionListener completionListener = (CompletionListener) secondary;
        zzq queryParams = (zzq) tertiary;
        zzx additionalParams = queryParams.g;
        boolean hasAdditionalParams = additionalParams != null;
        if (!task.isSuccessful()) {
            Exception exception = task.getException();
            AppHelpers.checkNotNull(exception);
            String tag = GamesLog.tag("GamesApiManager");
            if (Log.isLoggable("Games", 3)) {
                Log.d(tag, "Authentication task failed", exception);
            }

            handler.failAuthentication(completionListener, queryParams.f, null, false, hasAdditionalParams);
            return;
        }

        AuthResponse result = (AuthResponse) task.getResult();
        if (result.status.statusCode > 0) {
            GamesLog.debug("GamesApiManager", "Failed to authenticate: " + result);
            handler.failAuthentication(completionListener, queryParams.f, result.status.resolution, true, hasAdditionalParams);
            return;
        }

        String gameRunToken = result.gameRunToken;
        if (gameRunToken == null) {
            GamesLog.warn("GamesApiManager", "Unexpected state: game run token absent");
            handler.failAuthentication(completionListener, queryParams.f, null, false, hasAdditionalParams);
            return;
        }

        GamesLog.debug("GamesApiManager", "Successfully authenticated");

        if (Looper.getMainLooper() != Looper.myLooper()) {
            Check.stateError("Must be called on the main thread.");
            return;
        }

        GamesProperties gamesProperties = new GamesProperties();
        gamesProperties.sdkVersion = 2101523;
        gamesProperties.gameRunToken = gameRunToken;

        PlayerOptions playerOptions = new PlayerOptions();
        playerOptions.enablePopups = true;
        playerOptions.enableSignIn = true;
        playerOptions.enableSync = true;
        gamesProperties.playerOptions = new PlayerOptionsImpl(playerOptions);

        GamesClientConfig config = gamesProperties.build();
        Application appContext = handler.application;
        GamesClient newClient = new GamesClient(appContext, null, GamesClient.API, config, MainDispatcher.MAIN, 2);

        handler.clientRef.set(newClient);
        handler.authState.set(AuthState.AUTHENTICATED);
        completionListener.complete(Boolean.TRUE);

        Iterator<?> iterator = handler.pendingCallbacks.iterator();
        while (iterator.hasNext()) {
            PendingCallback callbackPair = (PendingCallback) iterator.next();
            Task callbackTask = ((CallbackRegistry) callbackPair.entry.handler).invoke(newClient);
            Callback2 callback = new Callback2(3, callbackPair);
            callbackTask.addOnCompleteListener(MainExecutor.INSTANCE, callback);
            iterator.remove();
        }
    }

    public byte[] readFileBytes(String str) {
        try {
            if (tertiary == null) {
                ErrorReport.report(StringUtil.concat("uliba not opened: ", str));
                return null;
            }

            String lowerKey = str.toLowerCase(Locale.US);
            Integer offsetInt = (Integer) ((HashMap) tertiary).get(lowerKey);
            if (offsetInt == null) {
                ErrorReport.report("file not found: " + str);
                return null;
            }

            RandomAccessFile accessFile = new RandomAccessFile((File) secondary, "r");
            try {
                accessFile.seek(offsetInt.intValue());
                byte[] buffer = new byte[4];
                return ((Logger2) primary).readBlock(accessFile, buffer);
            } finally {
                accessFile.close();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void scheduleOnFrame(LifecycleEventKind callback) {
        DeferredTask3 existingTask = (DeferredTask3) tertiary;
        if (existingTask != null) {
            existingTask.run();
        }

        DeferredTask3 newTask = new DeferredTask3((androidx.lifecycle.a) primary, callback);
        tertiary = newTask;
        ((Handler) secondary).postAtFrontOfQueue(newTask);
    }

    public void recycleTypedArray() {
        ((TypedArray) secondary).recycle();
    }

    @Override
    public String toString() {
        if (kind != 21) {
            return super.toString();
        }

        StringBuilder resultBuilder = new StringBuilder(32);
        resultBuilder.append((String) primary);
        resultBuilder.append('{');
        String separator = "";

        for (ItemSheet item = (ItemSheet) ((ItemSheet) secondary).next; item != null; item = (ItemSheet) item.next) {
            Object value = item.value;
            resultBuilder.append(separator);
            if (value == null || !value.getClass().isArray()) {
                resultBuilder.append(value);
            } else {
                String arrayString = Arrays.deepToString(new Object[]{value});
                resultBuilder.append(arrayString, 1, arrayString.length() - 1);
            }

            separator = ", ";
        }

        resultBuilder.append('}');
        return resultBuilder.toString();
    }

    public void deleteSystemIdInfo(String str) {
        WorkDatabase_Impl db = (WorkDatabase_Impl) primary;
        db.assertNotSuspendingTransaction();
        PreferenceDao statementCache = (PreferenceDao) tertiary;
        SupportSqliteStatement deleteStatement = statementCache.acquire();
        if (str == null) {
            ((SqliteStatementWrapper) deleteStatement).bindNull(1);
        } else {
            ((SqliteStatementWrapper) deleteStatement).bindString(1, str);
        }

        db.beginTransaction();
        try {
            ((SqliteStatementWrapper2) deleteStatement).executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statementCache.release(deleteStatement);
        }
    }

    public void hideLoading() {
        Log.i("HsdpLoadingPanel", "try to hideLoading");
        if (tertiary == null) {
            return;
        }

        Activity activity = (Activity) primary;
        activity.runOnUiThread(new UiRunnable(this, 2, (View) tertiary));
    }

    public void countEvent(int eventTimestamp, String eventKey) {
        AtomicInteger droppedCount = (AtomicInteger) tertiary;
        ReentrantReadWriteLock stateLock = (ReentrantReadWriteLock) primary;

        stateLock.readLock().lock();
        try {
            HashMap eventMap = (HashMap) secondary;
            RateLimiter rateLimiter = (RateLimiter) eventMap.get(eventKey);
            if (rateLimiter != null) {
                if (!rateLimiter.tryAcquire(eventTimestamp)) {
                    droppedCount.incrementAndGet();
                }
                return;
            }
        } finally {
            stateLock.readLock().unlock();
        }

        stateLock.writeLock().lock();
        try {
            HashMap eventMap2 = (HashMap) secondary;
            RateLimiter rateLimiter2 = (RateLimiter) eventMap2.get(eventKey);
            if (rateLimiter2 == null) {
                if (eventMap2.size() >= 256) {
                    droppedCount.incrementAndGet();
                    return;
                }

                rateLimiter2 = new RateLimiter();
                eventMap2.put(eventKey, rateLimiter2);
            }

            if (!rateLimiter2.tryAcquire(eventTimestamp)) {
                droppedCount.incrementAndGet();
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public boolean isNightMode() {
        return (((Activity) primary).getResources().getConfiguration().uiMode & 0x30) == 0x20;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
