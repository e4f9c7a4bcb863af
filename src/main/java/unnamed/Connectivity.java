/*
 * Asks the system connectivity service for the active network and reports whether that network is
 * connected.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivorio.dev711371.app906305.MivorioApplication;

/**
 * Whether the device has a network connection.
 */
public final class Connectivity {
    private Connectivity() {
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
