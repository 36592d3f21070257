/*
 * Asks for the notification permission on Android 13 and later, then starts BridgeCoreService as a
 * foreground service whenever this screen is created.
 */
package im.bridge.slint;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/** Launcher screen: keeps the Bridge core running by starting {@link BridgeCoreService}. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The answer arrives later and is not read here, so the service starts without waiting
            // for the user.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        startForegroundService(new Intent(this, BridgeCoreService.class));
    }
}
