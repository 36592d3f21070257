/*
 * Checks that OpenChatActivity, opened from a message notification, writes the requested chat to
 * open_chat_request as the JID and thread joined by a tab. It then starts MainActivity in a new or
 * reset task and finishes without showing anything. A later request replaces the earlier file, and
 * an empty JID writes no file but still opens the app.
 */
package im.bridge.slint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File request = new File(app.getFilesDir(), "open_chat_request");

    private Activity open(String jid, String thread) {
        Intent i = new Intent(app, OpenChatActivity.class)
            .putExtra(OpenChatActivity.EXTRA_JID, jid)
            .putExtra(OpenChatActivity.EXTRA_THREAD, thread);
        Activity activity = Robolectric.buildActivity(OpenChatActivity.class, i).create().get();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // Masking with both flags lets the intent carry other flags too; only these two must be
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
            launched.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void writesTheLatestChatRequestAndOpensTheApp() throws Exception {
        // Opened first so the next request shows that the file is overwritten, not appended.
        open("old@example.org", "t0");
        Activity activity = open("alice@example.org", "t2");
        assertEquals("alice@example.org\tt2", Files.readString(request.toPath()));
        // Zero means no custom enter animation was set while the activity closed.
        assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void withoutJidWritesNothingButStillOpensTheApp() {
        open("", "t1");
        assertFalse(request.exists());
    }
}
