/*
 * Immutable holder of app, OS and device data for a session, with value equality over all three
 * parts, a hash built by xor and multiply with 1000003, and a string listing each part.
 */
package unnamed;

public final class StaticSessionData {
    public final AppData appData;
    public final OsData osData;
    public final DeviceData deviceData;

    public StaticSessionData(AppData appData, OsData osData, DeviceData deviceData) {
        this.appData = appData;
        this.osData = osData;
        this.deviceData = deviceData;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj == this || ((obj instanceof StaticSessionData) && this.appData.equals(((StaticSessionData) obj).appData) && this.osData.equals(((StaticSessionData) obj).osData) && this.deviceData.equals(((StaticSessionData) obj).deviceData));
    }

    @Override
    public final int hashCode() {
        // The first part's hash is xored with 1000003 before the first multiply, and each later
        // part is xored in after a multiply, so swapping parts changes the result.
        return (((((this.appData.hashCode() ^ 1000003) * 1000003) ^ this.osData.hashCode()) * 1000003) ^ this.deviceData.hashCode());
    }

    public final String toString() {
        // String.valueOf prints a null part as the text null instead of throwing.
        String appData = String.valueOf(this.appData);
        String osData = String.valueOf(this.osData);
        String deviceData = String.valueOf(this.deviceData);
        return "StaticSessionData{appData=" + appData + ", osData=" + osData + ", deviceData=" + deviceData + "}";
    }
}
