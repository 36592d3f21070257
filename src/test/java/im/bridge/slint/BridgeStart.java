package im.bridge.slint;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): runs the app under Robolectric, its host here, with the stand-in core of
 * stubs/. It does only the host's part, plays the XMPP network with the lines of the file that
 * -Dframes names, and prints the notifications shown and files/core.log. The plain test command
 * leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeStart {

    /** The installer's part: the app's native library folder is stubs/. */
    static void install(Application app) {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    }

    /** The launcher's part: launches the app and creates the service that the launch asked for. */
    static ServiceController<BridgeCoreService> launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        return Robolectric.buildService(BridgeCoreService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Gives the app's process this importance, as Android does when the user leaves the app. */
    static void setImportance(Application app, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    /** Connects to the core as an authenticated client once the service is connected. */
    static PrintWriter network(Application app) throws Exception {
        awaitTrue("service connected", () -> read(app, "core.log").contains("client authenticated"));
        Socket socket = new Socket("127.0.0.1", BridgeCoreService.API_PORT);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        out.println("{\"action\":\"auth\",\"token\":\"" + read(app, "api_token").trim() + "\"}");
        return out;
    }

    static String read(Application app, String name) {
        try {
            return Files.readString(new File(app.getFilesDir(), name).toPath());
        } catch (IOException e) {
            return "";
        }
    }

    static void awaitTrue(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        ServiceController<BridgeCoreService> service = launch(app);
        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        try (PrintWriter network = network(app)) {
            for (String frame : Files.readAllLines(Path.of(System.getProperty("frames")))) {
                network.println(frame);
            }
            Thread.sleep(2000);
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println(n.getChannelId() + " | " + n.extras.getString(Notification.EXTRA_TITLE)
                + " | " + n.extras.getString(Notification.EXTRA_TEXT) + " | tap: "
                + tap.getComponent().getShortClassName() + " " + tap.getStringExtra(OpenChatActivity.EXTRA_JID));
        }
        System.out.println("foreground service type: 0x"
            + Integer.toHexString(service.get().getForegroundServiceType()));
        service.destroy();
        System.out.print(read(app, "core.log"));
    }
}
