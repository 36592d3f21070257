/*
 * Runs BridgeCoreService under Robolectric the way a phone would: each test installs the core from
 * the stubs folder, marks the process cached as if the user had left, and launches through
 * MainActivity. After each test it destroys the service and waits until no core process is left. A
 * test client authenticated with the api_token file writes JSON frames to the core's API port, and
 * the tests check the notifications and foreground types the service sets in response. The service
 * reacts asynchronously, so each check polls with awaitTrue for up to 20 seconds instead of
 * asserting at once.
 */
package im.bridge.slint;

import static im.bridge.slint.BridgeStart.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The service as the app starts it, with the stand-in core in stubs/ and a client that plays the network. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCoreServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    /**
     * Notifications are looked up by id: 1 is the status, 77 the incoming call, and 1000 or more a
     * message from one sender.
     */
    private final ShadowNotificationManager notifications =
        shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Null before a launch, or after a test has already destroyed the service itself.
     */
    private ServiceController<BridgeCoreService> controller;
    private BridgeCoreService service;
    /**
     * Set only by connect(), so send() can be used only after connect().
     */
    private PrintWriter network;

    @Before
    public void installAndLeaveTheApp() {
        BridgeStart.install(app);
        // A cached process counts as a backgrounded app; messageFramesNotifyPerSender shows that a
        // foreground process gets no message notifications.
        BridgeStart.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    @After
    public void stop() throws Exception {
        // Tests that destroy the service themselves null the controller so it is not destroyed
        // twice.
        if (controller != null) controller.destroy();
        // Each test must end with no core process running, so the next test finds the API port
        // free.
        awaitTrue("no core outlives the service", () -> cores().count() == 0);
    }

    private void startApp() {
        controller = BridgeStart.launch(app);
        service = controller.get();
    }

    /** Starts the app and connects the network once the service is connected to the core. */
    private void connect() throws Exception {
        startApp();
        network = BridgeStart.network(app);
        // BridgeStart.network waits for the first authentication, which is the service's own
        // connection; the second one is this client.
        awaitTrue("network connected", () -> count(coreLog(), "client authenticated") == 2);
    }

    /** Sends a frame and a status frame after it, then waits until the service has read both. */
    private void send(String frame) throws InterruptedException {
        // nanoTime makes each mark differ from the one before, so an older status text cannot
        // satisfy the wait.
        String mark = "M" + System.nanoTime();
        network.println(frame);
        network.println("{\"type\":\"status\",\"status\":\"" + mark + "\"}");
        // The mark is sent after the frame on the same connection, so once the status shows it,
        // the frame before it has been handled too. An unknown status is shown as "XMPP: " plus
        // its raw value, which is what this waits for.
        awaitTrue(mark, () -> ("XMPP: " + mark).equals(statusText()));
    }

    private String read(String name) { return BridgeStart.read(app, name); }

    private String coreLog() { return read("core.log"); }

    /**
     * The limit -1 keeps trailing empty pieces: "listening…listening" split on "listening" gives
     * ["", "…", ""], so 3 - 1 = 2; without it the last "" is dropped and the result is 1. The part
     * is a regex, so it must contain no special characters.
     */
    private static int count(String text, String part) { return text.split(part, -1).length - 1; }

    private static String text(Notification n) {
        // Null when no notification has that id, so the status and message checks can assert null
        // instead of throwing.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    private String statusText() { return text(notifications.getNotification(1)); }

    private Notification message(String from) {
        // Expected id of a sender's notification: the low 16 bits of the address's hashCode plus
        // 1000, which gives 1000 to 66535 and stays clear of ids 1 and 77.
        return notifications.getNotification((from.hashCode() & 0xFFFF) + 1000);
    }

    private static Stream<ProcessHandle> cores() {
        // The core runs as a real child process of the test JVM, so it is found among the
        // operating system's processes by its command line.
        return ProcessHandle.allProcesses()
            .filter(p -> p.info().commandLine().orElse("").contains("libbridged.so --port"));
    }

    private static boolean coreListening() {
        // The connection succeeds only while something listens on API_PORT on the loopback
        // address.
        try (Socket ignored = new Socket("127.0.0.1", BridgeCoreService.API_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Intent intentOf(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void startsInTheForegroundAndRunsTheCore() throws Exception {
        // A core.log above 512 KiB is reset at launch.
        char[] big = new char[600 * 1024];
        // 600 KiB of NUL characters; the later startsWith check on core.log passes only if the
        // file was reset rather than appended to.
        Files.writeString(new File(files, "core.log").toPath(), new String(big));
        startApp();

        assertEquals("Подключение…", statusText());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.getForegroundServiceType());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // The message and call tests below check that their notifications use the bridge_messages
        // and bridge_calls channels.
        assertEquals(3, notifications.getNotificationChannels().size());
        // The token is written fresh at each core launch; after trimming it must be 32 characters.
        awaitTrue("token written", () -> read("api_token").trim().length() == 32);
        awaitTrue("core listening", () -> coreLog().startsWith("bridged stand-in: listening on 127.0.0.1:5233"));

        controller.destroy();
        controller = null;
        awaitTrue("core stopped", () -> cores().count() == 0);
        // With no native library folder the core binary cannot be found, so the second launch must
        // show the launch error text.
        app.getApplicationInfo().nativeLibraryDir = null;
        startApp();
        awaitTrue("launch error", () -> statusText().startsWith("Ошибка запуска ядра: "));
    }

    @Test
    public void statusNotificationOpensTheApp() {
        startApp();
        Intent open = intentOf(shadowOf(service).getLastForegroundNotification().contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void restartRelaunchesTheCoreAndDestroyStopsIt() throws Exception {
        startApp();
        awaitTrue("first start", () -> count(coreLog(), "listening") == 1);
        String firstToken = read("api_token");

        // Start id 2, since BridgeStart.launch used 1.
        service.onStartCommand(new Intent(BridgeCoreService.ACTION_RESTART), 0, 2);
        awaitTrue("restarted", () -> count(coreLog(), "listening") == 2);
        // A restart must issue a new token, not reuse the old one.
        assertNotEquals(firstToken, read("api_token"));

        // A core that dies on its own is relaunched too.
        cores().forEach(ProcessHandle::destroyForcibly);
        // The third "listening" line shows that the service started the core again after the
        // crash.
        awaitTrue("relaunched after a crash", () -> count(coreLog(), "listening") == 3);

        controller.destroy();
        controller = null;
        // Once the service is destroyed, nothing may still accept connections on the API port.
        awaitTrue("port free", () -> !coreListening());
    }

    @Test
    public void statusFramesSetTheStatusText() throws Exception {
        connect();
        // Each pair is a status value and the expected status text. "online" and "CONNECTED" map
        // to the same text, yet lowercase "no_password" falls through to the raw "XMPP: " form, so
        // matching depends on the value.
        String[][] cases = {
            {"online", "На связи • XMPP"},
            {"CONNECTED", "На связи • XMPP"},
            {"NO_PASSWORD", "Нет пароля XMPP — войдите в приложении"},
            {"ERROR: ошибка авторизации", "Нет входа в XMPP: проверьте пароль"},
            {"ERROR: timeout", "Нет связи с XMPP, повтор…"},
            {"no_password", "XMPP: no_password"},
        };
        for (String[] c : cases) {
            network.println("{\"type\":\"status\",\"status\":\"" + c[0] + "\"}");
            awaitTrue(c[0], () -> c[1].equals(statusText()));
        }
    }

    @Test
    public void messageFramesNotifyPerSender() throws Exception {
        Files.writeString(new File(files, "bridge_session.cfg").toPath(), "SERVER=x\nJID=Me@Example.org\n");
        connect();

        send("{\"type\":\"message\",\"from\":\"alice@example.org/phone\",\"bareFrom\":\"alice@example.org\","
            + "\"thread_id\":\"t1\",\"body\":\" hi aesgcm://h/f.jpg there \"}");
        // Looked up by the bare address, so the resource "/phone" must not change the notification
        // id.
        Notification n = message("alice@example.org");
        assertEquals("bridge_messages", n.getChannelId());
        assertEquals("alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi there", text(n));
        Intent open = intentOf(n.contentIntent);
        assertEquals(OpenChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alice@example.org", open.getStringExtra(OpenChatActivity.EXTRA_JID));
        assertEquals("t1", open.getStringExtra(OpenChatActivity.EXTRA_THREAD));

        send("{\"type\":\"message\",\"from\":\"bob@example.org\",\"body\":\"aesgcm://h/v.ogg\"}");
        // A body that is only an .ogg link is shown as a voice message.
        assertEquals("🎤 Голосовое сообщение", text(message("bob@example.org")));
        send("{\"type\":\"message\",\"from\":\"dan@example.org\",\"body\":\"look\\naesgcm://h/f.png\"}");
        // A link on its own line is dropped together with the line break, leaving "look".
        assertEquals("look", text(message("dan@example.org")));

        // Each frame below must not notify: an edit (replace_id), the account's own address, an
        // outgoing message, a sync body, a body ending in the typing cursor, and finally any
        // message while the app is in the foreground.
        send("{\"type\":\"message\",\"from\":\"c1@x\",\"body\":\"edit\",\"replace_id\":\"m1\"}");
        send("{\"type\":\"message\",\"from\":\"ME@example.org\",\"body\":\"own\"}");
        send("{\"type\":\"message\",\"from\":\"c2@x\",\"body\":\"sent\",\"outgoing\":true}");
        send("{\"type\":\"message\",\"from\":\"c3@x\",\"body\":\"__bridge_sync_v1__{}\"}");
        send("{\"type\":\"message\",\"from\":\"c4@x\",\"body\":\"typing ▍\"}");
        BridgeStart.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        send("{\"type\":\"message\",\"from\":\"c5@x\",\"body\":\"seen in the app\"}");
        for (String from : new String[] {"c1@x", "me@example.org", "c2@x", "c3@x", "c4@x", "c5@x"}) {
            assertNull(from, message(from));
        }
    }

    @Test
    public void callFramesShowTheCallAndSwitchTheMicrophone() throws Exception {
        connect();
        int messaging = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        int mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

        send("{\"type\":\"call_state\",\"state\":\"incoming\",\"peer\":\"bob@example.org\"}");
        // An incoming call is shown under id 77 with the caller's local part as text, a
        // full-screen intent and a wake lock.
        Notification call = notifications.getNotification(77);
        assertEquals("bridge_calls", call.getChannelId());
        assertEquals("bob", text(call));
        assertNotNull(call.fullScreenIntent);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        send("{\"type\":\"call_state\",\"state\":\"connected\",\"peer\":\"bob@example.org\"}");
        // While a call is connected the service adds the microphone type to messaging, and the
        // ringing notification is removed.
        assertEquals(messaging | mic, service.getForegroundServiceType());
        assertNull(notifications.getNotification(77));

        send("{\"type\":\"call_state\",\"state\":\"incoming\",\"peer\":\"bob@example.org\"}");
        send("{\"type\":\"call_state\",\"state\":\"ended\",\"peer\":\"bob@example.org\"}");
        // Ending a call that was only ringing drops the microphone type again and removes the call
        // notification.
        assertEquals(messaging, service.getForegroundServiceType());
        assertNull(notifications.getNotification(77));
    }
}
