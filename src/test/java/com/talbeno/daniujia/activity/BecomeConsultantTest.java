/*
 * Drives the consultant screens under Robolectric the way a user would. The login helper signs in
 * through the form and waits for the MQTT connection. Each test then taps rows, types into fields
 * and follows the started intents with next, opened and reopen, using waitFor until server answers
 * show up. Results are checked three ways: through widget text and toasts, through call, which
 * reads or posts to the HTTP API with the session token, and through reaches, which publishes a
 * question on a topic and counts the stored chat messages. Tests share the UserModule singleton,
 * which tearDown clears.
 */
package com.talbeno.daniujia.activity;

import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.type;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.dlgs.BaseBottomDialog;
import com.talbeno.daniujia.dlgs.ChangePriceSuccessDlg;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.ui.views.SlideSwitchView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Becoming a consultant through the wizard, and a consultant's own work (fields, background,
 * services, reviews, free Q&A), from the "me" tab against the backend replacement and the broker.
 * Seed users: 1400 consultant with twelve orders of its text service, 1402 and 1403 plain users.
 */
@RunWith(RobolectricTestRunner.class)
public class BecomeConsultantTest {

    /**
     * Clearing the singleton's user info keeps one test's login from carrying into the next; every
     * test logs in again.
     */
    @After
    public void tearDown() {
        UserModule.Instance.setUserInfo(null);
    }

    /**
     * Runs the four wizard screens (profile, fields, services, success), then checks the result on
     * the me tab, in the API and over the broker.
     */
    @Test
    public void theWizardMakesTheUserAConsultantWithItsFieldAndServices() throws Exception {
        MainActivity main = login("liunvshi");
        main.findViewById(R.id.rl_user_be_consultant).performClick();
        AddProfileActivity profile = next(main, AddProfileActivity.class);
        fillProfile(profile);
        profile.findViewById(R.id.avatar).performClick();
        // The avatar tap starts the picker for a result; the picker itself is not run, only its
        // intent is read.
        Intent choosePic = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChoosePicActivity.class.getName(), choosePic.getComponent().getClassName());
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Hands the profile screen a 40 by 40 bitmap under the data extra with request code 1, as
        // the picker's answer would arrive.
        shadowOf(profile).receiveResult(choosePic, 1, new Intent().putExtra("data", photo));
        // The upload shows a dialog while it runs; waiting for it to close means the picture URL
        // is in place before the step is saved.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        profile.findViewById(R.id.title_right_tv).performClick();

        // Category row 2, then subcategory row 1, then the description; returns once the field
        // count has changed.
        AddConsultFieldActivity fields = addField(opened(profile, AddConsultFieldActivity.class), 2, 1, "十年人力资源管理经验。");
        fields.findViewById(R.id.title_right_tv).performClick();
        AddConsultTypeActivity types = opened(fields, AddConsultTypeActivity.class);
        types.findViewById(R.id.graphic_adjust_layout).performClick();
        Dialog price = ShadowDialog.getLatestDialog();
        ((TextView) price.findViewById(R.id.et_price)).setText(".");
        // A lone dot is not a price, so confirming is expected to leave the dialog open, as
        // asserted next.
        price.findViewById(R.id.confirm).performClick();
        assertTrue(price.isShowing());
        ((TextView) price.findViewById(R.id.et_price)).setText("20");
        price.findViewById(R.id.confirm).performClick();
        // The typed 20 comes back as a label that joins the number and the per-session unit.
        assertEquals("20元/次", text(types, R.id.graphic_price));
        // Switches the text service and the net service, so that later the service list shows net
        // on and offline still off.
        types.findViewById(R.id.toggle_graphic).performClick();
        types.findViewById(R.id.toggle_net).performClick();
        types.findViewById(R.id.title_right_tv).performClick();

        BeConsultantSuccessActivity success = opened(types, BeConsultantSuccessActivity.class);
        // Reaching the success screen finishes the three earlier wizard steps, so back does not
        // return to them.
        assertTrue(profile.isFinishing() && fields.isFinishing() && types.isFinishing());
        success.findViewById(R.id.contact_time_layout).performClick();
        // Confirms the contact-time dialog with its default choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        success.findViewById(R.id.confirm).performClick();
        waitFor(success::isFinishing);

