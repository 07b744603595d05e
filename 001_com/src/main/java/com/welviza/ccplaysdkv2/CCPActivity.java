/*
 * Runs a translucent full-screen panel with up to five tabs (announcement, gift bag, strategy,
 * customer service, integral), plus a cross-promotion fragment shown beside whichever tab is
 * active. onCreate inflates the layout, and initViews looks up every view and fragment by resource
 * name, hides tabs whose SdkConfig switch is "0", sets the red dots from SdkConfig and selects the
 * first enabled tab. A touch on a tab's row, icon or label goes through onTouch, which swaps
 * fragments via selectTab, notifies that tab's fragment through its static handler and reports
 * stay time for announcement, strategy and customer-service pages to StatsTracker. The Back key or
 * the little-bear row closes the panel after a red-dot status is sent to NoDataManager. The static
 * instance, open2 and SetLbOpen let other code reach the live panel and the gift-bag dot state.
 */
package com.welviza.ccplaysdkv2;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welviza.ccplaysdkv2.fragment.CcpAppFragment;
import com.welviza.ccplaysdkv2.fragment.CcpCustomerServiceFragment;
import com.welviza.ccplaysdkv2.fragment.CcpGiftbagFragment;
import com.welviza.ccplaysdkv2.fragment.CcpIntegralFragment;
import com.welviza.ccplaysdkv2.fragment.CcpNoticeFragment;
import com.welviza.ccplaysdkv2.fragment.CcpStrategyFragment;
import com.welviza.ccplaysdkv2.utils.StatsTracker;
import com.welviza.ccplaysdkv2.utils.WidgetUtils;

/**
 * The activity is its own touch listener: initViews and initTabButtons register every tab row,
 * icon, label and the little-bear row with it.
 */
public class CCPActivity extends FragmentActivity implements View.OnTouchListener{
    /**
     * Assigned in onCreate before the views are set up, and set back to null in
     * closeNoDataActivity just before finish.
     */
    public static CCPActivity instance = null;
    /**
     * True while the gift-bag red dot is not shown. initTabsConfiged sets it from
     * SdkConfig.giftbagRedDot and SetLbOpen flips it. checkNoData reads it together with the
     * integral dot state.
     */
    public static boolean open2 = true;
    /**
     * Static so that the static SetLbOpen can reach it. It is assigned in initRedDots, so
     * SetLbOpen relies on the panel having been created once whenever the gift-bag switch is "1".
     */
    private static ImageView redDot_lb;
    /**
     * Does nothing unless the gift-bag switch is exactly "1". isOpen true shows the dot and sets
     * open2 false. isOpen false hides it, sets open2 true and sets SdkConfig.giftbagRedDot to "0",
     * so the next initTabsConfiged also keeps it hidden. Example: SetLbOpen(false) with the
     * integral dot hidden makes checkNoData send "3" on close.
     */
    public static void SetLbOpen(boolean isOpen){
        if (TextUtils.equals("1", SdkConfig.giftbagSwitch)){
            open2 = !isOpen;
            if (isOpen) {
                redDot_lb.setVisibility(View.VISIBLE);
            }
            else {
                redDot_lb.setVisibility(View.GONE);
                //查过一次不再显示小红点
                SdkConfig.giftbagRedDot = "0";
            }
        }
    }

    /**
     * Tab fragments are declared in the layout and found by id in initFragments. selectTab and
     * hideTabById only show or hide them and never add or remove them.
     */
    private Fragment f_gg;
    private Fragment f_lb;
    private Fragment f_gl;
    private Fragment f_kf;
    private Fragment f_jf;
    /**
     * Cross-promotion fragment. It has no tab of its own and is shown with whichever tab is
     * selected unless m_jctg_hidden is set.
     */
    Fragment f_jctg;
    FragmentManager fm;
    /**
     * Reassigned for every change. Each hide or select begins a new transaction from fm and
     * commits it at once, so none is held across calls.
     */
    FragmentTransaction transaction;

    public static final int MSG_PROMOTION = 0x12;
    /**
     * Start of the page whose stay time is reported when the user leaves it or closes the panel. It
     * is reset when the first page shows and when a new timed page begins.
     */
    private long m_pageStartTime;
    /**
     * Key of the timed page passed to StatsTracker.ageResidenceTimeAnaly: 1 announcement, 2
     * strategy, 3 customer service. 0 means the current page is the gift bag or integral tab,
     * whose stay time is not reported; every report site skips index 0. It starts at 1 to match
     * the announcement default.
     */
    private int m_pageIndex = 1;

    /**
     * False until selectTab first shows a real tab. That first selection, the default from
     * initDefalutTabs, sets it without logging a title event; every later selection logs one.
     */
    private boolean m_anyTabSelected = false;
    /**
     * Set by hideTabById for tabs switched off in config and never cleared in this class.
     * selectTab reads them to give a hidden tab's triangle GONE instead of INVISIBLE, and to keep
     * f_jctg hidden.
     */
    private boolean m_gg_hidden = false;
    private boolean m_lb_hidden = false;
    private boolean m_gl_hidden = false;
    private boolean m_kf_hidden = false;
    private boolean m_jf_hidden = false;
    boolean m_jctg_hidden = false;
    private RelativeLayout rl_gg;
    private RelativeLayout rl_lb;
    private RelativeLayout rl_gl;
    private RelativeLayout rl_kf;
    private RelativeLayout rl_jf;
    private RelativeLayout rl_littlebear;
    private LinearLayout layout_crosspromotion;
    private ImageView redDot_gg;
    private ImageView redDot_gl;
    private ImageView redDot_kf;
    private ImageView redDot_jf;
    private ImageView newbutton;
    private ImageView redbutton;
    /**
     * Mirror the announcement and integral red dots. selectTab sets them true when their tab
     * opens, and checkNoData reads the integral one.
     */
    private boolean m_redDotHidden_gg = true;
    private boolean m_redDotHidden_jf = true;
    private LinearLayout tabs;
    private ImageButton ib_gg;
    private TextView tv_gg;
    private ImageButton ib_lb;
    private TextView tv_lb;
    private ImageButton ib_gl;
    private TextView tv_gl;
    private ImageButton ib_kf;
    private TextView tv_kf;
    private ImageButton ib_jf;
    private TextView tv_jf;

