/*
 * Drives the purchase flow through the app's own screens. A buy screen loads a product and splits
 * its price into coupon, balance and a remainder; when the remainder is zero the purchase
 * completes on that screen, otherwise PayActivity takes it through balance, Alipay or WeChat. A
 * paid order shows the BuySuccessDlg, whose confirm button opens the chat, and the consultant's
 * MQTT topic receives an order notice. PayTask and WXAPIFactory carry static paid and installed
 * flags that tests switch on as needed, and tearDown resets them along with the MQTT connection
 * and the logged-in user so each test starts as a guest with nothing paid.
 */
package com.talbeno.daniujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.type;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.dlgs.BuySuccessDlg;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Buying a consultation and paying for it, and paying to read a paid answer, through the app's own
 * screens against the backend replacement: each buyer is a seed user of its own (ids 1000..1006), so
 * the balances and coupons each test spends are its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyAndPayTest {

    /**
     * Prefix of every intent extra key the screens read, so "SERVE_PROD_ID" becomes the full extra
     * name.
     */
    private static final String E = "com.talbeno.daniujia.extra.";

    /**
     * Test-side MQTT subscriber created by listen(); kept in a field so tearDown can disconnect it
     * after the test.
     */
    private MqttClient listener;

    @After
    public void tearDown() throws Exception {
        // Only tests that called listen() have a subscriber, so a null check comes before
        // disconnecting.
        if (listener != null) {
            listener.disconnect();
        }
        // The paid and installed flags are static and outlive the test, so they go back to false
        // here; otherwise a later test would find its unpaid order already paid or WeChat already
        // installed.
        PayTask.setPaid(false);
        WXAPIFactory.setPaid(false);
        WXAPIFactory.setWXAppInstalled(false);
        MqttUtils.disconnect();
        // Clearing the user makes the next test start as a guest unless it logs in itself.
        UserModule.Instance.setUserInfo(null);
    }

    @Test
    public void aGuestIsSentToLogInBeforeBuying() {
        // Product 1 costs 50; a guest has no coupons, so the coupon row stays hidden and the whole
        // 50 is left to pay.
        Activity buy = openBuyScreen(BuyGraphicConsultActivity.class, 1);
        assertEquals("50", text(buy, R.id.need_pay_money));
        assertEquals(View.GONE, buy.findViewById(R.id.coupon_layout).getVisibility());
        type(buy, R.id.question_desc, "想咨询研发费用加计扣除");
        buy.findViewById(R.id.buy).performClick();
        Intent login = shadowOf(buy).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // isBackToOld is the login parameter that returns the user to the buy screen after logging
        // in.
        assertTrue(((LoginActivity.LoginParam) login.getSerializableExtra(E + "LOGIN_PARAM")).isBackToOld);
    }

    @Test
    public void theBuyScreensIgnoreTapsUntilTheirProductHasCome() {
        logIn("goumai_tonghua");
        // Not every buy screen has every control, which is why the loop below skips ids that
        // findViewById does not find.
        for (Class<? extends Activity> screen : List.of(BuyGraphicConsultActivity.class, BuyNetConsultActivity.class,
                BuyOfflineConsultActivity.class)) {
            // a product that is not there: its request fails
            Activity buy = Robolectric.buildActivity(screen, new Intent().putExtra(E + "SERVE_PROD_ID", 9999)).setup().get();
            // Waits for the loading dialog to close, which happens once the failed product request
            // has returned.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            type(buy, R.id.question_desc, "想咨询研发费用加计扣除");
            for (int id : new int[] { R.id.comment_layout, R.id.coupon_layout, R.id.add, R.id.minus, R.id.time_len_layout, R.id.buy }) {
                if (buy.findViewById(id) != null) {
                    buy.findViewById(id).performClick();
                }
            }
            // None of the taps may start a screen (coupons, comments, login or pay) while no
            // product has been loaded.
            assertNull(shadowOf(buy).peekNextStartedActivity());
        }
    }

    @Test
    public void couponAndBalanceThatCoverTheTextConsultationPayDirectlyAndOpenTheChatWithTheOrderNotice() throws Exception {
        logIn("goumai_tuwen");
        Activity buy = openBuyScreen(BuyGraphicConsultActivity.class, 1);
        assertEquals("张建国", text(buy, R.id.name));
        // price 50: the first coupon (20), then 30 of the balance of 100
        assertEquals("20元", text(buy, R.id.coupon));
        // Worked split: price 50 minus the 20 coupon leaves 30, which the balance of 100 covers,
        // so need_pay_money is 0.
        assertEquals("30", text(buy, R.id.left_money));
        assertEquals("0", text(buy, R.id.need_pay_money));

        // The subscription has to exist before "buy" is tapped, because the subscriber only gets
        // messages published after it subscribes.
        List<String> toConsultant = listen("zhanglaoshi");
        type(buy, R.id.question_desc, "高新企业认定需要准备什么材料？");
        buy.findViewById(R.id.buy).performClick();
        // With nothing left to pay, the purchase completes on the buy screen itself and no
        // PayActivity starts.
        waitFor(() -> bought() != null);
        assertEquals("购买成功", ((TextView) bought().findViewById(R.id.msg)).getText().toString());
        bought().findViewById(R.id.confirm).performClick();
        waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
        ChatActivity chat = next(buy, ChatActivity.class);
        assertEquals("张建国", text(chat, R.id.tv_title));
        // the bought service lets the user chat
        assertEquals(View.GONE, chat.findViewById(R.id.ll_no_service_tip).getVisibility());
        // The order notice is sent asynchronously, so the test polls the received messages until
        // the ctype 10 one arrives.
        waitFor(() -> toConsultant.stream().anyMatch(m -> m.contains("\"ctype\":10")));
        String notice = toConsultant.stream().filter(m -> m.contains("\"ctype\":10")).findFirst().get();
        // The notice has to name service type 1 and the full price 50, not the 0 actually paid
        // after coupon and balance.
        assertTrue(notice, notice.contains("\"ser_type\":1") && notice.contains("\"order_price\":50"));
        assertTrue(toConsultant.stream().anyMatch(m -> m.contains("您的提问：高新企业认定需要准备什么材料？")));

        // the coupon is spent and 30 is gone: price 800 now takes the other coupon (50) and the 70 left
        Activity offline = openBuyScreen(BuyOfflineConsultActivity.class, 3);
        assertEquals("50元", text(offline, R.id.coupon));
        assertEquals("70", text(offline, R.id.left_money));
        // Worked split: 800 minus the 50 coupon is 750; the remaining balance of 70 brings it to
        // 680.
        assertEquals("680", text(offline, R.id.need_pay_money));
        offline.findViewById(R.id.coupon_layout).performClick();
        waitFor(() -> true);
        // One coupon was spent on the first order, so the coupon dialog's list holds a single row.
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void minutesAndHoursSplitThePriceIntoCouponBalanceAndTheRestToPay() {
        logIn("goumai_tonghua");
        // 15 a minute, from 10 minutes in steps of 5; coupon 30, balance 300
        Activity net = openBuyScreen(BuyNetConsultActivity.class, 5);
        // Worked total: 10 minutes at 15 a minute is 150; minus the 30 coupon, 120 comes from the
        // balance.
        assertEquals("150", text(net, R.id.total_fee));
        assertEquals("120", text(net, R.id.left_money));
        assertEquals("0", text(net, R.id.need_pay_money));
        net.findViewById(R.id.add).performClick();
        net.findViewById(R.id.add).performClick();
        // Two taps on "add" give 20 minutes: 300 minus 30 is 270, still within the 300 balance.
        assertEquals("270", text(net, R.id.left_money));
        assertEquals("0", text(net, R.id.need_pay_money));
        net.findViewById(R.id.add).performClick();
        assertEquals("375", text(net, R.id.total_fee));
        assertEquals("300", text(net, R.id.left_money));
        // At 25 minutes the total is 375; minus the 30 coupon that is 345, and the 300 balance
        // leaves 45 to pay.
        assertEquals("45", text(net, R.id.need_pay_money));
        type(net, R.id.question_desc, "劳动合同到期不续签要赔偿吗？");
        net.findViewById(R.id.buy).performClick();
        // Because 45 is still owed, "buy" hands the order to PayActivity instead of completing it
        // on the buy screen.
        Intent pay = shadowOf(net).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(45f, pay.getFloatExtra(E + "NEED_PAY_MONEY", 0), 0);
        assertEquals(300f, pay.getFloatExtra(E + "PAY_BALANCE", 0), 0);
        // The pay screen gets the coupon's id and the 25 minutes, so the order it places matches
        // the one built here.
        assertEquals(1002, pay.getIntExtra(E + "GIFT_ID", 0));
        assertEquals(25, pay.getIntExtra(E + "NUM", 0));

        // 800 an hour; coupon 100, balance 1000; two hours from the hours dialog
        logIn("goumai_xianxia");
        Activity offline = openBuyScreen(BuyOfflineConsultActivity.class, 3);
        assertEquals("700", text(offline, R.id.left_money));
        // One hour at 800: minus the 100 coupon, 700 comes from the 1000 balance, so nothing is
        // left to pay.
        assertEquals("0", text(offline, R.id.need_pay_money));
        offline.findViewById(R.id.time_len_layout).performClick();
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.two_hour).performClick();
        assertEquals("1600", text(offline, R.id.total_fee));
        assertEquals("1000", text(offline, R.id.left_money));
        // Two hours is 1600; minus the 100 coupon that is 1500, and after the full 1000 balance
        // 500 is left to pay.
        assertEquals("500", text(offline, R.id.need_pay_money));
        // the coupon dialog confirmed before its rows are drawn still reports the checked coupon
        offline.findViewById(R.id.coupon_layout).performClick();
        // Confirm is tapped straight after the dialog opens, before any wait, so its rows may not
        // be drawn yet.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals("100元", text(offline, R.id.coupon));
        // The coupon and the amount due stay as they were: 100 coupon and 500 to pay.
        assertEquals("500", text(offline, R.id.need_pay_money));
    }

    @Test
    public void anAlipayOrderStaysUnpaidUntilAlipayAnswersPaidThenTheChatOpensWithItsNotice() throws Exception {
        logIn("goumai_zfb");
        // price 80, balance 10, no coupon: 70 to pay
        PayActivity pay = toPayScreen(4, "合同违约金过高能否调整？");
        // Worked split: price 80 with no coupon, minus the 10 balance, leaves 70.
        assertEquals("70元", text(pay, R.id.money));
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        // Waits until the Alipay result is logged under the alipay tag with the code seen while
        // PayTask is not set to paid.
        waitFor(() -> ShadowLog.getLogsForTag("alipay").stream().anyMatch(l -> "6001".equals(l.msg)));
        waitFor(() -> true);
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertNull(bought());
        // the unpaid order took nothing: the balance is still 10
        assertEquals("10", text(openBuyScreen(BuyGraphicConsultActivity.class, 4), R.id.left_money));

        List<String> toConsultant = listen("lilvshi");
        // From here the Alipay call reports success, so the same confirm button now completes the
        // order.
        PayTask.setPaid(true);
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> bought() != null);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        bought().findViewById(R.id.confirm).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        ChatActivity chat = next(pay, ChatActivity.class);
        assertEquals("李雪", text(chat, R.id.tv_title));
        // the order notice names the order just paid
        waitFor(() -> toConsultant.stream().anyMatch(m -> m.contains("\"ctype\":10")));
        String notice = toConsultant.stream().filter(m -> m.contains("\"ctype\":10")).findFirst().get();
        // The notice must carry the full price 80 and a nonzero order id, meaning it refers to the
        // order just created.
        assertTrue(notice, notice.contains("\"ser_type\":1") && notice.contains("\"order_price\":80") && !notice.contains("\"order_id\":0"));
    }

    @Test
    public void weChatPaysOnlyWhenInstalledAndAnswersThroughItsEntryScreen() {
        logIn("goumai_wx");
        PayActivity pay = toPayScreen(1, "个税汇算清缴怎么填？");
        pay.findViewById(R.id.wxpay_layout).performClick();
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        // With WeChat reported as not installed, confirm only shows a toast and starts no screen.
        waitFor(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));

        WXAPIFactory.setWXAppInstalled(true);
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // cancelled in WeChat: the entry screen closes and the order stays unpaid
        assertTrue(next(pay, WXPayEntryActivity.class).isFinishing());
        assertNull(bought());
        assertFalse(pay.isFinishing());

        WXAPIFactory.setPaid(true);
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // The entry screen has to be started and run so it can pass WeChat's paid answer back;
        // only after that does the success dialog appear.
        next(pay, WXPayEntryActivity.class);
        waitFor(() -> bought() != null);
        bought().findViewById(R.id.confirm).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals("张建国", text(next(pay, ChatActivity.class), R.id.tv_title));
    }

    @Test
    public void aPaidAnswerBoughtWithTheBalanceOpens() {
        logIn("goumai_wenda");
        PayActivity pay = payForAnswer();
        // The balance of 15 covers the 10 asked, so the pay screen checks the balance option once
        // it has loaded.
        waitFor(() -> checked(pay, R.id.rb_pay_balance));
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(pay::isFinishing);
        Intent view = shadowOf(pay).getNextStartedActivity();
        assertEquals(QaViewActivity.class.getName(), view.getComponent().getClassName());
        // The answer screen is opened for the question id the pay screen was given.
        assertEquals(1000, view.getIntExtra(E + "QUESTION_ID", 0));
        // 10 came off the balance of 15
        PayActivity again = payForAnswer();
        waitFor(() -> text(again, R.id.tv_pay_balance).equals("账户余额：5元"));
        // With 5 left, less than the 10 asked, the reopened pay screen checks Alipay instead of
        // the balance.
        assertTrue(checked(again, R.id.alipay_rb));
    }

    @Test
    public void aBalanceTooSmallForAPaidAnswerIsRefusedAndAlipayOrWeChatOpenItOnlyWhenPaid() {
        logIn("goumai_wenda2");
        PayActivity pay = payForAnswer();
        waitFor(() -> text(pay, R.id.tv_pay_balance).equals("账户余额：5元"));
        assertTrue(checked(pay, R.id.alipay_rb));
        // The balance is chosen by hand even though it is too small; the server refuses it.
        pay.findViewById(R.id.ll_pay_balance).performClick();
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        // refused: the screen stays and only the log tells why
        waitFor(() -> ShadowLog.getLogsForTag("OkHttpClientManager").stream().anyMatch(l -> l.msg.contains("余额不足")));
        assertFalse(pay.isFinishing());

        pay.findViewById(R.id.alipay_layout).performClick();
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("alipay").stream().anyMatch(l -> "6001".equals(l.msg)));
        waitFor(() -> true);
        assertFalse(pay.isFinishing());

        PayTask.setPaid(true);
        // Once Alipay reports paid, the answer is bought and the pay screen finishes and opens the
        // answer.
        pay.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(pay::isFinishing);
        assertEquals(QaViewActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        WXAPIFactory.setWXAppInstalled(true);
        WXAPIFactory.setPaid(true);
        PayActivity wx = payForAnswer();
        wx.findViewById(R.id.wxpay_layout).performClick();
        wx.findViewById(R.id.btn_pay_confirm).performClick();
        waitFor(() -> shadowOf(wx).peekNextStartedActivity() != null);
        // As with the consultation, the WeChat entry screen has to run before the pay screen hears
        // that the payment succeeded.
        next(wx, WXPayEntryActivity.class);
        waitFor(wx::isFinishing);
        assertEquals(QaViewActivity.class.getName(), shadowOf(wx).getNextStartedActivity().getComponent().getClassName());
    }

    /** the "bought" notice, once shown (null before) */
    private static Dialog bought() {
        // Every dialog ever shown is scanned, and only a BuySuccessDlg that is still showing
        // counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BuySuccessDlg && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** logs in with the saved account, as the app's start does */
    static void logIn(String username) {
        // LoginActivity signs in by itself when it finds a saved account and password, so no
        // fields need to be typed.
        SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", username);
        SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", EncryptUtil.encryptLocalPwd("123456"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The check on the username makes sure a switch of users inside one test has finished, not
        // just any earlier login.
        waitFor(() -> login.isFinishing() && UserModule.Instance.isLogin()
                && username.equals(UserModule.Instance.getUserInfo().getUsername()));
        // Reused by other tests through its package-private static access; logging in always leads
        // on to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The buy screen as ConsultantDetailActivity's service button starts it (the consultant's page
     * needs C4, not served in this branch), once the product has loaded.
     */
    private static <T extends Activity> T openBuyScreen(Class<T> screen, int servProdId) {
        // The extra is the product id, not the consultant id; the buy screen loads that product
        // itself.
        T buy = Robolectric.buildActivity(screen, new Intent().putExtra(E + "SERVE_PROD_ID", servProdId)).setup().get();
        // The consultant's name only appears once the product has loaded, so a non-empty name
        // means the prices are shown.
        waitFor(() -> text(buy, R.id.name).length() > 0);
        return buy;
    }

    /** the text consultation's buy screen, a question and "buy" with more to pay than coupon and balance */
    private static PayActivity toPayScreen(int servProdId, String question) {
        // Only products whose price is more than the buyer's coupon and balance reach PayActivity;
        // otherwise the next call finds no pay screen.
        Activity buy = openBuyScreen(BuyGraphicConsultActivity.class, servProdId);
        type(buy, R.id.question_desc, question);
        buy.findViewById(R.id.buy).performClick();
        return next(buy, PayActivity.class);
    }

    /** the pay screen as a consultant's Q&A tab opens it for the seed's paid answer (10 yuan) */
    private static PayActivity payForAnswer() {
        // PAY_WAY 2 marks the payment as one for a paid answer, the same value a consultant's Q&A
        // tab passes; 10 is the price of question 1000.
        Intent it = new Intent().putExtra(E + "PAY_NAME", "张建国的付费问题查看").putExtra(E + "NEED_PAY_MONEY", 10f)
                .putExtra(E + "PAY_WAY", 2).putExtra(E + "QUESTION_ID", 1000);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, it).setup().get();
        waitFor(() -> true);
        return pay;
    }

    /** what the broker carries to the user's topic from now on */
    private List<String> listen(String topic) throws Exception {
        // Messages arrive on the MQTT client's own thread while the test reads the list, so a
        // copy-on-write list is used.
        List<String> got = new CopyOnWriteArrayList<String>();
        // A fresh client id each time, because an MQTT broker drops an existing connection when
        // another one connects with the same id.
        listener = new MqttClient(Config.MQTT_SERVER_URI, "buyandpay-" + System.nanoTime(), new MemoryPersistence());
        listener.connect();
        // Each payload is decoded as UTF-8 text so tests can search it for JSON fields and Chinese
        // message text.
        listener.subscribe(topic, 1, (IMqttMessageListener) (t, m) -> got.add(new String(m.getPayload(), "UTF-8")));
        return got;
    }

    private static boolean checked(Activity activity, int id) {
        // Throws ClassCastException if the id is not a RadioButton, and NullPointerException if
        // the screen lacks the view.
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }
}
