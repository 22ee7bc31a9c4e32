/*
 * Immutable value type for one batch of log events, with its request times, client info and an
 * optional source id and name; the QoS tier is fixed at DEFAULT. equals, hashCode and toString all
 * cover the same seven values, so two requests with equal fields can stand in for each other as
 * map keys.
 */
package unnamed;

import java.util.ArrayList;

public final class LogRequest extends LogEventBase {
    public final long requestTimeMs;
    public final long requestUptimeMs;
    public final ClientInfo clientInfo;
    /**
     * Either this or logSourceName may be null; equals and hashCode treat null as its own value.
     */
    public final Integer logSource;
    public final String logSourceName;
    public final ArrayList logEvents;

    public LogRequest(long requestTimeMs, long requestUptimeMs, ClientInfo clientInfo, Integer logSource, String logSourceName, ArrayList logEvents) {
        this.requestTimeMs = requestTimeMs;
        this.requestUptimeMs = requestUptimeMs;
        this.clientInfo = clientInfo;
        this.logSource = logSource;
        this.logSourceName = logSourceName;
        this.logEvents = logEvents;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LogEventBase) {
            LogRequest logRequest = (LogRequest) ((LogEventBase) obj);
            // Null-aware comparison for the two optional fields; clientInfo and logEvents must be
            // non-null. The QosTier term compares the constant with itself and never changes the
            // result.
            return this.requestTimeMs == logRequest.requestTimeMs && this.requestUptimeMs == logRequest.requestUptimeMs && this.clientInfo.equals(logRequest.clientInfo) && (this.logSource != null ? this.logSource.equals(logRequest.logSource) : logRequest.logSource == null) && (this.logSourceName != null ? this.logSourceName.equals(logRequest.logSourceName) : logRequest.logSourceName == null) && this.logEvents.equals(logRequest.logEvents) && QosTier.DEFAULT.equals(QosTier.DEFAULT);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long timeMs = this.requestTimeMs;
        long uptimeMs = this.requestUptimeMs;
        // Each long is folded into an int by xoring its high and low 32 bits, and fields are
        // chained by multiplying by 1000003 and xoring; e.g. timeMs 0x1_00000002 folds to 3.
        int hashCode = (((((((int) (timeMs ^ (timeMs >>> 32))) ^ 1000003) * 1000003) ^ ((int) (uptimeMs ^ (uptimeMs >>> 32)))) * 1000003) ^ this.clientInfo.hashCode()) * 1000003;
        Integer source = this.logSource;
        // A null source adds 0, which matches the null-aware equals.
        int hashCode2 = source == null ? 0 : source.hashCode();
        String sourceName = this.logSourceName;
        // The chain goes on with sourceName, logEvents and the constant QosTier hash, each term
        // multiplied by 1000003 before the next xor.
        return ((((((hashCode2 ^ hashCode) * 1000003) ^ (sourceName != null ? sourceName.hashCode() : 0)) * 1000003) ^ this.logEvents.hashCode()) * 1000003) ^ QosTier.DEFAULT.hashCode();
    }

    @Override
    public final String toString() {
        long timeMs = this.requestTimeMs;
        long uptimeMs = this.requestUptimeMs;
        ClientInfo clientInfo = this.clientInfo;
        Integer source = this.logSource;
        String sourceName = this.logSourceName;
        ArrayList events = this.logEvents;
        QosTier qosTier = QosTier.DEFAULT;
        StringBuilder sb = new StringBuilder();
        sb.append("LogRequest{requestTimeMs=");
        sb.append(timeMs);
        sb.append(", requestUptimeMs=");
        sb.append(uptimeMs);
        sb.append(", clientInfo=");
        sb.append(clientInfo);
        sb.append(", logSource=");
        sb.append(source);
        sb.append(", logSourceName=");
        sb.append(sourceName);
        sb.append(", logEvents=");
        sb.append(events);
        sb.append(", qosTier=");
        sb.append(qosTier);
        sb.append("}");
        return sb.toString();
    }
}