    /**
     * Marker under each tab. It is VISIBLE under the selected tab, INVISIBLE under other tabs so
     * the row keeps its spacing, and GONE under tabs switched off.
     */
    private ImageView iv_triangle_gg;
    private ImageView iv_triangle_lb;
    private ImageView iv_triangle_gl;
    private ImageView iv_triangle_kf;
    private ImageView iv_triangle_jf;

    /**
     * Handed to the cross-promotion fragment through setMessageHandler in initFragments, but only
     * when that fragment is a CcpAppFragment.
     */
    private Handler mHandler = new MyHandler(this);

    /**
     * Every view here and in the helpers is found by its resource entry name through getIdentifier
     * on this package, after setContentView has inflated the layout.
     */
    private void initViews() {
        tabs = (LinearLayout) findViewById(getResources().getIdentifier("ccp_tabs", "id", getPackageName()));
        rl_gg = (RelativeLayout) findViewById(getResources().getIdentifier("ccp_announcement", "id", getPackageName()));
        rl_lb = (RelativeLayout) findViewById(getResources().getIdentifier("ccp_giftbag", "id", getPackageName()));
        rl_gl = (RelativeLayout) findViewById(getResources().getIdentifier("ccp_strategy", "id", getPackageName()));
        rl_kf = (RelativeLayout) findViewById(getResources().getIdentifier("ccp_customerservice", "id", getPackageName()));
        rl_jf = (RelativeLayout) findViewById(getResources().getIdentifier("ccp_integral", "id", getPackageName()));
        rl_littlebear = (RelativeLayout) findViewById(getResources().getIdentifier("ccp_littlebear", "id", getPackageName()));
        layout_crosspromotion = (LinearLayout) findViewById(getResources().getIdentifier("ccp_crosspromotion", "id", getPackageName()));
        // Row touches go to onTouch, which treats the row, its icon and its label under one
        // branch.
        rl_gg.setOnTouchListener(this);
        rl_lb.setOnTouchListener(this);
        rl_gl.setOnTouchListener(this);
        rl_kf.setOnTouchListener(this);
        rl_jf.setOnTouchListener(this);
        rl_littlebear.setOnTouchListener(this);

        // The order matters. initFragments and initTabButtons must come before initTabsConfiged,
        // because hideTabById uses fm, the fragments and the triangles. initRedDots must also come
        // before it, because it assigns the dot views that initTabsConfiged sets. initDefalutTabs
        // runs last so that selectTab already sees the hidden flags.
        initFragments();
        initTabButtons();
        initRedDots();
        initTabsConfiged();
        initDefalutTabs();

    }

    /**
     * Looks up each tab's icon, label and triangle. The gift-bag icon id is spelled
     * ccp_giftbag_iamge both here and in onTouch, and both must match the layout.
     */
    private void initTabButtons() {
        ib_gg = (ImageButton) findViewById(getResources().getIdentifier("ccp_announcement_image", "id", getPackageName()));
        tv_gg = (TextView) findViewById(getResources().getIdentifier("ccp_announcement_text", "id", getPackageName()));
        ib_lb = (ImageButton) findViewById(getResources().getIdentifier("ccp_giftbag_iamge", "id", getPackageName()));
        tv_lb = (TextView) findViewById(getResources().getIdentifier("ccp_giftbag_text", "id", getPackageName()));
        ib_gl = (ImageButton) findViewById(getResources().getIdentifier("ccp_strategy_image", "id", getPackageName()));
        tv_gl = (TextView) findViewById(getResources().getIdentifier("ccp_strategy_text", "id", getPackageName()));
        ib_kf = (ImageButton) findViewById(getResources().getIdentifier("ccp_customerservice_image", "id", getPackageName()));
        tv_kf = (TextView) findViewById(getResources().getIdentifier("ccp_customerservice_text", "id", getPackageName()));
        ib_jf = (ImageButton) findViewById(getResources().getIdentifier("ccp_integral_image", "id", getPackageName()));
        tv_jf = (TextView) findViewById(getResources().getIdentifier("ccp_integral_text", "id", getPackageName()));
        iv_triangle_gg = (ImageView) findViewById(getResources().getIdentifier("ccp_triangle_gg", "id", getPackageName()));
        iv_triangle_lb = (ImageView) findViewById(getResources().getIdentifier("ccp_triangle_lb", "id", getPackageName()));
        iv_triangle_gl = (ImageView) findViewById(getResources().getIdentifier("ccp_triangle_gl", "id", getPackageName()));
        iv_triangle_kf = (ImageView) findViewById(getResources().getIdentifier("ccp_triangle_kf", "id", getPackageName()));
        iv_triangle_jf = (ImageView) findViewById(getResources().getIdentifier("ccp_triangle_jf", "id", getPackageName()));

        // Icons and labels register as well, so onTouch also receives touches that land on them.
        ib_gg.setOnTouchListener(this);
        tv_gg.setOnTouchListener(this);
        ib_lb.setOnTouchListener(this);
        tv_lb.setOnTouchListener(this);
        ib_gl.setOnTouchListener(this);
        tv_gl.setOnTouchListener(this);
        ib_kf.setOnTouchListener(this);
        tv_kf.setOnTouchListener(this);
        ib_jf.setOnTouchListener(this);
        tv_jf.setOnTouchListener(this);
    }

