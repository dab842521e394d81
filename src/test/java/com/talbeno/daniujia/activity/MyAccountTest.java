/*
 * Runs the "me" tab's jobs end to end under Robolectric against a live backend. Each test starts
 * from the splash screen via logIn. The tests change server state, such as balances, orders,
 * favourites and followed fields, and later assertions read that state back. Screens are built one
 * at a time with SignInTest.next from the intent the previous screen started, and every check that
 * waits for an answer goes through SignInTest.waitFor. Lists inside pager fragments are found with
 * the FragmentPagerAdapter tag. The helpers then read data rows by adapter position, skipping or
 * including header and footer rows as each one states. tearDown clears the shared
 * UserModule.Instance user.
 */
package com.talbeno.daniujia.activity;

import static com.talbeno.daniujia.activity.ConsultantsTest.loadMore;
import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.type;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.AccBalanceVo;
import com.talbeno.daniujia.domain.resp.CouponVo;
import com.talbeno.daniujia.domain.resp.OrderVo;
import com.talbeno.daniujia.domain.resp.UserBasicVo;
import com.talbeno.daniujia.dlgs.DepositSuccessDlg;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.ui.adapters.OrderListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.ui.views.tagview.TagView;
import com.talbeno.daniujia.ui.views.wheelview.WheelView;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The "me" tab's jobs (profile, wallet, orders, favourites, fields I follow, settings) as a user and a
 * consultant do them from the app's start, against the backend replacement. Seed users: wangfang (user,
 * balance 300, orders 1300-1305), chenjing (a user with an empty profile), zhaoguwen (consultant).
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    /**
     * Clears the user left in the shared UserModule singleton, so the next test's logIn starts as
     * a guest.
     */
    @After
    public void tearDown() {
        UserModule.Instance.setUserInfo(null);
    }

    /**
     * Each of the ten rows in rows opens the screen at the same index in screens. The pairs must
     * stay aligned when either array changes.
     */
    @Test
    public void meTabOfAUserShowsTheUserAndOpensEachRow() {
        MainActivity main = logIn("wangfang", R.id.rl_user_order);
        waitFor(() -> text(main, R.id.name).equals("wangfang"));
        assertEquals("互联网 | 21-100人", text(main, R.id.field));
        // The coupon count is formatted through the same string resource the app uses, with
        // wangfang's one valid coupon.
        assertEquals(main.getString(R.string.x_coupons, 1), text(main, R.id.coupon_num));
        int[] rows = { R.id.account, R.id.acc_balance_layout, R.id.rl_user_order, R.id.rl_user_qa, R.id.rl_user_favor,
                R.id.rl_user_attention_field, R.id.rl_user_buy_qa, R.id.my_question_layout,
                R.id.rl_user_be_consultant, R.id.rl_user_setting };
        Class<?>[] screens = { AccountActivity.class, AccountBalanceActivity.class, OrderActivity.class,
                QAArrangedActivity.class, FavorActivity.class, ConcernFieldActivity.class, BuyQuestionActivity.class,
                MyQuestionActivity.class, AddProfileActivity.class, SettingActivity.class };
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 0) {
                // getBooleanExtra defaults to true here, so the assertion passes only if the
                // account row explicitly sends false for a plain user.
                assertFalse(started.getBooleanExtra("com.talbeno.daniujia.extra.IS_EXPERT", true));
            }
        }
    }

    /**
     * A consultant sees the expert centre. Their home-page row passes consultant id 1301, and an
     * address changed on the profile screen shows on the tab after it is reopened.
     */
    @Test
    public void consultantSeesTheExpertCentreAndSavesANewAddress() {
        MainActivity main = logIn("zhaoguwen", R.id.account);
        waitFor(() -> text(main, R.id.e_username).equals("zhaoguwen"));
        assertEquals("赵明远", text(main, R.id.e_name));
        assertEquals("远见管理咨询", text(main, R.id.e_cmp));
        assertEquals("浙江省", text(main, R.id.e_province));
        // The balance of 860 is formatted exactly as the app formats it, through WUtil.getFloatStr
        // and the yuan resource.
        assertEquals(main.getString(R.string.yuan, WUtil.getFloatStr(860f)), text(main, R.id.e_account_balance));
        main.findViewById(R.id.rl_expert_home_page).performClick();
        assertEquals(1301, shadowOf(main).getNextStartedActivity().getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", 0));

        main.findViewById(R.id.e_account).performClick();
        // Built with create only, so the two rows can be tapped before the profile has been
        // loaded.
        ActivityController<AccountActivity> edit = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).create();
        // the address and birthday rows wait for the profile
        edit.get().findViewById(R.id.addr_layout).performClick();
        edit.get().findViewById(R.id.birthday_layout).performClick();
        // Finishing the lifecycle afterwards lets the profile load. The wait below then sees the
        // saved address.
        AccountActivity account = edit.start().postCreate(null).resume().visible().get();
        waitFor(() -> text(account, R.id.addr).equals("浙江省 杭州市 西湖区"));
        account.findViewById(R.id.addr_layout).performClick();
        Dialog addr = ShadowDialog.getLatestDialog();
        ((WheelView) addr.findViewById(R.id.wv_province)).setCurrentItem(1);// 上海市
        ((WheelView) addr.findViewById(R.id.wv_area)).setCurrentItem(1);// 徐汇区
        // Confirming writes the chosen province and area into the form. The title-bar action saves
        // it, and the screen finishes on success.
        addr.findViewById(R.id.confirm).performClick();
        account.findViewById(R.id.title_right_tv).performClick();
        waitFor(account::isFinishing);

        // Tapping the tab again reloads the expert centre, which now shows the saved province and
        // area.
        main.findViewById(R.id.iv_tab_me).performClick();
        waitFor(() -> text(main, R.id.e_city).equals("徐汇区"));
        assertEquals("上海市", text(main, R.id.e_province));
    }

    /**
     * A user with an empty profile fills every field through its dialogs and a camera picture. The
     * values are then read back from the tab and from a freshly opened profile screen.
     */
    @Test
    public void profileEditsWithTheDialogsAndANewAvatarAreSavedAndSeenAgain() {
        MainActivity main = logIn("chenjing", R.id.account);
        waitFor(() -> text(main, R.id.name).equals("chenjing"));
        main.findViewById(R.id.account).performClick();
        AccountActivity account = next(main, AccountActivity.class);
        // The birthday is the value the server already has, and it marks that the profile has been
        // loaded.
        waitFor(() -> text(account, R.id.birthday).equals("1990-01"));
        // the address is a consultant's
        assertEquals(View.GONE, account.findViewById(R.id.addr_layout).getVisibility());

        type(account, R.id.name, "陈静");
        type(account, R.id.belong_cmp, "远航物流");
        account.findViewById(R.id.gender_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.female).performClick();
        pickFromList(account, R.id.industry_layout, 1);// 制造业
        pickFromList(account, R.id.scale_layout, 4);// 1000人以上
        account.findViewById(R.id.birthday_layout).performClick();
        Dialog birth = ShadowDialog.getLatestDialog();
        ((WheelView) birth.findViewById(R.id.wv_year)).setCurrentItem(1992 - 1950);
        ((WheelView) birth.findViewById(R.id.wv_month)).setCurrentItem(10);
        birth.findViewById(R.id.confirm).performClick();

        // the camera's picture comes back through ChoosePicActivity and is uploaded to the file store
        account.findViewById(R.id.avatar).performClick();
        ChoosePicActivity choose = next(account, ChoosePicActivity.class);
        // Taking a photo starts a camera intent. The test answers it with a 40 by 40 bitmap in the
        // data extra, as a camera thumbnail arrives.
        choose.findViewById(R.id.take_photo).performClick();
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(choose).receiveResult(shadowOf(choose).getNextStartedActivity(), Activity.RESULT_OK, photo);
        assertTrue(choose.isFinishing());
        // Robolectric does not route a finished screen's result back to its caller, so
        // ChoosePicActivity's result is handed to the profile screen by hand.
        shadowOf(account).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // The loading dialog closes once the upload has been answered. Saving before that would
        // not carry the new picture.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        account.findViewById(R.id.title_right_tv).performClick();
        waitFor(account::isFinishing);
        assertEquals(account.getString(R.string.profile_update_success), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.iv_tab_me).performClick();
        waitFor(() -> text(main, R.id.field).equals("制造业 | 1000人以上"));
        main.findViewById(R.id.account).performClick();
        AccountActivity again = next(main, AccountActivity.class);
        waitFor(() -> text(again, R.id.name).equals("陈静"));
        assertEquals("远航物流", text(again, R.id.belong_cmp));
        assertEquals(again.getString(R.string.female), text(again, R.id.gender));
        assertEquals("1992-11", text(again, R.id.birthday));
        // The saved picture URL is read from the screen's mUser field and must sit under the file
        // store's base URL.
        UserBasicVo saved = ReflectionHelpers.getField(again, "mUser");
        assertTrue(saved.imgurl.startsWith(Config.WEB_URL_QINIU_RES_V2 + "avatar_1302_"));
    }

    /**
     * Withdraws 100 to an account. The reopened wallet is then 100 lower, and its newest record is
     * a 100 withdrawal to that account.
     */
    @Test
    public void withdrawalToAlipayLeavesTheBalanceAndARecord() {
        MainActivity main = logIn("wangfang", R.id.acc_balance_layout);
        AccountBalanceActivity wallet = openFromMeTab(main, R.id.acc_balance_layout, AccountBalanceActivity.class);
        waitFor(() -> !text(wallet, R.id.balance).isEmpty());
        double before = Double.parseDouble(text(wallet, R.id.balance));
        wallet.findViewById(R.id.deposit).performClick();
        AccountDepositActivity deposit = next(wallet, AccountDepositActivity.class);
        // The amount field is looked up inside the pager page that holds the account field,
        // because each withdrawal page has its own money and confirm views.
        TextView money = pageOf(deposit, R.id.alipay_account).findViewById(R.id.money);
        // the layout's hint until the balance has come
        String most = deposit.getString(R.string.most_transfer_money, text(wallet, R.id.balance));
        // The hint is formatted with the wallet's balance text, so it matches only once the
        // balance has arrived.
        waitFor(() -> money.getHint().toString().equals(most));
        type(deposit, R.id.alipay_account, "wangfang@example.com");
        type(deposit, R.id.receiver_name, "王芳");
        money.setText("100");
        pageOf(deposit, R.id.alipay_account).findViewById(R.id.confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DepositSuccessDlg);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(deposit.isFinishing());

        AccountBalanceActivity after = openFromMeTab(main, R.id.acc_balance_layout, AccountBalanceActivity.class);
        waitFor(() -> !text(after, R.id.balance).isEmpty());
        // Compared as doubles within 0.001, since the balance is shown as text that may carry
        // decimals.
        assertEquals(before - 100, Double.parseDouble(text(after, R.id.balance)), 0.001);
        AccBalanceVo.RecordItem last = lastRecord(after);
        assertEquals(0, last.flag);
        assertEquals(100f, last.amount, 0.001f);
        assertTrue(last.descrip.startsWith("提现到支付宝 wangfang@example.com"));
    }

    /**
     * An amount of 100000, above the balance, is refused, and 50 then succeeds. Counting every
     * dialog shown during the test proves that the first attempt opened no success dialog.
     */
    @Test
    public void withdrawalOfMoreThanTheBalanceIsRefused() {
        AccountBalanceActivity wallet = myWallet();
        wallet.findViewById(R.id.deposit).performClick();
        AccountDepositActivity deposit = next(wallet, AccountDepositActivity.class);
        // Switches the pager to the bank-card page, whose fields are found through pageOf.
        deposit.findViewById(R.id.deposit_card).performClick();
        android.view.View bank = pageOf(deposit, R.id.card_no);
        ((TextView) bank.findViewById(R.id.name)).setText("王芳");
        ((TextView) bank.findViewById(R.id.card_no)).setText("6222020000001300");
        ((TextView) bank.findViewById(R.id.bank)).setText("工商银行");
        ((TextView) bank.findViewById(R.id.money)).setText("100000");
        bank.findViewById(R.id.confirm).performClick();
        ((TextView) bank.findViewById(R.id.money)).setText("50");
        bank.findViewById(R.id.confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DepositSuccessDlg);
        // One more looper round, so anything still posted after the success dialog has run before
        // dialogs are counted.
        waitFor(() -> true);

        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown += d instanceof DepositSuccessDlg ? 1 : 0;
        }
        assertEquals(1, shown);
        AccBalanceVo.RecordItem last = lastRecord(wallet);
        assertEquals(50f, last.amount, 0.001f);
        assertTrue(last.descrip.startsWith("提现到工商银行"));
    }

    /**
     * The valid list holds one coupon worth 30. The history button switches the list to used and
     * expired coupons and relabels itself as the way back to the valid ones.
     */
    @Test
    public void couponsAreListedAsValidOrAsUsedAndExpiredHistory() {
        AccountBalanceActivity wallet = myWallet();
        wallet.findViewById(R.id.coupon).performClick();
        CouponActivity coupons = next(wallet, CouponActivity.class);
        ListView list = coupons.findViewById(R.id.list);
        waitFor(() -> items(list).size() == 1);
        assertEquals(30, ((CouponVo.GiftItem) items(list).get(0)).value);

        coupons.findViewById(R.id.history).performClick();
        waitFor(() -> items(list).size() == 2);
        assertEquals(coupons.getString(R.string.look_up_valid_coupons), text(coupons, R.id.history));
        // the expired one first (the earlier deadline), then the used one, each with its own row type
        Adapter rows = list.getAdapter();
        // Starts from the first coupon row, so rows of any other kind ahead of the coupons are
        // skipped.
        int first = rowOf(list, item -> item instanceof CouponVo.GiftItem);
        assertEquals(0, ((CouponVo.GiftItem) rows.getItem(first)).status);
        assertEquals(1, ((CouponVo.GiftItem) rows.getItem(first + 1)).status);
        assertTrue(rows.getItemViewType(first) != rows.getItemViewType(first + 1));
    }

    /**
     * Unfinished orders 1304 and 1303 are listed and 1302 is not. On the finished tab, 1302 opens
     * a detail screen with its comment, price, rating of 4 and no confirm button.
     */
    @Test
    public void ordersListByStateAndAFinishedOneShowsItsRating() {
        MainActivity main = logIn("wangfang", R.id.rl_user_order);
        OrderActivity orders = openFromMeTab(main, R.id.rl_user_order, OrderActivity.class);
        ListView unfinished = orderList(orders, 0);
        waitFor(() -> rowOfOrder(unfinished, 1304) > 0 && rowOfOrder(unfinished, 1303) > 0);
        assertEquals(-1, rowOfOrder(unfinished, 1302));

        orders.findViewById(R.id.tab_finished).performClick();
        ListView finished = orderList(orders, 1);
        waitFor(() -> rowOfOrder(finished, 1302) > 0);
        clickRow(finished, rowOfOrder(finished, 1302));
        OrderUnfinishedActivity detail = next(orders, OrderUnfinishedActivity.class);
        waitFor(() -> text(detail, R.id.tv_comment).equals("李律师解答非常专业，思路清晰。"));
        // The price text is the fullwidth yuan sign followed by "80/次".
        assertEquals("\uffe580/次", text(detail, R.id.unit_price));
        assertEquals(4f, ((RatingBar) detail.findViewById(R.id.ratingbar_finished)).getRating(), 0.01f);
        assertFalse(detail.findViewById(R.id.confirm).isShown());
    }

    /**
     * A comment of five characters is refused with a toast. A longer one with four stars is
     * accepted, closes the screen and moves order 1300 to the finished tab.
     */
    @Test
    public void ratingAPaidOrderNeedsTenCharactersAndFinishesIt() {
        MainActivity main = logIn("wangfang", R.id.rl_user_order);
        OrderUnfinishedActivity detail = openOrder(main, 1300);
        type(detail, R.id.comment, "很好很专业");
        detail.findViewById(R.id.confirm).performClick();
        assertEquals("评价必须至少10个字", ShadowToast.getTextOfLatestToast());

        ((RatingBar) detail.findViewById(R.id.ratingbar)).setRating(4f);
        type(detail, R.id.comment, "张老师讲得清楚，给了具体的申报步骤。");
        detail.findViewById(R.id.confirm).performClick();
        waitFor(detail::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        OrderActivity orders = openFromMeTab(main, R.id.rl_user_order, OrderActivity.class);
        orders.findViewById(R.id.tab_finished).performClick();
        ListView finished = orderList(orders, 1);
        waitFor(() -> rowOfOrder(finished, 1300) > 0);
    }

    @Test
    public void cancellingAnUnpaidOrderTellsAnOpenChatAndListsItAsCancelled() {
        MainActivity main = logIn("wangfang", R.id.rl_user_order);
        List<Integer> told = new ArrayList<Integer>();
        // A listener object with an OnMsg-annotated callback field. It stands in for an open chat
        // and records the what of each message 105 it receives.
        Object chat = new Object() {
            @OnMsg(msg = { 105 })
            OnMsgCallback onMsg = (Message msg) -> told.add(msg.what);
        };
        // Unregistered in finally, so a failing assertion does not leave the listener registered
        // for later tests.
        MsgHelper.getInstance().registMsg(chat);
        try {
            OrderUnfinishedActivity detail = openOrder(main, 1301);
            cancel(detail);
            waitFor(detail::isFinishing);
            assertEquals(detail.getString(R.string.order_canceled), ShadowToast.getTextOfLatestToast());
            // The detail screen returns RESULT_OK with the cancelled order's id, so the caller can
            // update that order.
            assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
            assertEquals(1301, shadowOf(detail).getResultIntent().getIntExtra("com.talbeno.daniujia.extra.ORDER_ID", 0));
            waitFor(() -> told.contains(105));
        } finally {
            MsgHelper.getInstance().unRegistMsg(chat);
        }
        // cancelled orders follow the others, after the separator row
        OrderActivity orders = openFromMeTab(main, R.id.rl_user_order, OrderActivity.class);
        ListView unfinished = orderList(orders, 0);
        waitFor(() -> rowOfOrder(unfinished, 1301) > 0);
        // The separator row is the null item. The cancelled order must come after it.
        assertTrue(rowOfOrder(unfinished, 1301) > rowOf(unfinished, item -> item == null));
    }

    /**
     * Order 1305 is paid. Its cancel button is shown, but confirming does not finish the screen,
     * and the order stays ahead of any separator.
     */
    @Test
    public void aPaidOrderCannotBeCancelled() {
        MainActivity main = logIn("wangfang", R.id.rl_user_order);
        OrderUnfinishedActivity detail = openOrder(main, 1305);
        assertTrue(detail.findViewById(R.id.cancel).isShown());
        cancel(detail);
        // Ten single rounds of waiting give a server answer time to arrive and be handled before
        // the screen is checked.
        for (int i = 0; i < 10; i++) {
            waitFor(() -> true);
        }
        assertFalse(detail.isFinishing());
        OrderActivity orders = openFromMeTab(main, R.id.rl_user_order, OrderActivity.class);
        ListView unfinished = orderList(orders, 0);
        waitFor(() -> rowOfOrder(unfinished, 1305) > 0);
        int separator = rowOf(unfinished, item -> item == null);
        assertTrue(separator == -1 || rowOfOrder(unfinished, 1305) < separator);
    }

    /**
     * Two history taps send two coupon requests in turn. After both have arrived, the looper tasks
     * run one at a time, and the list must hold only the valid coupon after every single task.
     */
    @Test
    public void anAnswerForTheCouponListLeftBeforeItCameIsNotShown() throws Exception {
        AccountBalanceActivity wallet = myWallet();
        wallet.findViewById(R.id.coupon).performClick();
        CouponActivity coupons = next(wallet, CouponActivity.class);
        ListView list = coupons.findViewById(R.id.list);
        waitFor(() -> items(list).size() == 1);
        // to the history and straight back; both answers come, in either order, and only the valid one shows
        coupons.findViewById(R.id.history).performClick();
        coupons.findViewById(R.id.history).performClick();
        // The app's shared OkHttpClient, read by reflection. Its dispatcher shows when no call is
        // still running, so both answers have been posted.
        OkHttpClient http = ReflectionHelpers.getStaticField(OkHttpClientManager.class, "mOkHttpClient");
        while (http.getDispatcher().getRunningCallCount() > 0) {
            Thread.sleep(10);
        }
        while (!shadowOf(getMainLooper()).isIdle()) {
            // Running tasks one by one lets the assertion see the list between two answers, not
            // only at the end.
            shadowOf(getMainLooper()).runOneTask();
            assertEquals(1, items(list).size());
        }
    }

    @Test
    public void aLaterPageOfOrdersIsAddedAfterTheCancelledOnesOfTheFirst() {
        OrderVo page = new OrderVo();
        // OrderItem is an inner class, so each item is created from an OrderVo instance.
        OrderVo.OrderItem open = page.new OrderItem(), cancelled = page.new OrderItem(), later = page.new OrderItem();
        cancelled.id = 1;
        later.id = 2;
        OrderListAdapter adapter = new OrderListAdapter(null, new ArrayList<OrderVo.OrderItem>(List.of(open)));
        adapter.addCanceledOrders(List.of(cancelled));
        adapter.addItems(List.of(later));
        // The count is four rows: the open order, the separator, the cancelled order and the later
        // page's order, added after the cancelled ones.
        assertEquals(4, adapter.getCount());
    }

    /**
     * Favourite consultants and favourite knowledge each open their own screen, carrying
     * consultant id 2 and subcategory 100003.
     */
    @Test
    public void favouriteConsultantsAndKnowledgeOpenTheirPages() {
        MainActivity main = logIn("wangfang", R.id.rl_user_favor);
        FavorActivity favor = openFromMeTab(main, R.id.rl_user_favor, FavorActivity.class);
        ListView consultants = pageList(favor, 0);
        waitFor(() -> items(consultants).size() == 2);
        // Clicks the first non-null data row, so any separator row is passed over.
        clickRow(consultants, rowOf(consultants, item -> item != null));
        assertEquals(2, shadowOf(favor).getNextStartedActivity().getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", 0));

        favor.findViewById(R.id.knowledge).performClick();
        ListView knowledge = pageList(favor, 1);
        waitFor(() -> items(knowledge).size() == 1);
        clickRow(knowledge, 1);
        Intent kb = shadowOf(favor).getNextStartedActivity();
        assertEquals(KBDetailActivity.class.getName(), kb.getComponent().getClassName());
        assertEquals(100003, kb.getIntExtra("com.talbeno.daniujia.extra.KB_SUB_CAT_CODE", 0));
    }

    /**
     * After both lists have loaded past their last page, their footers read "没有更多了". A tapped row
     * still opens its point, and pausing and resuming the screen reloads both lists from page one.
     */
    @Test
    public void favouritesPastTheirLastPageOpenTheTappedOneAndComeBackFromTheFirstPage() {
        logIn("wangfang", R.id.rl_user_favor);
        ActivityController<FavorActivity> favor = Robolectric.buildActivity(FavorActivity.class).setup();
        CustomListView consultants = (CustomListView) pageList(favor.get(), 0), knowledge = (CustomListView) pageList(favor.get(), 1);
        waitFor(() -> items(consultants).size() == 2 && items(knowledge).size() == 1);
        loadMore(consultants);
        loadMore(knowledge);
        // footers joins the two footer texts, so both lists must be at their end at once.
        waitFor(() -> footers(consultants, knowledge).equals("没有更多了没有更多了"));
        clickRow(knowledge, 1);
        assertEquals(100003, shadowOf(favor.get()).getNextStartedActivity().getIntExtra("com.talbeno.daniujia.extra.KB_SUB_CAT_CODE", 0));
        // back on the screen, both lists are read again from their first page
        favor.pause().resume();
        waitFor(() -> footers(consultants, knowledge).equals("加载更多加载更多"));
        assertEquals(2, items(consultants).size());
    }

    /**
     * Starts with 税务筹划 followed. A subcategory followed from the category screens appears as a tag
     * on the still-open fields screen, and a tag's delete button unfollows it.
     */
    @Test
    public void fieldsIFollowAreAddedFromTheCategoriesAndRemovedAsTags() {
        MainActivity main = logIn("wangfang", R.id.rl_user_attention_field);
        ConcernFieldActivity fields = openFromMeTab(main, R.id.rl_user_attention_field, ConcernFieldActivity.class);
        waitFor(() -> tags(fields).equals(List.of("税务筹划")));

        fields.findViewById(R.id.add_field).performClick();
        FieldSortActivity sorts = next(fields, FieldSortActivity.class);
        ListView categories = sorts.findViewById(R.id.list);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 3);
        clickRow(categories, 1);// 法律
        FieldSortDetailActivity detail = next(sorts, FieldSortDetailActivity.class);
        ListView subcategories = detail.findViewById(R.id.list);
        waitFor(() -> subcategories.getAdapter() != null);
        // An empty checkbox text marks subcategory 0 as not yet followed.
        assertEquals("", ((TextView) subcategories.getAdapter().getView(0, null, subcategories).findViewById(R.id.cb)).getText().toString());
        clickRow(subcategories, 0);// 合同纠纷
        waitFor(() -> tags(fields).equals(List.of("税务筹划", "合同纠纷")));

        TagView tagView = fields.findViewById(R.id.tagview);
        tagView.getChildAt(0).findViewById(R.id.tv_tag_item_delete).performClick();
        waitFor(() -> tags(fields).equals(List.of("合同纠纷")));
    }

    /**
     * Two screens of the same category are open. The first follows 战略规划 and the second unfollows
     * it. The first still shows it followed, so its next tap fails on the server, and after that
     * failure no dialog may still be showing.
     */
    @Test
    public void aFieldUnfollowedOnAnotherScreenFailsWithoutLeavingTheLoadingDialog() {
        logIn("wangfang", R.id.rl_user_attention_field);
        Intent cat = new Intent().putExtra("com.talbeno.daniujia.extra.CATE_CODE", 3).putExtra("com.talbeno.daniujia.extra.CATE_NAME", "企业管理");
        // True when no dialog that has been shown is still on screen, so a loading dialog left
        // open makes the wait time out.
        Supplier<Boolean> noDialog = () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
        ListView first = Robolectric.buildActivity(FieldSortDetailActivity.class, cat).setup().get().findViewById(R.id.list);
        waitFor(() -> first.getAdapter() != null);
        clickRow(first, 0);// follows 战略规划
        waitFor(noDialog);
        ListView second = Robolectric.buildActivity(FieldSortDetailActivity.class, cat).setup().get().findViewById(R.id.list);
        waitFor(() -> second.getAdapter() != null);
        clickRow(second, 0);// unfollows it
        waitFor(noDialog);
        clickRow(first, 0);// still shown followed: the server has it no more
        waitFor(noDialog);
    }

    @Test
    public void settingsOpenTheWebPagesAndAboutShowsTheVersionIntroAndAgreement() {
        // Help and contact rows open the web screen with their title or path. About shows version
        // 1.0 and opens the intro, the store page and the agreement.
        MainActivity main = logIn("wangfang", R.id.rl_user_setting);
        SettingActivity setting = openFromMeTab(main, R.id.rl_user_setting, SettingActivity.class);
        setting.findViewById(R.id.help_feedback).performClick();
        assertEquals(setting.getString(R.string.help_feedback), next(setting, WebActivity.class).getIntent()
                .getStringExtra("com.talbeno.daniujia.extra.WEB_TITLE"));
        setting.findViewById(R.id.rl_connnect_us).performClick();
        assertTrue(next(setting, WebActivity.class).getIntent().getStringExtra("com.talbeno.daniujia.extra.WEB_URL")
                .endsWith("/mobile/contactus"));

        setting.findViewById(R.id.about_dnj).performClick();
        AboutDnjActivity about = next(setting, AboutDnjActivity.class);
        assertEquals("1.0", text(about, R.id.version));
        about.findViewById(R.id.welcome).performClick();
        next(about, IntroduceActivity.class);
        about.findViewById(R.id.comment).performClick();
        // The store intent is read from the application's shadow, where this start is recorded,
        // not from the about screen's.
        assertEquals("market://details?id=com.talbeno.daniujia",
                shadowOf(about.getApplication()).getNextStartedActivity().getDataString());
        about.findViewById(R.id.policy).performClick();
        assertTrue(next(about, WebActivity.class).getIntent().getStringExtra("com.talbeno.daniujia.extra.WEB_URL")
                .endsWith("/mobile/agreement"));
    }

    /** a returning guest starts the app; a tap on the row of the "me" tab sends them to log in as user */
    private static MainActivity logIn(String user, int row) {
        // Marking the app as entered before makes the splash go to LoginActivity instead of the
        // first-run intro.
        SysUtil.saveBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity welcome = next(splash, LoginActivity.class);
        // The welcome login screen finishes by itself and starts MainActivity as a guest.
        waitFor(welcome::isFinishing);
        MainActivity main = next(welcome, MainActivity.class);
        main.findViewById(R.id.iv_tab_me).performClick();
        // The row needs a user, so the guest tap opens the login form.
        main.findViewById(row).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.username, user);
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Also waits for the MQTT connection, so tests that rely on pushed messages start with it
        // up.
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        // Reselecting the tab makes it show the logged-in user.
        main.findViewById(R.id.iv_tab_me).performClick();
        return main;
    }

    private static <T extends Activity> T openFromMeTab(MainActivity main, int row, Class<T> screen) {
        // Selecting the tab first makes its rows current before one is tapped.
        main.findViewById(R.id.iv_tab_me).performClick();
        main.findViewById(row).performClick();
        return next(main, screen);
    }

    private static AccountBalanceActivity myWallet() {
        return openFromMeTab(logIn("wangfang", R.id.acc_balance_layout), R.id.acc_balance_layout, AccountBalanceActivity.class);
    }

    private static OrderUnfinishedActivity openOrder(MainActivity main, int id) {
        OrderActivity orders = openFromMeTab(main, R.id.rl_user_order, OrderActivity.class);
        ListView unfinished = orderList(orders, 0);
        // Waits until the order is found past the first row of the unfinished list.
        waitFor(() -> rowOfOrder(unfinished, id) > 0);
        clickRow(unfinished, rowOfOrder(unfinished, id));
        OrderUnfinishedActivity detail = next(orders, OrderUnfinishedActivity.class);
        // The order number fills in once the order detail has loaded.
        waitFor(() -> !text(detail, R.id.order_no).isEmpty());
        return detail;
    }

    private static void cancel(OrderUnfinishedActivity detail) {
        detail.findViewById(R.id.cancel).performClick();
        // The confirm dialog is the latest one shown after the cancel tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /** the newest income / expense record, from the wallet's row */
    private static AccBalanceVo.RecordItem lastRecord(AccountBalanceActivity wallet) {
        wallet.findViewById(R.id.acc_balance).performClick();
        IncomeExpensesActivity records = next(wallet, IncomeExpensesActivity.class);
        ListView list = records.findViewById(R.id.list);
        waitFor(() -> !items(list).isEmpty());
        // Row 0 of the records list is taken as the newest record.
        return (AccBalanceVo.RecordItem) items(list).get(0);
    }

    /** opens the bottom dialog of the row once its list has come, and picks the item */
    private static void pickFromList(Activity activity, int row, int position) {
        activity.findViewById(row).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter() != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // A null view is passed, so the dialog's item listener can use only the position.
        list.performItemClick(null, position, position);
    }

    /** the pager's page (a fragment's view) that holds the view */
    private static android.view.View pageOf(Activity activity, int id) {
        android.view.View v = activity.findViewById(id);
        // Climbs parents until it reaches the ViewPager's direct child, which is the fragment's
        // root view.
        while (!(v.getParent() instanceof ViewPager)) {
            v = (android.view.View) v.getParent();
        }
        return v;
    }

    private static ListView pageList(FragmentActivity activity, int page) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // which is how the page's fragment is found here.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
        return f.getView().findViewById(R.id.list);
    }

    private static ListView orderList(OrderActivity orders, int page) {
        return pageList(orders, page);
    }

    /** the list's data rows (headers and footers left out) */
    private static List<Object> items(ListView list) {
        List<Object> ret = new ArrayList<Object>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Skips header rows at the start and footer rows at the end, so only data items are
            // returned.
            if (i >= list.getHeaderViewsCount() && i < a.getCount() - list.getFooterViewsCount()) {
                ret.add(a.getItem(i));
            }
        }
        return ret;
    }

    private static int rowOf(ListView list, Predicate<Object> item) {
        // The returned index is an adapter position that counts headers, ready for clickRow. It is
        // -1 when nothing matches or there is no adapter yet.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null
                && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (item.test(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static int rowOfOrder(ListView list, long id) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Matches on the adapter's row id, which for order rows is the order id. Every row is
            // scanned, headers included.
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private static void clickRow(ListView list, int position) {
        Adapter a = list.getAdapter();
        // Passes the adapter's own item id, so listeners that read the id get the order or item id
        // and not the position.
        list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
    }

    private static String footers(ListView... lists) {
        String ret = "";
        for (ListView list : lists) {
            // Concatenates each list's load-more text, so two lists at their end give
            // "没有更多了没有更多了".
            ret += ((TextView) list.findViewById(R.id.load_more)).getText();
        }
        return ret;
    }

    private static List<String> tags(ConcernFieldActivity fields) {
        TagView tagView = fields.findViewById(R.id.tagview);
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < tagView.getChildCount(); i++) {
            // Reads the text of each tag in child order, so assertions also check the order of the
            // followed fields.
            ret.add(((TextView) tagView.getChildAt(i).findViewById(R.id.tv_tag_item_contain)).getText().toString());
        }
        return ret;
    }
}
