/*
 * Robolectric tests that drive the account screens end to end and check what they leave behind.
 * The static helpers click, type and read views, and open each started activity by hand. Results
 * are handed back between screens through shadowOf(...).receiveResult, so every screen hop in a
 * test is written out. Tests check toasts, the token in the "setting" preferences, and server
 * state read back with the inherited call helper. Util's static fields (city, resume) are shared
 * by all screens, so a test resets the ones its flow depends on.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvitec.jobpannelcside.model.City;
import com.talvitec.jobpannelcside.util.IDCard;
import com.talvitec.jobpannelcside.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Sign in, a stale token, sign out, registration in three steps, choosing a city, and the ID rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /** A device geocoder that places every fix in 杭州市. */
    @Implements(Geocoder.class)
    public static class HangzhouGeocoder {
        /**
         * Reports a geocoder as present, so code that checks Geocoder.isPresent() before geocoding
         * goes on to call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and max and always returns one address in 杭州市; the city test
         * expects the screen to show it as 杭州.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("杭州市");
            return Collections.singletonList(address);
        }
    }

    /**
     * performClick runs the click listener at once, on the test thread.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * setText fires any TextWatcher straight away, which is why the search test can count list
     * rows right after typing without waiting.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Resetting first means a toast left over from an earlier step cannot satisfy the wait; the
     * wait is there because the toast may come from a network reply.
     */
    static void clickToast(Activity a, int id, String toast) throws Exception {
        ShadowToast.reset();
        click(a, id);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The intent the activity started last, checked for its target. */
    static Intent started(Activity from, Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once; the test fails here when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Intent intent, Class<T> cls) {
        // setup() runs the activity through create, start and resume, so it is visible and
        // interactive when returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static SharedPreferences settings() {
        // The same preferences file and key that Util.userLogged reads, so clearing the token here
        // means signed out to the app.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    static String token() {
        return settings().getString("token", "");
    }

    /** Opens the list screen the caller started, taps the row named choice and hands the result back. */
    static void choose(Activity caller, Class<? extends Activity> cls, String choice) throws Exception {
        Intent intent = started(caller, cls);
        Activity screen = open(intent, cls);
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The list may fill after a reply arrives, so rows are read only once there are some.
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With no convertView, getView builds a fresh row, which is the only way to read a
            // row's text when rows are not laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_tv)).getText().toString().equals(choice)) {
                // There is no break, and when no row matches nothing is clicked, so the
                // isFinishing check below fails.
                list.performItemClick(row, i, i);
            }
        }
        assertTrue(screen.isFinishing());
        // Delivers the picked screen's result code and intent to the caller's onActivityResult.
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void signInShowsTheServersRefusalThenSignsIn() throws Exception {
        MainActivity main = open(null, MainActivity.class);
        click(main, R.id.navigation_bar_back_button);
        LoginActivity login = open(started(main, LoginActivity.class), LoginActivity.class);
        type(login, R.id.phone_et, "13800138000");
        type(login, R.id.password_et, "654321");
        // A wrong password gets the server's refusal as a toast and the login screen stays open.
        clickToast(login, R.id.login_button, "手机号或密码错误");
        assertFalse(login.isFinishing());

        type(login, R.id.password_et, "123456");
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A 200 from an authenticated call shows that login stored a token the server accepts.
        assertEquals(200, call("GET", "/user/resume", null, token()).getInt("status"));
    }

    @Test
    public void staleTokenOpensLogin() throws Exception {
        // commit() writes before the activity reads the token; the server does not know "old".
        settings().edit().putString("token", "old").commit();
        MainActivity main = open(null, MainActivity.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("授权凭证过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", token());
        started(main, LoginActivity.class);
    }

    @Test
    public void signOutFromTheSidebar() throws Exception {
        signIn();
        MainActivity main = open(null, MainActivity.class);
        // Waits for the /user/resume reply to be handled, so the settings screen opens with the
        // user signed in.
        waitFor(() -> Util.resume != null);
        click(main, R.id.setting_button);
        SettingActivity setting = open(started(main, SettingActivity.class), SettingActivity.class);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.logout_button).getVisibility());
        click(setting, R.id.logout_button);
        assertEquals("", token());
        assertTrue(setting.isFinishing());

        // With the token gone, the back button on the new main screen leads to login.
        MainActivity home = open(started(setting, MainActivity.class), MainActivity.class);
        click(home, R.id.navigation_bar_back_button);
        started(home, LoginActivity.class);
    }

    @Test
    public void registersInThreeStepsAndOpensTheResume() throws Exception {
        // Util.city may still be set by an earlier test; null makes step 2 ask for the current
        // city.
        Util.city = null;
        LoginActivity login = open(null, LoginActivity.class);
        click(login, R.id.register_button);
        Intent toStep1 = started(login, RegisterStep1Activity.class);
        RegisterStep1Activity step1 = open(toStep1, RegisterStep1Activity.class);
        int next = R.id.navigation_bar_right_button;
        clickToast(step1, next, "请输入手机号");
        type(step1, R.id.phone_et, "13900001111");
        clickToast(step1, R.id.send_verifycode_button, "发送成功");
        clickToast(step1, next, "请输入验证码");
        // The code sent is read back from the test server.
        type(step1, R.id.verify_code_et, server.lastVerifyCode("13900001111"));
        clickToast(step1, next, "请输入密码");
        type(step1, R.id.password_et, "secret1");
        click(step1, next);

        // Step 2: each missing field is named in turn.
        Intent toStep2 = started(step1, RegisterStep2Activity.class);
        RegisterStep2Activity step2 = open(toStep2, RegisterStep2Activity.class);
        clickToast(step2, next, "请输入真实姓名");
        type(step2, R.id.name_et, "王芳");
        clickToast(step2, next, "请选择出生日期");
        click(step2, R.id.date_picker_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 is January and the button shows 1990-01-01.
        picker.updateDate(1990, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(step2, R.id.date_picker_button).equals("1990-01-01"));
        clickToast(step2, next, "请选择户籍地");
        click(step2, R.id.huji_button);
        choose(step2, SelectCityActivity.class, "杭州");
        clickToast(step2, next, "请选择当前城市");
        click(step2, R.id.current_city_button);
        choose(step2, SelectCityActivity.class, "上海");
        clickToast(step2, next, "请输入居住地址");
        type(step2, R.id.address_et, "长宁路1号");
        clickToast(step2, next, "请输入最高学历");
        click(step2, R.id.education_button);
        choose(step2, SimpleListActivity.class, "本科");
        // Weighted sum of the first 17 digits is 178, 178 % 11 = 2, and CHECK_CODES[2] is X, so a
        // final 1 fails.
        type(step2, R.id.id_edit_text, "330106199001011231");
        clickToast(step2, next, "身份证无效，不是合法的身份证号码");
        // A valid number (sum 167, 167 % 11 = 2, X) whose birth date 19491231 does not match the
        // chosen 1990-01-01.
        type(step2, R.id.id_edit_text, "11010519491231002X");
        clickToast(step2, next, "输入的生日和身份证不符合，请填写正确的生日");
        type(step2, R.id.id_edit_text, "33010619900101123X");
        click(step2, next);

        // Step 3: status, objective and four wishes, then 完善简历.
        Intent toStep3 = started(step2, RegisterStep3Activity.class);
        RegisterStep3Activity step3 = open(toStep3, RegisterStep3Activity.class);
        click(step3, R.id.unemployment_button);
        click(step3, R.id.fulltime_button);
        for (String wish : new String[]{"双休", "包吃住", "年终奖", "五险一金"}) {
            click(step3, R.id.add_wish_button);
            Intent toWish = started(step3, SelectWishActivity.class);
            SelectWishActivity select = open(toWish, SelectWishActivity.class);
            type(select, R.id.highlight_et, wish);
            click(select, next);
            shadowOf(step3).receiveResult(toWish, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        }
        click(step3, R.id.resume_button);
        waitFor(step3::isFinishing);

        // The expected order is the reverse of the order the wishes were added.
        assertEquals("[\"五险一金\",\"年终奖\",\"包吃住\",\"双休\"]",
                call("GET", "/user/interest", null, token()).getJSONArray("content").toString());
        JSONObject info = call("GET", "/user/resume", null, token()).getJSONObject("content").getJSONObject("info");
        // locationInfo joins the current city with the typed address; 待业 comes from
        // unemployment_button and the phone from step 1.
        assertEquals("上海 长宁路1号 33010619900101123X 待业 13900001111", info.getString("locationInfo") + " "
                + info.getString("idCode") + " " + info.getString("jobStatus") + " " + info.getString("phone"));

        // Hands RESULT_OK back down the chain so each earlier screen finishes in turn.
        shadowOf(step2).receiveResult(toStep3, Activity.RESULT_OK, null);
        shadowOf(step1).receiveResult(toStep2, Activity.RESULT_OK, null);
        shadowOf(login).receiveResult(toStep1, Activity.RESULT_OK, null);
        assertTrue(step2.isFinishing() && step1.isFinishing() && login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The main screen opens the resume in edit mode with the first three wishes as highlights.
        // It opens as the main screen resumes, before that screen's /user/resume reply is handled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(login, MainActivity.class))
                .create().start().resume().get();
        // Registration through the resume button sets Util.goToResume, so the resumed main screen
        // starts ResumeActivity.
        ResumeActivity resume = open(started(main, ResumeActivity.class), ResumeActivity.class);
        assertEquals("完成", text(resume, R.id.navigation_bar_right_button));
        // Only the first three wishes, in server order, appear as removable tags; hot_tag3 is
        // hidden.
        assertEquals("x 五险一金", text(resume, R.id.hot_tag0));
        assertEquals("x 包吃住", text(resume, R.id.hot_tag2));
        assertEquals(View.GONE, resume.findViewById(R.id.hot_tag3).getVisibility());
    }

    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void selectsCityByListSearchAndLocation() throws Exception {
        // Both location permissions are granted so the screen may read the last known fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Any coordinates do, since the shadow geocoder ignores them.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        SelectCityActivity city = open(null, SelectCityActivity.class);
        ListView list = (ListView) city.findViewById(R.id.list);
        // Waits for both the full list of 12 cities and the located city.
        waitFor(() -> list.getAdapter().getCount() == 12 && text(city, R.id.gps_tv).equals("杭州"));
        type(city, R.id.search_et, "州");
        // "州" matches three of the twelve names; clearing the search brings all twelve back.
        assertEquals(3, list.getAdapter().getCount());
        type(city, R.id.search_et, "");
        assertEquals(12, list.getAdapter().getCount());

        // Tapping the located city returns it under the "city" extra.
        click(city, R.id.GPSLine);
        assertTrue(city.isFinishing());
        assertEquals("杭州", ((City) shadowOf(city).getResultIntent().getParcelableExtra("city")).getName());
    }

    @Test
    public void idCardRules() throws Exception {
        assertEquals("", IDCard.IDCardValidate("33010619900101123X"));
        assertEquals("", IDCard.IDCardValidate("33010619900101123x"));
        // A 15-digit number has no check digit and its birth date is read as 19900101.
        assertEquals("", IDCard.IDCardValidate("330106900101123"));
        assertEquals("身份证号码长度应该为15位或18位。", IDCard.IDCardValidate("3301061990010112"));
        assertEquals("身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。",
                IDCard.IDCardValidate("3301061990010112AX"));
        // 19900230 does not exist; the lenient parse rolls it to 19900302, which formats back
        // differently.
        assertEquals("身份证生日无效。", IDCard.IDCardValidate("330106199002301230"));
        // 20990101 is after today.
        assertEquals("身份证生日不在有效范围。", IDCard.IDCardValidate("330106209901011230"));
        // Area code 99 is not in AREA_CODES.
        assertEquals("身份证地区编码错误。", IDCard.IDCardValidate("990106199001011234"));
        assertEquals("身份证无效，不是合法的身份证号码", IDCard.IDCardValidate("330106199001011231"));
    }
}
