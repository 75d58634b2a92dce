/*
 * Before the application's own start-up runs, marks the active network as validated in
 * Robolectric's ConnectivityManager shadow. Everything that super.onCreate starts then sees a
 * validated network.
 */
package com.appyet.context;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Robolectric runs the app as this class (its Test-prefix rule) on a device whose network is validated, as on a phone
 * online: ExoPlayer's DownloadManager waits for that, and Robolectric's default network is connected but not validated.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Must stay last: the capability has to be in place before ApplicationContext.onCreate
        // starts anything that reads it.
        super.onCreate();
    }
}
