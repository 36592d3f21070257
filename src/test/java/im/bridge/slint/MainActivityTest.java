/*
 * Checks that the package's launch intent points to MainActivity and that setting up that activity
 * asks to start BridgeCoreService; Robolectric only records the start, so the intent is read back
 * from the shadow.
 */
package im.bridge.slint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherScreenStartsTheCoreService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, launch).setup();

        // The next intent recorded by the shadow is the service start that MainActivity requested
        // in onCreate.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BridgeCoreService.class.getName(), started.getComponent().getClassName());
    }
}
