/*
 * Static helpers with no shared state; both turn a missing value or a lookup error into the empty
 * string, so callers never see an exception from them.
 */
package com.mitetor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ChannelUtils {
    /**
     * A meta-data value of the application from its manifest, "" when it has none.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; toString turns a non-string value,
            // such as a number, into its text.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if this package's own name is not found.
            return "";
        }
    }

    /**
     * The device's first IPv4 address that is not a loopback one, "" when there is none.
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so
            // with several networks up the result is whichever comes first; IPv6 addresses are
            // skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // An enumeration failure is logged and ends in "" like an empty search.
            LogUtils.getInstance().info("ChannelUtils", "no address: " + e);
        }
        return "";
    }
}
