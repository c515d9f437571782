// Stand-in for Google Play Services' ConnectionResult: the result codes the app switches on and the
// error code of a failed connection. The stand-in services always succeed and hand none to an
// OnConnectionFailedListener.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int INVALID_ACCOUNT = 5;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int CANCELED = 13;
	public static final int TIMEOUT = 14;
	public static final int INTERRUPTED = 15;
	public static final int API_UNAVAILABLE = 16;

	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}
}