    /**
     * Turns off one tab. It records the hidden flag, removes the row and triangle from layout with
     * GONE, and hides the fragment in its own committed transaction. Cross promotion has no row,
     * so only its flag and fragment change. An id matching none of the constants changes nothing.
     */
    private void hideTabById(int i) {
        if (SdkConfig.TAB_ANNOUNCEMENT == i) {
            m_gg_hidden = true;
            rl_gg.setVisibility(View.GONE);
            iv_triangle_gg.setVisibility(View.GONE);
            transaction = fm.beginTransaction();
            // The fragment is hidden here as well as in selectTab, so it stays hidden even when no
            // switch is "1" and initDefalutTabs selects no tab.
            transaction.hide(f_gg);
            transaction.commit();
        } else if (SdkConfig.TAB_GIFTBAG == i) {
            m_lb_hidden = true;
            rl_lb.setVisibility(View.GONE);
            iv_triangle_lb.setVisibility(View.GONE);
            transaction = fm.beginTransaction();
            transaction.hide(f_lb);
            transaction.commit();
        } else if (SdkConfig.TAB_STRATEGY == i) {
            m_gl_hidden = true;
            rl_gl.setVisibility(View.GONE);
            iv_triangle_gl.setVisibility(View.GONE);
            transaction = fm.beginTransaction();
            transaction.hide(f_gl);
            transaction.commit();
        } else if (SdkConfig.TAB_CUSTOMER_SERVICE == i) {
            m_kf_hidden = true;
            rl_kf.setVisibility(View.GONE);
            iv_triangle_kf.setVisibility(View.GONE);
            transaction = fm.beginTransaction();
            transaction.hide(f_kf);
            transaction.commit();
        } else if (SdkConfig.TAB_INTEGRAL == i) {
            m_jf_hidden = true;
            rl_jf.setVisibility(View.GONE);
            iv_triangle_jf.setVisibility(View.GONE);
            transaction = fm.beginTransaction();
            transaction.hide(f_jf);
            transaction.commit();
        } else if (SdkConfig.TAB_CROSS_PROMOTION == i) {
            m_jctg_hidden = true;
            transaction = fm.beginTransaction();
            // Once m_jctg_hidden is set, every selectTab case hides f_jctg again, so cross
            // promotion stays off while the panel is open.
            transaction.hide(f_jctg);
            transaction.commit();
        }
    }

    /**
     * Fragments come from the inflated layout rather than being created, so this must run after
     * setContentView. Only a CcpAppFragment receives mHandler; a cross-promotion fragment of any
     * other type gets none.
     */
    private void initFragments() {
        fm = getSupportFragmentManager();
        f_gg = fm.findFragmentById(getResources().getIdentifier("ccp_fragment_gg", "id", getPackageName()));
        f_lb = fm.findFragmentById(getResources().getIdentifier("ccp_fragment_lb", "id", getPackageName()));
        f_gl = fm.findFragmentById(getResources().getIdentifier("ccp_fragment_gl", "id", getPackageName()));
        f_kf = fm.findFragmentById(getResources().getIdentifier("ccp_fragment_kf", "id", getPackageName()));
        f_jf = fm.findFragmentById(getResources().getIdentifier("ccp_fragment_jf", "id", getPackageName()));
        f_jctg = fm.findFragmentById(getResources().getIdentifier("ccp_fragment_jctg", "id", getPackageName()));
        if (f_jctg instanceof CcpAppFragment)
        {
            ((CcpAppFragment)f_jctg).setMessageHandler(mHandler);
        }
    }

