/*
 * Walks through browsing consultants from the app's start, with SplashActivity leading through
 * LoginActivity to MainActivity. The tests cover the main list with its banner row and paging,
 * search with its saved history, categories, a consultant's page, the paid Q&A list, favourites
 * and service reviews. List helpers unwrap the HeaderViewListAdapter to reach the row objects, and
 * loadMore and pullUp imitate the gestures that load the next page. Search history persists in a
 * preference holding a JSON array, and favourites persist on the server, so the tests that change
 * them either check the exact stored value or undo the change.
 */
package com.talbeno.daniujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.ConsultQaVo;
import com.talbeno.daniujia.domain.resp.ConsultantVo.ConsultUserItem;
import com.talbeno.daniujia.domain.resp.ExpertCommentVo;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.SysUtil;

import sharesdk.onekeyshare.OnekeyShare;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finding and looking at consultants (banners, list, search, categories, a consultant's page, its
 * paid Q&A, favourites and service reviews), from the app's start, against the backend replacement
 * and its seed consultants 701 (赵敏), 702 (陈思远) and 703 (刘洋, no service on offer).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultantsTest {

    /**
     * Prefix of every intent extra key the screens read.
     */
    private static final String EXTRA = "com.talbeno.daniujia.extra.";
    /**
     * Preference key under which the search history is stored as a JSON array of strings.
     */
    private static final String HISTORY = "com.talbeno.daniujia.pref.CONSULT_SEARCH_HISTORY";

    @After
    public void tearDown() {
        // Several tests log in through start(), so the user is cleared to keep the next test a
        // guest.
        UserModule.Instance.setUserInfo(null);
    }

    @Test
    public void consultantsTabShowsBannersAndPagesTheListToItsEnd() {
        MainActivity main = start(null);
        CustomListView list = (CustomListView) main.findViewById(R.id.consult_list);
        // More than one row means the consultants arrived as well as the banner row, which sits
        // first in the adapter.
        waitFor(() -> rows(list).size() > 1);
        ConsultUserItem banner = rows(list).get(0);
        assertEquals(1, banner.hasBanners);
        assertEquals(2, banner.banners.size());

        // a tap on the first banner opens its link
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.vp_banner);
        pager.getChildAt(0).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("新用户首次咨询立减20元", web.getStringExtra(EXTRA + "WEB_TITLE"));
        assertEquals("http://127.0.0.1/activity/701", web.getStringExtra(EXTRA + "WEB_URL"));

        // a page holds 5 rows; load more until the server has no more
        assertEquals(6, rows(list).size());
        // Each pass waits either for new rows or for the footer's end-of-list text, so the loop
        // ends on the last page even if it brings no rows.
        while (!footer(list).equals("没有更多了")) {
            int before = rows(list).size();
            loadMore(list);
            waitFor(() -> rows(list).size() > before || footer(list).equals("没有更多了"));
        }
        List<Integer> ids = new ArrayList<Integer>();
        // sublist(1) skips the banner row, so ids holds only consultant rows.
        for (ConsultUserItem row : rows(list).subList(1, rows(list).size())) {
            ids.add(row.id);
        }
        assertTrue(ids.containsAll(List.of(2, 3, 701, 702, 703)));
        // one row per consult field
        assertEquals(2, ids.stream().filter(id -> id == 701).count());

        // a consultant's row opens the consultant
        int at = ids.indexOf(702) + 2;
        list.performItemClick(null, at, list.getAdapter().getItemId(at));
        assertEquals(702, next(main, ConsultantDetailActivity.class).getIntent().getIntExtra(EXTRA + "CONSULT_ID", 0));
    }

    @Test
    public void searchShowsTheMatchesAndKeepsTheHistory() {
        ConsultSearchActivity search = openSearch(start(null));
        search("审计", search);
        ConsultSearchResultActivity result = next(search, ConsultSearchResultActivity.class);
        CustomListView list = (CustomListView) result.findViewById(R.id.consult_list);
        waitFor(() -> list.getAdapter() != null && rows(list).size() > 0);
        for (ConsultUserItem row : rows(list)) {
            // Every result row belongs to consultant 701; because of the one-row-per-field rule,
            // 701 can fill more than one row.
            assertEquals(701, row.id);
        }
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals(701, next(result, ConsultantDetailActivity.class).getIntent().getIntExtra(EXTRA + "CONSULT_ID", 0));

        // a new search on the result screen joins the search screen's history
        search("没有这个人", result);
        // The search on the result screen reuses the same list, which empties for a name with no
        // match.
        waitFor(() -> rows(list).isEmpty());
        // History is stored oldest first, while the history list below shows the newest at
        // position 0.
        assertEquals("[\"审计\",\"没有这个人\"]", SysUtil.getPref(HISTORY));
        ListView history = (ListView) search.findViewById(R.id.history_list);
        // The history list has one extra last item, the clear-history entry tapped in the next
        // test, so one is subtracted.
        assertEquals(2, history.getAdapter().getCount() - 1);
        assertEquals("没有这个人", history.getAdapter().getItem(0));
    }

    @Test
    public void emptySearchIsRefusedAndTheHistoryCanBeCleared() {
        SysUtil.savePref(HISTORY, "[\"财税\"]");
        ConsultSearchActivity search = openSearch(start(null));
        search("", search);
        // An empty search starts no screen; the search box keeps showing its hint.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(search.getString(R.string.input_expert_name), ((TextView) search.findViewById(R.id.et_search)).getHint());

        // a search already kept is not kept twice
        search("财税", search);
        // A search already in the history is not added again.
        assertEquals("[\"财税\"]", SysUtil.getPref(HISTORY));
        ListView history = (ListView) search.findViewById(R.id.history_list);
        history.performItemClick(null, 0, 0);
        assertEquals("财税", shadowOf(search).getNextStartedActivity().getStringExtra(EXTRA + "SEARCH_CONTENT"));

        // The last child of the history list is the clear entry; tapping it empties the list and
        // removes the preference.
        history.getChildAt(history.getChildCount() - 1).performClick();
        assertEquals(0, history.getAdapter().getCount() - 1);
        assertNull(SysUtil.getPref(HISTORY));
    }

    @Test
    public void aCategorySearchesForItsConsultants() {
        ConsultSearchActivity search = openSearch(start(null));
        search.findViewById(R.id.all_sorts).performClick();
        ConsultSortsActivity sorts = next(search, ConsultSortsActivity.class);
        ListView categories = (ListView) sorts.findViewById(R.id.list);
        // Waits for the three categories to be drawn so that child 2 exists to be tapped.
        waitFor(() -> categories.getAdapter() != null && categories.getChildCount() == 3);
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        ConsultSearchResultActivity result = next(sorts, ConsultSearchResultActivity.class);
        // A category is searched by its name, which is also what ends up in the history.
        assertEquals("企业管理", result.getIntent().getStringExtra(EXTRA + "SEARCH_CONTENT"));
        CustomListView list = (CustomListView) result.findViewById(R.id.consult_list);
        waitFor(() -> list.getAdapter() != null && rows(list).size() > 0);
        // one row per consult field of the category: both of 702's, and other consultants' of it
        assertEquals(2, rows(list).stream().filter(row -> row.id == 702).count());
        for (ConsultUserItem row : rows(list)) {
            assertEquals("企业管理", row.catname);
        }
        // A category search is written to the search history just like a typed search.
        assertEquals("[\"企业管理\"]", SysUtil.getPref(HISTORY));
    }

    @Test
    public void aConsultantsPageShowsTheProfileAndTheServicesOnOffer() {
        ConsultantDetailActivity page = openConsultant(start(null), 701);
        assertEquals("上海市", text(page, R.id.city));
        assertEquals("浦东新区", text(page, R.id.area));
        assertEquals("注册会计师", text(page, R.id.job));
        assertEquals("立信会计师事务所", text(page, R.id.cmp));
        assertEquals("2人", text(page, R.id.serve_count));
        assertEquals("900分钟", text(page, R.id.serve_time));
        assertEquals("30.0元/次", text(page, R.id.graphics_consult_price));
        assertEquals("5.0元/分钟", text(page, R.id.net_consult_price));
        assertEquals("500.0元/小时", text(page, R.id.offline_consult_price));
        // One child per consult field; 701 has two, matching its two rows in the main list.
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.consult_field_layout)).getChildCount());
        ViewGroup career = (ViewGroup) page.findViewById(R.id.work_exp_layout);
        assertEquals(2, career.getChildCount());
        assertEquals("2012/07 - 至今", ((TextView) career.getChildAt(0).findViewById(R.id.date)).getText().toString());
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.edu_bg_layout)).getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.indicator_layout).getVisibility());
        // The "no service" text is hidden because 701 offers services.
        assertEquals(View.GONE, page.findViewById(R.id.tv_consult_no_service).getVisibility());

        page.findViewById(R.id.tv_call_service).performClick();
        Intent buy = shadowOf(page).getNextStartedActivity();
        assertEquals(BuyNetConsultActivity.class.getName(), buy.getComponent().getClassName());
        // The call button starts the net consultation of 701, whose product id is 702 and distinct
        // from any consultant id.
        assertEquals(702, buy.getIntExtra(EXTRA + "SERVE_PROD_ID", 0));
    }

    @Test
    public void sharingAConsultantsPageHandsOnItsTitleTextAndLink() {
        ConsultantDetailActivity page = openConsultant(start(null), 2);
        page.findViewById(R.id.iv_title_right).performClick();
        // OnekeyShare keeps what it was last asked to share, so the test can read back the title,
        // text and link.
        Map<String, Object> shared = OnekeyShare.getLastShared();
        String link = "https://expert-portal.example/mobile/expert/home/2";
        assertEquals("张建国个人主页", shared.get("title"));
        // The profile text is cut short, followed by an ellipsis and then the link.
        assertEquals("十五年财税咨询经验，擅长企业税务筹划与纳...链接" + link, shared.get("text"));
        assertEquals(link, shared.get("url"));
    }

    @Test
    public void theTitleButtonsTappedBeforeTheConsultantHasComeDoNothing() {
        start("xiaoming");
        ActivityController<ConsultantDetailActivity> page = Robolectric.buildActivity(ConsultantDetailActivity.class,
                new Intent().putExtra(EXTRA + "CONSULT_ID", 702)).create();
        page.get().findViewById(R.id.iv_title_right).performClick();
        page.get().findViewById(R.id.iv_title_more).performClick();
        // The rest of the lifecycle then runs and the consultant loads normally.
        page.start().postCreate(null).resume().visible();
        waitFor(() -> text(page.get(), R.id.name).equals("陈思远"));
        // The early taps neither shared nor favourited anything, so no toast was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConsultantWithNothingOnOfferShowsNoServiceNoEducationAndNoQa() {
        ConsultantDetailActivity page = openConsultant(start(null), 703);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_consult_no_service).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_text_service).getVisibility());
        // Prices of services not on offer read as paused instead of an amount.
        assertEquals("服务暂停", text(page, R.id.graphics_consult_price));
        assertEquals(View.GONE, page.findViewById(R.id.edu_bg_tag_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.indicator_layout).getVisibility());
    }

    @Test
    public void paidQaListPagesAndOpensFreeAndBoughtAnswersOrPaying() {
        ConsultantDetailActivity page = openConsultant(start("zhouli"), 701);
        page.findViewById(R.id.q_a_layout).performClick();
        ListView qa = (ListView) page.findViewById(R.id.mlv_consult_qa);
        // The Q&A tab shows its first page of 5 questions.
        waitFor(() -> qa.getAdapter() != null && qa.getAdapter().getCount() == 5);

        // pulling up at the bottom of the page loads the next page, then nothing more
        pullUp(page);
        waitFor(() -> qa.getAdapter().getCount() == 6);
        pullUp(page);
        waitFor(() -> true);
        assertEquals(6, qa.getAdapter().getCount());
        // newest first; the unpublished one is left out
        assertEquals(706, ((ConsultQaVo.PayQuestion) qa.getAdapter().getItem(0)).id);
        assertEquals(701, ((ConsultQaVo.PayQuestion) qa.getAdapter().getItem(5)).id);

        // The button text tells the three cases apart: free to view, already paid, or paid view,
        // which opens PayActivity.
        look(page, qa, 701, "查看", QaViewActivity.class);
        look(page, qa, 703, "查看(已支付)", QaViewActivity.class);
        Activity pay = look(page, qa, 704, "付费查看", PayActivity.class);
        // The pay screen is opened with the same extras payForAnswer in BuyAndPayTest uses: way 2,
        // the question's price, and a pay name built from the consultant's name.
        assertEquals(2, pay.getIntent().getIntExtra(EXTRA + "PAY_WAY", 0));
        assertEquals(19.9f, pay.getIntent().getFloatExtra(EXTRA + "NEED_PAY_MONEY", 0), 0.001);
        assertEquals("赵敏的付费问题查看", pay.getIntent().getStringExtra(EXTRA + "PAY_NAME"));
    }

    @Test
    public void aGuestIsSentToLogInThenFavouritesAndUnfavourites() {
        ConsultantDetailActivity page = openConsultant(start(null), 702);
        page.findViewById(R.id.iv_title_more).performClick();
        // A guest's tap on the favourite button opens LoginActivity instead of favouriting.
        LoginActivity login = next(page, LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText("xiaoming");
        ((TextView) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);

        page.findViewById(R.id.iv_title_more).performClick();
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        // The page is opened again so the icon reflects what the server now has stored.
        ConsultantDetailActivity again = openConsultant(page, 702);
        assertEquals(R.drawable.img_favor_p, favourIcon(again));

        again.findViewById(R.id.iv_title_more).performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        // Unfavouriting puts the icon back to its plain state, so the favourite made here does not
        // remain on the server.
        assertEquals(R.drawable.img_favor_dark, favourIcon(openConsultant(page, 702)));
    }

    @Test
    public void aFavouriteIsTheUsersOwn() {
        ConsultantDetailActivity page = openConsultant(start("xiaoming"), 701);
        page.findViewById(R.id.iv_title_more).performClick();
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        try {
            // another user (周丽) looks at the same page
            UserModule.Instance.getUserInfo().setUserId(704);
            assertEquals(R.drawable.img_favor_dark, favourIcon(openConsultant(page, 701)));
        } finally {
            // The finally block restores id 1 and undoes the favourite, even if the check fails,
            // so the server state other tests rely on stays unchanged.
            UserModule.Instance.getUserInfo().setUserId(1);
            page.findViewById(R.id.iv_title_more).performClick();
            waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void reviewsOfAServiceAreItsRatedOrdersNewestFirstForAGuestToo() {
        start(null);
        Intent comments = new Intent().putExtra(EXTRA + "SERVE_PROD_ID", 701).putExtra(EXTRA + "SERVICE_TYPE", 1);
        ExpertConsultCommentActivity reviews = Robolectric.buildActivity(ExpertConsultCommentActivity.class, comments).setup().get();
        CustomListView list = (CustomListView) reviews.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The list wraps its rows in a HeaderViewListAdapter, so its own count would include
        // header and footer.
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("周丽", ((ExpertCommentVo.CommentItem) rows.getItem(0)).name);
        assertEquals(View.GONE, reviews.findViewById(R.id.loading).getVisibility());
        loadMore(list);
        waitFor(() -> footer(list).equals("没有更多了"));
        // Only rated orders of the service are listed; the second page is empty, so the count
        // stays at 2.
        assertEquals(2, rows.getCount());
    }

    /**
     * From the app's start: a guest (null) reaches the main screen after the welcome, a returning
     * user with a saved account is logged in first.
     */
    private static MainActivity start(String user) {
        // With the first-entry flag false, the splash screen goes straight to LoginActivity.
        SysUtil.saveBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", false);
        if (user != null) {
            SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", user);
            SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", EncryptUtil.encryptLocalPwd("123456"));
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // LoginActivity always runs at start: it signs in a saved account, or otherwise just
        // finishes and passes on to the main screen.
        LoginActivity login = next(splash, LoginActivity.class);
        waitFor(login::isFinishing);
        // Whether a user is logged in depends only on whether an account was saved before the
        // splash screen started.
        assertEquals(user != null, UserModule.Instance.isLogin());
        return next(login, MainActivity.class);
    }

    private static ConsultSearchActivity openSearch(MainActivity main) {
        // The right-hand title icon of the consultants tab opens the search screen.
        main.findViewById(R.id.iv_right).performClick();
        return next(main, ConsultSearchActivity.class);
    }

    /** the page as a tap on a consultant opens it, once its answer is shown */
    private static ConsultantDetailActivity openConsultant(Activity from, int id) {
        // Starting from the given activity lets a test reopen the page from an old page and so see
        // fresh server data.
        from.startActivity(new Intent(from, ConsultantDetailActivity.class).putExtra(EXTRA + "CONSULT_ID", id));
        ConsultantDetailActivity page = next(from, ConsultantDetailActivity.class);
        waitFor(() -> text(page, R.id.name).length() > 0);
        return page;
    }

    /** types the text and presses the keyboard's search key */
    private static void search(String text, Activity screen) {
        TextView box = (TextView) screen.findViewById(R.id.et_search);
        box.setText(text);
        // The search runs from the keyboard's search action, not from a button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** taps the "look" button of the question, checks its words and the screen it opens */
    private static Activity look(Activity page, ListView qa, int questionId, String label, Class<? extends Activity> opens) {
        for (int i = 0; i < qa.getChildCount(); i++) {
            // Each row's button is tagged with its question, which is how the matching row is
            // found among the drawn children.
            TextView button = (TextView) qa.getChildAt(i).findViewById(R.id.btn_constult_qa_look);
            if (((ConsultQaVo.PayQuestion) button.getTag()).id == questionId) {
                assertEquals(label, button.getText().toString());
                button.performClick();
                // The intent is only peeked, so next() can still take it and start the target
                // screen.
                Intent intent = shadowOf(page).peekNextStartedActivity();
                assertEquals(questionId, intent.getIntExtra(EXTRA + "QUESTION_ID", 0));
                return next(page, opens);
            }
        }
        // The question must be among the drawn children; a row that is not drawn counts as
        // missing.
        throw new AssertionError("no question " + questionId);
    }

    /** scrolled to the bottom, the finger moves up on the page */
    private static void pullUp(Activity page) {
        View scroll = page.findViewById(R.id.sv_consult_detail);
        // Scrolling far past the content puts the scroll view at its bottom, where pulling up
        // means loading more.
        scroll.scrollTo(0, 100000);
        ViewGroup pull = (ViewGroup) page.findViewById(R.id.prv_consult_detail);
        long now = SystemClock.uptimeMillis();
        pull.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        // A touch down at y 400 followed by a move to y 100 is an upward drag of 300 pixels, which
        // the pull view takes as a pull-up.
        pull.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }

    /** the finger moves the list up to its end and lets go */
    static void loadMore(CustomListView list) {
        // At most 100 steps of 200 pixels, which stops the loop even if the list never shows its
        // last row.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(200);
            waitFor(() -> true);
        }
        // Reporting the idle scroll state is what makes the list check whether its end is showing
        // and ask for the next page.
        list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static List<ConsultUserItem> rows(ListView list) {
        List<ConsultUserItem> ret = new ArrayList<ConsultUserItem>();
        // Rows come from the wrapped adapter, so header and footer views are not counted; an
        // adapter not yet set gives an empty list.
        Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ret.add((ConsultUserItem) adapter.getItem(i));
        }
        return ret;
    }

    private static String footer(ListView list) {
        // The footer view sits in the same activity as the list, so its text is read through the
        // list's context.
        return text((Activity) list.getContext(), R.id.load_more);
    }

    private static int favourIcon(Activity page) {
        // Robolectric's drawable shadow tells which resource the favourite icon's background was
        // made from.
        return shadowOf(page.findViewById(R.id.iv_title_more).getBackground()).getCreatedFromResId();
    }
}
