/*
 * Checks three app paths under Robolectric against the stub server from AppTestSupport: opening a
 * push notification, reporting the push registration id, and recording an uncaught exception. The
 * push tests read the id the server stored straight out of its private account map by reflection
 * and compare it with the id the push library reports, polling with waitFor because the send
 * finishes asynchronously. The crash test replaces the process-wide default uncaught exception
 * handler, so the @After method puts the captured one back before the next test.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talvitec.jobpannelcside.util.Util;
import com.testin.agent.a.d;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

/**
 * A push opened from the notification bar, the push registration id, and the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    /**
     * JUnit 4 builds a new instance for each test method, so this holds the handler that was in
     * force when that test began.
     */
    final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreHandler() {
        // Without this, the handler installed in the crash test would stay process-wide and catch
        // exceptions from later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** The push registration id the server keeps for the demo account. */
    static String storedJpushId() throws Exception {
        // Reads the stub server's private accounts map. A renamed field throws
        // NoSuchFieldException. A missing demo entry leaves account null, and the next lookup then
        // throws a NullPointerException.
        Field accounts = StubServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object account = ((Map<?, ?>) accounts.get(server)).get("13800138000");
        // The field is looked up on the runtime class of the stored object, since the map's value
        // type is not known here.
        Field id = account.getClass().getDeclaredField("jpushId");
        id.setAccessible(true);
        return (String) id.get(account);
    }

    @Test
    public void openedPushShowsMainThenNotifications() throws Exception {
        // Signing in first gives the receiver an account to send the registration id for.
        signIn();
        // The extra is an empty JSON object, so the push carries no payload of its own.
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra("cn.jpush.android.EXTRA", "{}");
        // Asserting that a receiver is registered makes a missing manifest entry fail here, not
        // later as a missing started activity.
        assertTrue(shadowOf(app).hasReceiverForIntent(push));
        app.sendBroadcast(push);
        // Broadcasts are delivered through the main looper, so the receiver runs only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The receiver also sends the registration id, with no listener.
        waitFor(() -> JPushInterface.getRegistrationID(app).equals(storedJpushId()));

        // The splash screen is built from the receiver's own intent so that it sees whatever
        // extras the receiver put on it.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The last started comes first: the notification center on top of the main screen.
        assertEquals(NotificationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The splash screen finishes itself after starting both screens.
        assertTrue(activity.isFinishing());
        // Analytics runs on every resume and pause without an app key.
        assertFalse(Robolectric.buildActivity(MainActivity.class, main).setup().pause().resume().get().isFinishing());
    }

    @Test
    public void jpushIdIsSentThenListenerCalled() throws Exception {
        // A one-element array lets the lambda set a flag while the local stays effectively final.
        final boolean[] done = new boolean[1];
        // Signed out: nothing to send, registration goes on.
        Util.jpushID(true, app, () -> done[0] = true);
        // No waiting here: when signed out, the listener has run by the time jpushID returns.
        assertTrue(done[0]);
        done[0] = false;
        signIn();
        Util.jpushID(true, app, () -> done[0] = true);
        // When signed in, the listener runs only after the send completes, so the flag is polled.
        waitFor(() -> done[0]);
        assertEquals(JPushInterface.getRegistrationID(app), storedJpushId());
    }

    @Test
    public void crashIsRecordedAndHandedOn() throws Exception {
        // The static field b is set to null before the splash screen is built, and the recording
        // handler is set just after, so the order of these steps is part of the test.
        Field single = d.class.getDeclaredField("b");
        single.setAccessible(true);
        single.set(null, null);
        final Throwable[] handed = new Throwable[1];
        // The test passes only if the handler in force after setup passes the exception on to this
        // one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed[0] = ex);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Building the splash screen replaces the default handler set just above.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof d);

        // The exception is thrown on a separate thread, so it goes to the default handler and does
        // not fail the test thread.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("崩溃测试");
        });
        thread.start();
        // The join waits at most ten seconds. If the thread is still running, handed[0] can still
        // be null, and the next line then fails with a NullPointerException.
        thread.join(10000);
        assertEquals("崩溃测试", handed[0].getMessage());
        // The record sits under the app's files directory and is read as UTF-8 so the non-ASCII
        // message compares correctly.
        File log = new File(app.getFilesDir(), "testin_crash.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("崩溃测试"));
    }
}
