/*
 * Reports whether the device has an active, connected network. When getActiveNetworkInfo returns
 * null, for instance with no network at all, the result is false. It does not test whether the
 * internet is reachable.
 */
package com.talrator.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyPhoneInfo {

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
