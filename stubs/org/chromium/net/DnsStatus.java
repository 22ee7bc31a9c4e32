package org.chromium.net;

// Stand-in for Cronet's DnsStatus (org.chromium.net, served only as an AAR): the DNS setup of a network.
import java.net.InetAddress;
import java.util.List;

public final class DnsStatus {
    public final List<InetAddress> dnsServers;
    public final boolean privateDnsActive;
    public final String privateDnsServerName;
    public final List<String> searchDomainSuffixes;

    public DnsStatus(List<InetAddress> dnsServers, boolean privateDnsActive, String privateDnsServerName, String searchDomains) {
        this.dnsServers = dnsServers;
        this.privateDnsActive = privateDnsActive;
        this.privateDnsServerName = privateDnsServerName;
        this.searchDomainSuffixes = searchDomains == null ? java.util.Collections.<String>emptyList() : java.util.Arrays.asList(searchDomains.split(","));
    }
}
