/*
 * Each getRadioInfo call queries the system again and returns a new object; TestEngine calls it
 * once per sample. The operator name is always filled. The connection type and generation are set
 * only for a connected WiFi or mobile network and otherwise stay Unknown.
 */
package com.jalralin.internal;

import static android.telephony.TelephonyManager.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the connection from ConnectivityManager and the mobile network from TelephonyManager.
 */
public class RadioController {
    private final Context context;

    public RadioController(Context context) {
        this.context = context;
    }

    public RadioInfo getRadioInfo() {
        // getActiveNetworkInfo returns null when there is no active network, which the check below
        // handles.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        RadioInfo info = new RadioInfo();
        // Read before the early return, so the operator name is present even with no connection.
        info.OperatorName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        info.ConnectionType = ConnectionType.Unknown;
        info.NetworkGeneration = "Unknown";
        if (network == null || !network.isConnected()) return info;
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            info.ConnectionType = ConnectionType.WiFi;
            info.NetworkGeneration = "WiFi";
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            info.ConnectionType = ConnectionType.Mobile;
            // Any subtype not listed, such as HSPA or a subtype newer than this list, counts as
            // 3G.
            info.NetworkGeneration = switch (network.getSubtype()) {
                case NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN, NETWORK_TYPE_GSM -> "2G";
                case NETWORK_TYPE_LTE, NETWORK_TYPE_IWLAN -> "4G";
                case NETWORK_TYPE_NR -> "5GSA";
                case NETWORK_TYPE_UNKNOWN -> "Unknown";
                default -> "3G";
            };
        }
        return info;
    }

    /**
     * Whether the device has telephony at all.
     */
    public boolean isRadioAccessAvailable() {
        // This checks only for the telephony feature, not whether a mobile network is connected.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
