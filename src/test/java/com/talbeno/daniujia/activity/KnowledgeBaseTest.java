/*
 * Drives the knowledge-base screens under Robolectric against a live backend at
 * Config.WEB_API_SERVER. Each test builds its activities by hand: next reads the intent a screen
 * started and builds that activity. Answers arrive on background threads and are posted to the
 * main looper, so every check that depends on one goes through waitFor, which idles the looper and
 * sleeps until the condition holds. The logged-in user lives in the shared UserModule.Instance, so
 * tearDown clears it after each test. server reads the backend directly to check what it keeps for
 * each user.
 */
package com.talbeno.daniujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.SysUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sharesdk.onekeyshare.OnekeyShare;

/**
 * The knowledge-base jobs through the app's screens, against the backend replacement: browsing,
 * reading a knowledge point, the helpful and favourite marks, sharing, and search.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeBaseTest {

    /**
     * Intent extra that names the subcategory a KBDetailActivity loads. Search results are checked
     * against it too.
     */
    private static final String SUB_CAT_CODE = "com.talbeno.daniujia.extra.KB_SUB_CAT_CODE";
    /**
     * Preference key for the search history. After the history is cleared, SysUtil.getPref must
     * return null for it.
     */
    private static final String HISTORY = "com.talbeno.daniujia.pref.KB_SEARCH_HISTORY";

    /**
     * UserModule.Instance outlives a test, so a login left in place would turn the next test's
     * guest taps into logged-in ones.
     */
    @After
    public void tearDown() {
        UserModule.Instance.setUserInfo(null);
    }

    /**
     * The tab lists three top categories. The right list first shows the subcategories of the
     * first one, and a tap on a subcategory opens its knowledge point.
     */
    @Test
    public void theTabListsCategoriesAndOpensTheChosenSubcategorysPoint() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_tab_knowledge).performClick();
        ListView left = (ListView) main.findViewById(R.id.first_level_list);
        ListView right = (ListView) main.findViewById(R.id.second_level_list);
        // The right list gets its adapter only after the categories answer has been handled.
        waitFor(() -> right.getAdapter() != null);
        assertEquals(3, left.getAdapter().getCount());
        assertEquals("税务筹划", rowText(right, 0));

        // Choosing the second category reloads the right list, so the test waits for its first row
        // to change rather than for the adapter to exist.
        click(left, 1);
        waitFor(() -> "合同纠纷".equals(rowText(right, 0)));
        click(right, 0);
        // The tap only records an intent. next checks that the intent targets KBDetailActivity and
        // builds that screen with it.
        KBDetailActivity detail = next(main, KBDetailActivity.class);
        waitFor(() -> text(detail, R.id.title).equals("合同纠纷"));
        assertTrue(text(detail, R.id.define).startsWith("合同纠纷是"));
    }

    /**
     * Covers the point's text sections, its question list, the consultants pager of the
     * subcategory, and a question opened from the list.
     */
    @Test
    public void aPointShowsItsSectionsQuestionsAndConsultantsOfTheField() {
        KBDetailActivity detail = openPoint(100001);
        assertEquals("合法性；事前筹划；整体税负最低而非单一税种最低；与企业经营目标一致。", text(detail, R.id.core_points));
        assertTrue(text(detail, R.id.operate_advice).startsWith("先梳理业务流程"));
        ListView questions = (ListView) detail.findViewById(R.id.quesiton_list);
        assertEquals(2, questions.getAdapter().getCount());
        // the second asks without a source: no source row
        assertEquals(View.GONE, questions.getAdapter().getView(1, null, questions).findViewById(R.id.come_from_layout).getVisibility());

        // the consultants of 税务筹划, the second with his picture and call minutes
        ViewPager experts = (ViewPager) detail.findViewById(R.id.viewpager);
        assertEquals(3, experts.getAdapter().getCount());
        // Pages are read as pager children by index. Child 1 is the second consultant.
        View second = experts.getChildAt(1);
        assertEquals("孙丽", text(second, R.id.expert_name));
        assertEquals("通话2分钟", text(second, R.id.expert_serve_time));
        // the next page: 赵敏 has served two users (five paid orders)
        experts.setCurrentItem(1);
        View third = experts.getChildAt(2);
        assertEquals("赵敏", text(third, R.id.expert_name));
        assertEquals("服务2人", text(third, R.id.expert_serve_cnt));
        // A tap on a consultant page starts the consultant screen with that consultant's id, here
        // 800.
        second.performClick();
        Intent consultant = shadowOf(detail).getNextStartedActivity();
        assertEquals(800, consultant.getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", 0));

        // The second question is the one without a source. Its detail screen hides both the asker
        // row and the link.
        click(questions, 1);
        KBQuestionDetailActivity question = next(detail, KBQuestionDetailActivity.class);
        waitFor(() -> text(question, R.id.question).equals("研发费用加计扣除需要准备哪些资料？"));
        assertTrue(text(question, R.id.answer).startsWith("需要研发项目立项文件"));
        assertEquals("刘女士", text(question, R.id.come_from));
        assertEquals("张建国", text(question, R.id.answerer));
        // no source, and a link of "0": both hidden
        assertEquals(View.GONE, question.findViewById(R.id.quizzer_layout).getVisibility());
        assertEquals(View.GONE, question.findViewById(R.id.link).getVisibility());
    }

    /**
     * The pager advances once every 5 s of looper time and wraps after the last of its three
     * pages. The six reads, taken 5 s apart, give 1, 2, 0, 1, 2, 0.
     */
    @Test
    public void theConsultantsOfTheFieldTakeTurnsOnlyWhileTheScreenIsOpen() {
        ViewPager experts = (ViewPager) openPoint(100001).findViewById(R.id.viewpager);
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < 6; i++) {
            shown.add(experts.getCurrentItem());
            // idleFor moves the fake clock forward, running every delayed post due in those 5 s,
            // including the rotation step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(List.of(1, 2, 0, 1, 2, 0), shown);

        // left before its answer has come
        ActivityController<KBDetailActivity> left = Robolectric.buildActivity(KBDetailActivity.class,
                new Intent().putExtra(SUB_CAT_CODE, 100001)).create();
        // The screen is finished and destroyed right after create, before its request has been
        // answered.
        left.get().finish();
        left.destroy();
        // The answer is still handled into the views, so the define text fills in. Even then, 5 s
        // of idling leaves the pager on page 0: no rotation runs for a destroyed screen.
        waitFor(() -> text(left.get(), R.id.define).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, ((ViewPager) left.get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    /**
     * As a guest, the helpful tap leads to login. As user 801 the mark starts unset, is set by one
     * tap and cleared by the next. The server stores it per user: user 1 keeps ishelp 0 while 801
     * has 1.
     */
    @Test
    public void helpfulMarkIsTheUsersOwnKeptOnTheServerAndTakenBack() {
        KBDetailActivity guest = openPoint(100002);
        login(guest, R.id.helpful);
        KBDetailActivity detail = openPoint(100002);
        assertEquals(R.drawable.helpful_icon, drawable(detail.findViewById(R.id.helpful_icon)));
        detail.findViewById(R.id.helpful).performClick();
        waitFor(() -> drawable(detail.findViewById(R.id.helpful_icon)) == R.drawable.helpful_icon_chk);

        KBDetailActivity again = openPoint(100002);
        assertEquals(R.drawable.helpful_icon_chk, drawable(again.findViewById(R.id.helpful_icon)));
        // The path is the subcategory code followed by the user id. 801 is the id login asserts
        // for zhouyi.
        assertTrue(server("/knowledgedetailnew/100002/801").contains("\"ishelp\":1"));
        assertTrue(server("/knowledgedetailnew/100002/1").contains("\"ishelp\":0"));
        again.findViewById(R.id.helpful).performClick();
        waitFor(() -> drawable(again.findViewById(R.id.helpful_icon)) == R.drawable.helpful_icon);
        assertTrue(server("/knowledgedetailnew/100002/801").contains("\"ishelp\":0"));
    }

    /**
     * After the login, the first tap adds the favourite (toast and pressed background) and a
     * second tap on a reopened screen removes it. User 1's record is checked to stay at 0.
     */
    @Test
    public void favouriteAsksAGuestToLogInThenIsAddedAndTakenBack() {
        KBDetailActivity detail = openPoint(201);
        login(detail, R.id.favor);
        detail.findViewById(R.id.favor).performClick();
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.img_favor_p, background(detail.findViewById(R.id.favor)));
        assertTrue(server("/knowledgedetailnew/201/1").contains("\"favorited\":0"));

        KBDetailActivity again = openPoint(201);
        assertEquals(R.drawable.img_favor_p, background(again.findViewById(R.id.favor)));
        again.findViewById(R.id.favor).performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.favor_black_unchk, background(again.findViewById(R.id.favor)));
        assertTrue(server("/knowledgedetailnew/201/801").contains("\"favorited\":0"));
    }

    /**
     * The share sheet gets the category name as title and the web page of point 800 as url. The
     * text is the start of the definition, then "...链接", then that same link.
     */
    @Test
    public void shareHandsThePointToTheShareSheet() {
        KBDetailActivity detail = openPoint(100001);
        detail.findViewById(R.id.share).performClick();
        Map<String, Object> shared = OnekeyShare.getLastShared();
        assertEquals("财税", shared.get("title"));
        String link = "https://appsite.example/mobile/knowledge/detail/800";
        assertEquals(link, shared.get("url"));
        assertEquals("税务筹划是在法律允许的范围内，通过对经营...链接" + link, shared.get("text"));
    }

    @Test
    public void searchShowsHotKeysAndKeepsTheHistoryOfBothPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_tab_knowledge).performClick();
        main.findViewById(R.id.iv_right).performClick();
        KBSearchActivity search = next(main, KBSearchActivity.class);
        ListView hot = (ListView) search.findViewById(R.id.hot_key_list);
        waitFor(() -> hot.getAdapter() != null);
        assertEquals("税务筹划", rowText(hot, 0));

        // an empty search is refused with a red hint
        TextView box = (TextView) search.findViewById(R.id.et_search);
        // The empty box triggers a search action. No screen opens and the hint changes instead.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("请输入专家姓名", box.getHint().toString());

        box.setText("增值税");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A non-empty search opens the result screen. The word also enters the history shown on
        // the search screen.
        KBSearchResultActivity result = next(search, KBSearchResultActivity.class);
        ListView found = (ListView) result.findViewById(R.id.kp_reult_list);
        waitFor(() -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("小微企业如何享受增值税减免政策？", rowText(found, 0));

        // a search on the result page joins the history of the search page
        TextView again = (TextView) result.findViewById(R.id.et_search);
        again.setText("审计");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The same result list is reused. The wait holds until it has been reloaded with the
        // single 审计 row.
        waitFor(() -> found.getAdapter().getCount() == 1 && "审计".equals(rowText(found, 0)));
        // The history list belongs to the search screen opened earlier, newest entry first: 审计,
        // then 增值税.
        ListView history = (ListView) search.findViewById(R.id.history_list);
        assertEquals("审计", rowText(history, 0));
        assertEquals("增值税", rowText(history, 1));
        click(found, 0);
        // A result row opens the knowledge point of its own subcategory, 100003.
        assertEquals(100003, next(result, KBDetailActivity.class).getIntent().getIntExtra(SUB_CAT_CODE, 0));

        // the footer clears it (two entries, then the footer)
        history.getAdapter().getView(2, null, history).performClick();
        // After the footer tap only one row is left, and the stored history preference is gone.
        assertEquals(1, history.getAdapter().getCount());
        assertNull(SysUtil.getPref(HISTORY));
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyView() {
        // The nanoTime suffix makes the query unique, so no seeded knowledge point can match it.
        Intent intent = new Intent().putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", "无此内容" + System.nanoTime());
        KBSearchResultActivity result = Robolectric.buildActivity(KBSearchResultActivity.class, intent).setup().get();
        ListView found = (ListView) result.findViewById(R.id.kp_reult_list);
        waitFor(() -> found.getAdapter() != null);
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(View.VISIBLE, result.findViewById(R.id.empty_view_knowledge).getVisibility());
    }

    /** the knowledge point of a subcategory, as the tab opens it, once loaded (with the helpful mark when logged in) */
    private static KBDetailActivity openPoint(int subcatcode) {
        Intent intent = new Intent().putExtra(SUB_CAT_CODE, subcatcode);
        // setup runs create, start, postCreate, resume and visible, so the request is sent before
        // the wait.
        KBDetailActivity detail = Robolectric.buildActivity(KBDetailActivity.class, intent).setup().get();
        // each request shows the loading mask until its answer has been handled
        waitFor(() -> text(detail, R.id.define).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return detail;
    }

    /** taps a button that needs a login as a guest, logs in as zhouyi on the form it opens, and comes back */
    private static void login(Activity from, int button) {
        from.findViewById(button).performClick();
        // The guest tap does not act. It starts LoginActivity, which next builds from the recorded
        // intent.
        LoginActivity login = next(from, LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText("zhouyi");
        ((TextView) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes its screen once the server has answered.
        waitFor(login::isFinishing);
        // 801 is the id every later per-user server check relies on.
        assertEquals(801, UserModule.Instance.getUserInfo().getUserId());
    }

    /** a GET on the backend replacement, to see what it keeps for a user */
    private static String server(String path) {
        // A plain blocking GET on the test thread, decoded as UTF-8. An IOException becomes an
        // AssertionError so the test fails and keeps the cause.
        try (InputStream in = new URL(Config.WEB_API_SERVER + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each started screen
     * can be taken only once. Robolectric does not launch it, so a fresh instance is built and set
     * up here.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void click(ListView list, int position) {
        // The position also serves as the row id, since these listeners are only given the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Rows are either a bare TextView or a layout whose text is in desc or, failing that,
     * tv_content.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        return text(row, row.findViewById(R.id.desc) != null ? R.id.desc : R.id.tv_content);
    }

    /**
     * Compares drawables by the resource id Robolectric records when one is created, since
     * Drawable instances cannot be compared directly.
     */
    private static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** idles the main looper in 50 ms steps until done, for at most 10 s, while the answers arrive */
    private static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock time, because the answers come from real network threads and
        // not from the fake looper clock.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each round first runs whatever the network threads have posted to the main looper,
            // then checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives the background threads time to progress. Idling the looper
                // alone does not advance them.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // After 10 s without success the test fails instead of hanging.
        throw new AssertionError("timed out");
    }
}