    /**
     * Makes one tab current. For a real tab it logs a title event (only after the first
     * selection), gives that tab its pressed icon and selected text colour, resets the other tabs
     * and places the triangles. Then, in one transaction, it shows that tab's fragment, hides the
     * other four and shows f_jctg unless m_jctg_hidden. Case labels must be distinct constants, so
     * no SdkConfig tab id equals 0. An id matching no case does nothing.
     */
    private void selectTab(int i) {
        switch (i) {
            // Clears all highlights and triangles. It leaves the fragments and m_anyTabSelected
            // as they are.
            case 0:
                ib_gg.setImageResource(getResources().getIdentifier("kt_title_announcement", "drawable", getPackageName()));
                tv_gg.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_lb.setImageResource(getResources().getIdentifier("kt_title_gift", "drawable", getPackageName()));
                tv_lb.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_gl.setImageResource(getResources().getIdentifier("kt_title_strategy", "drawable", getPackageName()));
                tv_gl.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_kf.setImageResource(getResources().getIdentifier("kt_title_problem", "drawable", getPackageName()));
                tv_kf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_jf.setImageResource(getResources().getIdentifier("ccp_integal", "drawable", getPackageName()));
                tv_jf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                iv_triangle_gg.setVisibility(View.INVISIBLE);
                iv_triangle_lb.setVisibility(View.INVISIBLE);
                iv_triangle_gl.setVisibility(View.INVISIBLE);
                iv_triangle_kf.setVisibility(View.INVISIBLE);
                iv_triangle_jf.setVisibility(View.INVISIBLE);
                break;

            case SdkConfig.TAB_ANNOUNCEMENT://gg
                // Example: the default selection from initDefalutTabs finds m_anyTabSelected
                // false, so CCP_AN_TITLE is skipped there (CCP_AN_AUTO was sent instead). A later
                // tap on the tab logs it.
                if (m_anyTabSelected == true) {
                    StatsTracker.onEvent("CCP_AN_TITLE");
                    System.out.println("xyz::CCP_AN_TITLE");
                }
                m_anyTabSelected = true;
                ib_gg.setImageResource(getResources().getIdentifier("kt_title_announcement_pressed", "drawable", getPackageName()));
                tv_gg.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text_sel", "color", this.getPackageName())));
                ib_lb.setImageResource(getResources().getIdentifier("kt_title_gift", "drawable", getPackageName()));
                tv_lb.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_gl.setImageResource(getResources().getIdentifier("kt_title_strategy", "drawable", getPackageName()));
                tv_gl.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_kf.setImageResource(getResources().getIdentifier("kt_title_problem", "drawable", getPackageName()));
                tv_kf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_jf.setImageResource(getResources().getIdentifier("ccp_integal", "drawable", getPackageName()));
                tv_jf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                // Only this tab's triangle can be VISIBLE in this case, and a switched-off
                // announcement tab still gets GONE.
                if (m_gg_hidden) {
                    iv_triangle_gg.setVisibility(View.GONE);
                } else {
                    iv_triangle_gg.setVisibility(View.VISIBLE);
                }
                if (m_lb_hidden) {
                    iv_triangle_lb.setVisibility(View.GONE);
                } else {
                    iv_triangle_lb.setVisibility(View.INVISIBLE);
                }
                if (m_gl_hidden) {
                    iv_triangle_gl.setVisibility(View.GONE);
                } else {
                    iv_triangle_gl.setVisibility(View.INVISIBLE);
                }
                if (m_kf_hidden) {
                    iv_triangle_kf.setVisibility(View.GONE);
                } else {
                    iv_triangle_kf.setVisibility(View.INVISIBLE);
                }
                if (m_jf_hidden) {
                    iv_triangle_jf.setVisibility(View.GONE);
                } else {
                    iv_triangle_jf.setVisibility(View.INVISIBLE);
                }
                // All six fragments are set in one commit, so exactly one tab fragment is left
                // visible, with f_jctg decided by its flag.
                transaction = fm.beginTransaction();
                transaction.show(f_gg);
                transaction.hide(f_lb);
                transaction.hide(f_gl);
                transaction.hide(f_kf);
                transaction.hide(f_jf);
                if (!m_jctg_hidden)
                {
                    transaction.show(f_jctg);
                } else {
                    transaction.hide(f_jctg);
                }
                transaction.commit();
                // Clears the announcement dot for this panel only. SdkConfig.announcementRedDot is
                // left as it is, so the next panel shows the dot again if that value is still "1".
                redDot_gg.setVisibility(View.GONE);
                m_redDotHidden_gg = true;
                break;

            // The gift-bag case clears no red dot; that dot is driven by SetLbOpen and
            // initTabsConfiged.
            case SdkConfig.TAB_GIFTBAG://lb
                if (m_anyTabSelected == true) {
                    StatsTracker.onEvent("CCP_GIFT_TITLE");
                    System.out.println("xyz::CCP_GIFT_TITLE");
                }
                m_anyTabSelected = true;
                ib_gg.setImageResource(getResources().getIdentifier("kt_title_announcement", "drawable", getPackageName()));
                tv_gg.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_lb.setImageResource(getResources().getIdentifier("kt_title_gift_pressed", "drawable", getPackageName()));
                tv_lb.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text_sel", "color", this.getPackageName())));
                ib_gl.setImageResource(getResources().getIdentifier("kt_title_strategy", "drawable", getPackageName()));
                tv_gl.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_kf.setImageResource(getResources().getIdentifier("kt_title_problem", "drawable", getPackageName()));
                tv_kf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_jf.setImageResource(getResources().getIdentifier("ccp_integal", "drawable", getPackageName()));
                tv_jf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                if (m_gg_hidden) {
                    iv_triangle_gg.setVisibility(View.GONE);
                } else {
                    iv_triangle_gg.setVisibility(View.INVISIBLE);
                }
                if (m_lb_hidden) {
                    iv_triangle_lb.setVisibility(View.GONE);
                } else {
                    iv_triangle_lb.setVisibility(View.VISIBLE);
                }
                if (m_gl_hidden) {
                    iv_triangle_gl.setVisibility(View.GONE);
                } else {
                    iv_triangle_gl.setVisibility(View.INVISIBLE);
                }
                if (m_kf_hidden) {
                    iv_triangle_kf.setVisibility(View.GONE);
                } else {
                    iv_triangle_kf.setVisibility(View.INVISIBLE);
                }
                if (m_jf_hidden) {
                    iv_triangle_jf.setVisibility(View.GONE);
                } else {
                    iv_triangle_jf.setVisibility(View.INVISIBLE);
                }
                transaction = fm.beginTransaction();
                transaction.hide(f_gg);
                transaction.show(f_lb);
                transaction.hide(f_gl);
                transaction.hide(f_kf);
                transaction.hide(f_jf);
                if (!m_jctg_hidden)
                {
                    transaction.show(f_jctg);
                } else {
                    transaction.hide(f_jctg);
                }
                transaction.commit();
                break;

            case SdkConfig.TAB_STRATEGY://gl
                // The strategy and customer-service cases follow the same pattern with no red dot
                // to clear.
                if (m_anyTabSelected == true) {
                    StatsTracker.onEvent("CCP_ST_TITLE");
                    System.out.println("xyz::CCP_ST_TITLE");
                }
                m_anyTabSelected = true;
                ib_gg.setImageResource(getResources().getIdentifier("kt_title_announcement", "drawable", getPackageName()));
                tv_gg.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_lb.setImageResource(getResources().getIdentifier("kt_title_gift", "drawable", getPackageName()));
                tv_lb.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_gl.setImageResource(getResources().getIdentifier("kt_title_strategy_pressed", "drawable", getPackageName()));
                tv_gl.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text_sel", "color", this.getPackageName())));
                ib_kf.setImageResource(getResources().getIdentifier("kt_title_problem", "drawable", getPackageName()));
                tv_kf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_jf.setImageResource(getResources().getIdentifier("ccp_integal", "drawable", getPackageName()));
                tv_jf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                if (m_gg_hidden) {
                    iv_triangle_gg.setVisibility(View.GONE);
                } else {
                    iv_triangle_gg.setVisibility(View.INVISIBLE);
                }
                if (m_lb_hidden) {
                    iv_triangle_lb.setVisibility(View.GONE);
                } else {
                    iv_triangle_lb.setVisibility(View.INVISIBLE);
                }
                if (m_gl_hidden) {
                    iv_triangle_gl.setVisibility(View.GONE);
                } else {
                    iv_triangle_gl.setVisibility(View.VISIBLE);
                }
                if (m_kf_hidden) {
                    iv_triangle_kf.setVisibility(View.GONE);
                } else {
                    iv_triangle_kf.setVisibility(View.INVISIBLE);
                }
                if (m_jf_hidden) {
                    iv_triangle_jf.setVisibility(View.GONE);
                } else {
                    iv_triangle_jf.setVisibility(View.INVISIBLE);
                }
                transaction = fm.beginTransaction();
                transaction.hide(f_gg);
                transaction.hide(f_lb);
                transaction.show(f_gl);
                transaction.hide(f_kf);
                transaction.hide(f_jf);
                if (!m_jctg_hidden)
                {
                    transaction.show(f_jctg);
                } else {
                    transaction.hide(f_jctg);
                }
                transaction.commit();
                break;

            case SdkConfig.TAB_CUSTOMER_SERVICE://kf
                if (m_anyTabSelected == true) {
                    System.out.println("xyz::CCP_SE_TITLE");
                    StatsTracker.onEvent("CCP_SE_TITLE");
                }
                m_anyTabSelected = true;
                ib_gg.setImageResource(getResources().getIdentifier("kt_title_announcement", "drawable", getPackageName()));
                tv_gg.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_lb.setImageResource(getResources().getIdentifier("kt_title_gift", "drawable", getPackageName()));
                tv_lb.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_gl.setImageResource(getResources().getIdentifier("kt_title_strategy", "drawable", getPackageName()));
                tv_gl.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_kf.setImageResource(getResources().getIdentifier("kt_title_problem_pressed", "drawable", getPackageName()));
                tv_kf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text_sel", "color", this.getPackageName())));
                ib_jf.setImageResource(getResources().getIdentifier("ccp_integal", "drawable", getPackageName()));
                tv_jf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                if (m_gg_hidden) {
                    iv_triangle_gg.setVisibility(View.GONE);
                } else {
                    iv_triangle_gg.setVisibility(View.INVISIBLE);
                }
                if (m_lb_hidden) {
                    iv_triangle_lb.setVisibility(View.GONE);
                } else {
                    iv_triangle_lb.setVisibility(View.INVISIBLE);
                }
                if (m_gl_hidden) {
                    iv_triangle_gl.setVisibility(View.GONE);
                } else {
                    iv_triangle_gl.setVisibility(View.INVISIBLE);
                }
                if (m_kf_hidden) {
                    iv_triangle_kf.setVisibility(View.GONE);
                } else {
                    iv_triangle_kf.setVisibility(View.VISIBLE);
                }
                if (m_jf_hidden) {
                    iv_triangle_jf.setVisibility(View.GONE);
                } else {
                    iv_triangle_jf.setVisibility(View.INVISIBLE);
                }
                transaction = fm.beginTransaction();
                transaction.hide(f_gg);
                transaction.hide(f_lb);
                transaction.hide(f_gl);
                transaction.show(f_kf);
                transaction.hide(f_jf);
                if (!m_jctg_hidden)
                {
                    transaction.show(f_jctg);
                } else {
                    transaction.hide(f_jctg);
                }
                transaction.commit();
                break;

            case SdkConfig.TAB_INTEGRAL://jf
                if (m_anyTabSelected == true) {
                    System.out.println("xyz::CCP_IN_TITLE");
                    StatsTracker.onEvent("CCP_IN_TITLE");
                }
                m_anyTabSelected = true;
                ib_gg.setImageResource(getResources().getIdentifier("kt_title_announcement", "drawable", getPackageName()));
                tv_gg.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_lb.setImageResource(getResources().getIdentifier("kt_title_gift", "drawable", getPackageName()));
                tv_lb.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_gl.setImageResource(getResources().getIdentifier("kt_title_strategy", "drawable", getPackageName()));
                tv_gl.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_kf.setImageResource(getResources().getIdentifier("kt_title_problem", "drawable", getPackageName()));
                tv_kf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text", "color", this.getPackageName())));
                ib_jf.setImageResource(getResources().getIdentifier("ccp_integal_ed", "drawable", getPackageName()));
                tv_jf.setTextColor(this.getResources().getColor(this.getResources().getIdentifier("ccp_title_text_sel", "color", this.getPackageName())));
                if (m_gg_hidden) {
                    iv_triangle_gg.setVisibility(View.GONE);
                } else {
                    iv_triangle_gg.setVisibility(View.INVISIBLE);
                }
                if (m_lb_hidden) {
                    iv_triangle_lb.setVisibility(View.GONE);
                } else {
                    iv_triangle_lb.setVisibility(View.INVISIBLE);
                }
                if (m_gl_hidden) {
                    iv_triangle_gl.setVisibility(View.GONE);
                } else {
                    iv_triangle_gl.setVisibility(View.INVISIBLE);
                }
                if (m_kf_hidden) {
                    iv_triangle_kf.setVisibility(View.GONE);
                } else {
                    iv_triangle_kf.setVisibility(View.INVISIBLE);
                }
                if (m_jf_hidden) {
                    iv_triangle_jf.setVisibility(View.GONE);
                } else {
                    iv_triangle_jf.setVisibility(View.VISIBLE);
                }
                transaction = fm.beginTransaction();
                transaction.hide(f_gg);
                transaction.hide(f_lb);
                transaction.hide(f_gl);
                transaction.hide(f_kf);
                transaction.show(f_jf);
                if (!m_jctg_hidden)
                {
                    transaction.show(f_jctg);
                } else {
                    transaction.hide(f_jctg);
                }
                transaction.commit();
                // Hides the integral dot. When this is reached from onTouch,
                // SdkConfig.integralRedDot has already been set to "0", so later panels keep it
                // hidden too. When it is reached as the default tab, the config value is not
                // changed.
                redDot_jf.setVisibility(View.GONE);
                m_redDotHidden_jf = true;
                break;
        }
    }

