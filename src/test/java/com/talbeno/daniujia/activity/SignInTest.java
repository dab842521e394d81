package com.talbeno.daniujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.SysUtil;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * The sign-in jobs as a new user does them, from the app's start through its own screens, against
 * the backend replacement (SMS codes read from its log) and the broker.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String ACCOUNT = "com.talbeno.daniujia.pref.ACCOUNT";
    private static final String PASSWORD = "com.talbeno.daniujia.pref.PASSWORD";

    // fresh names and numbers for each run: the server keeps what tests register
    private final String run = String.format("%08d", System.currentTimeMillis() % 100000000);

    @After
    public void tearDown() {
        UserModule.Instance.setUserInfo(null);
        Platform.setAccount(QQ.NAME, null, null, null);
    }

    @Test
    public void loginWithTheFormShowsTheServersErrorThenLogsIn() {
        MainActivity main = startAsGuest();
        LoginActivity login = openLoginForm(main);
        type(login, R.id.username, "xiaoming");
        type(login, R.id.password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserModule.Instance.isLogin());

        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        assertEquals(1, UserModule.Instance.getUserInfo().getUserId());
        assertFalse(UserModule.Instance.getToken().isEmpty());
        assertEquals("xiaoming", SysUtil.getPref(ACCOUNT));
        assertEquals("123456", EncryptUtil.decryptLocalPwd(SysUtil.getPref(PASSWORD)));
        // back on the main screen, the "me" tab shows the user
        main.findViewById(R.id.iv_tab_me).performClick();
        waitFor(() -> text(main, R.id.name).equals("xiaoming"));
    }

    @Test
    public void registrationWithTheSmsCodeLogsTheNewUserIn() {
        String user = "u" + run;
        Intent autoLogin = register(openLoginForm(startAsGuest()), "139" + run, user);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(((LoginActivity.LoginParam) autoLogin.getSerializableExtra("com.talbeno.daniujia.extra.LOGIN_PARAM")).fromRegister);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, autoLogin).setup().get();
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        assertEquals(user, UserModule.Instance.getUserInfo().getUsername());
        assertTrue(UserModule.Instance.isLogin());
        assertEquals(user, SysUtil.getPref(ACCOUNT));
    }

    @Test
    public void passwordResetWithACodeLetsTheUserLogInWithTheNewPassword() {
        String user = "r" + run, mobile = "136" + run;
        LoginActivity login = openLoginForm(startAsGuest());
        register(login, mobile, user);

        login.findViewById(R.id.tv_forget_pwd).performClick();
        PasswordRestActivity reset = next(login, PasswordRestActivity.class);
        type(reset, R.id.et_reset_way, mobile);
        reset.findViewById(R.id.btn_get_verify_code).performClick();
        type(reset, R.id.et_verify_code, smsCode(mobile, 2));
        type(reset, R.id.et_new_pwd, "654321");
        type(reset, R.id.et_new_pwd_confirm, "654321");
        reset.findViewById(R.id.btn_submit).performClick();
        waitFor(reset::isFinishing);
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

        LoginActivity again = next(reset, LoginActivity.class);
        type(again, R.id.username, user);
        type(again, R.id.password, "654321");
        again.findViewById(R.id.btn_login).performClick();
        waitFor(again::isFinishing);
        assertEquals(user, UserModule.Instance.getUserInfo().getUsername());
        next(again, MainActivity.class);
    }

    @Test
    public void logoutInTheSettingsClearsTheUserAndTheSavedPassword() {
        MainActivity main = startAsGuest();
        LoginActivity login = openLoginForm(main);
        type(login, R.id.username, "xiaoming");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        main.findViewById(R.id.iv_tab_me).performClick();
        waitFor(() -> text(main, R.id.name).equals("xiaoming"));
        main.findViewById(R.id.rl_user_setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);

        setting.findViewById(R.id.logout).performClick();
        // it closes once the server has taken the logout
        waitFor(setting::isFinishing);
        assertFalse(UserModule.Instance.isLogin());
        assertEquals("", UserModule.Instance.getToken());
        assertNull(SysUtil.getPref(PASSWORD));
        assertEquals("xiaoming", SysUtil.getPref(ACCOUNT));
        waitFor(() -> !MqttUtils.isConnected());
        next(setting, LoginActivity.class);
        main.findViewById(R.id.iv_tab_me).performClick();
        assertEquals("登录/注册", text(main, R.id.name));
    }

    @Test
    public void unboundQqAccountIsBoundToANewUserAndLoggedIn() {
        String user = "q" + run, mobile = "137" + run;
        LoginActivity login = openLoginForm(startAsGuest());
        Platform.setAccount(QQ.NAME, "qq-" + run, "", null);
        login.findViewById(R.id.iv_qq_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        PersonInfoBindActivity bind = next(login, PersonInfoBindActivity.class);
        type(bind, R.id.et_bind_username, user);
        type(bind, R.id.et_bind_phone, mobile);
        bind.findViewById(R.id.btn_bind_vercode).performClick();
        type(bind, R.id.et_bind_verifycode, smsCode(mobile, 1));
        bind.findViewById(R.id.btn_bind_complete).performClick();
        waitFor(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        shadowOf(login).receiveResult(bind.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        assertEquals(user, UserModule.Instance.getUserInfo().getUsername());
        assertEquals(user, SysUtil.getPref(ACCOUNT));
        assertFalse(EncryptUtil.decryptLocalPwd(SysUtil.getPref(PASSWORD)).isEmpty());
    }

    @Test
    public void boundQqAccountLogsInDirectly() {
        LoginActivity login = openLoginForm(startAsGuest());
        Platform.setAccount(QQ.NAME, "qq-10001", "", null);
        login.findViewById(R.id.iv_qq_login).performClick();
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        assertEquals("xiaoming", UserModule.Instance.getUserInfo().getUsername());
        assertEquals("123456", EncryptUtil.decryptLocalPwd(SysUtil.getPref(PASSWORD)));
    }

    /** the first start: welcome pages, then the main screen as a guest */
    private MainActivity startAsGuest() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        IntroduceActivity intro = next(splash, IntroduceActivity.class);
        ViewPager pages = (ViewPager) intro.findViewById(R.id.introduces);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        waitFor(() -> true);
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        LoginActivity welcome = next(intro, LoginActivity.class);
        waitFor(welcome::isFinishing);
        return next(welcome, MainActivity.class);
    }

    /** "登录/注册" on the "me" tab */
    private LoginActivity openLoginForm(MainActivity main) {
        main.findViewById(R.id.iv_tab_me).performClick();
        main.findViewById(R.id.account).performClick();
        return next(main, LoginActivity.class);
    }

    /** from the login form through the code and register screens; returns the automatic login's intent */
    private Intent register(LoginActivity login, String mobile, String user) {
        login.findViewById(R.id.tv_user_register).performClick();
        RegVercodeActivity vercode = next(login, RegVercodeActivity.class);
        type(vercode, R.id.phone, mobile);
        vercode.findViewById(R.id.get_ver_code).performClick();
        type(vercode, R.id.ver_code, smsCode(mobile, 1));
        assertTrue(vercode.findViewById(R.id.next).isEnabled());
        vercode.findViewById(R.id.next).performClick();
        RegisterActivity register = next(vercode, RegisterActivity.class);
        type(register, R.id.username, user);
        type(register, R.id.pwd, "abc123");
        type(register, R.id.re_pwd, "abc123");
        register.findViewById(R.id.register).performClick();
        waitFor(register::isFinishing);
        Intent autoLogin = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), autoLogin.getComponent().getClassName());
        return autoLogin;
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /** the code the server "sent" for the mobile (flag 1 register, 2 reset), from its SMS log */
    private static String smsCode(String mobile, int flag) {
        String[] code = new String[1];
        waitFor(() -> {
            try {
                for (String line : Files.readAllLines(Paths.get(System.getenv("DNJ_SMS_LOG")))) {
                    if (line.contains(" mobile=" + mobile + " flag=" + flag + " ")) {
                        code[0] = line.substring(line.indexOf("code=") + 5);
                    }
                }
            } catch (java.io.IOException e) {
                // not written yet
            }
            return code[0] != null;
        });
        return code[0];
    }

    /**
     * Runs the main looper in 50 ms steps (the answers of OkHttp, Paho and ShareSDK arrive from their
     * threads; the welcome animation and countdowns run on the looper's clock) until done, for at
     * most 10 s; at least one step.
     */
    static void waitFor(Supplier<Boolean> done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.get()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
