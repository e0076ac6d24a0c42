/*
 * Exercises FeaturesFragmentActivity's profile screen (index 4) and step goal screen (index 5)
 * with a logged-in BandServer account. An SppControl records in mSent what would go to the band.
 * Each test logs in with a fresh third-party id, marks SPP ready and unmarks it afterwards. The
 * first test follows the log-in chain: profile saved, goal chosen, TipsActivity started, and the
 * profile screen closed by a broadcast. The second opens the profile outside log-in, checks that
 * only a real change is saved, and reads stored values back through DBTaskUtils.
 */
package com.draletra.smart.fragment;

import static com.draletra.smart.fragment.AlarmsScreensTest.open;
import static com.draletra.smart.fragment.AlarmsScreensTest.replaceAndComeBack;
import static com.draletra.smart.fragment.AlarmsScreensTest.setSppReady;
import static com.draletra.smart.fragment.AlarmsScreensTest.start;
import static com.draletra.smart.fragment.AlarmsScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.TipsActivity;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.WheelView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BandServer;

/**
 * The profile (index 4) and the daily step goal (index 5), opened through
 * FeaturesFragmentActivity, against the band server stand-in and the database. The band link
 * records what the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * Filled in call order by the SppControl below: PersonInfo objects from
     * sppRequestSetPersonalInfo, and boxed Integer goals from sppRequestSetSportPlan.
     */
    private final List<Object> mSent = new ArrayList<Object>();
    private Context mContext;

    @BeforeClass
    public static void startServer() throws Exception {
        BandServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BandServer.stop();
    }

    @Before
    public void logInAndConnectBand() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Clearing the RequestManager singleton makes getInstance build a new one, so no state
        // from an earlier test carries into this log-in.
        Field instance = RequestManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // nanoTime makes the id unique per run, so each test gets a new account on BandServer. The
        // wait ends once the log-in has stored a positive userid.
        RequestManager.getInstance().requestLoginByThird("wx-" + System.nanoTime(), 2);
        waitFor(() -> Utils.getValueFromSharedpreference(mContext, "userid", -1) > 0);

        // Only the two overridden requests are recorded; every other SppControl call keeps its
        // inherited behaviour.
        BtManager.getInstance().setSppControl(new SppControl() {
            @Override
            public void sppRequestSetPersonalInfo(PersonInfo info) {
                mSent.add(info);
            }

            @Override
            public void sppRequestSetSportPlan(int goal) {
                mSent.add(goal);
            }
        });
        setSppReady(true);
    }

    @After
    public void dropBand() throws Exception {
        setSppReady(false);
    }

    /**
     * queryUserInfo fills info asynchronously. onTaskResult's taskId marks completion, so info is
     * complete when the wait ends.
     */
    private UserInfo stored() {
        UserInfo info = new UserInfo();
        String[] result = new String[1];
        new DBTaskUtils(mContext).queryUserInfo("query_user_info", info, new DBEventListener() {
            public void onTaskPrepare() {}
            public void onTaskResult(String taskId) { result[0] = taskId; }
        });
        waitFor(() -> result[0] != null);
        return info;
    }

    /** Opens the profile's height or weight dialog, turns its unit wheel and confirms. */
    private void turnUnit(Activity profile, int row, int wheel, int unit) {
        // The tap must show a new dialog, which ShadowDialog then returns as the latest. On the
        // unit wheels, item 1 is feet or pounds and item 0 is centimetres, as the tests' notes
        // show.
        profile.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(wheel)).setCurrentItem(unit);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void firstLogInSavesTheProfileThenTheTarget() {
        ActivityController<FeaturesFragmentActivity> login = start(
                new Intent().putExtra("index", 4).putExtra("flag", "isLogin"));
        Activity profile = login.get();
        ((EditText) profile.findViewById(R.id.edt_user_info)).setText("Anna");
        profile.findViewById(R.id.img_female).performClick();
        // 175 cm is 68.9 in, which rounds to 69 in, or 5 ft 9 in. 65 kg × 2.2046 is 143.3 lb,
        // shown as 143.
        turnUnit(profile, R.id.height_view, R.id.wheel3, 1); // 175 cm -> 5'9"
        turnUnit(profile, R.id.weight_view, R.id.wheel2, 1); // 65 kg -> 143 lb
        assertEquals("143" + profile.getString(R.string.weight_lb_unit), text(profile, R.id.txt_weight).getText().toString());
        profile.findViewById(R.id.birthday_view).performClick();
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((WheelView) birthday.findViewById(R.id.wheel2)).setCurrentItem(1); // February, then cancelled
        // Cancel discards the February choice, so the next tap opens on August again. The same
        // dialog object is reused: birthday is still used after the second tap.
        birthday.findViewById(R.id.btn_cancel).performClick();
        profile.findViewById(R.id.birthday_view).performClick(); // August again, with its 31 days
        ((WheelView) birthday.findViewById(R.id.wheel3)).setCurrentItem(30);
        // Day item 30 is the 31st day, because the wheel counts from day 1 at item 0. August has
        // 31 days, so the item exists.
        birthday.findViewById(R.id.btn_ok).performClick();
        assertEquals("2015-8-31", text(profile, R.id.txt_date).getText().toString());
        profile.findViewById(R.id.btn_done).performClick();

        // btn_done saves in the background; the assertions below expect the save and the band
        // request to be done once the next activity has been started.
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(FeaturesFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("index", -1));
        assertEquals("isLogin", next.getStringExtra("flag"));
        assertEquals(1, Utils.getValueFromSharedpreference(mContext, "logged", 0));
        // Height and weight stay in cm and kg in Utils, in the PersonInfo and in the database,
        // although the screen showed feet and pounds. The chosen units appear only as the inch
        // part 9 and a weight unit type of 3.
        assertEquals(175, Utils.mHeight);
        assertEquals(65, Utils.mWeight);
        PersonInfo person = (PersonInfo) mSent.get(0);
        assertEquals(175, person.getHeight());
        assertEquals(65, person.getWeight());
        UserInfo info = stored();
        assertEquals("Anna", info.getNickName());
        assertEquals(1, info.getSex());
        assertEquals(9, info.getInch());
        assertEquals(3, info.getWeightUnitType());

        // The log-in screen is paused and replaced before the goal screen opens, as when the app
        // moves on to the started activity. It stays unfinished until the broadcast below.
        login.pause();
        replaceAndComeBack(profile);
        // open starts the activity from the captured intent, so the goal screen still carries flag
        // isLogin.
        Activity target = open(next);
        target.findViewById(R.id.img_sports_more).performClick();
        // The confirm button lives in the action bar's custom view, not in the fragment layout.
        target.getActionBar().getCustomView().findViewById(R.id.ok).performClick();
        waitFor(target::isFinishing);
        // Index 1 follows the PersonInfo at index 0, so the goal reached the band after the
        // profile.
        assertEquals(Utils.SPORTS_TARGET_MORE, mSent.get(1));
        assertEquals(Utils.SPORTS_TARGET_MORE, new DBTaskUtils(mContext).getSportsTarget());
        assertEquals(TipsActivity.class.getName(),
                shadowOf(target).getNextStartedActivity().getComponent().getClassName());
        // ACTIVITY_FINISH closes the profile screen of the log-in
        shadowOf(Looper.getMainLooper()).idle();
        // The idle just before is what delivers that broadcast on the main looper. Only then does
        // isFinishing report the profile screen closed.
        assertTrue(profile.isFinishing());

        // Reopened without the log-in flag, the goal screen shows the stored target: the more
        // option in the selected colour, the normal option in another.
        Activity again = open(new Intent().putExtra("index", 5));
        int selected = again.getResources().getColor(R.color.settings_target_txt_selected);
        assertEquals(selected, text(again, R.id.txt_sports_more).getCurrentTextColor());
        assertTrue(selected != text(again, R.id.txt_sports_normal).getCurrentTextColor());
    }

    @Test
    public void profileShowsTheStoredOneAndSavesOnlyAChange() {
        ActivityController<FeaturesFragmentActivity> login = start(
                new Intent().putExtra("index", 4).putExtra("flag", "isLogin"));
        ((EditText) login.get().findViewById(R.id.edt_user_info)).setText("Ben");
        login.get().findViewById(R.id.btn_done).performClick();
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        login.pause();

        // Cleared here so the final assertion proves that this screen's save set it.
        Utils.mIsUserInfoUpdate = false;
        Activity profile = open(new Intent().putExtra("index", 4));
        // The stored profile loads after the screen opens, so the test waits for the name before
        // reading other fields. 175 cm is the height saved at log-in.
        waitFor(() -> "Ben".equals(text(profile, R.id.edt_user_info).getText().toString()));
        assertEquals("175" + profile.getString(R.string.height_cm_unit), text(profile, R.id.txt_height).getText().toString());

        // to feet and back to the same centimetres is no change
        turnUnit(profile, R.id.height_view, R.id.wheel3, 1);
        // Back in centimetres the height is 175 again, so done finds nothing changed and only
        // shows user_info_not_change.
        turnUnit(profile, R.id.height_view, R.id.wheel3, 0);
        profile.findViewById(R.id.btn_done).performClick();
        assertEquals(profile.getString(R.string.user_info_not_change), ShadowToast.getTextOfLatestToast());

        // a picture from the gallery, cropped, is a change
        profile.findViewById(R.id.img_head_portrait).performClick();
        // Item 1 of the picture dialog is the gallery, and the screen answers with a GET_CONTENT
        // request for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // receiveResult passes the chosen image back, after which the screen asks for a crop of
        // it.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries the bitmap, 200 × 200, as the data extra.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        profile.findViewById(R.id.btn_done).performClick();

        // This time done saves and closes the screen, setting mIsUserInfoUpdate and storing the
        // image.
        waitFor(profile::isFinishing);
        assertTrue(Utils.mIsUserInfoUpdate);
        assertNotNull(stored().getImg());
    }
}
