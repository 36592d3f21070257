/*
 * Runs a native core executable as a child process and reads its event stream over a local TCP
 * socket to drive notifications. onCreate enters foreground mode and starts two threads. The
 * supervisor launches the core, waits for it to exit and relaunches it after a backoff delay. The
 * listener connects to the core's port, authenticates with a token read from a file, and passes
 * each received line to handleFrame. Status frames update the ongoing status notification,
 * call-state frames switch the microphone foreground type and show or cancel the incoming-call
 * notification, and message frames become chat notifications. The running flag, the current
 * process and waitLock are shared between the service callbacks and both threads.
 */
package im.bridge.slint;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps the Bridge core (libbridged.so subprocess) running in the background, listens to its
 * event stream and posts status, message and call notifications.
 */
public class BridgeCoreService extends Service {

    /**
     * Channel IDs registered in createChannels: status uses minimum importance, while messages and
     * calls use high importance.
     */
    private static final String CH_STATUS   = "bridge_core";
    private static final String CH_MESSAGES = "bridge_messages";
    private static final String CH_CALLS    = "bridge_calls";
    private static final int STATUS_ID      = 1;
    /**
     * Fixed ID, so any later non-incoming call state can cancel the call notification. Message
     * notifications use IDs from 1000 to 66535, which never collide with this ID or STATUS_ID.
     */
    private static final int CALL_NOTIF_ID  = 77;
    /**
     * Passed to the core as --port and used by the listener to connect to 127.0.0.1.
     */
    static final int API_PORT = 5233;
    /**
     * Handled in onStartCommand to kill the core and relaunch it after 150 ms instead of the crash
     * backoff.
     */
    public static final String ACTION_RESTART = "im.bridge.slint.RESTART_CORE";

    /**
     * Cleared only in onDestroy; both worker loops test it to decide whether to exit.
     */
    private volatile boolean running;
    /**
     * The live core process, or null between launches; it is written by the supervisor thread and
     * read from the main thread in onStartCommand and onDestroy.
     */
    private volatile Process daemon;
    private Thread supervisor;
    private Thread listener;
    /**
     * Set by a restart request and cleared by the supervisor at the start of each launch; while
     * set, the supervisor uses the short delay and skips the wait.
     */
    private volatile boolean restartRequested;
    /**
     * Monitor for the supervisor's timed backoff wait; notifyAll on it ends the wait early.
     */
    private final Object waitLock = new Object();

