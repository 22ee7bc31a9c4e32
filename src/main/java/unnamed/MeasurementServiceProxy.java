/*
 * Client-side binder proxy for the measurement service. Each method packs its arguments into a
 * parcel from newInterfaceParcelByVersion and sends it under a fixed transaction code. Methods
 * that return nothing go through transactVoidByVersion and read no reply here. Methods that return
 * data go through transactWithRecycle, decode one typed result and recycle the reply. The order of
 * writes in each method is the layout the remote side reads, so reordering, dropping or adding a
 * write breaks that call.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.measurement.internal.zzaf;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzao;
import com.google.android.gms.measurement.internal.zzbh;
import com.google.android.gms.measurement.internal.zzoo;
import com.google.android.gms.measurement.internal.zzpl;
import com.google.android.gms.measurement.internal.zzr;

import java.util.ArrayList;
import java.util.List;

public final class MeasurementServiceProxy extends AbstractRemoteProxy implements MeasurementServiceInterface {
    /**
     * Binds the proxy to the remote binder under the service's interface descriptor string.
     */
    public MeasurementServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.measurement.internal.IMeasurementService", 7);
    }

    /**
     * Writes two strings, then the boolean, then zzrVar, and decodes the reply into a list of zzpl
     * through its CREATOR.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final List getUserProperties(String str, String str2, boolean z, zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        newInterfaceParcelByVersion.writeString(str);
        newInterfaceParcelByVersion.writeString(str2);
        ClassLoader classLoader = ParcelReader.CLASS_LOADER;
        // The boolean travels as an int, 1 for true and 0 for false, so the receiver reads an int
        // at this position.
        newInterfaceParcelByVersion.writeInt(z ? 1 : 0);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 14);
        ArrayList createTypedArrayList = transactWithRecycle.createTypedArrayList(zzpl.CREATOR);
        // The list is fully built before the reply is recycled, so the returned list does not
        // depend on the reply parcel.
        transactWithRecycle.recycle();
        return createTypedArrayList;
    }

    /**
     * Sends the event parcelable followed by zzrVar and reads nothing back.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void logEvent(zzbh zzbhVar, zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzbhVar);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 1);
    }

    /**
     * Sends only zzrVar and returns the one string read from the reply, which is null if the
     * service wrote null.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final String getAppInstanceId(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 11);
        String readString = transactWithRecycle.readString();
        transactWithRecycle.recycle();
        return readString;
    }

    /**
     * Same two-string layout as the user-property query but without the boolean; the reply decodes
     * into zzah entries.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final List getConditionalUserProperties(String str, String str2, zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        newInterfaceParcelByVersion.writeString(str);
        newInterfaceParcelByVersion.writeString(str2);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 16);
        ArrayList createTypedArrayList = transactWithRecycle.createTypedArrayList(zzah.CREATOR);
        transactWithRecycle.recycle();
        return createTypedArrayList;
    }

    /**
     * Carries only zzrVar and expects no result.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void resetAnalyticsData(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 20);
    }

    /**
     * Sends three string slots and the boolean with no zzr, and decodes the reply into zzpl
     * entries.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final List getUserPropertiesByOrigin(String str, String str2, String str3, boolean z) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        newInterfaceParcelByVersion.writeString(null);
        newInterfaceParcelByVersion.writeString(str2);
        newInterfaceParcelByVersion.writeString(str3);
        ClassLoader classLoader = ParcelReader.CLASS_LOADER;
        newInterfaceParcelByVersion.writeInt(z ? 1 : 0);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 15);
        ArrayList createTypedArrayList = transactWithRecycle.createTypedArrayList(zzpl.CREATOR);
        transactWithRecycle.recycle();
        return createTypedArrayList;
    }

    /**
     * The conditional property goes before zzrVar; nothing is read back.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void setConditionalUserProperty(zzah zzahVar, zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzahVar);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 12);
    }

    /**
     * Writes the long first and then three strings, with no parcelable, so the receiver reads a
     * long before any string.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void logEventWithTime(long j, String str, String str2, String str3) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        newInterfaceParcelByVersion.writeLong(j);
        newInterfaceParcelByVersion.writeString(str);
        newInterfaceParcelByVersion.writeString(str2);
        newInterfaceParcelByVersion.writeString(str3);
        transactVoidByVersion(newInterfaceParcelByVersion, 10);
    }

    /**
     * Carries only zzrVar and expects no result.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void onAppStart(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 18);
    }

    /**
     * Three string slots and no boolean or zzr; the reply decodes into zzah entries.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final List getConditionalUserPropertiesByOrigin(String str, String str2, String str3) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        newInterfaceParcelByVersion.writeString(null);
        newInterfaceParcelByVersion.writeString(str2);
        newInterfaceParcelByVersion.writeString(str3);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 17);
        ArrayList createTypedArrayList = transactWithRecycle.createTypedArrayList(zzah.CREATOR);
        transactWithRecycle.recycle();
        return createTypedArrayList;
    }

    /**
     * The callback is written as a binder, not a parcelable, so the service receives a handle it
     * can call back through. zzrVar, the bundle and the callback must stay in this order.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void setEventDefaults(zzr zzrVar, Bundle bundle, PurchaseCallback purchaseCallback) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, bundle);
        ParcelReader.writeBinder(newInterfaceParcelByVersion, purchaseCallback);
        transactVoidByVersion(newInterfaceParcelByVersion, 31);
    }

    /**
     * The event goes before the string, and the reply is returned as raw bytes; createByteArray
     * yields null if the service wrote a null array.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final byte[] getEventBytes(zzbh zzbhVar, String str) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzbhVar);
        newInterfaceParcelByVersion.writeString(str);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 9);
        byte[] createByteArray = transactWithRecycle.createByteArray();
        transactWithRecycle.recycle();
        return createByteArray;
    }

    /**
     * Carries only zzrVar and expects no result.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void resetData(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 25);
    }

    /**
     * Carries only zzrVar and expects no result, like beginSession, which differs only in its
     * transaction code.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void endSession(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 6);
    }

    @Override // unnamed.MeasurementServiceInterface
    public final void beginSession(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 26);
    }

    /**
     * zzrVar precedes the consent parcelable; nothing is read back.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void setConsent(zzr zzrVar, zzaf zzafVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzafVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 30);
    }

    /**
     * The property parcelable goes before zzrVar, the reverse of setConsent's order.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void setUserProperty(zzpl zzplVar, zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzplVar);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 2);
    }

    /**
     * Two parcelables and then the listener as a binder, so the service can reach the listener
     * through that handle.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void setConditionalListener(zzr zzrVar, zzoo zzooVar, ConsentListener consentListener) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzooVar);
        ParcelReader.writeBinder(newInterfaceParcelByVersion, consentListener);
        transactVoidByVersion(newInterfaceParcelByVersion, 29);
    }

    /**
     * Reads one zzao from the reply through its CREATOR and returns it after the reply is
     * recycled.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final zzao getAppMetadata(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        Parcel transactWithRecycle = transactWithRecycle(newInterfaceParcelByVersion, 21);
        zzao zzaoVar = (zzao) ParcelReader.readParcelable(transactWithRecycle, zzao.CREATOR);
        transactWithRecycle.recycle();
        return zzaoVar;
    }

    /**
     * Here the bundle goes before zzrVar, the reverse of setEventDefaults, so each call keeps its
     * own order.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void setDefaultEventParams(Bundle bundle, zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, bundle);
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 19);
    }

    /**
     * Carries only zzrVar and expects no result.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void resetAppInstance(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 4);
    }

    /**
     * Sends zzrVar without reading any reply, so this method returns nothing to its caller.
     */
    @Override // unnamed.MeasurementServiceInterface
    public final void getCurrentScreenName(zzr zzrVar) {
        Parcel newInterfaceParcelByVersion = newInterfaceParcelByVersion();
        ParcelReader.writeParcelable(newInterfaceParcelByVersion, zzrVar);
        transactVoidByVersion(newInterfaceParcelByVersion, 27);
    }
}