    /**
     * Applies the SdkConfig strings. Only the exact value "0" hides a tab and only "1" shows a red
     * dot. TextUtils.equals treats null as unequal to a non-null string, so a null or any other
     * value keeps the tab and leaves its dot hidden.
     */
    private void initTabsConfiged() {
        if (TextUtils.equals(SdkConfig.announcementSwitch, "0")) {
            hideTabById(SdkConfig.TAB_ANNOUNCEMENT);
        }
        if (TextUtils.equals(SdkConfig.giftbagSwitch, "0")) {
            hideTabById(SdkConfig.TAB_GIFTBAG);
        }
        if (TextUtils.equals(SdkConfig.strategySwitch, "0")) {
            hideTabById(SdkConfig.TAB_STRATEGY);
        }
        if (TextUtils.equals(SdkConfig.customerServiceSwitch, "0")) {
            hideTabById(SdkConfig.TAB_CUSTOMER_SERVICE);
        }
        if (TextUtils.equals(SdkConfig.integralSwitch, "0")) {
            hideTabById(SdkConfig.TAB_INTEGRAL);
        }
        if (TextUtils.equals(SdkConfig.crossPromotionSwitch, "0")) {
            hideTabById(SdkConfig.TAB_CROSS_PROMOTION);
        }
        if (TextUtils.equals(SdkConfig.announcementRedDot, "1")) {
            redDot_gg.setVisibility(View.VISIBLE);
            m_redDotHidden_gg = false;
        } else {
            redDot_gg.setVisibility(View.GONE);
            m_redDotHidden_gg = true;
        }
        // open2 is kept as the inverse of the gift-bag dot's visibility, the same rule SetLbOpen
        // follows.
        if (TextUtils.equals(SdkConfig.giftbagRedDot, "1")) {
            redDot_lb.setVisibility(View.VISIBLE);
            open2 = false;
        } else {
            redDot_lb.setVisibility(View.GONE);
            open2 = true;
        }
        initJifenRedDots();
    }