        main.findViewById(R.id.iv_tab_me).performClick();
        // The identity becomes expert only after the me tab refreshes the user from the server.
        waitFor(() -> UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT);
        // The profile returned by the API now holds a picture under the configured picture host,
        // which shows the upload went through.
        assertTrue(call("/user/baseinfo/" + UserModule.Instance.getUserInfo().getUserId()).contains(Config.WEB_URL_QINIU_RES_V2));
        // the picture of the consultant's public page (C4) and of the lists
        assertTrue(call("/consultuser/home/" + UserModule.Instance.getUserInfo().getUserId())
                .contains("\"adimgurl\":\"" + Config.WEB_URL_QINIU_RES_V2));
        // A question on the new consultant's topic now reaches the app, so the login subscribed to
        // it.
        assertTrue(reaches(Config.PREFIX_SUBSCRIBE_CONSULT + "302"));
        ExpertConsultServiceActivity services = openService(main);
        assertEquals("开启", text(services, R.id.net_status));
        assertEquals("关闭", text(services, R.id.offline_status));
        services.findViewById(R.id.graphic_consult_layout).performClick();
        ExpertGraphicConsultActivity graphic = next(services, ExpertGraphicConsultActivity.class);
        // The graphic service detail loads the price that was set in the wizard.
        waitFor(() -> text(graphic, R.id.price).equals("20元/次"));
    }

    @Test
    public void theProfileStepAsksForEachRequiredFieldInTurn() {
        MainActivity main = login("sunxiaojie");
        main.findViewById(R.id.rl_user_be_consultant).performClick();
        AddProfileActivity profile = next(main, AddProfileActivity.class);
        prefilled(profile);
        String[] missing = { "姓名不能为空", "请选择所属行业", "请选择公司规模", "请选择所在地区", "个人简介不能为空" };
        // Each pass fills one more thing, saves, and expects the toast for the next gap. Pass 0
        // fills nothing and gets the name error. Pass 1 types name, company and position and gets
        // the industry error. Passes 2 to 4 pick industry, scale and address in turn.
        for (int i = 0; i < missing.length; i++) {
            if (i == 1) {
                type(profile, R.id.real_name, "孙晓洁");
                type(profile, R.id.cmp_name, "晓洁咨询");
                type(profile, R.id.position, "合伙人");
            } else if (i > 1) {
                // Index i - 1 maps pass 2 to the industry row, 3 to scale and 4 to address; the
                // leading 0 is never read, because pass 1 takes the typing branch.
                pick(profile, new int[] { 0, R.id.industry_layout, R.id.scale_layout, R.id.address_layout }[i - 1]);
            }
            profile.findViewById(R.id.title_right_tv).performClick();
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
        }
        // The profile text was the last gap, so this save moves on to the field step.
        type(profile, R.id.profile, "十年管理咨询经验");
        profile.findViewById(R.id.title_right_tv).performClick();
        opened(profile, AddConsultFieldActivity.class);
    }

    @Test
    public void atMostThreeFieldsCanBeAdded() {
        MainActivity main = login("sunxiaojie");
        // Codes 101 to 104 add four fields; the first three are accepted.
        for (int code = 101; code <= 104; code++) {
            // Opening the experience screen directly with category and subcategory extras skips
            // the two chooser screens.
            Intent add = new Intent(main, AddExperenceActivity.class).putExtra("com.talbeno.daniujia.extra.CATE_NAME", "财税")
                    .putExtra("com.talbeno.daniujia.extra.SUB_CATNAME", "领域" + code)
                    .putExtra("com.talbeno.daniujia.extra.SUB_CATCODE", String.valueOf(code));
            // setup runs the full lifecycle up to visible, as a shown screen would be.
            AddExperenceActivity exp = Robolectric.buildActivity(AddExperenceActivity.class, add).setup().get();
            type(exp, R.id.experences, "经验" + code);
            exp.findViewById(R.id.title_right_tv).performClick();
            // An accepted save opens the field list after the server answers.
            if (code < 104) {
                opened(exp, AddConsultFieldActivity.class);
            } else {
                // the server refuses a fourth: the screen stays
                idle(1000);
                assertNull(shadowOf(exp).getNextStartedActivity());
            }
        }
        AddConsultFieldActivity fields = Robolectric.buildActivity(AddConsultFieldActivity.class).setup().get();
        // A freshly built list loads its count from the server, which is now at the limit of
        // three.
        waitFor(() -> text(fields, R.id.num).equals("3"));
        // At the limit the add button only toasts and starts nothing.
        fields.findViewById(R.id.add).performClick();
        assertEquals("已达到可添加领域的上限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fields).getNextStartedActivity());
    }

    @Test
    public void aConsultantEditsDeletesAndAddsAFieldWithItsTopic() throws Exception {
        MainActivity main = login("wuguwen");
        String topic = Config.PREFIX_SUBSCRIBE_CONSULT + "301";
        // Before any change, the consultant's topic delivers to the app.
        assertTrue(reaches(topic));
        main.findViewById(R.id.rl_expert_service_field).performClick();
        AddConsultFieldActivity fields = next(main, AddConsultFieldActivity.class);
        // no wizard step for a consultant
        assertEquals("", text(fields, R.id.title_right_tv));
        ListView list = (ListView) fields.findViewById(R.id.list);
        // The consultant starts with exactly one field.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Tapping a field row opens it for editing in the experience screen.
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        AddExperenceActivity edit = next(fields, AddExperenceActivity.class);
        type(edit, R.id.experences, "为成长期企业制定战略并落地执行。");
        edit.findViewById(R.id.title_right_tv).performClick();
        // the list screen under the edit comes back, rather than a new one on top
        AddConsultFieldActivity again = opened(edit, AddConsultFieldActivity.class);
        // Reads the manifest's launch mode for the list screen, the reason the existing list comes
        // back instead of a new copy.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, again.getPackageManager().getActivityInfo(again.getComponentName(), 0).launchMode);
        assertEquals("资料更新成功", ShadowToast.getTextOfLatestToast());

        ListView rows = (ListView) again.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // The row built from the adapter shows the new description, so the edit was saved.
        assertEquals("为成长期企业制定战略并落地执行。", ((TextView) row(rows, 0).findViewById(R.id.experence)).getText().toString());
        // Deleting the only field leaves the consultant with none, shown as a count of 0.
        deleteFirst(rows);
        waitFor(() -> text(again, R.id.num).equals("0"));
        // Gives the unsubscribe time to take effect before probing the topic.
        idle(500);
        // With no fields left, questions on the topic no longer arrive.
        assertFalse(reaches(topic));

        // Adding a field again brings the subscription back.
        addField(again, 2, 0, "为成长期企业制定三到五年发展战略。");
        assertTrue(reaches(topic));
    }

    @Test
    public void theProfileOfTheBackgroundTakes10To300Characters() {
        MainActivity main = login("wuguwen");
        main.findViewById(R.id.rl_expert_person_background).performClick();
        ExpertBgActivity bg = next(main, ExpertBgActivity.class);
        // Waits for the server's profile text before editing, so the edit screen opens on loaded
        // data.
        waitFor(() -> text(bg, R.id.profile_detail).startsWith("二十年"));
        bg.findViewById(R.id.edit_profile_layout).performClick();
        ExpertBgEditProfileActivity edit = next(bg, ExpertBgEditProfileActivity.class);
        // Three characters is under the minimum of ten, so saving is refused with a toast.
        type(edit, R.id.content, "太短了");
        edit.findViewById(R.id.title_right_tv).performClick();
        assertEquals("不能少于10个字", ShadowToast.getTextOfLatestToast());
        // A string of 300 NUL characters with each replaced by one CJK character gives exactly 300
        // characters, the maximum.
        type(edit, R.id.content, new String(new char[300]).replace('\0', '字'));
        ((EditText) edit.findViewById(R.id.content)).setSelection(300);
        ((EditText) edit.findViewById(R.id.content)).getText().insert(300, "多");
        // Inserting a 301st character at the end is rejected with a toast, and the length stays
        // 300.
        assertEquals("超出字数限制", ShadowToast.getTextOfLatestToast());
        assertEquals(300, text(edit, R.id.content).length());

        type(edit, R.id.content, "二十年企业战略与组织管理咨询经验，服务过百余家企业。");
        edit.findViewById(R.id.title_right_tv).performClick();
        waitFor(edit::isFinishing);
        // A newly built background screen reloads from the server, so the saved profile shows
        // there.
        ExpertBgActivity shown = reopen(bg);
        waitFor(() -> text(shown, R.id.profile_detail).endsWith("服务过百余家企业。"));
    }

    @Test
    public void aCareerIsAddedEditedAndDeleted() {
        MainActivity main = login("wuguwen");
        main.findViewById(R.id.rl_expert_person_background).performClick();
        ExpertBgActivity bg = next(main, ExpertBgActivity.class);
        bg.findViewById(R.id.edit_exp_layout).performClick();
        ExpertBgEditExpActivity careers = next(bg, ExpertBgEditExpActivity.class);
        careers.findViewById(R.id.add).performClick();
        ExpertBgAddExpActivity add = next(careers, ExpertBgAddExpActivity.class);
        // a new career is the current job: no leaving date
        assertEquals("是", text(add, R.id.cur_position));
        // The leaving-date row is hidden for a current job, but its end-date field still exists
        // inside it.
        assertEquals(View.GONE, add.findViewById(R.id.leave_layout).getVisibility());
        assertNotNull(add.findViewById(R.id.leave_layout).findViewById(R.id.end_date));
        type(add, R.id.cmp_name, "远见管理咨询");
        type(add, R.id.position, "首席顾问");
        add.findViewById(R.id.begin_date_layout).performClick();
        // Accepts the date dialog's default as the start date.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        add.findViewById(R.id.title_right_tv).performClick();
        waitFor(add::isFinishing);

        ExpertBgActivity shown = reopen(bg);
        waitFor(() -> ((ViewGroup) shown.findViewById(R.id.experiences_detail)).getChildCount() == 1);
        // A current job shows its start date followed by the "to now" marker.
        assertEquals(text(add, R.id.begin_date) + " - 至今", text(shown, R.id.date));

        // still the current job, now with another position
        ExpertBgEditExpActivity list = reopen(careers);
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Two adapter rows here are the one career and the footer that holds the add button; the
        // child count confirms both are laid out.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2 && rows.getChildCount() == 2);
        // a tap on the footer beside its add button is no career's
        View footer = rows.getChildAt(1);
        // A down and up at the footer's lower-right inner pixel make a tap inside the footer but
        // not on its add button.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, footer.getRight() - 1, footer.getBottom() - 1, 0));
        }
        idle(500);
        // Tapping the footer opens no career.
        assertNull(shadowOf(list).getNextStartedActivity());
        // Tapping the first row opens that career in the add screen for editing.
        rows.performItemClick(row(rows, 0), 0, 0);
        ExpertBgAddExpActivity edit = next(list, ExpertBgAddExpActivity.class);
        type(edit, R.id.position, "合伙人");
        edit.findViewById(R.id.title_right_tv).performClick();
        waitFor(edit::isFinishing);

        ExpertBgEditExpActivity after = reopen(careers);
        ListView edited = (ListView) after.findViewById(R.id.list);
        waitFor(() -> edited.getAdapter() != null && edited.getAdapter().getCount() == 2
                && ((TextView) row(edited, 0).findViewById(R.id.position)).getText().toString().equals("合伙人"));
        deleteFirst(edited);
        // After deleting the first row, only the footer row is left.
        waitFor(() -> edited.getAdapter().getCount() == 1);
    }

    @Test
    public void anEducationIsAddedWithItsDegreeEditedAndDeleted() {
        MainActivity main = login("wuguwen");
        main.findViewById(R.id.rl_expert_person_background).performClick();
        ExpertBgActivity bg = next(main, ExpertBgActivity.class);
        bg.findViewById(R.id.edit_edu_layout).performClick();
        ExpertBgEditEduActivity edus = next(bg, ExpertBgEditEduActivity.class);
        edus.findViewById(R.id.add).performClick();
        ExpertBgAddEduActivity add = next(edus, ExpertBgAddEduActivity.class);
        type(add, R.id.school_name, "复旦大学");
        // Accepts the default date for both the start and the end of school.
        for (int layout : new int[] { R.id.school_start_layout, R.id.school_end_layout }) {
            add.findViewById(layout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        }
        add.findViewById(R.id.degree_layout).performClick();
        ListView degrees = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Picks the third row of the degree list.
        degrees.performItemClick(row(degrees, 2), 2, 2);
        type(add, R.id.major, "管理学");
        add.findViewById(R.id.title_right_tv).performClick();
        waitFor(add::isFinishing);

        ExpertBgActivity shown = reopen(bg);
        waitFor(() -> ((ViewGroup) shown.findViewById(R.id.edu_bg_detail)).getChildCount() == 1);
        TextView degree = (TextView) shown.findViewById(R.id.edu_bg_detail).findViewById(R.id.degree);
        // The background screen shows the same degree text that the add screen displayed.
        assertEquals(text(add, R.id.degree), degree.getText().toString());

        // edited without choosing the degree again: it stays
        ExpertBgEditEduActivity list = reopen(edus);
        ListView rows = (ListView) list.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.performItemClick(row(rows, 0), 0, rows.getItemIdAtPosition(0));
        ExpertBgAddEduActivity edit = next(list, ExpertBgAddEduActivity.class);
        type(edit, R.id.major, "工商管理");
        edit.findViewById(R.id.title_right_tv).performClick();
        waitFor(edit::isFinishing);
        ExpertBgActivity again = reopen(bg);
        waitFor(() -> again.findViewById(R.id.major) != null && text(again, R.id.major).equals("工商管理"));
        // Editing only the major leaves the earlier degree unchanged.
        assertEquals(degree.getText().toString(), text(again, R.id.degree));

        ExpertBgEditEduActivity last = reopen(edus);
        ListView edited = (ListView) last.findViewById(R.id.list);
        waitFor(() -> edited.getAdapter() != null && edited.getAdapter().getCount() == 2);
        deleteFirst(edited);
        // One row remains after deleting the first.
        waitFor(() -> edited.getAdapter().getCount() == 1);
    }

    @Test
    public void aServiceSwitchedOffShowsClosedAndEachServiceItsUnit() {
        MainActivity main = login("wuguwen");
        ExpertConsultServiceActivity services = openService(main);
        assertEquals("开启", text(services, R.id.graphic_status));
        services.findViewById(R.id.graphic_consult_layout).performClick();
        // Taps before the detail has loaded must do nothing; tappedEarly checks this, then
        // finishes the screen's lifecycle.
        ExpertGraphicConsultActivity graphic = tappedEarly(services, ExpertGraphicConsultActivity.class, R.id.switch_btn);
        waitFor(() -> text(graphic, R.id.price).equals("30元/次"));
        SlideSwitchView on = (SlideSwitchView) graphic.findViewById(R.id.switch_btn);
        assertTrue(on.isChecked());
        // Turning the switch off shows as closed on a rebuilt service list.
        on.performClick();
        ExpertConsultServiceActivity closed = reopen(services);
        waitFor(() -> text(closed, R.id.graphic_status).equals("关闭"));

        // turned on again from its screen
        ExpertGraphicConsultActivity again = reopen(graphic);
        SlideSwitchView off = (SlideSwitchView) again.findViewById(R.id.switch_btn);
        // Waits for the price and the unchecked switch before tapping, since taps before the
        // detail loads are ignored.
        waitFor(() -> text(again, R.id.price).equals("30元/次") && !off.isChecked());
        off.performClick();
        ExpertConsultServiceActivity open = reopen(services);
        waitFor(() -> text(open, R.id.graphic_status).equals("开启"));

        open.findViewById(R.id.net_consult_layout).performClick();
        ExpertNetConsultActivity net = tappedEarly(open, ExpertNetConsultActivity.class, R.id.toggle);
        // The net service is priced per minute.
        waitFor(() -> text(net, R.id.price).equals("5元/分钟"));
        open.findViewById(R.id.offline_consult_layout).performClick();
        ExpertOfflineConsultActivity offline = tappedEarly(open, ExpertOfflineConsultActivity.class, R.id.toggle);
        // The offline service is priced per hour.
        waitFor(() -> text(offline, R.id.price).equals("500元/小时"));
    }

    @Test
    public void aServiceNotOfferedOpensNothing() {
        MainActivity main = login("chenguwen");
        main.findViewById(R.id.rl_expert_consult_service).performClick();
        ExpertConsultServiceActivity services = next(main, ExpertConsultServiceActivity.class);
        // Waits until the statuses have loaded, so the tap below is judged on server data rather
        // than on empty rows.
        waitFor(() -> text(services, R.id.net_status).equals("开启"));
        services.findViewById(R.id.offline_consult_layout).performClick();
        // This consultant does not offer the offline service, so its row starts no screen.
        assertNull(shadowOf(services).getNextStartedActivity());
    }

    @Test
    public void serviceRecordsArePagedAndEachRowOffersItsActions() {
        ExpertGraphicConsultActivity graphic = openGraphic(login("wuguwen"));
        CustomListView list = (CustomListView) graphic.findViewById(R.id.list);
        // The first page holds at least ten records.
        waitFor(() -> list.getAdapter() != null && list.getCount() >= 10);
        // scrolled to the end, the list asks for the next page
        waitFor(() -> {
            list.scrollListBy(list.getHeight());
            return list.getLastVisiblePosition() == list.getCount() - 1;
        });
        // Reporting the idle scroll state at the end asks for the next page.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The wrapped adapter leaves out the list's header and footer rows, so 12 counts only
        // records.
        waitFor(() -> wrapped(list).getCount() == 12);

        // the newest is unfinished: answered in its chat
        assertEquals("去回答", ((TextView) row(list, 0).findViewById(R.id.detail)).getText().toString());
        // The newest record is unfinished, so its button opens the chat to answer it.
        row(list, 0).findViewById(R.id.detail).performClick();
        ChatTest.chatOpenedBy(graphic);
        // a finished one: its transcript, or a paid Q&A made from it
        row(list, 1).findViewById(R.id.detail).performClick();
        Intent history = shadowOf(graphic).getNextStartedActivity();
        assertEquals(ChatHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The transcript is opened for the finished record's service id.
        assertEquals(1401, history.getIntExtra("com.talbeno.daniujia.extra.SERVICE_ID", 0));
        row(list, 1).findViewById(R.id.btn_qa_arrange).performClick();
        Intent qa = shadowOf(graphic).getNextStartedActivity();
        assertEquals(QaEditActivity.class.getName(), qa.getComponent().getClassName());
        // The paid Q&A is prefilled with that record's question text.
        assertEquals("第11次咨询：渠道与定价", qa.getStringExtra("com.talbeno.daniujia.extra.QUESTION"));
    }

    @Test
    public void aNewPriceIsARequestAndTheReviewsShowNewestFirst() {
        ExpertGraphicConsultActivity graphic = openGraphic(login("wuguwen"));
        // Waits for the detail to load before tapping the price row.
        waitFor(() -> text(graphic, R.id.score).equals("9.0"));
        graphic.findViewById(R.id.price_layout).performClick();
        ExpertChangePriceActivity change = next(graphic, ExpertChangePriceActivity.class);
        assertEquals("元/次", text(change, R.id.price_unit));
        // A lone dot is cleared on submit rather than sent.
        type(change, R.id.price, ".");
        change.findViewById(R.id.submit).performClick();
        assertEquals("", text(change, R.id.price));
        type(change, R.id.price, "40");
        type(change, R.id.desc, "咨询量增加");
        change.findViewById(R.id.submit).performClick();
        // A valid price and reason open the success dialog for the request.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangePriceSuccessDlg && ShadowDialog.getLatestDialog().isShowing());
        ExpertGraphicConsultActivity same = reopen(graphic);
        // The shown price is unchanged, because a new price is only a request.
        waitFor(() -> text(same, R.id.price).equals("30元/次"));

        graphic.findViewById(R.id.score_layout).performClick();
        ExpertConsultCommentActivity comments = next(graphic, ExpertConsultCommentActivity.class);
        ListView list = (ListView) comments.findViewById(R.id.list);
        // Two reviews, counted without header or footer rows.
        waitFor(() -> list.getAdapter() != null && wrapped(list).getCount() == 2);
        // The first row is the newest review.
        assertEquals("分析透彻，建议很实用。", ((TextView) row(list, 0).findViewById(R.id.content)).getText().toString());
        // The row joins the consultation length and what was paid.
        assertEquals("咨询30分钟，30.0元", ((TextView) row(list, 0).findViewById(R.id.consult_time_money)).getText().toString());
    }

    @Test
    public void freeQAIsAddedEditedAndDeleted() {
        MainActivity main = login("wuguwen");
        main.findViewById(R.id.e_q_a_mana_layout).performClick();
        ExpertQAActivity qa = next(main, ExpertQAActivity.class);
        qa.findViewById(R.id.title_right_layout).performClick();
        ExpertAddQAActivity add = next(qa, ExpertAddQAActivity.class);
        type(add, R.id.question, "初创企业需要做战略规划吗？");
        type(add, R.id.answer, "需要，先想清楚做什么、不做什么。");
        add.findViewById(R.id.title_right_tv).performClick();
        waitFor(add::isFinishing);
        main.findViewById(R.id.iv_tab_me).performClick();
        // The me tab counts the consultant's free Q&A entries.
        waitFor(() -> text(main, R.id.e_q_a_mana_num).equals("1"));

        ExpertQAActivity shown = reopen(qa);
        ListView list = (ListView) shown.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.edit).performClick();
        ExpertEditQAActivity edit = next(shown, ExpertEditQAActivity.class);
        // The edit screen opens with the saved question.
        assertEquals("初创企业需要做战略规划吗？", text(edit, R.id.question));
        type(edit, R.id.answer, "需要，但一页纸就够。");
        edit.findViewById(R.id.title_right_tv).performClick();
        waitFor(edit::isFinishing);

        ExpertQAActivity edited = reopen(qa);
        ListView rows = (ListView) edited.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1
                && ((TextView) row(rows, 0).findViewById(R.id.answer)).getText().toString().equals("需要，但一页纸就够。"));
        row(rows, 0).findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void theExpertCentreShowsTheConsultantsOwnOrdersAndQuestionsOnceThereAreAny() throws Exception {
        MainActivity main = login("wuguwen");
        waitFor(() -> text(main, R.id.e_username).equals("wuguwen"));
        // Neither unread dot shows before the consultant has any orders or questions.
        assertFalse(main.findViewById(R.id.my_order_unread).isShown() || main.findViewById(R.id.my_ask_unread).isShown());
        // asked and closed: in none of the question lists
        int asked = JSON.parseObject(call("/user/askquestion", "userid=1400&quesdesc=budget&source=1")).getIntValue("questionid");
        call("/user/question/close", "userid=1400&question_id=" + asked);
        // Creates an order through the API, with no linked question, that the consultant has
        // placed as a user.
        call("/user/alipay/order/create", "userid=1400&servprod_id=701&servcnt=1&gift_id=0&balance=0&total_fee=30"
                + "&subject=consult&body=consult&servcontent=budget&ques_id=0");
        main.findViewById(R.id.iv_tab_me).performClick();
        // After a refresh of the me tab, both dots show.
        waitFor(() -> main.findViewById(R.id.my_order_unread).isShown() && main.findViewById(R.id.my_ask_unread).isShown());
    }

    /** logs the user in from the login form, then shows the "me" tab */
    private static MainActivity login(String username) {
        MainActivity main = SignInTest.startAsGuest();
        LoginActivity login = SignInTest.openLoginForm(main);
        type(login, R.id.username, username);
        type(login, R.id.password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // Waits for both the login screen to finish and the broker connection, so later topic
        // probes have a subscriber.
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        main.findViewById(R.id.iv_tab_me).performClick();
        return main;
    }

    /** name, company, position, industry, scale, address and profile of the first wizard step */
    private static void fillProfile(AddProfileActivity profile) {
        // Waiting for the prefill first means the typing below lands after the server's data has
        // arrived.
        prefilled(profile);
        type(profile, R.id.real_name, "刘敏");
        type(profile, R.id.cmp_name, "敏行人力");
        type(profile, R.id.position, "总监");
        type(profile, R.id.profile, "十年人力资源管理经验");
        pick(profile, R.id.industry_layout);
        pick(profile, R.id.scale_layout);
        pick(profile, R.id.address_layout);
    }

    /** waits for the step's prefill (the address row answers once it is in) */
    private static void prefilled(AddProfileActivity profile) {
        // The address dialog answers only once the prefill is in; cancelling closes it without
        // choosing.
        dialogOf(profile, R.id.address_layout).findViewById(R.id.cancel).performClick();
    }

    /** opens the row's dialog (once it can: the lists and the address come from the server) and takes its first choice */
    private static void pick(AddProfileActivity profile, int layout) {
        Dialog dialog = dialogOf(profile, layout);
        // Rows backed by a list dialog take its first row; the others confirm their default.
        if (dialog.findViewById(R.id.list) != null) {
            ListView list = (ListView) dialog.findViewById(R.id.list);
            list.performItemClick(row(list, 0), 0, 0);
        } else {
            dialog.findViewById(R.id.confirm).performClick();
        }
    }

    /**
     * Taps the row until a bottom dialog is showing, because an early tap may only bring up a
     * loading dialog.
     */
    private static Dialog dialogOf(AddProfileActivity profile, int layout) {
        profile.findViewById(layout).performClick();
        waitFor(() -> {
            // a bottom dialog, not the loading mask of the request
            boolean shown = ShadowDialog.getLatestDialog() instanceof BaseBottomDialog && ShadowDialog.getLatestDialog().isShowing();
            if (!shown) {
                // Taps again when the latest dialog is not yet the bottom dialog.
                profile.findViewById(layout).performClick();
            }
            return shown;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** "add" on the field list, the category and subcategory rows, the description; back on the list */
    private static AddConsultFieldActivity addField(AddConsultFieldActivity fields, int category, int subcategory, String desc) {
        fields.findViewById(R.id.add).performClick();
        ChooseFieldActivity choose = next(fields, ChooseFieldActivity.class);
        ListView cats = (ListView) choose.findViewById(R.id.list);
        waitFor(() -> cats.getAdapter() != null);
        cats.performItemClick(row(cats, category), category, category);
        ChooseFieldDetailActivity detail = next(choose, ChooseFieldDetailActivity.class);
        ListView subs = (ListView) detail.findViewById(R.id.list);
        waitFor(() -> subs.getAdapter() != null);
        subs.performItemClick(row(subs, subcategory), subcategory, subcategory);
        AddExperenceActivity exp = next(detail, AddExperenceActivity.class);
        type(exp, R.id.experences, desc);
        exp.findViewById(R.id.title_right_tv).performClick();
        AddConsultFieldActivity back = opened(exp, AddConsultFieldActivity.class);
        // Returns once the count on the list has loaded and differs from the count before the add.
        waitFor(() -> !text(back, R.id.num).isEmpty() && !text(back, R.id.num).equals(text(fields, R.id.num)));
        return back;
    }

    private static ExpertConsultServiceActivity openService(MainActivity main) {
        main.findViewById(R.id.rl_expert_consult_service).performClick();
        ExpertConsultServiceActivity services = next(main, ExpertConsultServiceActivity.class);
        // Both statuses must have loaded, or later checks and taps would read empty rows.
        waitFor(() -> !text(services, R.id.offline_status).isEmpty() && !text(services, R.id.graphic_status).isEmpty());
        return services;
    }

    private static ExpertGraphicConsultActivity openGraphic(MainActivity main) {
        ExpertConsultServiceActivity services = openService(main);
        // Taps the text service row until it starts a screen, since the row does nothing before
        // its data is in.
        waitFor(() -> {
            services.findViewById(R.id.graphic_consult_layout).performClick();
            return shadowOf(services).peekNextStartedActivity() != null;
        });
        return next(services, ExpertGraphicConsultActivity.class);
    }

    /** the service screen the row started, its switch, price and score tapped before its detail has come: nothing happens */
    private static <T extends Activity> T tappedEarly(Activity from, Class<T> screen, int switchId) {
        // Only create runs here, so taps land before the screen has been started or resumed.
        ActivityController<T> shown = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).create();
        for (int id : new int[] { switchId, R.id.price_layout, R.id.score_layout }) {
            shown.get().findViewById(id).performClick();
        }
        // None of the early taps started a screen.
        assertNull(shadowOf(shown.get()).getNextStartedActivity());
        // Finishes the lifecycle so the detail can load and later taps count.
        return shown.start().postCreate(null).resume().visible().get();
    }

    /** the screen the activity starts once the server has answered */
    private static <T extends Activity> T opened(Activity from, Class<T> expected) {
        // Peeking first leaves the intent in place for next to take.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** the same screen built again, as it shows when the user comes back to it */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T reopen(T shown) {
        // Builds a new instance from the same intent and runs setup, so it reloads from the
        // server; the old instance is left as it was.
        return (T) Robolectric.buildActivity(shown.getClass(), shown.getIntent()).setup().get();
    }

    private static ListAdapter wrapped(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Unwraps the header or footer wrapper, so positions count only data rows.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** a long press on the first row, then "delete" in its pop-up */
    private static void deleteFirst(ListView list) {
        // Calls the long-press listener directly with the first row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, list.getItemIdAtPosition(0));
        // The delete button lives in the pop-up window the long press opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter rather than taking an on-screen child; clicks
        // on it run the same listeners.
        return wrapped(list).getView(position, null, list);
    }

    private static void idle(long millis) {
        // Calls waitFor with a condition that already holds, once per 50 of millis; 1000 gives 20
        // calls.
        for (long t = 0; t < millis; t += 50) {
            waitFor(() -> true);
        }
    }

    /** whether a question published on the topic reaches the logged-in user's app (stored as a chat message) */
    private static boolean reaches(String topic) throws Exception {
        // A client id built from nanoTime differs between calls, so two probes do not clash on the
        // broker.
        MqttClient asker = new MqttClient(Config.MQTT_SERVER_URI, "kefu-" + System.nanoTime(), new MemoryPersistence());
        asker.connect();
        // The number of stored chat messages before publishing is the baseline.
        int before = DataSupport.findAll(ChatDetail.class).size();
        try {
            // Up to 20 attempts, each sleeping 100 ms and idling the main looper for 50 ms, so a
            // topic that delivers nothing gives false after about three seconds.
            for (int i = 0; i < 20; i++) {
                // Adding i makes the time and code differ between attempts.
                long code = System.currentTimeMillis() + i;
                String question = "{\"mtype\":1,\"from\":\"kefu\",\"to\":\"" + topic + "\",\"chatid\":1400,\"time\":" + code
                        + ",\"code\":" + code + ",\"content\":{\"ctype\":4,\"message\":{\"question_id\":1400,\"question_content\":\"怎么做\"}}}";
                // QoS 0 without retain, so only a current subscriber gets the question.
                asker.publish(topic, question.getBytes(StandardCharsets.UTF_8), 0, false);
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Any new stored message counts as delivery.
                if (DataSupport.findAll(ChatDetail.class).size() > before) {
                    return true;
                }
            }
            return false;
        } finally {
            // Disconnects whether or not the question arrived.
            asker.disconnect();
        }
    }

    /** GET (or, with a form, POST) of the backend replacement with the logged-in user's token: the state the screens read */
    private static String call(String path, String... form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.WEB_API_SERVER + path).openConnection();
        // The API reads the session from the token header.
        conn.setRequestProperty("token", UserModule.Instance.getToken());
        // Only the first form string is sent; setting doOutput makes HttpURLConnection send a
        // POST.
        if (form.length > 0) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form[0].getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            // Reads the whole body as UTF-8 and closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
