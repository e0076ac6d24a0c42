/*
 * Stand-in for the phone's Bluetooth host (android.bluetooth.BluetoothAdapter under Robolectric).
 * It is Robolectric's own BluetoothAdapter shadow with one change: getProfileProxy hands the proxy
 * to the listener later, on the main looper, as a phone does once the profile service is bound.
 * Robolectric calls the listener before getProfileProxy returns. Registered in
 * src/test/resources/robolectric.properties (shadows=).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean getProfileProxy(final Context context,
            final BluetoothProfile.ServiceListener listener, final int profile) {
        if (!hasActiveProfileProxy(profile)) {
            return super.getProfileProxy(context, listener, profile);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HostBluetoothAdapter.super.getProfileProxy(context, listener, profile);
            }
        });
        return true;
    }
}
