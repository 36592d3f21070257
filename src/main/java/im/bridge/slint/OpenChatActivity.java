/*
 * Trampoline activity started from message and call notifications. It records the chosen chat for
 * the main screen to pick up, launches the app's entry activity and finishes at once.
 */
package im.bridge.slint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Сохраняет выбранный в уведомлении чат в файл open_chat_request во внутреннем хранилище
 * (JID и thread через табуляцию) и поднимает основной экран приложения.
 */
public class OpenChatActivity extends Activity {

    public static final String EXTRA_JID = "im.bridge.slint.JID";
    public static final String EXTRA_THREAD = "im.bridge.slint.THREAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String jid = in != null ? in.getStringExtra(EXTRA_JID) : null;
        String thread = in != null ? in.getStringExtra(EXTRA_THREAD) : null;
        // Without a JID no file is written, but the main screen is still launched.
        if (jid != null && !jid.isEmpty()) {
            // The file is overwritten rather than appended, so only the latest tap is kept; a null
            // thread is written as empty.
            String raw = jid + "\t" + (thread == null ? "" : thread);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(
                    new java.io.File(getFilesDir(), "open_chat_request"))) {
                fos.write(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
        // Zero animations keep the pass through this activity from being visible.
        overridePendingTransition(0, 0);
    }
}
