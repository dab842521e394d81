/*
 * Drives the app's first start under Robolectric with native graphics on a 360x640dp xhdpi screen.
 * Each step takes the intent the previous activity started, checks its target class and builds
 * that activity from it. It then runs the main looper, prints the visible texts and saves a
 * numbered PNG of the window.
 */
package com.talbeno.daniujia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeno.daniujia.activity.IntroduceActivity;
import com.talbeno.daniujia.activity.LoginActivity;
import com.talbeno.daniujia.activity.MainActivity;
import com.talbeno.daniujia.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start as a new user sees it: SplashActivity under the real App, the welcome pages, the
 * login screen, then MainActivity as a guest and its way to the login form. Prints what each screen shows and writes a
 * screenshot of it under target/screens/. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncherTest {

    /**
     * Numbers the screenshots in order, e.g. 01-IntroduceActivity.png, then
     * 02-IntroduceActivity.png for its last page.
     */
    private int screens;

    @Test
    public void newUserGoesFromWelcomeThroughLoginToMainScreen() throws Exception {
        // Splash is built without show, so it is neither printed nor captured; only the intent it
        // starts is checked.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        IntroduceActivity intro = show(IntroduceActivity.class, next(splash, IntroduceActivity.class));
        ViewPager pages = (ViewPager) intro.findViewById(R.id.introduces);
        // false jumps to the last page without scrolling. The 100 ms idle lets the pager settle
        // before the screenshot and the click.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        idle(Duration.ofMillis(100));
        screenshot(intro);
        // Clicking the pager's last child must start LoginActivity, or the next step fails.
        pages.getChildAt(pages.getChildCount() - 1).performClick();

        LoginActivity login = show(LoginActivity.class, next(intro, LoginActivity.class));
        // the welcome picture fades in for a second, then a guest goes on to the main screen
        idle(Duration.ofSeconds(2));
        MainActivity main = show(MainActivity.class, next(login, MainActivity.class));
        for (int id : new int[] { R.id.iv_tab_consult, R.id.iv_tab_message, R.id.iv_tab_knowledge, R.id.iv_tab_qa, R.id.iv_tab_me }) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // the "me" tab leads a guest to the login form
        main.findViewById(R.id.iv_tab_me).performClick();
        main.findViewById(R.id.account).performClick();
        show(LoginActivity.class, next(main, LoginActivity.class));

        // the next start skips the welcome pages
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    private static Intent next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each start is
        // checked once. If nothing was started, it is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Activity> T show(Class<T> cls, Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and visible, so the window is attached
        // before its texts and pixels are read.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(Duration.ofMillis(500));
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + cls.getSimpleName() + ":" + texts);
        screenshot(activity);
        return activity;
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view skips its whole subtree, so texts inside it are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too; each non-empty text is appended as " [text]"
        // in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        String name = String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/screens/" + name);
    }
}