    /**
     * Re-reads SdkConfig.integralRedDot and updates both the dot and m_redDotHidden_jf. It runs at
     * setup and again from onTouch after the value is set to "0", which hides the dot and marks it
     * hidden for checkNoData.
     */
    private void initJifenRedDots() {
        if (TextUtils.equals(SdkConfig.integralRedDot, "1")) {
            m_redDotHidden_jf = false;
            redDot_jf.setVisibility(View.VISIBLE);
        } else {
            m_redDotHidden_jf = true;
            redDot_jf.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the first tab whose switch is exactly "1", in the order announcement, gift bag,
     * strategy, customer service, integral, and sets m_pageIndex to match. Announcement keeps 1;
     * gift bag and integral get 0 because they are untimed. Example: announcement "0" and gift bag
     * "1" gives the gift bag with index 0, so no stay time is reported until a timed tab opens. If
     * no switch is "1", nothing is selected and the index stays 1.
     */
    private void initDefalutTabs() {
        m_pageStartTime = System.currentTimeMillis();
        if (TextUtils.equals(SdkConfig.announcementSwitch, "1")) {
            // Only the announcement default sends CCP_AN_AUTO. selectTab does not add CCP_AN_TITLE
            // here because m_anyTabSelected is still false.
            StatsTracker.onEvent("CCP_AN_AUTO");
            selectTab(SdkConfig.TAB_ANNOUNCEMENT);
        } else if (TextUtils.equals(SdkConfig.giftbagSwitch, "1")) {
            selectTab(SdkConfig.TAB_GIFTBAG);
            m_pageIndex = 0;
        } else if (TextUtils.equals(SdkConfig.strategySwitch, "1")) {
            selectTab(SdkConfig.TAB_STRATEGY);
            m_pageIndex = 2;
        } else if (TextUtils.equals(SdkConfig.customerServiceSwitch, "1")) {
            selectTab(SdkConfig.TAB_CUSTOMER_SERVICE);
            m_pageIndex = 3;
        } else if (TextUtils.equals(SdkConfig.integralSwitch, "1")) {
            selectTab(SdkConfig.TAB_INTEGRAL);
            m_pageIndex = 0;
        }
    }

    /**
     * Finds the dots and sets their starting visibility. The gift-bag dot is left for
     * initTabsConfiged. The announcement and integral dots are overwritten there, while the
     * strategy and customer-service dots stay INVISIBLE because nothing in this class changes
     * them.
     */
    private void initRedDots() {
        newbutton = (ImageView) findViewById(getResources().getIdentifier("ccp_newbutton", "id", getPackageName()));
        redbutton = (ImageView) findViewById(getResources().getIdentifier("ccp_redbutton", "id", getPackageName()));
        redDot_gg = (ImageView) findViewById(getResources().getIdentifier("ccp_red_gg", "id", getPackageName()));
        redDot_lb = (ImageView) findViewById(getResources().getIdentifier("ccp_red_lb", "id", getPackageName()));
        redDot_gl = (ImageView) findViewById(getResources().getIdentifier("ccp_red_gl", "id", getPackageName()));
        redDot_kf = (ImageView) findViewById(getResources().getIdentifier("ccp_red_kf", "id", getPackageName()));
        redDot_jf = (ImageView) findViewById(getResources().getIdentifier("ccp_red_jf", "id", getPackageName()));
        redDot_gg.setVisibility(View.GONE);
        redDot_gl.setVisibility(View.INVISIBLE);
        redDot_kf.setVisibility(View.INVISIBLE);
        redDot_jf.setVisibility(View.INVISIBLE);
        newbutton.setVisibility(View.GONE);
        redbutton.setVisibility(View.GONE);
    }


    /**
     * Sends NoDataManager "3" when neither the gift-bag dot (open2 true) nor the integral dot is
     * showing, and "2" otherwise. Example: a visible gift-bag dot makes open2 false, so "2" is
     * sent even after the integral tab was opened. The announcement dot plays no part.
     */
    private void checkNoData() {
        if (open2 && m_redDotHidden_jf)
            NoDataManager.getInstance(this).setNoData("3");
        else
            NoDataManager.getInstance(this).setNoData("2");
    }


    /**
     * Key of the last tab touched: 1 announcement, 4 gift bag, 2 strategy, 3 customer service, 5
     * integral. It starts at 0, so the first tap on any tab, even the default one, runs selectTab
     * and notifies the fragment. A repeat tap on the same tab skips both.
     */
    private int lastClickTab;
    //结束当前页面
    public void closeNoDataActivity() {
        // The status must be reported while the red-dot state is still valid, before instance is
        // cleared and the activity finishes. The stay time of a timed page is reported with it.
        checkNoData();
        if (m_pageIndex != 0) StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, true);
        instance = null;
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, and the theme is set before
        // super.onCreate, so the window is built without a title and with the translucent
        // full-screen style.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // instance is set before initViews, so it already points to this activity while the views
        // are being set up.
        instance = this;

        setContentView(getResources().getIdentifier("ccpactivity", "layout", getPackageName()));

        initViews();
    }

    /**
     * Returns true for every key, so no key reaches the default handling. Only Back acts, closing
     * the panel through closeNoDataActivity with its status and stay-time reports.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.i("CCPlayActivity onKeyDown" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeNoDataActivity();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Acts on ACTION_DOWN only. The touched view is named through WidgetUtils from its id, so a
     * tab's row, icon and label all lead to the same branch. Each tab branch first ends the timing
     * of the current page if needed. Then, if the tab differs from lastClickTab, it selects the
     * tab and sends MSG_TAB_SELECTED to that fragment's static handler.
     */
    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            String widgetName = WidgetUtils.getWidgetName(this, view.getId());
            // The little-bear row closes the panel. It reports the red-dot status and the stay time
            // of a timed page first but does not clear instance.
            if ("ccp_littlebear".equalsIgnoreCase(widgetName)) {
                checkNoData();
                if (m_pageIndex != 0) StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, true);
                finish();

            } else if ("ccp_announcement".equalsIgnoreCase(widgetName) || "ccp_announcement_image".equalsIgnoreCase(widgetName)
                    || "ccp_announcement_text".equalsIgnoreCase(widgetName)) {//kfgg
                System.out.println("xyz  公告");

                // Leaving a timed page (2 or 3) reports its stay from m_pageStartTime with false
                // and restarts the clock. Example: strategy opened at 1000 ms and a tap at 5000 ms
                // reports "2" from 1000, sets the start to 5000 and the index to 1. Index 1 means
                // the announcement is already the timed page, so nothing is reported.
                if (m_pageIndex != 1 && m_pageIndex != 0) {
                    System.out.println("xyz  公告  m_pageIndex = " + m_pageIndex + "m_timeStart" + m_pageStartTime);
                    StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, false);
                    m_pageIndex = 1;
                    m_pageStartTime = System.currentTimeMillis();
                }