    /**
     * Lower-cased JID from the session file, re-read before each launch; messages whose sender
     * matches it raise no notification.
     */
    private String ownJid = "";
    // True while this service is in microphone foreground mode (call preparing/active).
    private boolean callMicActive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        Notification n = statusNotification("Подключение…");
        // On API 34 and later the remote-messaging type is passed explicitly to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(STATUS_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(STATUS_ID, n);
        }
        // Must be set before the threads start, because both loops exit at once while it is false.
        running = true;
        supervisor = new Thread(this::superviseDaemon, "bridge-core-supervisor");
        supervisor.start();
        listener = new Thread(this::listenEvents, "bridge-core-events");
        listener.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RESTART.equals(intent.getAction())) {
            // Set before the kill so the supervisor, returning from waitFor, picks the 150 ms
            // delay and skips the wait.
            restartRequested = true;
            Process p = daemon;
            if (p != null) p.destroyForcibly();
            // Wakes the supervisor if it is already sleeping in its backoff wait rather than
            // blocked in waitFor.
            synchronized (waitLock) { waitLock.notifyAll(); }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Cleared before the notify and the kill, so the woken supervisor returns instead of
        // relaunching the core.
        running = false;
        synchronized (waitLock) { waitLock.notifyAll(); }
        Process p = daemon;
        if (p != null) p.destroyForcibly();
        // The interrupt breaks the supervisor out of waitFor or wait, and the listener out of its
        // 2 s sleep.
        if (supervisor != null) supervisor.interrupt();
        if (listener != null) listener.interrupt();
        super.onDestroy();
    }

    // ── Core process supervision ─────────────────────────────────────────────

    private void superviseDaemon() {
        File base = getFilesDir();
        File session = new File(base, "bridge_session.cfg");
        File log = new File(base, "core.log");
        String binary = getApplicationInfo().nativeLibraryDir + "/libbridged.so";
        // Backoff in milliseconds, kept across iterations so consecutive crashes keep doubling it.
        long delay = 1000;
        while (running) {
            // Cleared before each launch, so only a request made during this run affects the delay
            // chosen below.
            restartRequested = false;
            ownJid = readOwnJid(session);
            long startedAt = System.currentTimeMillis();
            int exitCode = -1;
            try {
                // Core output is appended to core.log, which is deleted once it exceeds 512 KiB
                // (524288 bytes) so that a fresh log starts.
                if (log.length() > 524288) log.delete();
                ProcessBuilder pb = new ProcessBuilder(binary,
                    "--port", String.valueOf(API_PORT),
                    "--unix-socket", "none",
                    "--session-file", session.getAbsolutePath(),
                    "--token-file", new File(base, "api_token").getAbsolutePath());
                pb.environment().put("HOME", base.getAbsolutePath());
                // stderr is merged into stdout, so both streams land in core.log.
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                daemon = pb.start();
                // Blocks this thread for the core's lifetime. If the launch throws, exitCode stays
                // -1.
                exitCode = daemon.waitFor();
            } catch (InterruptedException ie) {
                // An interrupt stops the loop, and the core launched meanwhile, only when the
                // service is stopping; otherwise it relaunches.
                if (!running) { daemon.destroyForcibly(); return; }
            } catch (Exception e) {
                // A launch failure is shown in the status notification and then handled like a
                // crash, because exitCode is still -1.
                updateStatus("Ошибка запуска ядра: " + e.getMessage());
            }
            daemon = null;
            if (!running) return;
            // A requested restart or a clean exit relaunches after 150 ms. A crash within 60 s
            // doubles the delay up to 15 s, for example 1000→2000→4000→8000→15000, and after a 150
            // ms restart a quick crash gives 300. A core that ran longer than 60 s resets the
            // delay to 1000.
            if (restartRequested) {
                delay = 150;
            } else if (exitCode == 0) {
                delay = 150; // штатное завершение не считаем аварией
            } else {
                // Авария: экспоненциальная задержка, сбрасывается после долгой работы ядра.
                if (System.currentTimeMillis() - startedAt > 60000) delay = 1000;
                else delay = Math.min(delay * 2, 15000);
            }
            synchronized (waitLock) {
                // The flag is re-checked under the lock, so a restart request arriving after the
                // delay was chosen skips the wait entirely.
                if (!restartRequested && running) {
                    try { waitLock.wait(delay); }
                    catch (InterruptedException ie) { if (!running) return; }
                }
            }
        }
    }

    /**
     * Returns the first line of api_token, trimmed, or an empty string if the file is missing,
     * empty or unreadable. The listener treats an empty result as "core not ready".
     */
    private String readToken() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream(new File(getFilesDir(), "api_token")),
                StandardCharsets.UTF_8))) {
            String line = r.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) { return ""; }
    }

    /**
     * Returns the text after the first line starting with JID=, trimmed and lower-cased; for
     * example "JID=User@Host " gives "user@host". Returns an empty string if no such line exists
     * or the file cannot be read.
     */
    private static String readOwnJid(File sessionFile) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream(sessionFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("JID=")) return line.substring(4).trim().toLowerCase();
            }
        } catch (Exception ignored) {}
        return "";
    }

    // ── Event stream ─────────────────────────────────────────────────────────

    private void listenEvents() {
        // Connection refusal while the core is starting, a missing token and any read error all
        // fall into the catch, and the loop retries.
        while (running) {
            try (java.net.Socket sock = new java.net.Socket()) {
                // A 2 s connect timeout keeps a hung connect from stalling the loop.
                sock.connect(new java.net.InetSocketAddress("127.0.0.1", API_PORT), 2000);
                String token = readToken();
                // Throwing here reuses the same catch-and-retry path as a failed connection.
                if (token.isEmpty()) throw new IllegalStateException("нет токена API");
                // The first line sent on the socket must be the auth frame carrying the token.
                sock.getOutputStream().write(
                    ("{\"action\":\"auth\",\"token\":\"" + token + "\"}\n").getBytes(StandardCharsets.UTF_8));
                BufferedReader r = new BufferedReader(new InputStreamReader(
                    sock.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // The core sends one JSON object per line. A null from readLine means the core
                // closed the stream, and the outer loop reconnects.
                while (running && (line = r.readLine()) != null) {
                    handleFrame(line);
                }
            } catch (Exception e) { /* ядро ещё не запущено или перезапускается */ }
            // This sleep also runs after a normal disconnect, so reconnects are paced at 2 s; an
            // interrupt here ends the listener thread.
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    private void handleFrame(String line) {
        JSONObject o;
        // Lines that do not parse as a JSON object are dropped silently.
        try { o = new JSONObject(line); } catch (Exception e) { return; }
        String type = o.optString("type");
        if ("status".equals(type)) {
            String st = o.optString("status");
            // ONLINE and CONNECTED match in any case, while the other status checks are
            // case-sensitive.
            if ("ONLINE".equalsIgnoreCase(st) || "CONNECTED".equalsIgnoreCase(st)) {
                updateStatus("На связи • XMPP");
            } else if ("NO_PASSWORD".equals(st)) {
                updateStatus("Нет пароля XMPP — войдите в приложении");
            } else if (st.startsWith("ERROR")) {
                // Ошибка авторизации — просим проверить пароль; прочие ошибки — ядро повторит подключение.
                updateStatus(st.contains("авторизац")
                    ? "Нет входа в XMPP: проверьте пароль"
                    : "Нет связи с XMPP, повтор…");
            } else if (!st.isEmpty()) {
                // Any other non-empty status is shown verbatim; an empty or missing status leaves
                // the notification unchanged.
                updateStatus("XMPP: " + st);
            }
        } else if ("call_state".equals(type)) {
            handleCallState(o);
        } else if ("message".equals(type)) {
            String body = o.optString("body", "");
            // The sender is taken from bareFrom, falling back to from.
            String from = o.optString("bareFrom", o.optString("from", ""));
            String thread = o.optString("thread_id", "");
            // Empty bodies and edits are skipped. isNull is true for an absent or null replace_id,
            // so only a real replace_id value blocks the message.
            if (body.isEmpty() || !o.isNull("replace_id")) return;
            // Служебные кадры синхронизации не показываем как письма.
            if (body.startsWith("__bridge_sync_v1__") || "__bridge_xmpp_sync__".equals(thread)) return;
            String t = body.trim();
            // A leading hourglass or trailing cursor marks a message that is still being written.
            if (t.startsWith("⏳") || t.endsWith("▍")) return; // незавершённое сообщение
            // ownJid is lower-cased, so the sender is lower-cased too before comparing. While
            // ownJid is empty, only an empty sender matches.
            if (from.toLowerCase().equals(ownJid)) return;
            if (o.optBoolean("outgoing", false)) return;
            // UI открыт — уведомление не нужно.
            if (isUiInForeground()) return;
            // The trimmed body is passed on, and sanitizeNotificationBody strips encrypted-media
            // links from it.
            notifyMessage(from, t, thread);
        }
    }

    /**
     * Показывает / убирает уведомление о входящем звонке и переключает тип foreground-сервиса
     * на microphone на время звонка (нужен для захвата звука в фоне).
     */
    private void handleCallState(JSONObject o) {
        String state = o.optString("state");
        String bareFrom = o.optString("peer");

        // Перключить тип foreground-сервиса на microphone для активного/подготовительного звонка.
        boolean needsMic = "preparing".equals(state) || "calling".equals(state)
            || "connecting".equals(state) || "connected".equals(state);
        // callMicActive makes each switch happen once: repeated preparing, calling, connecting or
        // connected frames do not call startForeground again, and only "ended" drops the
        // microphone type.
        if (needsMic && !callMicActive) {
            setMicForeground(true);
        } else if ("ended".equals(state) && callMicActive) {
            setMicForeground(false);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // "incoming" posts the call notification. Every other state cancels it, including the
        // states that enable the microphone.
        switch (state) {
            case "incoming": {
                // The screen is woken even when the UI is already in the foreground.
                wakeUpScreenForCall();
                // Если UI не на переднем плане — уведомление; при заблокированном экране
                // FullScreenIntent открывает экран звонка.
                if (!isUiInForeground()) {
                    // The display name is the part before @, so peer "user@host" shows as "user";
                    // a peer without @ is shown whole.
                    String name = bareFrom.contains("@")
                        ? bareFrom.substring(0, bareFrom.indexOf('@')) : bareFrom;
                    // Both a tap and the full-screen launch go through OpenChatActivity, with an
                    // empty thread.
                    PendingIntent openIntent = openChatIntent(bareFrom, "");
                    nm.notify(CALL_NOTIF_ID, new Notification.Builder(this, CH_CALLS)
                        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                        .setContentTitle("\uD83D\uDCDE Входящий звонок")
                        .setContentText(name)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setContentIntent(openIntent)
                        .setFullScreenIntent(openIntent, true)  // разблокировка + экран звонка
                        .build());
                }
                break;
            }
            default:
                if (!"incoming".equals(state)) {
                    nm.cancel(CALL_NOTIF_ID);
                }
        }
    }

    /** Будит экран при входящем звонке. */
    private void wakeUpScreenForCall() {
        try {
            android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // The wake lock is not released explicitly. The timeout in acquire releases it
                // after 20 s, and ON_AFTER_RELEASE then keeps the screen on a little longer.
                pm.newWakeLock(
                    android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | android.os.PowerManager.ON_AFTER_RELEASE,
                    "im.bridge.slint:call_incoming"
                ).acquire(20_000);
            }
        } catch (Exception ignored) {}
    }

    /** Переключает тип foreground-сервиса между REMOTE_MESSAGING и +MICROPHONE. */
    private void setMicForeground(boolean on) {
        // The flag changes even if startForeground throws, because the exception is swallowed
        // below.
        callMicActive = on;
        Notification n = statusNotification(on ? "Идёт звонок" : "На связи");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On API 34 and later the microphone type is added to remote messaging. On API
                // 30–33 only the microphone type is passed during a call, and 0 afterwards. Below
                // API 30 neither the type nor the notification changes here.
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                         | (on ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                startForeground(STATUS_ID, n, type);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(STATUS_ID, n,
                    on ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Looks up the process whose name equals the package name and reports whether its importance
     * is IMPORTANCE_FOREGROUND. Returns false if the process list is unavailable or the process is
     * not listed.
     */
    private boolean isUiInForeground() {
        android.app.ActivityManager am =
            (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs =
            am != null ? am.getRunningAppProcesses() : null;
        if (procs == null) return false;
        for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
            if (getPackageName().equals(p.processName)) {
                return p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    // ── Notifications ────────────────────────────────────────────────────────

    private void createChannels() {
        // Runs on every onCreate. Re-creating a channel with an existing ID keeps any importance
        // the user has since changed.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel(CH_STATUS,
            "Фоновая связь", NotificationManager.IMPORTANCE_MIN);
        status.setShowBadge(false);
        nm.createNotificationChannel(status);
        NotificationChannel msgs = new NotificationChannel(CH_MESSAGES,
            "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        msgs.enableVibration(true);
        nm.createNotificationChannel(msgs);
        NotificationChannel calls = new NotificationChannel(CH_CALLS,
            "Звонки", NotificationManager.IMPORTANCE_HIGH);
        // Public lockscreen visibility shows the full call notification on the lock screen.
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.enableVibration(true);
        nm.createNotificationChannel(calls);
    }

    /** Открывает приложение по тапу на статусное уведомление. */
    private PendingIntent openAppIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // An empty intent is used when the package has no launch intent.
        if (launch == null) launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every status notification share and
        // refresh a single PendingIntent.
        return PendingIntent.getActivity(this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Открывает нужный чат из уведомления через {@link OpenChatActivity}: активность пишет
     * JID в файл-запрос и поднимает основной экран.
     */
    private PendingIntent openChatIntent(String jid, String thread) {
        Intent i = new Intent(this, OpenChatActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(OpenChatActivity.EXTRA_JID, jid);
        i.putExtra(OpenChatActivity.EXTRA_THREAD, thread);
        // Extras do not distinguish PendingIntents, so a request code derived from the
        // "jid#thread" hash gives each chat its own PendingIntent. Without it, FLAG_UPDATE_CURRENT
        // would overwrite another chat's extras.
        return PendingIntent.getActivity(this, (jid + "#" + thread).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Убирает ссылки aesgcm:// из текста уведомления. Зашифрованные вложения без текста
     * показываем короткой меткой.
     */
    private static String sanitizeNotificationBody(String raw) {
        if (raw == null) return "";
        String text = raw.trim();
        if (!text.contains("aesgcm://")) return text;

        String lower = text.toLowerCase();
        // The media kind is inferred from file extensions anywhere in the text, ignoring case, or
        // from the voice-message caption. When several kinds match, audio beats video and video
        // beats image.
        boolean audio = lower.contains(".m4a") || lower.contains(".ogg")
            || lower.contains(".opus") || lower.contains(".aac")
            || lower.contains(".wav") || lower.contains(".mp3")
            || text.contains("Голосовое сообщение");
        boolean video = lower.contains(".mp4") || lower.contains(".mov")
            || lower.contains(".webm") || lower.contains(".mkv");
        boolean image = lower.contains(".jpg") || lower.contains(".jpeg")
            || lower.contains(".png") || lower.contains(".webp")
            || lower.contains(".gif") || lower.contains(".heic");

        StringBuilder visible = new StringBuilder();
        String[] words = text.split("\\s+");
        for (String word : words) {
            String token = word.trim();
            if (token.isEmpty() || token.startsWith("aesgcm://")) continue;
            if (visible.length() > 0) visible.append(" ");
            visible.append(token);
        }
        String cleaned = visible.toString().trim();
        // Any remaining text takes precedence over the media label.
        if (!cleaned.isEmpty()) return cleaned;
        if (audio) return "🎤 Голосовое сообщение";
        if (video) return "📹 Видеозапись";
        if (image) return "📷 Фотография";
        return "📎 Зашифрованный медиафайл";
    }

    /** Уведомление о входящем сообщении. */
    private void notifyMessage(String from, String body, String thread) {
        String text = sanitizeNotificationBody(body);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The title is the part before @. For a sender without @, it is the first 16 characters
        // plus an ellipsis when the sender is longer than that.
        String title = from.contains("@") ? from.substring(0, from.indexOf('@'))
            : (from.length() > 16 ? from.substring(0, 16) + "…" : from);
        // The body is capped at 300 characters after sanitizing.
        if (text.length() > 300) text = text.substring(0, 300) + "…";
        Notification n = new Notification.Builder(this, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openChatIntent(from, thread))
            .build();
        // The ID is the low 16 bits of the sender's hash plus 1000, so one notification is kept
        // per sender and each new message replaces the previous one.
        nm.notify((from.hashCode() & 0xFFFF) + 1000, n);
    }

    /**
     * Used both for startForeground and by updateStatus. Reposting under STATUS_ID replaces the
     * foreground notification's text in place.
     */
    private Notification statusNotification(String text) {
        return new Notification.Builder(this, CH_STATUS)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Bridge")
            .setContentText(text)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent())
            .build();
    }

    private void updateStatus(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(STATUS_ID, statusNotification(text));
    }
}
