// Stand-in for Play services' OAuth Scope.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) { }
}
