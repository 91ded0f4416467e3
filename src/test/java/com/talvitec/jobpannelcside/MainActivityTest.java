/*
 * Checks MainActivity's job list against a cache file and the StubServer. A JSON file in external
 * storage under TalviTec is shown before any network answer. A first request aimed at a closed
 * port must show a toast and keep the cached row. Drags on the list then refresh from the server
 * and load the next page. The test also compares Volley NetworkDispatcher threads before and after
 * building a second screen, to check that destroying the screen ends the threads it started.
 * titleAt asks the adapter for a fresh view, so it also reads rows that are not on screen.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The main screen's job list: the cache at once, failures, pull to refresh and load more; closing it
 * ends its request threads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    static String titleAt(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.job_title)).getText().toString().trim();
    }

    @Test
    public void showsCacheThenRefreshesAndLoadsMore() throws Exception {
        // The cache is written before the activity is built, so the first count of 1 comes from
        // disk.
        File folder = new File(Environment.getExternalStorageDirectory(), "TalviTec");
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, "localfile.json"))) {
            writer.write("{\"content\":{\"jobs\":{\"data\":[{\"id\":\"c1\",\"job\":\"缓存职位\"}]}}}");
        }
        // The first page 0 request goes to a port where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("jobpannel.api", "http://127.0.0.1:" + closed.getLocalPort());
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final ListView list = (ListView) activity.findViewById(R.id.list);
            // Read straight after setup, before any looper idle.
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("缓存职位", titleAt(list, 0));

            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("网络无法连接", ShadowToast.getTextOfLatestToast());
            assertEquals("缓存职位", titleAt(list, 0));

            // The failure stopped the spinner, so a new pull refreshes from the server.
            System.setProperty("jobpannel.api", server.baseUrl());
            // Pulling down from near the top replaces the single cached row with five from the
            // server.
            drag(list, 50, 10, 50, 300);
            waitFor(() -> list.getAdapter().getCount() == 5);
            String first = titleAt(list, 0);

            // Dragging up loads page two, which is appended after the first five, so the first
            // title is unchanged.
            drag(list, 50, 300, 50, 10);
            waitFor(() -> list.getAdapter().getCount() == 10);
            assertEquals(first, titleAt(list, 0));
        }

        // Closing the screen ends its request threads.
        Set<Thread> before = dispatchers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> ours = dispatchers();
        // Threads already alive are removed, leaving only the dispatchers this screen started.
        ours.removeAll(before);
        assertFalse(ours.isEmpty());
        controller.pause().stop().destroy();
        // Waits until every one of those threads has exited after destroy.
        waitFor(() -> ours.stream().noneMatch(Thread::isAlive));
    }

    static Set<Thread> dispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher && t.isAlive()).collect(Collectors.toSet());
    }
}
