/*
 * Holds an HTTP request's URL, method, headers, body and tags in final fields, plus a mutable
 * cacheSettings slot. newBuilder moves these values into a fresh RequestHolder so a changed
 * request can be built without touching this one. toString renders method, URL, any headers and
 * any tags in a single line.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpRequest {
    public CacheSettings cacheSettings;
    public final RequestUrl url;
    public final String method;
    public final HeaderList headers;
    public final RequestPayload body;
    public final Map tags;

    public HttpRequest(RequestUrl requestUrl, String str, HeaderList headerList, RequestPayload requestPayload, Map map) {
        this.url = requestUrl;
        this.method = str;
        this.headers = headerList;
        this.body = requestPayload;
        this.tags = map;
    }

    public final RequestHolder newBuilder() {
        Map mapLinkedHashMap;
        // The holder's fields carry other names: owner gets the URL, label the method, listeners
        // the body, target the header builder and state the tags.
        RequestHolder requestHolder = new RequestHolder(false);
        requestHolder.state = new LinkedHashMap();
        requestHolder.owner = this.url;
        requestHolder.label = this.method;
        requestHolder.listeners = this.body;
        Map map = this.tags;
        // Tags go into a new LinkedHashMap, so adding or removing tags on the builder does not
        // alter this request's map; an empty map just yields an empty one.
        if (map.isEmpty()) {
            mapLinkedHashMap = new LinkedHashMap();
        } else {
            mapLinkedHashMap = new LinkedHashMap(map);
        }
        requestHolder.state = mapLinkedHashMap;
        requestHolder.target = this.headers.toBuilder();
        return requestHolder;
    }

    public final String toString() {
        StringBuilder sbToString = new StringBuilder();
        sbToString.append("Request{method=");
        sbToString.append(this.method);
        sbToString.append(", url=");
        sbToString.append(this.url);
        HeaderList headerList = this.headers;
        // With no headers the headers section is left out entirely.
        if (headerList.size() != 0) {
            sbToString.append(", headers=[");
            Iterator iterator = headerList.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                Object next = iterator.next();
                int i2 = i + 1;
                // The counter guard calls throwIndexOverflow once the index wraps negative; throw
                // null is only reached if that call returns.
                if (i < 0) {
                    CollectionChecks.throwIndexOverflow();
                    throw null;
                }
                KeyValuePair pair = (KeyValuePair) next;
                String str = (String) pair.first;
                String str2 = (String) pair.second;
                // Every header but the first is preceded by a separator. Example: pairs (Accept,
                // text) and (X, 1) render as headers=[Accept:text, X:1].
                if (i > 0) {
                    sbToString.append(", ");
                }
                sbToString.append(str);
                sbToString.append(':');
                sbToString.append(str2);
                i = i2;
            }
            sbToString.append(']');
        }
        Map map = this.tags;
        // Tags are printed through the map's own toString and only when at least one tag is
        // present.
        if (!map.isEmpty()) {
            sbToString.append(", tags=");
            sbToString.append(map);
        }
        sbToString.append('}');
        return sbToString.toString();
    }
}
