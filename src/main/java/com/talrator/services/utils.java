/*
 * Static helpers that read a manifest meta-data value and find the device's first non-loopback
 * IPv4 address; each one logs and returns null when it fails.
 */
package com.talrator.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talrator.common.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class utils {

    /**
     * Returns the application's meta-data value for the key as a String, or null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Meta-data is null when the manifest declares none, so the lookup is guarded instead
            // of throwing.
            Object value = metaData == null ? null : metaData.get(key);
            // Values that are not strings come back through String.valueOf, so an int 5 yields
            // "5".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MySDK_Common", "Failed to load meta-data " + key + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of the device's interfaces, or null.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in enumeration order, skipping loopback and
            // non-IPv4 entries, so the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface enumeration, is logged and falls through to
            // the null return.
            Log.e("MySDK_Common", "Failed to read the local IP address: " + e.getMessage());
        }
        return null;
    }
}
