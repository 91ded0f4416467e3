/*
 * Checks the wishlist screen opened from the sidebar against the interests held by the stub
 * server. Each test sets the static token, which saved() and the polling lambdas use to read the
 * server's list back as one comma-ended string, so order and content compare in a single
 * assertion. openWishlist goes from the main screen through the sidebar button to the started
 * wishlist intent. It waits for the two stored wishes, then pauses briefly so any background
 * request has finished. Adding a wish builds SelectWishActivity separately and passes its result
 * back to the wishlist with receiveResult.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The wishlist from the sidebar: delete mode, adding a wish from the recommended tags or typed in.
 */
@RunWith(RobolectricTestRunner.class)
public class WishlistTest extends AppTestSupport {

    /**
     * Static because saved() is static. It is set by signIn at the start of each test before any
     * server read.
     */
    static String token;

    static String saved() throws Exception {
        JSONArray a = call("GET", "/user/interest", null, token).getJSONArray("content");
        // Each entry is followed by a comma: ["a","b"] becomes "a,b,", and an empty list gives "".
        // This is why expected values end with a comma.
        String s = "";
        for (int i = 0; i < a.length(); i++) {
            s += a.getString(i) + ",";
        }
        return s;
    }

    static ViewGroup tags(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.tag_container);
    }

    static String tag(Activity activity, int i) {
        return ((TextView) tags(activity).getChildAt(i).findViewById(R.id.tag_tv)).getText().toString();
    }

    /** Opens the wishlist from the sidebar and waits for the saved wishes (and any upload). */
    static WishlistActivity openWishlist() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fav_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final WishlistActivity activity = Robolectric.buildActivity(WishlistActivity.class, intent).setup().get();
        // The signed-in account starts with two wishes, so two tags mean loading has finished.
        waitFor(() -> tags(activity).getChildCount() == 2);
        // The fixed pause gives a late request time to arrive, so the checks that follow see the
        // server as the screen left it.
        Thread.sleep(300);
        return activity;
    }

    @Test
    public void deleteModeRemovesTappedWish() throws Exception {
        token = signIn();
        String before = saved();
        WishlistActivity activity = openWishlist();
        // Shown in the server's order; opening uploads nothing.
        assertEquals(before, tag(activity, 0) + "," + tag(activity, 1) + ",");
        assertEquals(before, saved());
        // The server's call log is read while holding its monitor. No PUT to the interest list
        // means opening the screen uploaded nothing.
        synchronized (server) {
            assertFalse(server.calls.contains("PUT /user/interest"));
        }
        TextView mode = (TextView) activity.findViewById(R.id.delete_mode_tv);
        activity.findViewById(R.id.delete_mode_button).performClick();
        assertEquals("完成删除", mode.getText().toString());
        String kept = tag(activity, 1);
        // In delete mode, a tap removes that tag at once, and the shorter list is saved in the
        // background.
        tags(activity).getChildAt(0).performClick();
        assertEquals(1, tags(activity).getChildCount());
        waitFor(() -> saved().equals(kept + ","));
        activity.findViewById(R.id.delete_mode_button).performClick();
        assertEquals("删除愿望", mode.getText().toString());
        // Leaving delete mode keeps the remaining wish and restores the button label.
        assertEquals(kept, tag(activity, 0));
    }

    @Test
    public void addsRecommendedOrTypedWish() throws Exception {
        token = signIn();
        WishlistActivity wishlist = openWishlist();
        String before = saved();
        wishlist.findViewById(R.id.add_wish_button).performClick();
        Intent intent = shadowOf(wishlist).getNextStartedActivity();

        // Backing out: the recommended tags are drawn, nothing is saved.
        final SelectWishActivity back = Robolectric.buildActivity(SelectWishActivity.class, intent).setup().get();
        // The recommended list has eight tags, and drawing them is waited for before backing out.
        waitFor(() -> tags(back).getChildCount() == 8);
        Thread.sleep(300);
        back.onBackPressed();
        // Backing out sets RESULT_CANCELED, so the wishlist adds nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertEquals(before, saved());

        // A tapped recommended wish is added and saved.
        wishlist.findViewById(R.id.add_wish_button).performClick();
        intent = shadowOf(wishlist).getNextStartedActivity();
        final SelectWishActivity select = Robolectric.buildActivity(SelectWishActivity.class, intent).setup().get();
        waitFor(() -> tags(select).getChildCount() == 8);
        String wish = tag(select, 2);
        tags(select).getChildAt(2).performClick();
        // The result is passed over by hand, using the code and intent the select screen set when
        // the tag was tapped.
        shadowOf(wishlist).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(wish, tag(wishlist, 0));
        // A new wish goes first, both on screen and in the saved list.
        waitFor(() -> saved().equals(wish + "," + before));

        // Typed: empty is refused, a wish already there is not added twice.
        wishlist.findViewById(R.id.add_wish_button).performClick();
        intent = shadowOf(wishlist).getNextStartedActivity();
        SelectWishActivity typed = Robolectric.buildActivity(SelectWishActivity.class, intent).setup().get();
        TextView done = typed.getNavigationBarRightButton();
        done.performClick();
        // Done with nothing chosen or typed shows a toast and sets no wish.
        assertEquals("请选择或输入一个愿望", ShadowToast.getTextOfLatestToast());
        ((EditText) typed.findViewById(R.id.highlight_et)).setText(wish);
        done.performClick();
        shadowOf(wishlist).receiveResult(intent, shadowOf(typed).getResultCode(), shadowOf(typed).getResultIntent());
        // A typed wish that matches an existing one is rejected by the wishlist when the result
        // arrives, so the count stays at the two stored wishes plus the one added.
        assertEquals("该心愿已存在！", ShadowToast.getTextOfLatestToast());
        assertEquals(3, tags(wishlist).getChildCount());
    }
}
