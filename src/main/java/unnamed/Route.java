/*
 * Value object for one connection path: target address, proxy and resolved socket address,
 * compared by all three and printed by socket address only.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    public final Proxy proxy;
    public final Address address;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        // Only the socket address is checked for null here; address and proxy are stored as given.
        if (socketAddress == null) {
            throw new NullPointerException();
        }
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if ((obj instanceof Route) && ((Route) obj).address.equals(this.address) && ((Route) obj).proxy.equals(this.proxy) && CharUtils.areEqual(((Route) obj).socketAddress, this.socketAddress)) {
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Uses the usual 17 and 31 scheme, since 527 is 17 * 31: the result is ((17 * 31 +
        // address) * 31 + proxy) * 31 + socketAddress, all wrapping on overflow.
        int iHashCode = (this.address.hashCode() + 527) * 31;
        int iHashCode2 = (this.proxy.hashCode() + iHashCode) * 31;
        return this.socketAddress.hashCode() + iHashCode2;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Route{" + this.socketAddress + "}";
    }
}
