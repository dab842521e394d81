/*
 * Robolectric tests that drive the app's question-and-answer screens end to end against seeded
 * backend data. Each test logs in through the form or starts as a guest, clicks views and follows
 * each recorded start Intent into the next screen, using helpers imported from SignInTest such as
 * next, waitFor, type and text. Results of finished screens are handed back explicitly with
 * receiveResult, and screens that must later be paused or resumed are built through
 * ActivityControllers. The list helpers at the end find ListViews by id anywhere in a window, lay
 * them out very tall so every row gets a child view, and locate rows by item id or title. The
 * logged-in user lives in the UserModule singleton, so it is cleared after every test.
 */
package com.talbeno.daniujia.activity;

import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.openLoginForm;
import static com.talbeno.daniujia.activity.SignInTest.startAsGuest;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.type;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.QaArrangedVo;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.SysUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import sharesdk.onekeyshare.OnekeyShare;

/**
 * The questions-and-answers jobs from the app's start, against the backend replacement's seed: wenda_user (900) asked
 * questions 900, 901, 905 (unsolved), 906 (closed), 907 (satisfied with wenda_guwen's answer 900, price 10) and 908
 * (satisfied, served by wenda_guwen and lilvshi, free answer 901); wenda_reader (901) bought answer 900; wenda_guwen
 * (902, consultant) also has answers 902 (unpublished) and 903 (published, review pending), and a finished text
 * service (order 900, of question 908).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    @After
    public void tearDown() {
        // UserModule.Instance outlives a single test, so a login left here would make the next
        // test's startAsGuest begin logged in.
        UserModule.Instance.setUserInfo(null);
    }

    @Test
    public void askingAQuestionGoesToCustomerServiceAndShowsTheMessagesTab() {
        MainActivity main = loggedIn("wenda_reader");
        // The nanoTime suffix makes this question's text differ from questions earlier runs left
        // on the same backend.
        QuestionActivity question = ask(main, "年终奖怎样发放个税最划算？" + System.nanoTime());
        waitFor(() -> "提问成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful submission the input field is emptied.
        assertEquals("", text(question, R.id.et_question_content));
        // chatOpenedBy follows the chat screen that the question screen started.
        assertEquals("大牛家客服", text(ChatTest.chatOpenedBy(question), R.id.tv_title));
        // The main ViewPager is expected to switch to page index 1 once the question is sent.
        waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 1);
    }

    @Test
    public void aQuestionTakesTenToThreeHundredCharacters() {
        MainActivity main = loggedIn("wenda_reader");
        // The text has nine characters, one below the minimum, so the submission is refused with a
        // toast.
        QuestionActivity question = ask(main, "九个字的问题太短了");
        assertEquals("不能少于10个字", ShadowToast.getTextOfLatestToast());
        // With 300 given, the field is filled to 300 characters and a 301st is inserted, which the
        // field refuses with a toast, keeping 300 and a counter of 0.
        typeOneMore((EditText) question.findViewById(R.id.et_question_content), 300);
        assertEquals("超出字数限制", ShadowToast.getTextOfLatestToast());
        assertEquals(300, text(question, R.id.et_question_content).length());
        assertEquals("0", text(question, R.id.tv_left_words));
    }

    @Test
    public void theQaTabPagesTheLatestQuestionsAndSearchesThemWithHistory() {
        MainActivity main = startAsGuest();
        main.findViewById(R.id.iv_tab_qa).performClick();
        // Both Q&A lists share R.id.list, so the predicate picks the list: an item with status 0
        // marks the unsolved list, the id 907 marks the satisfied list.
        ListView unsolved = waitForList(main, R.id.list, q -> ((QuestionVo.QuestionItem) q).status == 0);
        ListView satisfied = waitForList(main, R.id.list, q -> ((QuestionVo.QuestionItem) q).id == 907);
        // The unsolved list's first page holds five questions.
        assertEquals(5, items(unsolved).size());

        main.findViewById(R.id.iv_right).performClick();
        QuestionSearchActivity search = next(main, QuestionSearchActivity.class);
        // The search runs from the keyboard's search action, which finishes the search screen with
        // its result.
        type(search, R.id.et_search, "现金流");
        ((TextView) search.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result reaches the main screen only through returnResult.
        returnResult(main, search);
        // The search term matches only question 908 among the satisfied ones and no unsolved
        // question.
        waitFor(() -> ids(satisfied).equals(List.of(908)) && ids(unsolved).isEmpty());
        assertEquals("现金流", text(main, R.id.et_search));

        main.findViewById(R.id.iv_right).performClick();
        QuestionSearchActivity again = next(main, QuestionSearchActivity.class);
        ListView history = (ListView) again.findViewById(R.id.history_list);
        // A search just made is first in the history list.
        assertEquals("现金流", history.getAdapter().getItem(0));
        // Tapping the history entry reruns that search.
        history.performItemClick(null, 0, 0);
        returnResult(main, again);
        // The close button drops the search and the lists return to their unfiltered first pages.
        main.findViewById(R.id.close).performClick();
        waitFor(() -> ids(satisfied).containsAll(List.of(907, 908)) && items(unsolved).size() == 5);

        // scrolled to the end, the next page is added
        loadMore(unsolved);
        waitFor(() -> items(unsolved).size() > 5);
        // The distinct count equals the size, so paging added no question that was already shown.
        assertEquals(ids(unsolved).size(), ids(unsolved).stream().distinct().count());
        // a search made now shows its first page
        main.findViewById(R.id.iv_right).performClick();
        QuestionSearchActivity third = next(main, QuestionSearchActivity.class);
        ((ListView) third.findViewById(R.id.history_list)).performItemClick(null, 0, 0);
        returnResult(main, third);
        // After paging, a search result replaces the accumulated rows instead of being added to
        // them.
        waitFor(() -> ids(satisfied).equals(List.of(908)) && ids(unsolved).isEmpty());
    }

    @Test
    public void aConsultantOffersToAnswerAnUnsolvedQuestionAndSharesIt() {
        MainActivity main = loggedIn("wenda_guwen");
        // A consultant opens question 901's unsolved detail from its Q&A tab row.
        UnsolvedDetailActivity detail = fromQaTab(main, 901, UnsolvedDetailActivity.class);
        waitFor(() -> text(detail, R.id.question).startsWith("员工试用期"));
        assertEquals("法律", text(detail, R.id.catname));
        assertEquals("劳动人事", text(detail, R.id.subcatname));
        assertTrue(text(detail, R.id.industry_belong).contains("互联网"));
        // The share button's parameters are read back from OnekeyShare.getLastShared.
        detail.findViewById(R.id.title_right_layout).performClick();
        assertTrue(OnekeyShare.getLastShared().get("url").toString().endsWith("/question/detail/901"));

        detail.findViewById(R.id.answer).performClick();
        // the consultant's chat with the asker opens
        assertEquals("wenda_user", text(ChatTest.chatOpenedBy(detail), R.id.tv_title));
        // the offer is kept: pulled to refresh, the question shows the consultant among those willing to answer
        ListView unsolved = waitForList(main, R.id.list, q -> ((QuestionVo.QuestionItem) q).id == 901);
        // The pull reloads the list so the consultant's offer, stored on the server, becomes
        // visible.
        pull(unsolved);
        // ansstatus 1 and a first expert with id 902 show the consultant listed as willing to
        // answer.
        waitFor(() -> question(unsolved, 901).ansstatus == 1 && question(unsolved, 901).experts.get(0).id == 902);
    }

    @Test
    public void answeringNeedsALoginAndAConsultant() {
        // As a guest, the answer button leads to the login screen first.
        UnsolvedDetailActivity detail = fromQaTab(startAsGuest(), 900, UnsolvedDetailActivity.class);
        detail.findViewById(R.id.answer).performClick();
        LoginActivity login = next(detail, LoginActivity.class);
        type(login, R.id.username, "wenda_user");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Logged in as an account without a consultant profile, the next tap shows a dialog whose
        // confirm starts AddProfileActivity.
        waitFor(login::isFinishing);

        detail.findViewById(R.id.answer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(AddProfileActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPricedSatisfiedAnswerOpensThePaymentScreenAndGoodAnswersOpenTheirOwn() {
        MainActivity main = loggedIn("wenda_user");
        // Question 907's satisfied answer has a price, so its look button asks for payment.
        SatisfiedDetailActivity priced = fromQaTab(main, 907, SatisfiedDetailActivity.class);
        waitFor(() -> text(priced, R.id.tv_satisfied_answer_name).equals("孙顾问"));
        assertEquals("满意答案", text(priced, R.id.tv_satisfied_qa_flag));
        assertEquals("付费查看", text(priced, R.id.btn_satisfied_answer_look));
        priced.findViewById(R.id.btn_satisfied_answer_look).performClick();
        // The payment Intent is only recorded, not launched, so its extras are read directly.
        Intent pay = shadowOf(priced).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, pay.getIntExtra("com.talbeno.daniujia.extra.PAY_WAY", 0));
        assertEquals(10f, pay.getFloatExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", 0), 0);
        // The extra named QUESTION_ID carries 900, the answer's id, while the question is 907.
        assertEquals(900, pay.getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0));

        SatisfiedDetailActivity good = fromQaTab(main, 908, SatisfiedDetailActivity.class);
        ListView answers = (ListView) good.findViewById(R.id.lv_satisified_qa);
        // Question 908 was served by two consultants, so its answer list has two rows.
        waitFor(() -> answers.getAdapter() != null && answers.getAdapter().getCount() == 2);
        assertEquals("好评专家", text(good, R.id.tv_satisfied_qa_flag));
        // row finds the row whose item id is 902, the consultant who gave the free answer.
        View free = row(answers, 902);
        assertEquals("查看", rowText(free, R.id.btn_satisfied_ask_look));
        // The row with id 3 shows no look button.
        assertEquals(View.GONE, row(answers, 3).findViewById(R.id.btn_satisfied_ask_look).getVisibility());
        free.findViewById(R.id.btn_satisfied_ask_look).performClick();
        // The free answer opens in the viewer without payment.
        QaViewActivity view = next(good, QaViewActivity.class);
        waitFor(() -> text(view, R.id.tv_qa_view_answer).startsWith("现金流预算按经营"));
    }

    @Test
    public void aPricedAnswerOpensOnceBoughtAndStaysLockedOtherwise() {
        MainActivity main = loggedIn("wenda_reader");
        SatisfiedDetailActivity detail = fromQaTab(main, 907, SatisfiedDetailActivity.class);
        // For a buyer the same button reads as already paid and opens the answer.
        waitFor(() -> text(detail, R.id.btn_satisfied_answer_look).equals("查看(已支付)"));
        detail.findViewById(R.id.btn_satisfied_answer_look).performClick();
        QaViewActivity view = next(detail, QaViewActivity.class);
        waitFor(() -> text(view, R.id.tv_qa_view_answer).startsWith("按研发项目"));

        // answer 903 (price 5) is not bought: the server keeps it back
        main.startActivity(new Intent(main, QaViewActivity.class).putExtra("com.talbeno.daniujia.extra.QUESTION_ID", 903));
        QaViewActivity locked = next(main, QaViewActivity.class);
        // An always-true condition gives the viewer one pass through waitFor before its text is
        // read.
        waitFor(() -> true);
        // The answer text stays empty because the server returns nothing for an unbought answer.
        assertEquals("", text(locked, R.id.tv_qa_view_answer));
    }

    @Test
    public void boughtAnswersOpenInFullAndLeadToTheirAuthor() {
        MainActivity main = loggedIn("wenda_reader");
        main.findViewById(R.id.rl_user_buy_qa).performClick();
        BuyQuestionActivity bought = next(main, BuyQuestionActivity.class);
        ListView list = (ListView) bought.findViewById(R.id.clv_buy_qa_list);
        // The bought-answers list is expected to hold three rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 0);
        QaViewActivity view = next(bought, QaViewActivity.class);
        waitFor(() -> text(view, R.id.tv_qa_view_name).equals("孙顾问"));
        assertEquals("研发费用加计扣除的辅助账怎么建", text(view, R.id.tv_qa_view_ques));
        assertEquals("财税", text(view, R.id.tv_qa_view_industry));
        // Tapping the author area starts the consultant's page with consultant id 902.
        view.findViewById(R.id.rl_qa_user).performClick();
        Intent author = shadowOf(view).getNextStartedActivity();
        assertEquals(ConsultantDetailActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(902, author.getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", -1));
    }

    @Test
    public void myQuestionsAreFilteredAndShowTheConsultantsWhoServedThem() {
        MainActivity main = loggedIn("wenda_user");
        main.findViewById(R.id.my_question_layout).performClick();
        MyQuestionActivity mine = next(main, MyQuestionActivity.class);
        ListView list = (ListView) mine.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && ids(list).size() == 5);
        // The title opens a popup filter; its satisfied option is taken from the application's
        // latest popup window.
        mine.findViewById(R.id.title_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.satisfied).performClick();
        // Filtered to satisfied, only 907 and 908 remain.
        waitFor(() -> ids(list).equals(List.of(907, 908)));

        // shared before the detail has come: nothing yet
        list.performItemClick(row(list, 908), position(list, 908), 908);
        // Only create has run when share is tapped, so the detail has not arrived; start, resume
        // and visible follow afterwards.
        ActivityController<MyQuestionDetailActivity> opening = Robolectric.buildActivity(MyQuestionDetailActivity.class, shadowOf(mine).getNextStartedActivity()).create();
        opening.get().findViewById(R.id.title_right_layout).performClick();
        MyQuestionDetailActivity detail = opening.start().resume().visible().get();
        ListView experts = (ListView) detail.findViewById(R.id.list);
        // Two consultants served question 908, so the expert list has two rows.
        waitFor(() -> experts.getAdapter() != null && experts.getAdapter().getCount() == 2);
        // A satisfied question shows the satisfied status string and hides its close button.
        assertEquals(SysUtil.getString(R.string.satisfied), text(detail, R.id.status));
        assertEquals(View.GONE, detail.findViewById(R.id.close_layout).getVisibility());
        // The detail button of consultant 902's row opens the transcript of text service 900.
        row(experts, 902).findViewById(R.id.detail).performClick();
        Intent transcript = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatHistoryActivity.class.getName(), transcript.getComponent().getClassName());
        assertEquals(900, transcript.getIntExtra("com.talbeno.daniujia.extra.SERVICE_ID", 0));
        // Tapping the row with id 3 starts a screen carrying consultant id 3.
        experts.performItemClick(row(experts, 3), position(experts, 3), 3);
        assertEquals(3, shadowOf(detail).getNextStartedActivity().getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", 0));
        detail.findViewById(R.id.title_right_layout).performClick();
        // Shared after loading, the URL ends in question 908's detail path.
        assertTrue(OnekeyShare.getLastShared().get("url").toString().endsWith("/question/detail/908"));
    }

    @Test
    public void onlyAnUnsolvedQuestionCanBeClosed() {
        MainActivity main = loggedIn("wenda_reader");
        // A unique text lets the new question be found as the newest row.
        String asked = "公司注销前要清算哪些税款？" + System.nanoTime();
        ask(main, asked);
        waitFor(() -> "提问成功".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.my_question_layout).performClick();
        // Built through a controller so the list screen can be paused and resumed when the detail
        // closes.
        ActivityController<MyQuestionActivity> controller = started(main, MyQuestionActivity.class);
        MyQuestionActivity mine = controller.get();
        ListView list = (ListView) mine.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && !ids(list).isEmpty());
        // The newest question is first in the list.
        QuestionVo.QuestionItem newest = (QuestionVo.QuestionItem) items(list).get(0);
        assertEquals(asked, newest.quesdesc);
        // pulled up at the end first: back from the detail, the list starts again at its first page
        loadMore(list);

        MyQuestionDetailActivity open = clickItem(mine, list, newest.id, MyQuestionDetailActivity.class);
        waitFor(() -> text(open, R.id.question).equals(asked));
        // An unsolved question offers the close button.
        assertEquals(View.VISIBLE, open.findViewById(R.id.close_layout).getVisibility());
        open.findViewById(R.id.close).performClick();
        // Closing the question finishes the detail screen.
        waitFor(open::isFinishing);

        // Pausing and resuming reloads the list from its first page, where the closed question is
        // first with status 1.
        controller.pause().resume();
        waitFor(() -> ((QuestionVo.QuestionItem) items(list).get(0)).status == 1);
        MyQuestionDetailActivity closed = clickItem(mine, list, newest.id, MyQuestionDetailActivity.class);
        waitFor(() -> text(closed, R.id.question).equals(asked));
        // A closed question shows the closed mark and no longer offers the close button.
        assertEquals(View.VISIBLE, closed.findViewById(R.id.closed).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.close_layout).getVisibility());
    }

    @Test
    public void aConsultantWritesPublishesUnpublishesAndDeletesAPaidAnswer() {
        // The editor opens with the question of text service 900 as its title.
        QaEditActivity edit = arrange(loggedIn("wenda_guwen"));
        assertEquals("中小企业怎样建立每月的现金流预算表？", text(edit, R.id.et_input_title));
        Spinner prices = (Spinner) edit.findViewById(R.id.sp_qa_charge);
        waitFor(() -> prices.getAdapter() != null);
        // getSelectedItem returns a boxed Float, so 5f is compared as Float 5.0, the preselected
        // price.
        assertEquals(5f, prices.getSelectedItem());
        // Index 3 of the price list is the entry that reads back as 20f when the draft is
        // reopened.
        prices.setSelection(3);
        waitFor(() -> true);
        String title = "增值税专用发票丢失怎么办" + System.nanoTime();
        fill(edit, title, "凭记账联复印件和销售方证明即可抵扣，并在系统中登记。");
        // The title-bar action saves the answer without publishing it.
        edit.findViewById(R.id.tv_title_right).performClick();

        // saved, the answer made from the service opens the arranged answers
        waitFor(edit::isFinishing);
        // Saving finishes the editor and starts the arranged answers screen.
        ActivityController<QAArrangedActivity> controller = started(edit, QAArrangedActivity.class);
        QAArrangedActivity arranged = controller.get();
        // The arranged screen holds two lists with the same id; answer 902 marks the drafts list
        // and answer 903 the published one.
        ListView drafts = waitForList(arranged, R.id.clv_qa_list, pq -> ((QaArrangedVo.PayQuestion) pq).id == 902);
        ListView published = waitForList(arranged, R.id.clv_qa_list, pq -> ((QaArrangedVo.PayQuestion) pq).id == 903);
        // Answer 903 awaits review, so its row shows the waiting icon; answer 900's row has no
        // edit button.
        assertEquals(View.VISIBLE, row(published, 903).findViewById(R.id.iv_wait_check).getVisibility());
        assertEquals(View.GONE, row(published, 900).findViewById(R.id.iv_qa_edit).getVisibility());
        assertTrue(titles(drafts).contains(title));
        // pulled up at the end first: back from the editor, the list starts again at its first page
        loadMore(drafts);

        // Reopening the saved draft shows its title and the 20 chosen earlier.
        QaEditActivity publish = editRow(arranged, drafts, title);
        waitFor(() -> text(publish, R.id.et_input_title).equals(title));
        assertEquals(20f, ((Spinner) publish.findViewById(R.id.sp_qa_charge)).getSelectedItem());
        publish.findViewById(R.id.btn_qa_issue).performClick();
        // The controller form pauses the arranged screen while the editor is in front and resumes
        // it after the result, which refreshes both lists.
        returnResult(controller, publish);
        // Published, the answer moves from the drafts list to the published list and awaits
        // review.
        waitFor(() -> titles(published).contains(title) && !titles(drafts).contains(title));
        assertEquals(View.VISIBLE, row(published, title).findViewById(R.id.iv_wait_check).getVisibility());

        QaEditActivity unpublish = editRow(arranged, published, title);
        // Spaces are stripped because only the words of the button's label are compared.
        waitFor(() -> text(unpublish, R.id.btn_qa_issue).replace(" ", "").equals("取消发布"));
        // edited, the button still says what it does
        type(unpublish, R.id.et_qa_answer, "凭记账联复印件和销售方证明即可抵扣。");
        // Editing the text does not turn the unpublish button back into a publish button.
        assertEquals("取消发布", text(unpublish, R.id.btn_qa_issue).replace(" ", ""));
        unpublish.findViewById(R.id.btn_qa_issue).performClick();
        returnResult(controller, unpublish);
        waitFor(() -> titles(drafts).contains(title) && !titles(published).contains(title));

        // Deleting asks for confirmation in a dialog and reports success in a toast.
        row(drafts, title).findViewById(R.id.iv_qa_delte).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> !titles(drafts).contains(title));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidAnswerNeedsATitleOfFiveAnAnswerOfTenAndASummaryOfAtMostThirty() {
        QaEditActivity edit = arrange(loggedIn("wenda_guwen"));
        // A four-character title is below the five-character minimum.
        fill(edit, "四个字啊", "回答内容足够十个字了吧");
        edit.findViewById(R.id.tv_title_right).performClick();
        assertEquals("问题描述不能少于5个字", ShadowToast.getTextOfLatestToast());
        // The title now has five characters; the answer, at eight, is still below ten.
        fill(edit, "五个字标题", "九个字的回答内容");
        edit.findViewById(R.id.tv_title_right).performClick();
        assertEquals("回答不能少于10个字", ShadowToast.getTextOfLatestToast());
        // The publish button stays disabled while the answer is too short.
        assertFalse(edit.findViewById(R.id.btn_qa_issue).isEnabled());

        EditText summary = (EditText) edit.findViewById(R.id.et_answer_summary);
        summary.requestFocus();
        // The summary is filled to 30 characters and a 31st is typed, which the field refuses.
        typeOneMore(summary, 30);
        assertEquals(30, summary.length());
        // No failed save finished the editor.
        assertFalse(edit.isFinishing());
    }

    /** wuxiao (750, 制造业, 101-500人) asked 750 and 751 (satisfied), 752 (closed) and 753-757 (unsolved) */
    @Test
    public void aUserOpensTheirPublicPageFromTheirAvatarInTheChatAndPagesTheirQuestions() {
        MainActivity main = loggedIn("wuxiao");
        QuestionActivity question = ask(main, "仓库盘点发现货物短少该怎样入账？" + System.nanoTime());
        // Waits until the question screen has recorded the chat it starts.
        waitFor(() -> shadowOf(question).peekNextStartedActivity() != null);
        // Built as a controller so the chat can be destroyed when the test ends.
        ActivityController<ChatActivity> chat = started(question, ChatActivity.class);
        ListView messages = (ListView) chat.get().findViewById(R.id.xlv_chat_detail);
        // The message list is laid out on each pass until the asker's own avatar view exists.
        waitFor(() -> {
            layOut(messages);
            return chat.get().findViewById(R.id.iv_chatting_head_right_text) != null;
        });
        chat.get().findViewById(R.id.iv_chatting_head_right_text).performClick();
        PersonActivity person = next(chat.get(), PersonActivity.class);
        // Any item will do here; the list only needs to be loaded.
        ListView list = waitForList(person, R.id.lv_person_question, q -> true);
        layOut(list);
        assertEquals("wuxiao", text(person, R.id.tv_person_name));
        assertEquals("制造业 | 101-500人", text(person, R.id.tv_person_company));
        // The background is checked by the drawable resource it was created from.
        assertEquals(R.drawable.img_person_bg_2, shadowOf(person.findViewById(R.id.iv_person_bg).getBackground()).getCreatedFromResId());
        // The satisfied tab is shown first and lists questions 750 and 751.
        assertEquals(List.of(750, 751), ids(list));

        // the other tab: the newest five, then the next page once pulled up at the end
        person.findViewById(R.id.tv_question_unsolved).performClick();
        // The unsolved tab's first page has five questions, the newest being the one just asked.
        waitFor(() -> ids(list).size() == 5 && !ids(list).contains(750));
        int asked = ids(list).get(0);
        layOut(list);
        // A drag upward from y 400 to y 100, intercepted by the pull container, asks for the next
        // page.
        long t = SystemClock.uptimeMillis();
        ViewGroup pull = (ViewGroup) person.findViewById(R.id.ptrv_act_person);
        pull.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        pull.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        // the satisfied tab tapped before that page came: the page goes to its own tab
        person.findViewById(R.id.tv_question_satisfied).performClick();
        // Waits until the container's second child is hidden again, after the page has come.
        waitFor(() -> pull.getChildAt(1).getVisibility() == View.GONE);
        // The satisfied tab shows the same two questions, so the page did not land in it.
        assertEquals(List.of(750, 751), ids(list));
        person.findViewById(R.id.tv_question_unsolved).performClick();
        // Back on the unsolved tab, the page is added after the first five, giving the new
        // question and 753 to 757.
        waitFor(() -> ids(list).equals(List.of(asked, 753, 754, 755, 756, 757)));
        assertEquals(asked, clickItem(person, list, asked, UnsolvedDetailActivity.class).getIntent()
                .getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0));
        // The chat controller is taken through pause, stop and destroy.
        chat.pause().stop().destroy();
    }

    @Test
    public void aConsultantOpensAUsersPageOnTheUnsolvedQuestions() {
        MainActivity main = loggedIn("wenda_guwen");
        // A consultant opens another user's page by putting user id 750 in the Intent.
        main.startActivity(new Intent(main, PersonActivity.class).putExtra("com.talbeno.daniujia.extra.COMMON_USER_ID", 750));
        PersonActivity person = next(main, PersonActivity.class);
        ListView list = waitForList(person, R.id.lv_person_question, q -> true);
        layOut(list);
        // For a consultant the page starts on the unsolved questions, without satisfied question
        // 750.
        assertTrue(ids(list).containsAll(List.of(753, 754, 755)) && !ids(list).contains(750));
        assertEquals(View.VISIBLE, person.findViewById(R.id.iv_question_unsolved).getVisibility());
    }

    // ---- steps ----

    /** from the start, logged in through the login form on the "me" tab */
    private static MainActivity loggedIn(String username) {
        // Starts as a guest, then logs in with the shared test password.
        MainActivity main = startAsGuest();
        LoginActivity login = openLoginForm(main);
        type(login, R.id.username, username);
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // After login the main screen is left on the me tab.
        main.findViewById(R.id.iv_tab_me).performClick();
        waitFor(() -> true);
        return main;
    }

    /** the question screen from the consultants tab's title, with the text submitted */
    private static QuestionActivity ask(MainActivity main, String content) {
        // The question screen is reached through the left title icon of the consultants tab.
        main.findViewById(R.id.iv_tab_consult).performClick();
        main.findViewById(R.id.iv_left).performClick();
        QuestionActivity question = next(main, QuestionActivity.class);
        type(question, R.id.et_question_content, content);
        question.findViewById(R.id.btn_submit_question).performClick();
        return question;
    }

    /** 整理问答 on the consultant's finished text service (order 900, question 908): the paid answer's editor */
    private static QaEditActivity arrange(MainActivity main) {
        // Goes from the consultant's service list to the text services and then to the arrange
        // button of the finished record.
        main.findViewById(R.id.rl_expert_consult_service).performClick();
        ExpertConsultServiceActivity services = next(main, ExpertConsultServiceActivity.class);
        // The click is repeated on each waitFor pass until the services screen has recorded a
        // started activity.
        waitFor(() -> {
            services.findViewById(R.id.graphic_consult_layout).performClick();
            return shadowOf(services).peekNextStartedActivity() != null;
        });
        ExpertGraphicConsultActivity graphic = next(services, ExpertGraphicConsultActivity.class);
        ListView records = (ListView) graphic.findViewById(R.id.list);
        // The records are laid out on each pass until a row with the arrange button exists;
        // findViewById returns the first such button.
        waitFor(() -> {
            layOut(records);
            return records.findViewById(R.id.btn_qa_arrange) != null;
        });
        records.findViewById(R.id.btn_qa_arrange).performClick();
        return next(graphic, QaEditActivity.class);
    }

    /** a text of the given length, then one more character typed at its end */
    private static void typeOneMore(EditText field, int length) {
        // A new char array holds only zero chars, which replace turns into length copies of one
        // character; 300 gives 300 characters.
        field.setText(new String(new char[length]).replace('\0', '字'));
        // The cursor goes to the end so the extra character is typed there, as a user would type
        // it.
        field.setSelection(length);
        // The extra character is inserted at index length; the field's limit decides whether it
        // stays.
        field.getText().insert(length, "多");
    }

    /**
     * Sets the editor's title and answer fields.
     */
    private static void fill(QaEditActivity edit, String title, String answer) {
        type(edit, R.id.et_input_title, title);
        type(edit, R.id.et_qa_answer, answer);
    }

    /**
     * Opens the editor from the edit icon of the row with that title.
     */
    private static QaEditActivity editRow(QAArrangedActivity arranged, ListView list, String title) {
        row(list, title).findViewById(R.id.iv_qa_edit).performClick();
        return next(arranged, QaEditActivity.class);
    }

    /** like next, for a screen the test later pauses and resumes */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the recorded Intent, so a later call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup takes the new screen through create, start, resume and visible in one call.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        waitFor(() -> true);
        return controller;
    }

    /** hands the finished screen's result back to the screen that started it */
    private static void returnResult(Activity to, Activity finished) {
        // The screen must have called finish before its result is read.
        waitFor(finished::isFinishing);
        // The finished screen's own Intent stands as the request, with its result code and data.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        waitFor(() -> true);
    }

    /** the same, the screen pausing while the other was in front and resuming after the result */
    private static void returnResult(ActivityController<?> to, Activity finished) {
        // The receiving screen is paused before the result and resumed after it, in the order the
        // platform uses.
        to.pause();
        returnResult(to.get(), finished);
        to.resume();
        waitFor(() -> true);
    }

    /** pull-to-refresh: a drag down from the top of the list */
    private static void pull(ListView list) {
        // The list is laid out first so the touch coordinates fall inside it.
        layOut(list);
        long t = SystemClock.uptimeMillis();
        // A press at the top, a move 2000 pixels down and a release make the downward drag.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    /** a question's screen from its row in the Q&A tab */
    private static <T extends Activity> T fromQaTab(MainActivity main, int questionId, Class<T> screen) {
        // Opens the Q&A tab and waits for a list containing the question.
        main.findViewById(R.id.iv_tab_qa).performClick();
        ListView list = waitForList(main, R.id.list, q -> ((QuestionVo.QuestionItem) q).id == questionId);
        return clickItem(main, list, questionId, screen);
    }

    private static <T extends Activity> T clickItem(Activity from, ListView list, int id, Class<T> expected) {
        // The click passes the row's view, its position and the question id as the row id.
        list.performItemClick(row(list, id), position(list, id), id);
        return next(from, expected);
    }

    // ---- lists ----

    /** the list with that id under the activity whose items include one that passes, once loaded */
    private static ListView waitForList(Activity activity, int id, Predicate<Object> holds) {
        // A one-element array lets the lambda store the found list, since locals it captures must
        // be effectively final.
        ListView[] found = new ListView[1];
        waitFor(() -> {
            // The whole window is scanned on each pass; if several lists pass, the last one found
            // is kept.
            for (ListView list : lists(activity.getWindow().getDecorView(), id, new ArrayList<ListView>()))
                if (list.getAdapter() != null && items(list).stream().anyMatch(holds))
                    found[0] = list;
            return found[0] != null;
        });
        return found[0];
    }

    private static List<ListView> lists(View view, int id, List<ListView> into) {
        // A depth-first walk adds every ListView with the id, including nested ones.
        if (view.getId() == id && view instanceof ListView)
            into.add((ListView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                lists(((ViewGroup) view).getChildAt(i), id, into);
        return into;
    }

    /** the data items of a list, without its header and footer rows */
    private static List<Object> items(ListView list) {
        // Null items and View items, the header and footer rows, are skipped; an adapter that is
        // null gives an empty list.
        List<Object> items = new ArrayList<Object>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) != null && !(adapter.getItem(i) instanceof View))
                items.add(adapter.getItem(i));
        return items;
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object item : items(list))
            ids.add(item instanceof QuestionVo.QuestionItem ? ((QuestionVo.QuestionItem) item).id : -1);
        return ids;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (Object item : items(list))
            titles.add(((QaArrangedVo.PayQuestion) item).quesdesc);
        return titles;
    }

    private static QuestionVo.QuestionItem question(ListView list, int id) {
        // The question is found at the position whose row id matches.
        return (QuestionVo.QuestionItem) list.getAdapter().getItem(position(list, id));
    }

    /** the position whose row id is id, or whose paid answer has that id or title */
    private static int position(ListView list, Object key) {
        // A paid answer matches on its id or its title; any other item matches when the key equals
        // its row id cast to int.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof QaArrangedVo.PayQuestion ? key.equals(((QaArrangedVo.PayQuestion) item).id)
                    || key.equals(((QaArrangedVo.PayQuestion) item).quesdesc) : item != null && key.equals((int) list.getItemIdAtPosition(p)))
                return p;
        }
        // A missing row fails the test with the key in its message.
        throw new AssertionError("no row " + key);
    }

    /** the row's view, in a list laid out tall enough for every row */
    private static View row(ListView list, Object key) {
        layOut(list);
        // The child index is the position minus the first visible position, which is zero when the
        // list is laid out tall.
        return list.getChildAt(position(list, key) - list.getFirstVisiblePosition());
    }

    /** scrolled to the end of the list: its next page */
    private static void loadMore(ListView list) {
        // Laid out tall, every row is visible, so the list sees its end as reached.
        layOut(list);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void layOut(ListView list) {
        // Measured exactly 1080 wide and 100000 tall so the list creates a child view for every
        // row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
    }

    private static String rowText(View row, int id) {
        // Reads the text of a view inside one row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
