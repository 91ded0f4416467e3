/*
 * Exercises NotificationActivity and MainActivity's notification badge against the StubServer,
 * mostly with the demo account signed in. The helpers keep the open screen and its ListView in
 * fields. open builds the screen and waits for the tab counts and the chosen tab's rows, and tab
 * switches tabs through mStatusControlFragment. text and count read row and tab labels, and menu
 * swipes a row to show its buttons. Screens started from a row, such as AppointmentActivity and
 * OfferConfirmActivity, return their results by hand through receiveResult with the captured
 * request. The last test replaces the server with a local HttpServer to control the badge count.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvitec.jobpannelcside.model.Interview;
import com.talvitec.jobpannelcside.model.Resume;
import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * The notification centre: the main screen's badge, the three tabs, the row menus, where rows lead
 * and the offer screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest extends AppTestSupport {

    NotificationActivity activity;
    ListView list;

    /** Opens the notification centre on the tab and waits for its rows and the tab counts. */
    void open(int tab, int rows) throws Exception {
        // Static state on Util, reset so every open starts from the same value.
        Util.notification_result = 0;
        activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listView);
        // Tab 2's count reading 1 is taken as the sign that the tab counts have loaded.
        waitFor(() -> count(2).equals("1"));
        // The screen opens on the apply tab; tapping it again would load its list a second time.
        if (tab != 0) {
            activity.mStatusControlFragment.itemList.get(tab).performClick();
        }
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    void tab(int tab, int rows) throws Exception {
        activity.mStatusControlFragment.itemList.get(tab).performClick();
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    String count(int tab) {
        return ((TextView) activity.mStatusControlFragment.itemList.get(tab).findViewById(R.id.item_status_count)).getText().toString();
    }

    String text(int position, int id) {
        // A fresh view per call, so row text follows the current adapter data even after
        // mApplyList is edited.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Swipes the row left from its right edge, then taps the shown menu's button at index. */
    void menu(int position, int index) {
        // Idles first so the list has laid out its children. getChildAt counts only visible
        // children, hence the offset by getFirstVisiblePosition.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Starts 5 pixels in from the right edge at the row's vertical middle, and the drag goes
        // 300 pixels to the left.
        float x = list.getWidth() - 5, y = row.getTop() + row.getHeight() / 2f;
        drag(list, x, y, x - 300, y);
        // The row's second child holds the menu buttons, and it must be visible after the swipe.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        buttons.getChildAt(index).performClick();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    String opened() {
        // Pops the next started intent. Each call consumes one, so consecutive taps are checked in
        // order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static String day(int days) {
        // For a LocalDate, BASIC_ISO_DATE gives yyyyMMdd, the same form JobDetailTest.tapDay
        // parses.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Test
    public void badgeShowsApplyCountAndOpensNotifications() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Signed out, the badge button leads to login.
        main.getNavigationBarRightButton().performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // After sign-in, pausing and resuming the screen lets the badge pick up the count of 2.
        controller.pause().resume();
        TextView badge = main.getNavigationBarRightBadge();
        waitFor(() -> "2".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.getNavigationBarRightButton().performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsShowTheirListsAndCounts() throws Exception {
        String token = signIn();
        open(0, 2);
        assertEquals("2", count(0));
        assertEquals("2", count(1));
        assertEquals("蓝海物流有限公司  仓库管理员", text(0, R.id.title_tv));
        assertEquals("上海市浦东新区外高桥保税区港城路88号", text(0, R.id.content1_tv));
        // Row 0's time line is the ISO date, the slot, and the days left.
        assertEquals(LocalDate.now().plusDays(2) + " 13:30-14:30  剩余2天", text(0, R.id.content2_tv));

        // A reused row bound to a record without a logo shows the placeholder, not the last logo.
        View reused = list.getAdapter().getView(0, null, list);
        ImageView logo = (ImageView) reused.findViewById(R.id.company_logo_iv);
        // Advances the clock in 250 ms steps so delayed work posted to the looper runs, until the
        // logo is no longer the placeholder.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(logo.getDrawable()).getCreatedFromResId() != R.mipmap.default_company_logo;
        });
        JSONObject row = call("GET", "/user/notification/apply", null, token).getJSONObject("content").getJSONArray("data").getJSONObject(0);
        // The logo is blanked in row 0's data, then the row is bound again into the same reused
        // view.
        row.getJSONObject("job").getJSONObject("company").put("logo", "");
        activity.mApplyList.set(0, new Interview(row));
        list.getAdapter().getView(0, reused, list);
        assertEquals(R.mipmap.default_company_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // A record without a job gets an empty one.
        row.remove("job");
        assertEquals("", new Interview(row).getJob().getCompany().getName());

        // The result tab holds four rows.
        tab(2, 4);
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status_tv);
        assertEquals("待确认", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        // Status 待确认 is shown with the orange tag background.
        assertEquals(R.drawable.orange_tag, shadowOf(status.getBackground()).getCreatedFromResId());
    }

    @Test
    public void rowMenusCancelAndGiveUp() throws Exception {
        String token = signIn();
        open(0, 2);
        // Taps the first button in row 0's menu, then the dialog's positive button.
        menu(0, 0);
        confirm();
        // The cancel's answer comes after a switch to the interview tab: it leaves that tab alone.
        tab(1, 2);
        // The in-memory apply list shrinks to one record while the interview tab keeps its two
        // rows.
        waitFor(() -> activity.mApplyList.size() == 1);
        assertEquals(2, list.getAdapter().getCount());

        // Row 1's first menu button on the interview tab, once confirmed, removes the row and
        // lowers the tab count to 1.
        menu(1, 0);
        confirm();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("1", count(1));
        // The server's badges agree: one apply and one interview remain.
        JSONObject badges = call("GET", "/user/notification/badges", null, token).getJSONObject("content");
        assertEquals(1, badges.getInt("status_apply"));
        assertEquals(1, badges.getInt("status_interview"));
    }

    @Test
    public void adjustRebooksTheSameRecord() throws Exception {
        signIn();
        open(1, 2);
        // The second menu button on the interview tab starts AppointmentActivity for this record.
        menu(0, 1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        AppointmentActivity booking = Robolectric.buildActivity(AppointmentActivity.class, request).setup().get();

        // The record's job has its other time 8 days ahead: tap that day, the time, and confirm.
        JobDetailTest.tapDay((CalendarFragment) booking.getSupportFragmentManager().findFragmentById(R.id.calendar_fragment),
                day(8));
        ((ListView) booking.findViewById(R.id.calendar_event_list)).performItemClick(null, 0, 0);
        confirm();
        waitFor(booking::isFinishing);

        shadowOf(activity).receiveResult(request, shadowOf(booking).getResultCode(), shadowOf(booking).getResultIntent());
        // After the result comes back, row 0 moves to the day 8 days ahead and the count stays at
        // two, so the record was updated rather than added.
        assertEquals("已调整", ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(0, R.id.content2_tv).startsWith(LocalDate.now().plusDays(8) + " "));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void offerRowShowsOfferAndConfirms() throws Exception {
        String token = signIn();
        // Util.resume is filled from the server before the offer screen is built.
        Util.resume = new Resume(call("GET", "/user/resume", null, token).getJSONObject("content"));
        open(2, 4);
        list.performItemClick(null, 0, 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Row 0 of the result tab starts the offer screen with show_action true.
        assertTrue(request.getBooleanExtra("show_action", false));
        OfferConfirmActivity offer = Robolectric.buildActivity(OfferConfirmActivity.class, request).setup().get();
        TextView salary = (TextView) offer.findViewById(R.id.salary_et);
        // The fields fill in asynchronously, and a non-empty salary is the signal they have
        // loaded.
        waitFor(() -> salary.getText().length() > 0);
        assertEquals("6000", salary.getText().toString());
        assertEquals("李明", ((TextView) offer.findViewById(R.id.username_tv)).getText().toString());
        assertEquals("咖啡师", ((TextView) offer.findViewById(R.id.position_et)).getText().toString());
        // The entry date is ten days ahead, shown as yyyy-MM-dd.
        assertEquals(LocalDate.now().plusDays(10).toString(), ((TextView) offer.findViewById(R.id.entry_time_et)).getText().toString());
        assertEquals("王经理", ((TextView) offer.findViewById(R.id.contact_et)).getText().toString());
        assertEquals("021-55550101", ((TextView) offer.findViewById(R.id.contact_phone_et)).getText().toString());
        assertEquals("请携带身份证原件及一寸照片两张报到。", ((TextView) offer.findViewById(R.id.note_et)).getText().toString());

        offer.findViewById(R.id.inform_button).performClick();
        waitFor(offer::isFinishing);
        // The result data is null and only the result code is delivered. The screen then marks row
        // 0 已确认 and the result tab count drops to 0.
        shadowOf(activity).receiveResult(request, shadowOf(offer).getResultCode(), null);
        waitFor(() -> "已确认".equals(text(0, R.id.status_tv)) && count(2).equals("0"));
    }

    @Test
    public void offerDeclineAsksFirst() throws Exception {
        String token = signIn();
        Util.resume = new Resume(call("GET", "/user/resume", null, token).getJSONObject("content"));
        // The offer is built directly from an interview id, without going through the list.
        Intent intent = new Intent().putExtra("interviewID", "5005").putExtra("show_action", true);
        OfferConfirmActivity offer = Robolectric.buildActivity(OfferConfirmActivity.class, intent).setup().get();
        offer.findViewById(R.id.decline_button).performClick();
        confirm();
        waitFor(offer::isFinishing);
        // Declining still returns RESULT_OK, and the server's first result record now has status
        // 5.
        assertEquals(OfferConfirmActivity.RESULT_OK, shadowOf(offer).getResultCode());
        JSONObject row = call("GET", "/user/notification/result", null, token).getJSONObject("content").getJSONArray("data").getJSONObject(0);
        assertEquals(5, row.getInt("status"));
    }

    @Test
    public void rowsLeadByTabAndStatus() throws Exception {
        signIn();
        open(0, 2);
        list.performItemClick(null, 0, 0);
        assertEquals(JobDetailActivity.class.getName(), opened());
        tab(1, 2);
        list.performItemClick(null, 0, 0);
        assertEquals(JobDetailActivity.class.getName(), opened());
        tab(2, 4);
        list.performItemClick(null, 1, 1);             // status 10
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferConfirmActivity.class.getName(), intent.getComponent().getClassName());
        // The status 10 row opens the offer without actions: show_action is false, even though the
        // default passed here is true.
        assertEquals(false, intent.getBooleanExtra("show_action", true));
        list.performItemClick(null, 2, 2);             // status 4
        assertEquals(JobDetailActivity.class.getName(), opened());
        list.performItemClick(null, 3, 3);             // status 5
        assertEquals(JobDetailActivity.class.getName(), opened());
    }

    @Test
    public void daysLeftOrPast() throws Exception {
        String token = signIn();
        JSONObject row = call("GET", "/user/notification/apply", null, token).getJSONObject("content").getJSONArray("data").getJSONObject(0);
        JSONArray times = row.getJSONObject("job").getJSONArray("interviewTime");
        open(0, 2);
        // Every interview time of row 0's job is set to the same day, so whichever time is used,
        // the line ends in 3 days past for -3 and 0 days left for 0.
        for (int days : new int[] {-3, 0}) {
            for (int i = 0; i < times.length(); i++) {
                times.getJSONObject(i).put("date", day(days));
            }
            activity.mApplyList.set(0, new Interview(row));
            // Replacing the record in mApplyList and building a fresh view shows the new text
            // without a reload.
            assertTrue(text(0, R.id.content2_tv).endsWith(days < 0 ? "  过期3天" : "  剩余0天"));
        }
    }

    @Test
    public void badgeHiddenAtZeroAndCappedAt99() throws Exception {
        signIn();
        // A one-element array, so the handler lambda can read a count the test changes later.
        int[] apply = {150};
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // Answers paths ending in /badges with the current count and every other path with
            // status 400.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/badges")
                    ? "{\"status\":200,\"content\":{\"status_apply\":" + apply[0]
                            + ",\"status_interview\":0,\"status_result\":0,\"status_other\":0}}"
                    : "{\"status\":400,\"msg\":\"-\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        System.setProperty("jobpannel.api", "http://127.0.0.1:" + fake.getAddress().getPort());
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            TextView badge = controller.get().getNavigationBarRightBadge();
            // A count of 150 is shown capped at 99.
            waitFor(() -> "99".equals(badge.getText().toString()));
            assertEquals(View.VISIBLE, badge.getVisibility());
            apply[0] = 0;
            // At 0 the badge becomes INVISIBLE after resume, not GONE.
            controller.pause().resume();
            waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            fake.stop(0);
        }
    }
}
