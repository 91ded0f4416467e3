/*
 * Drives the job detail screen and interview booking against the StubServer through the real
 * activities. A row in MainActivity or FavActivity is tapped, the started intent is captured, and
 * a new activity is built from it. Because every activity is built on its own, results are handed
 * back by hand with receiveResult. Expected titles, addresses and dates come from the server's
 * seed jobs through seedJob. Booking dates are computed from today with inDays, so the calendar
 * sees the same past and future days on any run. The booking tests share the detail,
 * appointmentIntent and appointment fields: calendar(int) sets them and later steps read them.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvitec.jobpannelcside.model.InterviewTime;
import com.talvitec.jobpannelcside.model.Job;
import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * Job detail from the main list (content, favourites, not interested, apply status, company, map) and
 * interview booking from it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobDetailTest extends AppTestSupport {

    /**
     * The first match captures four characters as $1 and the next two as $2, then writes them back
     * with a dash after each. An eight-digit yyyyMMdd string therefore becomes yyyy-MM-dd, and the
     * day is left as the rest of the string.
     */
    static String dashed(String date) {
        return date.replaceFirst("(....)(..)", "$1-$2-");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds MainActivity without an intent and blocks until the first page has loaded. Five is
     * the page size: load-more in MainActivityTest grows the list from 5 to 10.
     */
    static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 5);
        return main;
    }

    /**
     * Set by open, so a test can later hand the detail's result back to its starter with the same
     * request intent.
     */
    static Intent lastIntent;

    /**
     * Reads the i-th job of page 0 straight from the server without a token, the same data the
     * signed-out list is built from.
     */
    static JSONObject seedJob(int i) throws Exception {
        return call("GET", "/user/jobs/0", null, null).getJSONObject("content").getJSONObject("jobs")
                .getJSONArray("data").getJSONObject(i);
    }

    /** Taps the row and opens the detail the tap started. */
    static JobDetailActivity open(Activity from, int position) throws Exception {
        ((ListView) from.findViewById(R.id.list)).performItemClick(null, position, position);
        // Only the intent is captured here. The detail exists only once buildActivity runs it
        // through setup.
        lastIntent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(JobDetailActivity.class, lastIntent).setup().get();
    }

    @Test
    public void showsTappedJobWithCompanyAndMap() throws Exception {
        // Left signed out on purpose: the favourite check at the end depends on there being no
        // stored token.
        JobDetailActivity detail = open(main(), 0);
        JSONObject job = seedJob(0);
        JSONObject company = job.getJSONObject("company");
        // The title is the job name and the company name joined by one space.
        assertEquals("咖啡师 " + company.getString("name"), text(detail, R.id.job_title));
        assertEquals("￥4500~6500", text(detail, R.id.salary_range_text_view));
        assertEquals("免费培训 员工餐", text(detail, R.id.job_highlight_text_view));
        assertEquals(company.getString("address"), text(detail, R.id.company_address_tv));
        // Release and expire dates arrive as yyyyMMdd and are shown dashed, on two lines.
        assertEquals(dashed(job.getString("releaseDate")) + " 发布\n" + dashed(job.getString("expireDate")) + " 截止",
                text(detail, R.id.job_time_span_text_view));
        assertEquals(job.getString("requirement"), text(detail, R.id.job_description_text_view));
        assertEquals(job.getString("detailContent"), text(detail, R.id.work_description_text_view));
        assertEquals("无", text(detail, R.id.other_text_view));

        ImageView logo = (ImageView) detail.findViewById(R.id.company_logo);
        // The drawable is matched by its simple class name rather than by type. The cast on the
        // next line relies on that drawable being a BitmapDrawable.
        waitFor(() -> logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        BitmapDrawable loaded = (BitmapDrawable) logo.getDrawable();
        // Equal width and height: the loaded logo bitmap is square.
        assertEquals(loaded.getBitmap().getWidth(), loaded.getBitmap().getHeight());

        // Tapping the logo starts the company screen, and that intent is built into a
        // CompanyActivity so its fields can be checked.
        logo.performClick();
        CompanyActivity companyActivity = Robolectric.buildActivity(CompanyActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(company.getString("name"), text(companyActivity, R.id.company_name_tv));
        assertEquals(company.getString("address"), text(companyActivity, R.id.company_address_tv));
        assertEquals(company.getString("description"), text(companyActivity, R.id.company_description_tv));

        detail.findViewById(R.id.map_button).performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The map screen shows the seeded company coordinates, latitude first.
        assertEquals("纬度 31.2275, 经度 121.4537", text(map, R.id.coordinate_tv));

        // Signed out, 收藏 asks for login first.
        detail.findViewById(R.id.fav_button).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        // signIn stores the token in the setting preferences, so the detail opened next sees a
        // signed-in user.
        String token = signIn();
        JobDetailActivity detail = open(main(), 1);
        TextView fav = (TextView) detail.findViewById(R.id.fav_button);
        // The job at position 1 (id 2) starts as a favourite of the demo account, so the button
        // first reads 取消收藏.
        assertEquals("取消收藏", fav.getText().toString());

        fav.performClick();
        // The label flips only after the server answers. Once it has, both Util.favList and the
        // server's /user/fav list must have dropped the job.
        waitFor(() -> fav.getText().equals("收藏"));
        assertFalse(Util.favList.contains("2"));
        assertFalse(call("GET", "/user/fav", null, token).toString().contains("门店店长"));

        // A second tap restores the favourite in both places.
        fav.performClick();
        waitFor(() -> fav.getText().equals("取消收藏"));
        assertTrue(Util.favList.contains("2"));
        assertTrue(call("GET", "/user/fav", null, token).toString().contains("门店店长"));
    }

    @Test
    public void favouritesListFromWishlist() throws Exception {
        signIn();
        WishlistActivity wishlist = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        // The wishlist's right navigation button starts FavActivity.
        wishlist.getNavigationBarRightButton().performClick();
        FavActivity favActivity = Robolectric.buildActivity(FavActivity.class,
                shadowOf(wishlist).getNextStartedActivity()).setup().get();
        ListView list = (ListView) favActivity.findViewById(R.id.list);
        // The demo account has two favourites.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The row title is read before tapping, so the detail is checked against what the list
        // showed rather than against seed data.
        String title = MainActivityTest.titleAt(list, 1);
        JobDetailActivity detail = open(favActivity, 1);
        assertEquals(title, text(detail, R.id.job_title));
    }

    @Test
    public void notInterestedLeavesMainList() throws Exception {
        String token = signIn();
        MainActivity main = main();
        JobDetailActivity detail = open(main, 0);
        detail.findViewById(R.id.not_interested_button).performClick();
        // Waits until the detail finishes itself after the tap.
        waitFor(detail::isFinishing);

        // The detail's result is delivered by hand with the request intent from open, and that
        // delivery is what makes MainActivity drop the row.
        shadowOf(main).receiveResult(lastIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ListView list = (ListView) main.findViewById(R.id.list);
        // Five rows less the dismissed first one: the former second row moves up, and page 0
        // fetched with this token no longer contains 咖啡师.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(MainActivityTest.titleAt(list, 0).startsWith("门店店长 "));
        assertFalse(call("GET", "/user/jobs/0", null, token).toString().contains("咖啡师"));
    }

    @Test
    public void applyStatusDecidesBooking() throws Exception {
        signIn();
        // The job at position 2 already has a booking for the demo account.
        JobDetailActivity booked = open(main(), 2);
        TextView button = (TextView) booked.findViewById(R.id.appointment_button);
        // The booking button stays hidden until the apply status arrives.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("已预约", button.getText().toString());
        button.performClick();
        assertEquals("您已预约该职位", ShadowToast.getTextOfLatestToast());
        // Because the job is already booked, the tap only shows a toast and starts nothing.
        assertNull(shadowOf(booked).getNextStartedActivity());
    }

    @Test
    public void jobParcelKeepsCompanyDatesAndTimes() throws Exception {
        // Round-trips a seeded Job through a Parcel and compares the JSON strings, so a field lost
        // or reordered by the parcel shows up as a mismatch.
        JSONObject json = seedJob(1);
        Job job = new Job(json);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(job, 0);
        // Rewinds to the start so readParcelable reads what was just written.
        parcel.setDataPosition(0);
        Job copy = parcel.readParcelable(Job.class.getClassLoader());
        assertEquals(job.toJSONObject().toString(), copy.toJSONObject().toString());
        // A Job rebuilt from its own toJSONObject output still carries the company name.
        assertEquals(json.getJSONObject("company").getString("name"), new Job(job.toJSONObject()).getCompany().getName());
        // The third interview time must survive as the raw yyyyMMdd string, as a Date, and in the
        // display form with its start and end hours.
        InterviewTime full = copy.getInterviewTimes().get(2);
        String date = json.getJSONArray("interviewTime").getJSONObject(2).getString("date");
        assertEquals(date, full.getDate());
        assertEquals(date, new SimpleDateFormat("yyyyMMdd").format(full.interviewDate()));
        assertEquals(dashed(date) + " 15:00-16:00", full.standardDateString());
        assertEquals(json.getJSONObject("company").getString("logo"), copy.getCompany().getLogo());
        // A delta of 0 means the longitude must come back exactly.
        assertEquals(121.4537, copy.getCompany().getLocation().lng, 0);
    }

    // Interview booking


    JobDetailActivity detail;
    /**
     * Kept so the appointment's result can be delivered to the detail with the request that
     * started it.
     */
    Intent appointmentIntent;
    AppointmentActivity appointment;

    /** The calendar of the main list's job at the position, opened from its detail. */
    AppointmentCalendarFragment calendar(int position) throws Exception {
        // Stored in the field so a test can later feed the booking result back to this detail.
        detail = open(main(), position);
        TextView button = (TextView) detail.findViewById(R.id.appointment_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // The assignment inside the call keeps the booking request for the later receiveResult.
        return calendar(appointmentIntent = shadowOf(detail).getNextStartedActivity());
    }

    /**
     * Accepts any intent, so a test can pass a hand-built Job. The calendar fragment is found by
     * its layout id.
     */
    AppointmentCalendarFragment calendar(Intent intent) {
        appointment = Robolectric.buildActivity(AppointmentActivity.class, intent).setup().get();
        return (AppointmentCalendarFragment) appointment.getSupportFragmentManager().findFragmentById(R.id.calendar_fragment);
    }

    /**
     * Today plus the given number of days, in the yyyyMMdd form that tapDay parses. Negative
     * counts give past dates.
     */
    static String inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return Util.dateToString(calendar.getTime());
    }

    /** Taps the grid cell of the date's day and returns the cell. */
    static TextView tapDay(CalendarFragment calendar, String date) {
        View view = calendar.getView();
        // Splitting the month header on 年 and 月 leaves the year in shown[0] and the month in
        // shown[1].
        String[] shown = ((TextView) view.findViewById(R.id.calendar_month_tv)).getText().toString().split("[年月]");
        // Counting each date as year*12+month, the difference is the number of pages to move. A
        // target one month after the shown month gives 1, one month before gives -1, and a year
        // boundary needs no special case.
        int months = Integer.parseInt(date.substring(0, 4)) * 12 + Integer.parseInt(date.substring(4, 6))
                - Integer.parseInt(shown[0]) * 12 - Integer.parseInt(shown[1]);
        for (int i = 0; i < Math.abs(months); i++) {
            view.findViewById(months > 0 ? R.id.calendar_next : R.id.calendar_prev).performClick();
        }
        GridView grid = (GridView) view.findViewById(R.id.calendar_grid);
        // parseInt drops a leading zero, so day 05 is matched against cell text 5.
        String day = String.valueOf(Integer.parseInt(date.substring(6)));
        // Builds cells from index 0 and stops at the first whose text is the day number. It taps
        // that cell through the grid's item click and returns the freshly built cell so callers
        // can read its background.
        for (int i = 0; ; ++i) {
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
            if (cell.getText().toString().equals(day)) {
                grid.performItemClick(null, i, i);
                return cell;
            }
        }
    }

    /** Taps the event row and confirms it in the dialog. */
    static void choose(CalendarFragment calendar, int row) {
        // Tapping an event row opens a confirmation dialog. Its positive button books, and idling
        // the main looper runs whatever the click posted.
        calendar.mEventListView.performItemClick(null, row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookedTimeShowsInDetailAndApplyTab() throws Exception {
        signIn();
        AppointmentCalendarFragment calendar = calendar(1);
        // For this job's seeded times, the day four days ahead is tinted 0xFFD1F2EB and the day
        // five days ahead is transparent.
        assertEquals(0xFFD1F2EB, ((ColorDrawable) tapDay(calendar, inDays(4)).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) tapDay(calendar, inDays(5)).getBackground()).getColor());
        tapDay(calendar, inDays(3));
        // Three days ahead holds one time for this job.
        assertEquals(1, calendar.mCurrentEvents.length());
        ListView events = calendar.mEventListView;
        // Each event row reads as start-end time, job name, and the places left.
        assertEquals("10:00-11:00 门店店长 剩余2", ((TextView) events.getAdapter().getView(0, null, events)
                .findViewById(android.R.id.text1)).getText().toString());

        choose(calendar, 0);
        // AppointmentActivity finishes once the booking succeeds.
        waitFor(() -> appointment.isFinishing());
        shadowOf(detail).receiveResult(appointmentIntent, shadowOf(appointment).getResultCode(),
                shadowOf(appointment).getResultIntent());
        // Given the booking result, the detail's button switches to 已预约.
        assertEquals("已预约", text(detail, R.id.appointment_button));

        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The new booking comes first among three apply rows, with job id 2 and the chosen date
        // and slot.
        waitFor(() -> notifications.mApplyList.size() == 3);
        assertEquals("2", notifications.mApplyList.get(0).getJob().getId());
        assertEquals(dashed(inDays(3)) + " 10:00-11:00",
                notifications.mApplyList.get(0).getInterviewTime().standardDateString());
    }

    @Test
    public void signedOutChoiceGoesOnAfterLogin() throws Exception {
        // Signed out, so the chosen time cannot be booked straight away.
        AppointmentCalendarFragment calendar = calendar(4);
        tapDay(calendar, inDays(4));
        choose(calendar, 0);

        // Confirming while signed out starts LoginActivity instead of booking.
        Intent loginIntent = shadowOf(appointment).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.phone_et)).setText("13800138000");
        ((EditText) login.findViewById(R.id.password_et)).setText("123456");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // Only the result code is passed from the login; the result data is an empty Intent.
        shadowOf(appointment).receiveResult(loginIntent, shadowOf(login).getResultCode(), new Intent());
        // After login the appointment books the remembered time and finishes without another tap.
        waitFor(() -> appointment.isFinishing());

        // The result carries the booked time's id, 502 for this job's first time four days ahead.
        assertEquals("502", shadowOf(appointment).getResultIntent().getStringExtra("interviewTimeID"));
    }

    @Test
    public void failedBookingKeepsCalendarOpen() throws Exception {
        signIn();
        AppointmentCalendarFragment calendar = calendar(1);
        // The first time six days ahead is refused by the server, so the toast appears and
        // AppointmentActivity stays open.
        tapDay(calendar, inDays(6));
        choose(calendar, 0);
        waitFor(() -> "该时段已约满，请选择其他时间".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(appointment.isFinishing());
    }

    @Test
    public void pastDatesLeftOutAndOneDayShared() throws Exception {
        // Hand-built times: one in the past, two on the same day, and one added below on the same
        // day number in a later month.
        JSONArray times = new JSONArray()
                .put(new JSONObject().put("id", "a").put("date", inDays(-1)).put("startTime", "09:00"))
                .put(new JSONObject().put("id", "b").put("date", inDays(2)).put("startTime", "09:00"))
                .put(new JSONObject().put("id", "c").put("date", inDays(2)).put("startTime", "14:00"));
        // plusMonths clamps to the month's last day, for example day 31 plus one month may land on
        // day 30. m keeps growing until a month has the same day number, so laterDate always
        // shares day's day of month.
        LocalDate day = LocalDate.now().plusDays(2), later = day.plusMonths(1);
        for (int m = 2; later.getDayOfMonth() != day.getDayOfMonth(); m++) {
            later = day.plusMonths(m);
        }
        String laterDate = later.format(DateTimeFormatter.BASIC_ISO_DATE);
        times.put(new JSONObject().put("id", "d").put("date", laterDate).put("startTime", "09:00"));
        // The Job carries only an id and its times, with no company.
        Intent intent = new Intent()
                .putExtra("job", new Job(new JSONObject().put("id", "2").put("interviewTime", times)));
        AppointmentCalendarFragment calendar = calendar(intent);
        tapDay(calendar, inDays(-1));
        // A past date lists nothing, even though a time exists for it.
        assertEquals(0, calendar.mCurrentEvents.length());
        tapDay(calendar, inDays(2));
        assertEquals(2, calendar.mCurrentEvents.length());
        // Two times on one day; the 14:00 time, c, is the second.
        assertEquals("c", calendar.mCurrentEvents.getJSONObject(1).getString("interviewID"));
        // The same day number a month later is a day of its own.
        tapDay(calendar, laterDate);
        assertEquals(1, calendar.mCurrentEvents.length());
        assertEquals("d", calendar.mCurrentEvents.getJSONObject(0).getString("interviewID"));
    }
}
