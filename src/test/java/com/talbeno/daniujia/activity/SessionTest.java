/*
 * Robolectric tests that drive the app's screens from the splash or main screen through login,
 * third-party sign-in, password change, forced logout and sign-up, against the backend at
 * Config.WEB_API_SERVER. The tests share state that outlives an activity: the UserModule
 * singleton, the stored prefs, the MQTT connection and the static ShareSDK and WeChat settings.
 * Each test chains steps that type, click and wait on a condition, then takes the activity the
 * previous one started. The private helpers at the end log in, simulate a new start, or act as
 * another device.
 */
package com.talbeno.daniujia.activity;

import static com.talbeno.daniujia.activity.SignInTest.ACCOUNT;
import static com.talbeno.daniujia.activity.SignInTest.PASSWORD;
import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.openLoginForm;
import static com.talbeno.daniujia.activity.SignInTest.smsCode;
import static com.talbeno.daniujia.activity.SignInTest.startAsGuest;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.type;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.ViewFlipper;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.SysUtil;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * The rest of signing in, from the app's start: a start with saved credentials, WeChat and Weibo,
 * changing the password, being forced out over MQTT, and where signing up ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    // fresh names and numbers: the server keeps what tests register
    private final String run = String.format("%08d", System.currentTimeMillis() % 100000000);

    /**
     * Resets the static settings a test may leave behind: the user, the MQTT login-error flag,
     * both third-party accounts and the WeChat-installed flag. Without this, a later test could
     * start logged in or find a Weibo account already set.
     */
    @After
    public void tearDown() {
        UserModule.Instance.setUserInfo(null);
        UserModule.Instance.setMqttLoginError(false);
        Platform.setAccount(Wechat.NAME, null, null, null);
        Platform.setAccount(SinaWeibo.NAME, null, null, null);
        WXAPIFactory.setWXAppInstalled(false);
    }

    @Test
    public void savedCredentialsLogInAtTheNextStartAndWithoutThePasswordItGoesOnAsGuest() {
        logIn(openLoginForm(startAsGuest()), "xiaoming", "123456");

        LoginActivity welcome = restart();
        // With saved credentials the flipper shows child 1. Tests that end on the usable form see
        // child 0 instead.
        assertEquals(1, ((ViewFlipper) welcome.findViewById(R.id.vf_start)).getDisplayedChild());
        // The username check waits until the welcome screen has closed and MQTT is up, since the
        // login runs asynchronously.
        waitFor(() -> welcome.isFinishing() && MqttUtils.isConnected());
        assertEquals("xiaoming", UserModule.Instance.getUserInfo().getUsername());
        next(welcome, MainActivity.class);

        // a logout keeps the account and drops the password (SignInTest): the next start is a guest's
        SysUtil.removePref(PASSWORD);
        LoginActivity guest = restart();
        waitFor(guest::isFinishing);
        next(guest, MainActivity.class);
        assertFalse(UserModule.Instance.isLogin());
    }

    @Test
    public void aSavedPasswordTheServerRefusesLeavesTheLoginForm() {
        // Sets up the prefs a previous run would have left: already entered, the account, and a
        // locally encrypted password. Other tests log this account in with 123456, so 000000 is
        // the refused one.
        SysUtil.saveBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", false);
        SysUtil.savePref(ACCOUNT, "xiaoming");
        SysUtil.savePref(PASSWORD, EncryptUtil.encryptLocalPwd("000000"));
        LoginActivity login = restart();
        long start = SystemClock.uptimeMillis();
        // past the welcome animation
        waitFor(() -> SystemClock.uptimeMillis() - start > 1500);
        // After a refused saved login, the flipper has gone back to the form (child 0), nobody is
        // logged in and the screen stays open.
        assertEquals(0, ((ViewFlipper) login.findViewById(R.id.vf_start)).getDisplayedChild());
        assertFalse(login.isFinishing());
        assertFalse(UserModule.Instance.isLogin());

        // the form itself refuses an empty field
        type(login, R.id.username, "xiaoming");
        // Only the username is filled in, so the form refuses to send and shows a toast.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        // back from the title goes on to the main screen as a guest
        login.findViewById(R.id.iv_title_back).performClick();
        next(login, MainActivity.class);
    }

    @Test
    public void weChatNeedsTheAppThenAnUnknownAccountIsBound() {
        // run is always 8 digits, since the millis are taken modulo 10^8 and zero-padded (1234
        // becomes "00001234"). So the mobile is 11 digits, e.g. run "12345678" gives 13412345678.
        String user = "w" + run, mobile = "134" + run;
        LoginActivity login = openLoginForm(startAsGuest());
        // tearDown left WeChat not installed, so the first click only shows a toast.
        login.findViewById(R.id.iv_weixin_login).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        WXAPIFactory.setWXAppInstalled(true);
        // Sets a WeChat account with an empty middle field. The bind screen must carry this
        // account's openid and unionid as extras.
        Platform.setAccount(Wechat.NAME, "wx-" + run, "", "union-" + run);
        login.findViewById(R.id.iv_weixin_login).performClick();
        PersonInfoBindActivity bind = SignInTest.bindNewUser(login, user, mobile);
        assertEquals("wx-" + run, bind.getIntent().getStringExtra("wxopenid"));
        assertEquals("union-" + run, bind.getIntent().getStringExtra("unionid"));
        assertEquals(user, UserModule.Instance.getUserInfo().getUsername());
    }

    @Test
    public void weiboCancelledLeavesTheFormThenABoundAccountLogsInDirectly() {
        LoginActivity login = openLoginForm(startAsGuest());
        // No Weibo account is set, so the click ends as a cancellation: the form stays and nothing
        // is started.
        login.findViewById(R.id.iv_weibo_login).performClick();
        waitFor(() -> true);
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // This account is already bound on the server, so login goes straight through without a
        // bind screen. The password it gets back is stored encrypted in the prefs.
        Platform.setAccount(SinaWeibo.NAME, "weibo-600", "", null);
        login.findViewById(R.id.iv_weibo_login).performClick();
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        assertEquals("xiaohong", UserModule.Instance.getUserInfo().getUsername());
        assertEquals("123456", EncryptUtil.decryptLocalPwd(SysUtil.getPref(PASSWORD)));
    }

    @Test
    public void changingThePasswordNeedsTheOldOneAndTheNewOneTwice() {
        MainActivity main = startAsGuest();
        logIn(openLoginForm(main), "xiaogang", "123456");
        main.findViewById(R.id.iv_tab_me).performClick();
        waitFor(() -> text(main, R.id.name).equals("xiaogang"));
        main.findViewById(R.id.rl_user_setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.change_pwd).performClick();
        ChangePwdActivity change = next(setting, ChangePwdActivity.class);

        // With every field empty the first check fails. Then a mismatched repeat is refused, both
        // locally and synchronously.
        change.findViewById(R.id.btn_change_complete).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.old_pwd, "111111");
        type(change, R.id.new_pwd, "654321");
        type(change, R.id.re_pwd, "654320");
        change.findViewById(R.id.btn_change_complete).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.re_pwd, "654321");
        change.findViewById(R.id.btn_change_complete).performClick();
        // The wrong old password is only known once the server answers, so the test waits for that
        // toast.
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(change, R.id.old_pwd, "123456");
        change.findViewById(R.id.btn_change_complete).performClick();
        // On success the screen closes and the stored password is replaced with the new one.
        waitFor(change::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", EncryptUtil.decryptLocalPwd(SysUtil.getPref(PASSWORD)));

        // Logging out opens the login form. Logging in there with the new password shows the
        // server accepted the change.
        setting.findViewById(R.id.logout).performClick();
        waitFor(setting::isFinishing);
        logIn(next(setting, LoginActivity.class), "xiaogang", "654321");
    }

    @Test
    public void loggedInElsewhereOffersToLogInAgainOrGoOnAsGuest() throws Exception {
        MainActivity main = startAsGuest();
        // logInLive, not logIn, so the server knows of this connection before the other device's
        // login.
        logInLive(openLoginForm(main), "xiaohong", "123456");
        // A login of the same account from a token-less request makes the app drop the user and
        // clear both stored credentials.
        postElsewhere("/login", "username=xiaohong&password=123456");
        waitFor(() -> !UserModule.Instance.isLogin());
        assertNull(SysUtil.getPref(ACCOUNT));
        assertNull(SysUtil.getPref(PASSWORD));
        TwoButtonDialogActivity dialog = next(main, TwoButtonDialogActivity.class);
        assertEquals("您的账号已在其他设备登录", text(dialog, R.id.content));

        // Cancel goes on as a guest: the main screen is on page 0 and the me tab shows the guest
        // label.
        dialog.findViewById(R.id.cancel).performClick();
        waitFor(dialog::isFinishing);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        main.findViewById(R.id.iv_tab_me).performClick();
        assertEquals("登录/注册", text(main, R.id.name));

        // the other choice on the same dialog
        TwoButtonDialogActivity again = Robolectric.buildActivity(TwoButtonDialogActivity.class, dialog.getIntent()).setup().get();
        again.findViewById(R.id.confirm).performClick();
        LoginActivity form = next(again, LoginActivity.class);
        // The credentials were cleared, so the form shows child 0 with no automatic login.
        assertEquals(0, ((ViewFlipper) form.findViewById(R.id.vf_start)).getDisplayedChild());
        logIn(form, "xiaohong", "123456");
        next(form, MainActivity.class);
    }

    @Test
    public void aPasswordResetElsewhereSendsTheUserToTheLoginForm() throws Exception {
        MainActivity main = startAsGuest();
        logInLive(openLoginForm(main), "xiaohong", "123456");
        // flag=2 asks for a code of the kind the reset uses. The reset keeps 123456, so other
        // tests can still log in as this user.
        postElsewhere("/getverifycode", "mobile=13800000600&flag=2");
        postElsewhere("/password/reset", "mobile=13800000600&verifycode=" + smsCode("13800000600", 2)
                + "&newpassword=123456&repeatpassword=123456");
        waitFor(() -> !UserModule.Instance.isLogin());
        assertEquals("用户名或者密码错误，请重新登录", ShadowToast.getTextOfLatestToast());
        // Only the password pref is asserted cleared here, unlike the other-device login.
        assertNull(SysUtil.getPref(PASSWORD));
        LoginActivity form = next(main, LoginActivity.class);
        assertEquals(0, ((ViewFlipper) form.findViewById(R.id.vf_start)).getDisplayedChild());
        logIn(form, "xiaohong", "123456");
        // isBackToOld: the form closes onto the screen the user was on
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void afterSigningUpTheUserIsBackOnTheMainScreen() throws Exception {
        String user = "s" + run;
        MainActivity main = startAsGuest();
        LoginActivity form = openLoginForm(main);
        Intent autoLogin = SignInTest.register(form, "135" + run, user);
        // the login form opened from the main screen takes the automatic login, closing the sign-up screens above it
        ActivityInfo info = main.getPackageManager().getActivityInfo(autoLogin.getComponent(), 0);
        // The target is declared singleTask, so the existing form gets the intent instead of a new
        // instance. Robolectric does not route it, so the test delivers it to onNewIntent by hand.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(form, autoLogin);
        waitFor(() -> form.isFinishing() && MqttUtils.isConnected());
        assertEquals(user, UserModule.Instance.getUserInfo().getUsername());
        // Nothing new starts: the form just closes.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /** the login form, filled in and sent; waits for the login and the MQTT connection */
    private static void logIn(LoginActivity form, String username, String password) {
        type(form, R.id.username, username);
        type(form, R.id.password, password);
        form.findViewById(R.id.btn_login).performClick();
        // Finishing alone is not enough. The MQTT connection must also be up before the caller
        // checks the user.
        waitFor(() -> form.isFinishing() && MqttUtils.isConnected());
    }

    /** a new start of the app: the old process's user and connection are gone, the prefs stay */
    private static LoginActivity restart() {
        // Dropping the user and waiting for the connection to go mimics a dead process. The prefs
        // stay, so SplashActivity decides from them alone.
        UserModule.Instance.setUserInfo(null);
        waitFor(() -> !MqttUtils.isConnected());
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    /** logIn, then time for the broker's notice of the app's connection to reach the server */
    private static void logInLive(LoginActivity form, String username, String password) {
        logIn(form, username, password);
        long start = SystemClock.uptimeMillis();
        // 500 ms of uptime for the broker's notice to arrive. Without it, the request from the
        // other device could come first.
        waitFor(() -> SystemClock.uptimeMillis() - start > 500);
    }

    /** a form POST to the backend replacement from another device (no token) */
    private static void postElsewhere(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.WEB_API_SERVER + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the form as its body.
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request. Anything but 200 fails the test there.
        assertEquals(200, conn.getResponseCode());
    }
}
