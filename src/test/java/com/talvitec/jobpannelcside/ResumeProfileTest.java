/*
 * Drives the signed-in user's profile screens under Robolectric and checks both what the views
 * show and what the stub server stored. Small helpers read and set views by id, fetch the newest
 * toast or dialog after idling the main looper, press dialog buttons and pick dates. openResume
 * loads the server's saved resume into the shared static Util.resume before building
 * ResumeActivity. Failure paths point the jobpannel.api or qiniu.upload system property at a port
 * that closedUrl has just freed, then point it back at the stub server.
 */
package com.talvitec.jobpannelcside;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvitec.jobpannelcside.model.City;
import com.talvitec.jobpannelcside.model.Resume;
import com.talvitec.jobpannelcside.util.Util;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Years;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

/**
 * The sidebar, the avatar upload, the resume's edit mode and the personal settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeProfileTest extends AppTestSupport {

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The parent must be an Activity or an AlertDialog; any other object fails the cast.
     */
    static void set(Object parent, int id, String s) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((AlertDialog) parent).findViewById(id);
        ((TextView) v).setText(s);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Dialogs may be shown through posted messages, so the looper is idled before the newest
     * dialog is read.
     */
    static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Dialog buttons are handled through the main looper.
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The month is zero-based, as in DatePickerDialog.updateDate: a month of 5 means June, so
     * picking 1995, 5, 20 shows as 1995-06-20.
     */
    static void pick(View picker, int y, int m, int d, int button) {
        picker.performClick();
        DatePickerDialog dialog = (DatePickerDialog) shown();
        dialog.updateDate(y, m, d);
        press(dialog, button);
    }

    /**
     * The toast is read right after the click without waiting, so the check must produce its
     * message synchronously.
     */
    static void tapShows(View button, String message) {
        button.performClick();
        assertEquals(message, toast());
    }

    static void chooseCity(PersonalSettingActivity ps) throws Exception {
        ps.findViewById(R.id.huji_button).performClick();
        // Answers the started city picker as if a city had been chosen. The City is built from
        // JSON holding only a name.
        shadowOf(ps).receiveResult(shadowOf(ps).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("city", new City(new JSONObject("{\"name\":\"上海\"}"))));
    }

    static String closedUrl() throws Exception {
        // Binding port 0 takes a free ephemeral port. Closing the socket leaves nothing listening
        // there, so requests to this address are refused unless another process takes the port.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    static JSONObject saved(String token) throws Exception {
        // The server wraps the resume in a content field.
        return call("GET", "/user/resume", null, token).getJSONObject("content");
    }

    static ActivityController<ResumeActivity> openResume(String token, Intent intent) throws Exception {
        // The shared resume must hold the server's copy before setup, so the screen shows what was
        // actually stored.
        Util.resume = new Resume(saved(token));
        return Robolectric.buildActivity(ResumeActivity.class, intent).setup();
    }

    static View row(ResumeActivity res, int position) {
        ListView list = (ListView) res.findViewById(R.id.workexp_list);
        // Passing a null convertView makes the adapter inflate and bind a new row from its current
        // data, not the view already on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ResumeActivity res, int position) {
        return ((TextView) row(res, position).findViewById(R.id.content_tv)).getText().toString();
    }

    static int age(int y, int m, int d) {
        // yearsBetween counts whole years, so a person born on a given day is one year younger on
        // the day before each birthday than on the birthday itself.
        return Years.yearsBetween(new LocalDate(y, m, d), LocalDate.now()).getYears();
    }

    @Test
    public void sidebarOpensOnceResumeLoadedAndLeadsOn() throws Exception {
        // Signed out, the left navigation button starts login with request_login set, not the
        // sidebar.
        MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
        out.getNavigationBarLeftButton().performClick();
        Intent login = shadowOf(out).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("request_login", false));

        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sliding menu's first child is the panel whose visibility shows whether the sidebar
        // is open.
        View menu = main.slidingMenu.getChildAt(0);
        View hamburger = main.getNavigationBarLeftButton();
        // The sidebar opens only once the resume has loaded in the background, so the click waits
        // for it.
        waitFor(() -> Util.resume != null);
        hamburger.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("李明 (在职) ", text(main, R.id.user_name));
        assertEquals("" + age(1992, 3, 15), text(main, R.id.user_age));
        assertEquals("男", text(main, R.id.user_gender));
        assertEquals("本科", text(main, R.id.user_education));
        assertEquals("上海星辰物流有限公司", text(main, R.id.company_name));
        assertEquals("仓库主管", text(main, R.id.job_title));
        assertEquals("有驾照", text(main, R.id.hot_tag2));
        hamburger.performClick();
        // Closing is animated, so the main looper's clock is moved forward before the panel is
        // checked for GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, menu.getVisibility());

        // The two arrays pair by index: each sidebar button starts the screen at the same
        // position.
        int[] buttons = {R.id.resume_button, R.id.fav_button, R.id.setting_button};
        Class<?>[] screens = {ResumeActivity.class, WishlistActivity.class, SettingActivity.class};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * NATIVE graphics gives real bitmap pixels, which the final pixel check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarCropIsUploadedShownAndSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String token = signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Util.resume != null);
        ImageView avatar = (ImageView) main.findViewById(R.id.user_avatar);
        avatar.performClick();
        AlertDialog choose = shown();
        // The gallery is item 0 and the camera is item 1, the indexes clicked below.
        assertArrayEquals(new CharSequence[]{"相册", "拍照"}, shadowOf(choose).getItems());
        // A gallery pick is cropped from the picked image.
        shadowOf(choose).clickOnItem(0);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop request started after a gallery pick carries the picked image's URI.
        assertEquals(picked, shadowOf(main).getNextStartedActivity().getData());

        avatar.performClick();
        shadowOf(shown()).clickOnItem(1);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns an empty intent, and a crop request is still started from it.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A solid blue 64×64 bitmap lets the centre pixel show whether the avatar now displays the
        // uploaded image.
        Bitmap pic = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.BLUE);

        // The upload host is down: its error is shown and nothing is saved.
        System.setProperty("qiniu.upload", closedUrl() + "/upload");
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", pic));
        waitFor(() -> toast() != null);
        // The toast text is also the assertion message, so a failure shows the actual error.
        assertTrue(toast(), toast().contains("refused"));
        String before = saved(token).getJSONObject("info").getString("logoUrl");
        // After the failed upload, both the server's logo URL and the in-memory user icon still
        // hold the old value.
        assertEquals(before, Util.resume.getUser().getIcon());

        System.setProperty("qiniu.upload", server.baseUrl() + "/upload");
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", pic));
        // The server is polled until its logo URL changes, since the upload and the save run in
        // the background.
        waitFor(() -> !saved(token).getJSONObject("info").getString("logoUrl").equals(before));
        String url = saved(token).getJSONObject("info").getString("logoUrl");
        // The stub server serves uploaded files under /files/.
        assertTrue(url, url.startsWith(server.baseUrl() + "/files/"));
        assertEquals(url, Util.resume.getUser().getIcon());
        // Picasso batches its results for 200 ms on its own looper: let the clock run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Bitmap b = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            // A blue centre pixel means the bitmap now shown came from the uploaded crop.
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.BLUE;
        });
    }

    @Test
    public void resumeEditModeSavesHighlightsAndWorkExperiences() throws Exception {
        String token = signIn();
        ResumeActivity res = openResume(token, new Intent()).get();
        assertEquals("李明 (在职) ", text(res, R.id.user_name));
        assertEquals("" + age(1992, 3, 15), text(res, R.id.user_age));
        assertEquals("杭州", text(res, R.id.user_nativeplace));
        assertEquals("(已认证)", text(res, R.id.identidy));
        // Tenure is counted in whole months from the stored entry date, so the expected text of
        // the current job's row changes over time.
        int months = Months.monthsBetween(new DateTime(2020, 8, 1, 0, 0), DateTime.now()).getMonths();
        assertEquals("公司：上海星辰物流有限公司\n职位：仓库主管  在职：" + months + "个月\n￥：7500", rowText(res, 0));
        // The second job has a resign date, so its tenure is fixed.
        assertTrue(rowText(res, 1).contains("在职：51个月"));

        TextView button = res.getNavigationBarRightButton();
        button.performClick();
        assertEquals("完成", button.getText().toString());
        // In edit mode row 0 is the add row. Its view is kept to check reuse after edit mode ends.
        View addRow = row(res, 0);
        View addTag = res.findViewById(R.id.hot_tag3);
        // The add-tag slot is hidden while three highlights are shown. It appears once one is
        // deleted and hides again when a new one fills the slot.
        assertEquals(View.GONE, addTag.getVisibility());
        res.findViewById(R.id.hot_tag1).performClick();
        press(shown(), BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, addTag.getVisibility());
        addTag.performClick();
        AlertDialog add = shown();
        set(add, R.id.company_et, "会英语");
        press(add, BUTTON_POSITIVE);
        // The new highlight takes the freed slot, prefixed with "x " in edit mode.
        assertEquals("x 会英语", text(res, R.id.hot_tag2));
        assertEquals(View.GONE, addTag.getVisibility());

        // Editing keeps the stored dates when they are not picked again.
        row(res, 1).findViewById(R.id.resume_edit_button).performClick();
        AlertDialog edit = shown();
        set(edit, R.id.job_et, "物流经理");
        press(edit, BUTTON_POSITIVE);
        // A closed dialog means the edit passed its checks, since failed checks leave it open with
        // a toast.
        assertFalse(edit.isShowing());
        // With the add row at 0, rows 1 and 2 are the two stored jobs. Removing row 2 leaves one,
        // as the saved count confirms.
        row(res, 2).findViewById(R.id.resume_remove_button).performClick();

        // 完成 leaves edit mode only when both requests succeed.
        System.setProperty("jobpannel.api", closedUrl());
        button.performClick();
        waitFor(() -> toast() != null);
        // A failed save leaves the screen in edit mode.
        assertEquals("完成", button.getText().toString());
        System.setProperty("jobpannel.api", server.baseUrl());
        button.performClick();
        waitFor(() -> button.getText().toString().equals("编辑"));
        JSONObject s = saved(token);
        assertEquals("[\"沟通能力强\",\"有驾照\",\"会英语\"]", s.getJSONArray("highlight").toString());
        assertEquals(1, s.getJSONArray("workExperience").length());
        JSONObject w = s.getJSONArray("workExperience").getJSONObject(0);
        // Dates are stored as yyyyMMdd, and an ongoing job's resign date is stored as 至今. The
        // entry date comes through the edit unchanged.
        assertEquals("物流经理 20200801 至今", w.getString("jobName") + " " + w.getString("entryDate") + " " + w.getString("resignDate"));

        // The add row's view, reused for a read-only row, no longer opens the add dialog.
        AlertDialog last = shown();
        ListView list = (ListView) res.findViewById(R.id.workexp_list);
        // Rebinding the kept add-row view as a read-only row and clicking its text must show no
        // dialog, so the newest dialog is still the same one.
        list.getAdapter().getView(0, addRow, list).findViewById(R.id.content_tv).performClick();
        assertSame(last, shown());

        // Deleting every highlight is saved too.
        button.performClick();
        // Deleting slot 0 moves the rest down, so tapping it three times removes all of them.
        for (int i = 0; i < 3; i++) {
            res.findViewById(R.id.hot_tag0).performClick();
            press(shown(), BUTTON_POSITIVE);
        }
        button.performClick();
        waitFor(() -> button.getText().toString().equals("编辑"));
        // An empty highlight list is sent too, not skipped.
        assertEquals(0, saved(token).getJSONArray("highlight").length());
    }

    @Test
    public void registerResumeSavesOnDone() throws Exception {
        String token = signIn();
        ResumeActivity res = openResume(token, new Intent().putExtra("register", true)).get();
        // With register set, the highlights can be edited without pressing the edit button first.
        res.findViewById(R.id.hot_tag0).performClick();
        press(shown(), BUTTON_POSITIVE);
        res.getNavigationBarRightButton().performClick();
        // In register mode, done saves, sets RESULT_OK and finishes the screen.
        waitFor(res::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(res).getResultCode());
        assertEquals("[\"吃苦耐劳\",\"有驾照\"]", saved(token).getJSONArray("highlight").toString());
    }

    @Test
    public void workExperienceDialogChecks() throws Exception {
        ResumeActivity res = openResume(signIn(), new Intent()).get();
        res.getNavigationBarRightButton().performClick();
        // In edit mode, tapping the add row opens an empty work-experience dialog.
        row(res, 0).findViewById(R.id.content_tv).performClick();
        AlertDialog d = shown();
        View ok = d.getButton(BUTTON_POSITIVE);
        View expire = d.findViewById(R.id.expire_date_picker);
        // Each tap checks the next rule in order, so every missing or bad field is filled in
        // before the next message can appear.
        tapShows(ok, "请输入公司名字");
        set(d, R.id.company_et, "晨星超市");
        tapShows(ok, "请输入职位名称");
        set(d, R.id.job_et, "店员");
        tapShows(ok, "请选择入职时间");
        pick(d.findViewById(R.id.start_date_picker), 2022, 0, 10, BUTTON_POSITIVE);
        tapShows(ok, "请选择离职时间");
        // A leave date before the start date is refused.
        pick(expire, 2021, 5, 1, BUTTON_POSITIVE);
        tapShows(ok, "离职时间不可以早于入职时间");
        // A leave date in a future year is past today, so it is refused too.
        pick(expire, LocalDate.now().getYear() + 1, 0, 1, BUTTON_POSITIVE);
        tapShows(ok, "离职时间不可以晚于今天");
        // Cancelling the leave-date picker marks the job as ongoing (至今), which then passes the
        // checks.
        pick(expire, 2022, 0, 1, BUTTON_NEGATIVE);
        assertEquals("至今", ((TextView) expire).getText().toString());
        ok.performClick();
        assertFalse(d.isShowing());
        // Newest first: the 2022 entry goes above the 2020 one.
        assertTrue(rowText(res, 1).startsWith("公司：晨星超市"));
    }

    @Test
    public void personalSettingsSaveShowsOnResume() throws Exception {
        String token = signIn();
        ActivityController<ResumeActivity> controller = openResume(token, new Intent());
        ResumeActivity res = controller.get();
        // Tapping the profile header starts the personal settings screen, which is built from that
        // intent.
        res.findViewById(R.id.main_layout).performClick();
        PersonalSettingActivity ps = Robolectric.buildActivity(PersonalSettingActivity.class,
                shadowOf(res).getNextStartedActivity()).setup().get();
        set(ps, R.id.name_et, "王芳");
        ps.findViewById(R.id.female_button).performClick();
        pick(ps.findViewById(R.id.date_picker_button), 1995, 5, 20, BUTTON_POSITIVE);
        assertEquals("1995-06-20", text(ps, R.id.date_picker_button));
        set(ps, R.id.id_edit_text, "110105199506200020");
        ps.findViewById(R.id.verify_id_button).performClick();
        // The ID check gives its answer at once as a toast.
        assertEquals("身份证认证通过", toast());
        chooseCity(ps);
        set(ps, R.id.address_et, "上海 徐汇区漕溪北路1号");
        ps.findViewById(R.id.education_button).performClick();
        shadowOf(ps).receiveResult(shadowOf(ps).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", "硕士"));
        ps.findViewById(R.id.unemployment_button).performClick();
        ps.findViewById(R.id.parttime_button).performClick();
        // Edits stay on the settings screen and do not change the shared resume until saved.
        assertEquals("李明", Util.resume.getUser().getName());

        ps.getNavigationBarRightButton().performClick();
        waitFor(() -> "保存成功".equals(toast()));
        JSONObject info = saved(token).getJSONObject("info");
        // All saved fields are joined into one string so a single assertion shows every mismatch.
        // The native place is stored as an object with a name.
        assertEquals("王芳 女 19950620 110105199506200020 上海 上海 徐汇区漕溪北路1号 硕士 待业 兼职",
                info.getString("name") + " " + info.getString("gender") + " " + info.getString("birthday") + " "
                        + info.getString("idCode") + " " + info.getJSONObject("nativePlace").getString("name") + " "
                        + info.getString("locationInfo") + " " + info.getString("education") + " "
                        + info.getString("jobStatus") + " " + info.getString("jobObjective"));
        // The resume screen refreshes its header on resume, so pausing and resuming shows the
        // saved values.
        controller.pause().resume();
        assertEquals("王芳 (待业) ", text(res, R.id.user_name));
        assertEquals("" + age(1995, 6, 20), text(res, R.id.user_age));
        assertEquals("硕士", text(res, R.id.user_education));
        assertEquals("上海", text(res, R.id.user_nativeplace));
        assertEquals("110105199506200020", text(res, R.id.user_idCode));
    }

    @Test
    public void personalSettingsChecksFieldsInOrder() throws Exception {
        // An empty info object leaves every field blank, so each save attempt stops at the first
        // missing field in order.
        Util.resume = new Resume(new JSONObject("{\"info\":{},\"highlight\":[],\"workExperience\":[]}"));
        PersonalSettingActivity ps = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        View save = ps.getNavigationBarRightButton();
        tapShows(save, "请输入真实姓名");
        set(ps, R.id.name_et, "王芳");
        tapShows(save, "请选择出生日期");
        pick(ps.findViewById(R.id.date_picker_button), 1995, 5, 20, BUTTON_POSITIVE);
        tapShows(save, "请选择户籍地");
        chooseCity(ps);
        tapShows(save, "请输入居住地址");
        set(ps, R.id.address_et, "上海");
        tapShows(save, "请输入最高学历");
    }
}
