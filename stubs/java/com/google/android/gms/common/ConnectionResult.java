// Stand-in for Google's com.google.android.gms.common.ConnectionResult, for this project's tests
// and start example: the answers GoogleApiAvailability gives.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
