/*
 * Turns the active network state into one of two fixed sentences, so callers compare text rather
 * than flags.
 */
package helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the current connection; AppDGController compares against the no-connection text.
 */
public class NetworkDGUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network, and one present but not connected, both give the same not-connected
        // text.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "Not connected to Internet";
        }
        return "Connected to Internet";
    }
}
