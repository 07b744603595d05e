/*
 * Drives the CC Play panel activity under Robolectric, with a bare Activity as the game. setUp
 * turns every tab switch on and every red dot off, clears two singletons by reflection, and starts
 * the statistics library in batch mode, so each report is kept in the game's "ads_data_statistics"
 * preferences under "demo_history" as a JSON array. Each test opens the panel, taps tabs with real
 * touch events, and then checks icons, text colours, fragment visibility and the stored reports.
 * pageTimes pulls only the CCP_PAGE_TIME entries' properties out of that array, in the order they
 * were sent.
 */
package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltanor.android.stats.TeltaNor;
import com.welviza.ccplaysdkv2.CCPActivity;
import com.welviza.ccplaysdkv2.NoDataManager;
import com.welviza.ccplaysdkv2.SdkConfig;
import com.welviza.ccplaysdkv2.fragment.CcpTabFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The CC Play panel: tabs from the switches, tab changes with their reports, red dots, closing.
 */
@RunWith(RobolectricTestRunner.class)
public class CcPlayPanelTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // SdkConfig fields are static and outlive a test, so each one the panel reads is reset
        // here; tests that need other values change them before open().
        SdkConfig.announcementSwitch = "1";
        SdkConfig.giftbagSwitch = "1";
        SdkConfig.strategySwitch = "1";
        SdkConfig.customerServiceSwitch = "1";
        SdkConfig.integralSwitch = "1";
        SdkConfig.crossPromotionSwitch = "1";
        SdkConfig.announcementRedDot = "0";
        SdkConfig.giftbagRedDot = "0";
        SdkConfig.integralRedDot = "0";
        // With the cached instances gone, the next getInstance builds new NoDataManager and
        // AdsTarget objects, so no test sees state an earlier one left.
        SdkHost.setStatic("com.welviza.ccplaysdkv2.NoDataManager", "sInstance", null);
        SdkHost.setStatic("com.teltanor.android.stats.AdsTarget", "sInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // the panel reports through the game's statistics, kept here as a batch
        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.BATCH, true);
        // The history is wiped after init, so reports() and pageTimes() see only what this test's
        // panel sends.
        game.getSharedPreferences("ads_data_statistics", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private CCPActivity open() {
        // setup() runs create, start and resume; idling the main looper afterwards lets the work
        // the panel posts finish before any view is checked.
        CCPActivity panel = Robolectric.buildActivity(CCPActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return panel;
    }

    private static View view(Activity panel, int id) {
        return panel.findViewById(id);
    }

    /**
     * Only ACTION_DOWN is sent, at (1,1), and the tests pass on that alone, so the tabs act on the
     * down event. The looper is idled so work the touch posts is done before the caller asserts.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static int icon(Activity panel, int id) {
        // Gives the resource id the button's current drawable was made from, so tests compare
        // against R.drawable ids instead of images.
        return shadowOf(((ImageButton) view(panel, id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(CCPActivity panel, int fragmentId) {
        // The fragment must be declared under that id in the panel's layout; a missing one gives
        // null here.
        Fragment fragment = panel.getSupportFragmentManager().findFragmentById(fragmentId);
        return !fragment.isHidden();
    }

    private String reports() {
        // The raw JSON text of every stored report, "" when there are none, for substring checks.
        return String.valueOf(game.getSharedPreferences("ads_data_statistics", Context.MODE_PRIVATE)
                .getString("demo_history", ""));
    }

    /** The page-time reports so far, each with its page, duration and finished, in order. */
    private List<JSONObject> pageTimes() throws Exception {
        // The "[]" default makes an empty history parse to an empty array, so the result is then
        // an empty list.
        JSONArray all = new JSONArray(game.getSharedPreferences("ads_data_statistics", Context.MODE_PRIVATE)
                .getString("demo_history", "[]"));
        List<JSONObject> times = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if ("CCP_PAGE_TIME".equals(all.getJSONObject(i).getString("eventId"))) {
                times.add(all.getJSONObject(i).getJSONObject("eventProperties"));
            }
        }
        return times;
    }

    @Test
    public void opensOnTheFirstTabAndSwitchesToAnother() throws Exception {
        CCPActivity panel = open();
        // With every switch on, the announcement tab comes first, so it opens selected: pressed
        // icon, selected text colour and its fragment shown.
        assertEquals(R.drawable.kt_title_announcement_pressed, icon(panel, R.id.ccp_announcement_image));
        assertEquals(R.drawable.kt_title_strategy, icon(panel, R.id.ccp_strategy_image));
        assertEquals(panel.getResources().getColor(R.color.ccp_title_text_sel),
                ((TextView) view(panel, R.id.ccp_announcement_text)).getCurrentTextColor());
        assertTrue(shown(panel, R.id.ccp_fragment_gg));
        assertFalse(shown(panel, R.id.ccp_fragment_gl));
        // nothing to promote: the cross-promotion fragment asked to be hidden
        assertFalse(shown(panel, R.id.ccp_fragment_jctg));

        touch(view(panel, R.id.ccp_strategy));
        // One tap swaps both icons, shows the strategy triangle and swaps which fragment is
        // hidden.
        assertEquals(R.drawable.kt_title_strategy_pressed, icon(panel, R.id.ccp_strategy_image));
        assertEquals(R.drawable.kt_title_announcement, icon(panel, R.id.ccp_announcement_image));
        assertEquals(View.VISIBLE, view(panel, R.id.ccp_triangle_gl).getVisibility());
        assertTrue(shown(panel, R.id.ccp_fragment_gl));
        assertFalse(shown(panel, R.id.ccp_fragment_gg));
        CcpTabFragment strategy = (CcpTabFragment) panel.getSupportFragmentManager().findFragmentById(R.id.ccp_fragment_gl);
        assertEquals(1, strategy.getSelectedCount());
        // Only the presence of each event id is checked, not the order in which they were sent.
        assertTrue(reports().contains("CCP_AN_AUTO"));
        assertTrue(reports().contains("CCP_ST_TITLE"));
        // leaving the timed announcement page reports its time under page "1"
        assertTrue(reports().contains("\"eventId\":\"CCP_PAGE_TIME\""));
        assertTrue(reports().contains("\"eventLabel\":\"1\""));
        // Duration is now minus the page's start time; under a minute shows it was measured from
        // when the page opened, since a start of 0 would give the whole epoch time in
        // milliseconds.
        assertTrue(pageTimes().get(0).getLong("duration") < 60000);
    }

    @Test
    public void eachStayIsTimedFromItsOwnPageAndTheLastOnClosing() throws Exception {
        CCPActivity panel = open();
        touch(view(panel, R.id.ccp_giftbag));
        // The sleep happens on the untimed gift bag page, so a strategy duration measured from
        // before it would come to at least 1500 ms.
        Thread.sleep(1500);
        touch(view(panel, R.id.ccp_strategy));
        touch(view(panel, R.id.ccp_announcement));
        panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        List<JSONObject> times = pageTimes();
        // Three stays are reported: announcement left for the gift bag, strategy left for
        // announcement, and announcement closed by Back; the gift bag adds none.
        assertEquals(3, times.size());
        assertEquals("2", times.get(1).getString("page"));
        assertTrue(times.get(1).getLong("duration") < 1500);
        assertEquals("1", times.get(2).getString("page"));
        assertEquals("true", times.get(2).getString("finished"));
    }

    @Test
    public void switchesHideTabsAndPickTheFirstShown() throws Exception {
        SdkConfig.announcementSwitch = "0";
        SdkConfig.strategySwitch = "0";
        CCPActivity panel = open();
        assertEquals(View.GONE, view(panel, R.id.ccp_announcement).getVisibility());
        assertEquals(View.GONE, view(panel, R.id.ccp_strategy).getVisibility());
        // Announcement and strategy are off, so the gift bag is the first shown tab and opens
        // selected.
        assertEquals(R.drawable.kt_title_gift_pressed, icon(panel, R.id.ccp_giftbag_iamge));
        assertTrue(shown(panel, R.id.ccp_fragment_lb));
        assertFalse(shown(panel, R.id.ccp_fragment_gg));
        // the gift bag is not timed: leaving it reports no stay
        touch(view(panel, R.id.ccp_customerservice));
        assertFalse(reports().contains("CCP_PAGE_TIME"));
    }

    @Test
    public void redDotsFollowTheConfigAndDecideTheCloseStatus() throws Exception {
        // Both dots are on before the panel opens, because it reads them only as it starts.
        SdkConfig.integralRedDot = "1";
        SdkConfig.giftbagRedDot = "1";
        CCPActivity panel = open();
        assertEquals(View.VISIBLE, view(panel, R.id.ccp_red_jf).getVisibility());
        assertEquals(View.VISIBLE, view(panel, R.id.ccp_red_lb).getVisibility());

        touch(view(panel, R.id.ccp_integral));
        // Opening the integral tab clears its own dot and selects its icon, while the gift bag dot
        // stays.
        assertEquals(View.GONE, view(panel, R.id.ccp_red_jf).getVisibility());
        assertEquals(R.drawable.ccp_integal_ed, icon(panel, R.id.ccp_integral_image));
        panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(panel.isFinishing());
        // After Back, NoDataManager read through the game's context holds "2" for this close.
        assertEquals("2", NoDataManager.getInstance(game).getNoData());

        panel = open();
        // The static call comes after the panel is open and still hides the gift bag dot in that
        // open panel.
        CCPActivity.SetLbOpen(false);
        assertEquals(View.GONE, view(panel, R.id.ccp_red_lb).getVisibility());
        touch(view(panel, R.id.ccp_littlebear));
        // ccp_littlebear also closes the panel, this time storing "3". The reopened panel started
        // on the timed announcement page, so that stay is reported with finished "true".
        assertTrue(panel.isFinishing());
        assertEquals("3", NoDataManager.getInstance(game).getNoData());
        assertTrue(reports().contains("\"finished\":\"true\""));
    }
}