                if (lastClickTab != 1) {
                    // Coming from an untimed page (index 0), the first block was skipped, so the
                    // clock starts here. From the default announcement page (index 1, lastClickTab
                    // 0), neither block resets it, so timing continues from panel open.
                    if (m_pageIndex == 0) m_pageStartTime = System.currentTimeMillis();
                    selectTab(SdkConfig.TAB_ANNOUNCEMENT);
                    // Relies on CcpNoticeFragment.handler having been set by the time the tab is
                    // tapped; the other tab branches rely on their fragment's handler the same
                    // way.
                    CcpNoticeFragment.handler.sendEmptyMessage(SdkConfig.MSG_TAB_SELECTED);
                    m_pageIndex = 1;
                }
                lastClickTab = 1;
            } else if ("ccp_giftbag".equalsIgnoreCase(widgetName) || "ccp_giftbag_iamge".equalsIgnoreCase(widgetName)
                    || "ccp_giftbag_text".equalsIgnoreCase(widgetName)) {//lb
                System.out.println("xyz  礼包");

                // m_pageIndex never holds 4, so this reports whenever a timed page (1, 2 or 3) is
                // open and then drops to untimed. No new start time is taken because the gift bag
                // is not timed.
                if (m_pageIndex != 4 && m_pageIndex != 0) {
                    System.out.println("xyz  礼包  m_pageIndex = " + m_pageIndex + "m_timeStart" + m_pageStartTime);
                    StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, false);
                    m_pageIndex = 0;
                }
                if (lastClickTab != 4) {
                    selectTab(SdkConfig.TAB_GIFTBAG);
                    CcpGiftbagFragment.handler.sendEmptyMessage(SdkConfig.MSG_TAB_SELECTED);
                    m_pageIndex = 0;
                }
                lastClickTab = 4;
            } else if ("ccp_strategy".equalsIgnoreCase(widgetName) || "ccp_strategy_image".equalsIgnoreCase(widgetName)
                    || "ccp_strategy_text".equalsIgnoreCase(widgetName)) {//gl
                System.out.println("xyz  攻略");

                // Same pattern as the announcement branch with key 2. From index 1 or 3 the old
                // page is reported and the clock restarts; from 0 the clock starts in the next
                // block.
                if (m_pageIndex != 2 && m_pageIndex != 0) {
                    System.out.println("xyz  攻略  m_pageIndex = " + m_pageIndex + "m_timeStart" + m_pageStartTime);
                    StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, false);
                    m_pageStartTime = System.currentTimeMillis();
                    m_pageIndex = 2;
                }

                if (lastClickTab != 2) {
                    if (m_pageIndex == 0) m_pageStartTime = System.currentTimeMillis();
                    selectTab(SdkConfig.TAB_STRATEGY);
                    CcpStrategyFragment.handler.sendEmptyMessage(SdkConfig.MSG_TAB_SELECTED);
                    m_pageIndex = 2;
                }
                lastClickTab = 2;
            } else if ("ccp_customerservice".equalsIgnoreCase(widgetName) || "ccp_customerservice_image".equalsIgnoreCase(widgetName)
                    || "ccp_customerservice_text".equalsIgnoreCase(widgetName)) {//kf
                System.out.println("xyz  客服");
                // Customer service repeats the same pattern with key 3.
                if (m_pageIndex != 3 && m_pageIndex != 0) {
                    System.out.println("xyz  客服   m_pageIndex = " + m_pageIndex + "m_timeStart" + m_pageStartTime);
                    StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, false);
                    m_pageStartTime = System.currentTimeMillis();
                    m_pageIndex = 3;
                }

                if (lastClickTab != 3) {
                    if (m_pageIndex == 0) m_pageStartTime = System.currentTimeMillis();
                    selectTab(SdkConfig.TAB_CUSTOMER_SERVICE);
                    CcpCustomerServiceFragment.handler.sendEmptyMessage(SdkConfig.MSG_TAB_SELECTED);
                    m_pageIndex = 3;
                }
                lastClickTab = 3;
            } else if ("ccp_integral".equalsIgnoreCase(widgetName) || "ccp_integral_image".equalsIgnoreCase(widgetName)
                    || "ccp_integral_text".equalsIgnoreCase(widgetName)) {//jf
                // The value is cleared in SdkConfig before initJifenRedDots re-reads it, so
                // m_redDotHidden_jf becomes true even on a repeat tap that skips selectTab.
                SdkConfig.integralRedDot = "0";//查过一次  小红点不再显示
                initJifenRedDots();
                System.out.println("xyz  积分");

                // As in the gift-bag branch, index 5 never occurs, so any open timed page is
                // reported and the index drops to 0.
                if (m_pageIndex != 5 && m_pageIndex != 0) {
                    System.out.println("xyz  积分   m_pageIndex = " + m_pageIndex + "m_timeStart" + m_pageStartTime);
                    StatsTracker.ageResidenceTimeAnaly(m_pageIndex + "", m_pageStartTime, false);
                    m_pageIndex = 0;
                }

                if (lastClickTab != 5) {
                    selectTab(SdkConfig.TAB_INTEGRAL);
                    CcpIntegralFragment.handler.sendEmptyMessage(SdkConfig.MSG_TAB_SELECTED);
                    m_pageIndex = 0;
                }
                lastClickTab = 5;
            }
        }
        // Returning false leaves every touch unconsumed, so the touched view's own handling still
        // runs.
        return false;
    }
}
