package com.talbeno.daniujia.activity;

import static com.talbeno.daniujia.activity.SignInTest.next;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.type;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvator.voicechat.VoiceChat;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.FileStorage;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatRecord;
import com.talbeno.daniujia.domain.ChatServerDetail;
import com.talbeno.daniujia.domain.ChatService;
import com.talbeno.daniujia.domain.resp.ConsultSubscribVo;
import com.talbeno.daniujia.domain.resp.GraphicConsultHistoryVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.SysUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages and chat jobs: the app logged in as liaotian (seed 1100), and on the broker, as the
 * other side, a paho client speaking the app's JSON as linguwen (consultant 1101, chat 1100) or
 * kefu2 (customer service 1102, chat 1101). The services bought in a chat: consultant fuwu_guwen
 * (1151) with fuwu_yonghu (1150, chat 1150, orders 1150 text and 1151 network call) and with
 * fuwu_yonghu2 (1152, chat 1151, orders 1152 text and 1153 network call). A question classified by customer service:
 * liaotian's question 1160, broadcast to the fields (contract disputes 201, labour 203) of consultant dingyue_guwen (1160).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Seed account names. Each account's broker topic is its name, as connectPeer and say use
     * them.
     */
    private static final String USER = "liaotian", EXPERT = "linguwen", KEFU = "kefu2";
    private static final int CHAT_EXPERT = 1100, CHAT_KEFU = 1101;
    private static final String GUWEN = "fuwu_guwen", BUYER = "fuwu_yonghu", BUYER2 = "fuwu_yonghu2";
    private static final int CHAT_BUYER = 1150, CHAT_BUYER2 = 1151;
    private static final String CONSULTANT = "dingyue_guwen", QUESTION = "供应商迟迟不交货，我们能单方面解除合同吗？";
    private static final int QUESTION_ID = 1160;

    /**
     * One per test. Its client id is the account it plays, and it subscribes to that account's
     * topic.
     */
    private MqttClient peer;
    /**
     * Kept so the open chat can be destroyed before another opens, and in tearDown.
     */
    private ActivityController<ChatActivity> chat;
    /** what the peer received on its own topic */
    private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

    @After
    public void tearDown() throws Exception {
        // the chat screen's MQTT callback is static: it goes with the screen
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        UserModule.Instance.setUserInfo(null);
        if (peer != null) {
            peer.disconnect();
        }
    }

    @Test
    public void guestSeesLogInAndSignUpOnTheMessagesTab() {
        // Skips the first-run screens, so the splash screen goes straight to login.
        SysUtil.saveBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", false);
        LoginActivity welcome = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        waitFor(welcome::isFinishing);
        MainActivity main = next(welcome, MainActivity.class);
        main.findViewById(R.id.iv_tab_message).performClick();
        waitFor(() -> true);
        // A guest gets the log-in and sign-up prompt instead of the conversation list.
        assertEquals(View.GONE, main.findViewById(R.id.xlv_chat_record).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_login).getVisibility());
        main.findViewById(R.id.register).performClick();
        next(main, RegVercodeActivity.class);
        main.findViewById(R.id.login).performClick();
        next(main, LoginActivity.class);
    }

    @Test
    public void messagesInTheBackgroundAreNotifiedCountedListedAndDeletedOnLongPress() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(EXPERT);
        // The notification is tested with the app's process reported in the background.
        inBackground(true);
        long code = System.currentTimeMillis();
        // Each message has its own code; read receipts name a message by it.
        say(EXPERT, CHAT_EXPERT, code, 1, "您好，我是陈顾问");
        say(EXPERT, CHAT_EXPERT, code + 1, 2, Config.WEB_URL_QINIU_RES_V2 + "head1101.png");
        waitFor(() -> details(CHAT_EXPERT) == 2);
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 shows the latest message, here the picture.
        assertEquals("【图片】", shadowOf(nm).getNotification(1).tickerText);

        // the tap brings the one main screen forward on its messages tab
        inBackground(false);
        Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Single-task, so the tap reaches the existing main screen through onNewIntent rather than
        // a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, App.get().getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, tap);
        // Page 1 is the messages tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        ListView list = (ListView) main.findViewById(R.id.xlv_chat_record);
        // names and avatars come from the server (M2); the tab shows the unread sum
        waitFor(() -> list.getAdapter().getCount() == 3 && "林思远".equals(rowText(list, 1, R.id.tv_cr_name)));
        // Both messages of that conversation are unread.
        assertEquals("2", rowText(list, 1, R.id.tv_cr_unread));
        assertEquals("[图片]", rowText(list, 1, R.id.tv_cr_content));
        assertEquals(Config.WEB_URL_QINIU_RES_V2 + "head1101.png", DataSupport.findAll(ChatRecord.class).get(0).getHeadFile());
        assertEquals("2", text(main, R.id.tv_unread));
        // Kept to be reused as the row's recycled view below.
        View used = row(list, 1);
        ImageView head = (ImageView) used.findViewById(R.id.iv_cr_head);
        // The downloaded avatar replaces the default one.
        waitFor(() -> head.getDrawable() != null && shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.def_avatar);

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Deleting the conversation deletes its stored messages too.
        assertEquals(0, details(CHAT_EXPERT));
        assertEquals(View.GONE, main.findViewById(R.id.tv_unread).getVisibility());
        // a stranger's conversation (no name, no avatar) drawn in a row used before keeps neither of that row
        say("moshengren", 1199, code + 2, 1, "你好");
        waitFor(() -> list.getAdapter().getCount() == 3 && "moshengren".equals(((ChatRecord) list.getAdapter().getItem(1)).getUsername()));
        // The row used before is passed as the recycled view.
        list.getAdapter().getView(1, used, list);
        assertEquals("", ((android.widget.TextView) used.findViewById(R.id.tv_cr_name)).getText().toString());
        assertEquals(R.drawable.def_avatar, shadowOf(head.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chatShowsHistorySendsTextAndShowsTheReadReceipt() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(KEFU);
        long code = System.currentTimeMillis();
        say(KEFU, CHAT_KEFU, code, 1, "您好，这里是大牛家客服");
        waitFor(() -> details(CHAT_KEFU) == 1);
        ChatActivity chat = openChat(main);
        ListView list = history(chat);
        // opened with an unread message: its receipt goes to the peer
        assertEquals(code, awaitReceived(3).getLong("ccode"));

        type(chat, R.id.et_chat_content, "我想咨询开票的问题");
        chat.findViewById(R.id.tv_send_msg).performClick();
        // mtype 1 is a chat message.
        JSONObject sent = awaitReceived(1);
        assertEquals("我想咨询开票的问题", sent.getJSONObject("content").getString("msg"));
        assertEquals(CHAT_KEFU, sent.getInt("chatid"));
        assertEquals(USER, sent.getString("from"));
        // Row 0 is the header, 1 the greeting, 2 the message sent. It shows no read mark until a
        // receipt comes.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.tv_chatting_read).getVisibility());

        receipt(KEFU, CHAT_KEFU, sent.getLong("code"));
        waitFor(() -> row(list, 2).findViewById(R.id.tv_chatting_read).getVisibility() == View.VISIBLE);
        assertEquals("已读", rowText(list, 2, R.id.tv_chatting_read));
        // an answer while the chat is open is shown at once and acknowledged
        say(KEFU, CHAT_KEFU, code + 5000, 1, "请提供订单号");
        // The answer follows at row 3.
        waitFor(() -> "请提供订单号".equals(rowText(list, 3, R.id.tv_chatting_content_left)));
        assertEquals(code + 5000, awaitReceived(3).getLong("ccode"));
        // leaving the chat marks the conversation read
        chat.finish();
        // Destroyed here and nulled, so tearDown does not destroy it a second time.
        this.chat.pause().stop().destroy();
        this.chat = null;
        assertEquals(0, DataSupport.findAll(ChatRecord.class).get(0).getUnreadMsg());
        assertEquals("请提供订单号", DataSupport.findAll(ChatRecord.class).get(0).getContent());
    }

    @Test
    public void pictureFromTheCameraIsUploadedSentAndTheOthersIsDownloadedAndShownFullScreen() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(KEFU);
        ChatActivity chat = openChat(main);
        // the camera opens once the history has loaded
        ListView list = history(chat);
        // The peer gets the address of the uploaded photo, whose bytes must equal the seed file's.
        awaitPictureSent(takePhoto(chat, "head1100.png"));

        // the other side's picture is downloaded, shown and opens full screen
        File download = new File(FileStorage.APP_IMG_DIR, "head1102.png");
        // Deleted first, so the length check proves this download.
        download.delete();
        say(KEFU, CHAT_KEFU, System.currentTimeMillis(), 2, Config.WEB_URL_QINIU_RES_V2 + "head1102.png");
        waitFor(() -> list.getAdapter().getCount() == 5);
        View picture = row(list, 3).findViewById(R.id.iv_chatting_content_left);
        assertTrue(download.length() > 0);
        picture.performClick();
        waitFor(() -> chat.findViewById(R.id.iv_big_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pictureFromTheAlbumIsUploadedAndSentAgainAfterAFailedUpload() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(KEFU);
        ChatActivity chat = openChat(main);
        // the album opens once the history has loaded
        ListView list = history(chat);
        File picture = new File(App.get().getExternalFilesDir(null), "album.png");
        byte[] png = Files.readAllBytes(new File("stubs/server/src/main/resources/files/head1101.png").toPath());
        Files.write(picture.toPath(), png);
        Album.path = picture.getPath();
        Robolectric.setupContentProvider(Album.class, "media");
        chat.findViewById(R.id.iv_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image_album).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        // a picture the album has no file for is not sent
        Album.path = null;
        shadowOf(chat).receiveResult(pick, ChatActivity.RESULT_OK, picked);
        // Still the header, the greeting and one more row: nothing was added.
        assertEquals(3, list.getAdapter().getCount());
        Album.path = picture.getPath();
        // the file store refuses a stale login's upload token
        String token = UserModule.Instance.getToken();
        UserModule.Instance.setToken("stale");
        shadowOf(chat).receiveResult(pick, ChatActivity.RESULT_OK, picked);
        waitFor(() -> row(list, 2).findViewById(R.id.image_send_fail).getVisibility() == View.VISIBLE);
        // The login's token is restored before the next upload.
        UserModule.Instance.setToken(token);
        // a photo taken meanwhile is sent, then the failed picture again
        awaitPictureSent(takePhoto(chat, "head1100.png"));
        // The failed picture is still row 2.
        row(list, 2).findViewById(R.id.image_resend).performClick();
        // What is resent is the album picture's bytes.
        awaitPictureSent(png);
    }

    /** a photo taken from the chat: the camera writes the seed file's bytes where the chat asked; the bytes */
    private static byte[] takePhoto(ChatActivity chat, String seedFile) throws Exception {
        chat.findViewById(R.id.iv_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] png = Files.readAllBytes(new File("stubs/server/src/main/resources/files/" + seedFile).toPath());
        // The chat's file path comes from the EXTRA_OUTPUT extra of the intent it started; the
        // result carries no data.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png);
        shadowOf(chat).receiveResult(camera, ChatActivity.RESULT_OK, null);
        return png;
    }

    /** the album: each picture's file under MediaStore's DATA column */
    public static class Album extends ContentProvider {
        /**
         * Static because the provider instance is made by Robolectric. A null path gives a row
         * with a null file.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row for any query, whatever the URI.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void messageThatFailedToSendIsMarkedAndSentAgain() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(KEFU);
        ChatActivity chat = openChat(main);
        ListView list = (ListView) chat.findViewById(R.id.xlv_chat_detail);
        // Sent while offline, the message must fail.
        MqttUtils.disconnect();
        waitFor(() -> !MqttUtils.isConnected());
        type(chat, R.id.et_chat_content, "断线时发的消息");
        chat.findViewById(R.id.tv_send_msg).performClick();
        // Row 0 is the header, 1 the greeting and 2 the message sent offline.
        waitFor(() -> row(list, 2).findViewById(R.id.resend).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.send_fail_image).getVisibility());

        MqttUtils.connect();
        waitFor(MqttUtils::isConnected);
        row(list, 2).findViewById(R.id.resend).performClick();
        assertEquals("断线时发的消息", awaitReceived(1).getJSONObject("content").getString("msg"));
        waitFor(() -> row(list, 2).findViewById(R.id.resend).getVisibility() == View.GONE);
        // The resend changed the failed row rather than adding one.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void historyShowsTheNewestTwentyAndOlderOnesOnPull() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(KEFU);
        long code = System.currentTimeMillis();
        for (int i = 0; i < 23; i++) {// the first a month older
            say(KEFU, CHAT_KEFU, i == 0 ? code - 30L * 24 * 3600 * 1000 : code + i, 1, "消息" + i);
        }
        waitFor(() -> details(CHAT_KEFU) == 23);
        ListView list = (ListView) openChat(main).findViewById(R.id.xlv_chat_detail);
        waitFor(() -> list.getAdapter().getCount() == 22);
        // The newest twenty of the 23 are 消息3 to 消息22.
        assertEquals("消息3", rowText(list, 1, R.id.tv_chatting_content_left));

        // the user scrolls to the top (after the screen's own scroll to the newest) and pulls down
        waitFor(() -> {
            list.setSelectionFromTop(1, 1);
            return list.getFirstVisiblePosition() == 0;
        });
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // A drag from y 0 down to y 2000.
            list.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 2000, 0));
        }
        waitFor(() -> list.getAdapter().getCount() == 25);
        // The pull brings the older three, the month-old 消息0 first.
        assertEquals("消息0", rowText(list, 1, R.id.tv_chatting_content_left));
        assertEquals("消息22", rowText(list, 23, R.id.tv_chatting_content_left));
    }

    @Test
    public void orderAndQuestionMessagesAreStoredAndListedByType() throws Exception {
        startLoggedIn();
        // the main screen made again (a rotation), once its me tab has its answer: the list updated is the one shown
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        // The old instance's answer has come before the recreate, so it cannot land on the
        // replaced screen.
        waitFor(() -> shown.get().findViewById(R.id.iv_account_wallet).getVisibility() == View.GONE);
        MainActivity main = shown.recreate().get();
        connectPeer(EXPERT);
        long code = System.currentTimeMillis();
        // ctype 11 is an end-of-service message and ctype 3 a question. Each goes to a chat of its
        // own.
        peer.publish(USER, chatJson(EXPERT, USER, CHAT_EXPERT, code, 11, new JSONObject().put("ser_type", 1).put("order_id", 5)), 1, false);
        peer.publish(USER, chatJson(EXPERT, USER, CHAT_KEFU, code + 1, 3,
                new JSONObject().put("question_id", 7).put("question_content", "公司注销要多久？")), 1, false);
        waitFor(() -> details(CHAT_EXPERT) == 1 && details(CHAT_KEFU) == 1);
        assertEquals(5, DataSupport.findAll(ChatDetail.class).get(0).getMsgTypeView());
        assertEquals(6, DataSupport.findAll(ChatDetail.class).get(1).getMsgTypeView());
        main.findViewById(R.id.iv_tab_message).performClick();
        ListView list = (ListView) main.findViewById(R.id.xlv_chat_record);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("服务结束信息", rowText(list, 1, R.id.tv_cr_content));
        assertEquals("公司注销要多久？", rowText(list, 2, R.id.tv_cr_content));
    }

    @Test
    public void customerServiceClassifiesAQuestionAndItIsBroadcastToTheFieldsConsultants() throws Exception {
        MainActivity main = startLoggedIn(KEFU);
        connectPeer(USER);
        List<JSONObject> broadcast = new CopyOnWriteArrayList<JSONObject>();
        // A field's broadcasts go to the consult prefix followed by the field's code, 201 here.
        peer.subscribe(Config.PREFIX_SUBSCRIBE_CONSULT + "201", 1, (topic, message) -> broadcast.add(new JSONObject(new String(message.getPayload(), "UTF-8"))));
        // the user's question after asking (ChatActivity.sendPreMsg2CustomService)
        send(KEFU, CHAT_KEFU, System.currentTimeMillis(), 3, new JSONObject().put("question_id", QUESTION_ID).put("question_content", QUESTION));
        waitFor(() -> details(CHAT_KEFU) == 1);
        ChatActivity chat = tapConversation(main, CHAT_KEFU);
        ListView messages = (ListView) chat.findViewById(R.id.xlv_chat_detail);
        // A question not yet classified shows the prompt to classify it.
        waitFor(() -> "点击分类".equals(rowText(messages, 1, R.id.tv_chatting_classify_left_question_service)));
        row(messages, 1).findViewById(R.id.tv_chatting_classify_left_question_service).performClick();
        Intent intent = awaitStarted(chat, QuestionClassifyActivity.class);
        QuestionClassifyActivity classify = Robolectric.buildActivity(QuestionClassifyActivity.class, intent).setup().get();
        ListView categories = (ListView) classify.findViewById(R.id.first_level_list);
        ListView subcategories = (ListView) classify.findViewById(R.id.second_level_list);
        waitFor(() -> categories.getOnItemClickListener() != null && subcategories.getOnItemClickListener() != null);
        Object firsts = subcategories.getAdapter();
        categories.performItemClick(null, 1, 1);// 法律, and with it its first subcategory 合同纠纷
        waitFor(() -> subcategories.getAdapter() != firsts);
        classify.findViewById(R.id.next).performClick();
        waitFor(() -> classify.isFinishing() && !broadcast.isEmpty());

        JSONObject sent = broadcast.get(0);
        // The broadcast goes to dnjsubcategory under chat 0, with ctype 4.
        assertEquals(List.of(KEFU, "dnjsubcategory", 0, 4), List.of(sent.getString("from"), sent.getString("to"), sent.getInt("chatid"),
                sent.getJSONObject("content").getInt("ctype")));
        JSONObject question = sent.getJSONObject("content").getJSONObject("message");
        assertEquals(QUESTION_ID, question.getInt("question_id"));
        // The question carries the asking user's name before it.
        assertEquals(USER + ":" + QUESTION, question.getString("question_content"));
        // back in the chat the question shows its field
        this.chat.pause();
        shadowOf(chat).receiveResult(intent, shadowOf(classify).getResultCode(), shadowOf(classify).getResultIntent());
        this.chat.resume();
        assertEquals("法律·合同纠纷", rowText(messages, 1, R.id.tv_chatting_classify_left_question_service));
    }

    @Test
    public void consultantOpensABroadcastQuestionFromTheChatAndTurnsThePushOfItsFieldOffAndOn() throws Exception {
        MainActivity main = startLoggedIn(CONSULTANT);
        connectPeer(KEFU);
        // the app subscribes to its fields once X1 answers: the first broadcast it gets makes the chat with customer service
        assertTrue(broadcastReaches(201));
        // The broadcast stored is the only message, so its chat is the one made.
        int chatId = DataSupport.findAll(ChatDetail.class).get(0).getChatId();
        ChatActivity chat = tapConversation(main, chatId);
        ListView messages = (ListView) chat.findViewById(R.id.xlv_chat_detail);
        waitFor(() -> (USER + ":" + QUESTION).equals(rowText(messages, 1, R.id.tv_chatting_content_left_question_expert)));
        row(messages, 1).findViewById(R.id.tv_chatting_content_left_question_expert).performClick();
        assertEquals(QUESTION_ID, awaitStarted(chat, UnsolvedDetailActivity.class).getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0));

        row(messages, 1).findViewById(R.id.iv_chatting_set_left_qeustion_expert).performClick();
        ConsultSubscribSetActivity settings = Robolectric.buildActivity(ConsultSubscribSetActivity.class,
                awaitStarted(chat, ConsultSubscribSetActivity.class)).setup().get();
        ListView fields = (ListView) settings.findViewById(R.id.lv_subscribed);
        waitFor(() -> fields.getAdapter() != null && fields.getAdapter().getCount() == 2);
        assertEquals("合同纠纷", ((android.widget.TextView) row(fields, 0).findViewById(R.id.tv_subscribe_subcatname)).getText().toString());
        // off: the broker stops the field's broadcasts, and X1 (read on the next log-in) says so
        row(fields, 0).findViewById(R.id.iv_subscribe_switch).performClick();
        // One flag per field, in the order the fields are listed; the first field is now off.
        waitFor(() -> pushes().equals(List.of(false, true)));
        assertFalse(broadcastReaches(201));
        // on again
        row(fields, 0).findViewById(R.id.iv_subscribe_switch).performClick();
        waitFor(() -> pushes().equals(List.of(true, true)));
        assertTrue(broadcastReaches(201));
    }

    @Test
    public void voiceClipIsRecordedToAFileInTheChatsVoiceFolderAndPlayedBack() throws Exception {
        MainActivity main = startLoggedIn();
        connectPeer(KEFU);
        openChat(main);// VoiceChat.init with the app's voice folder
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player VoiceChat makes.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        VoiceChat.stopPlay();// no player or recorder made yet
        VoiceChat.unInit();
        // a clip too short to keep, a cancelled one and a release each leave the microphone free for the next
        VoiceChat.startRecord();
        Thread.sleep(100);
        // 100 ms is too short, so no clip is kept.
        assertNull(VoiceChat.completeRecord());
        for (int i = 0; i < 2; i++) {
            VoiceChat.startRecord();
            Thread.sleep(100);
            VoiceChat.cancelRecord();
        }
        VoiceChat.unInit();
        VoiceChat.startRecord();
        Thread.sleep(700);// clips under half a second are not kept
        String clip = VoiceChat.completeRecord();
        // The clip is written to the voice folder the chat gave VoiceChat.init.
        assertEquals(new File(FileStorage.APP_VOICE_DIR).getPath(), new File(clip).getParent());
        assertTrue(clip.endsWith(".amr"));
        // what the microphone's encoder writes there, and how long it plays
        Files.write(new File(clip).toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
        // A length of 1500 ms lets the shadow player play to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1500, 0));

        VoiceChat.startPlay(clip);
        waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(clip), player[0].getDataSource());
        // played to its end, the player is reset for the next clip
        waitFor(() -> player[0].getState() == ShadowMediaPlayer.State.IDLE);
    }

    @Test
    public void aLostConnectionIsPolledBackAndMessagesArriveAgain() throws Exception {
        MainActivity main = startLoggedIn();
        // another client with the user's id takes the session over: the app's connection is lost
        MqttClient other = new MqttClient(Config.MQTT_SERVER_URI, USER, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // The other client connects with the user's own client id.
        options.setCleanSession(false);
        other.connect(options);
        other.disconnect();
        waitFor(() -> !MqttUtils.isConnected());
        // PollManager tries again every five seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(MqttUtils.isConnected());
        waitFor(MqttUtils::isConnected);
        connectPeer(KEFU);
        say(KEFU, CHAT_KEFU, System.currentTimeMillis(), 1, "断线后还能收到吗？");
        waitFor(() -> details(CHAT_KEFU) == 1);
    }

    /** the customer service's broadcast of the question to a field, as QuestionClassifyActivity.sendMessage publishes it, sent
     * again (for at most two seconds) until the app has stored it; whether it did */
    private boolean broadcastReaches(int subcatcode) throws Exception {
        int before = DataSupport.findAll(ChatDetail.class).size();
        JSONObject question = new JSONObject().put("question_id", QUESTION_ID).put("question_content", USER + ":" + QUESTION);
        // 20 tries of a 100 ms sleep each come to about two seconds.
        for (int i = 0; i < 20; i++) {
            // Each try has a new code (+i), so each is a message of its own.
            peer.publish(Config.PREFIX_SUBSCRIBE_CONSULT + subcatcode, chatJson(KEFU, "dnjsubcategory", 0, System.currentTimeMillis() + i, 4, question), 1, false);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (DataSupport.findAll(ChatDetail.class).size() > before) {
                return true;
            }
        }
        return false;
    }

    /** whether the push of each of the logged-in consultant's fields is on (X1) */
    private static List<Boolean> pushes() {
        List<Boolean> on = new ArrayList<Boolean>();
        boolean[] answered = new boolean[1];
        // The same request the app makes; its answer arrives through the main looper, hence the
        // wait.
        OkHttpClientManager.getInstance(App.get()).getWithToken(Config.WEB_API_SERVER + "/user/subscribes/consultinfos/"
                + UserModule.Instance.getUserInfo().getUserId(), new OkHttpClientManager.ResultCallback<ConsultSubscribVo>() {
            @Override
            public void onResponse(ConsultSubscribVo result) {
                for (ConsultSubscribVo.SubscribDetail field : result.subscribes) {
                    on.add(field.isSubscribed());
                }
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
        return on;
    }

    private MainActivity startLoggedIn() {
        return startLoggedIn(USER);
    }

    @Test
    public void theUserSeesTheServicesBoughtRatesOneTheConsultantEndedAndBuysWhenNoneIsLeft() throws Exception {
        MainActivity main = startLoggedIn(BUYER2);
        connectPeer(GUWEN);
        long code = System.currentTimeMillis();
        send(BUYER2, CHAT_BUYER2, code, 1, "您好，两项服务都收到了");
        waitFor(() -> details(CHAT_BUYER2) == 1);
        ChatActivity chat = tapConversation(main, CHAT_BUYER2);
        // a text and a network-call service bought: the list of them, each opening its order
        chat.findViewById(R.id.iv_title_right).performClick();
        PhoneOrderListActivity bought = next(chat, PhoneOrderListActivity.class);
        ListView services = (ListView) bought.findViewById(R.id.lv_phone_order);
        waitFor(() -> services.getAdapter() != null);
        assertEquals("已购买的服务", text(bought, R.id.tv_title));
        assertEquals("20分钟", rowText(services, 1, R.id.tv_phone_call_time));
        row(services, 1).findViewById(R.id.tv_phone_order_detail).performClick();
        OrderUnfinishedActivity order = next(bought, OrderUnfinishedActivity.class);
        waitFor(() -> "房租能不能抵扣？".equals(text(order, R.id.question_desc)));

        // the consultant ends both: each end shows with a link to rate that service
        send(BUYER2, CHAT_BUYER2, code + 1, 11, new JSONObject().put("ser_type", 1).put("order_id", 1152));
        send(BUYER2, CHAT_BUYER2, code + 2, 11, new JSONObject().put("ser_type", 2).put("order_id", 1153));
        ListView messages = (ListView) chat.findViewById(R.id.xlv_chat_detail);
        waitFor(() -> messages.getAdapter().getCount() == 5);
        assertEquals("本次咨询已结束", rowText(messages, 2, R.id.tv_chat_order_detail));
        assertEquals("点击评价", rowText(messages, 2, R.id.tv_chat_order_opt));
        row(messages, 2).findViewById(R.id.rl_chat_sys_left).performClick();
        OrderUnfinishedActivity rating = next(chat, OrderUnfinishedActivity.class);
        waitFor(() -> rating.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        type(rating, R.id.comment, "解答及时，思路清楚，很有帮助");
        rating.findViewById(R.id.confirm).performClick();
        waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));

        // the chat opened again has no service left: the consultant's text service is offered
        chat = tapConversation(main, CHAT_BUYER2);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_no_service_tip).getVisibility());
        chat.findViewById(R.id.tv_buy_chat_service).performClick();
        assertEquals(1150, awaitStarted(chat, BuyGraphicConsultActivity.class).getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", 0));
    }

    @Test
    public void theConsultantSeesTheOrderAndEndsTheServiceChosenAndOnlyTheConsultantsEndCounts() throws Exception {
        MainActivity main = startLoggedIn(GUWEN);
        connectPeer(BUYER);
        // the buyer's order message after paying (ChatActivity.sendPreMsgSecond) opens the order as the consultant sees it
        send(GUWEN, CHAT_BUYER, System.currentTimeMillis(), 10,
                new JSONObject().put("ser_type", 1).put("order_price", 50).put("order_id", 1150));
        waitFor(() -> details(CHAT_BUYER) == 1);
        ChatActivity chat = tapConversation(main, CHAT_BUYER);
        ListView messages = (ListView) chat.findViewById(R.id.xlv_chat_detail);
        waitFor(() -> messages.getAdapter().getCount() == 3);
        row(messages, 1).findViewById(R.id.rl_chat_sys_left).performClick();
        ChatOrderDetailActivity order = next(chat, ChatOrderDetailActivity.class);
        waitFor(() -> "年终奖怎样发放个税最划算？".equals(text(order, R.id.tv_chat_order_question)));
        assertEquals("图文咨询 已托管", text(order, R.id.tv_chat_order_type) + text(order, R.id.tv_chat_order_state));
        assertEquals(BUYER + " 互联网", text(order, R.id.tv_chat_order_expert_name) + " " + text(order, R.id.tv_chat_order_expert_industry));

        // of the two services, the text one is chosen and confirmed: the buyer gets the end message
        chat.findViewById(R.id.iv_title_right).performClick();
        PhoneOrderListActivity choice = next(chat, PhoneOrderListActivity.class);
        ListView services = (ListView) choice.findViewById(R.id.lv_phone_order);
        waitFor(() -> services.getAdapter() != null);
        assertEquals("结束服务选择", text(choice, R.id.tv_title));
        row(services, 0).findViewById(R.id.tv_phone_order_detail).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        this.chat.pause();
        shadowOf(chat).receiveResult(choice.getIntent(), shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        this.chat.resume();
        JSONObject end = awaitReceived(1).getJSONObject("content");
        assertEquals(11, end.getInt("ctype"));
        assertEquals(1150, end.getJSONObject("message").getInt("order_id"));

        // an end message from the buyer is recorded in the transcript but ends nothing
        send(GUWEN, CHAT_BUYER, System.currentTimeMillis() + 2000, 11, new JSONObject().put("ser_type", 2).put("order_id", 1151));
        waitFor(() -> transcript(1151).size() == 3);
        assertEquals(List.of(1151), services(CHAT_BUYER));
        // the ended service's transcript runs from its order to its end
        List<GraphicConsultHistoryVo.GraphicConsultHistItem> ended = transcript(1150);
        assertEquals(List.of(BUYER, GUWEN), List.of(ended.get(0).username, ended.get(1).username));
        ChatHistoryActivity history = Robolectric.buildActivity(ChatHistoryActivity.class,
                new Intent().putExtra("com.talbeno.daniujia.extra.SERVICE_ID", 1150)).setup().get();
        ListView rows = (ListView) history.findViewById(R.id.content_view);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals("图文咨询", ((android.widget.TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.type)).getText().toString());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.order_finish_layout).getVisibility());
    }

    /** the order ids of the services M1 lists in the chat to the logged-in user */
    private static List<Integer> services(int chatId) {
        List<Integer> ids = new ArrayList<Integer>();
        boolean[] answered = new boolean[1];
        OkHttpClientManager.getInstance(App.get()).getWithToken(Config.WEB_API_SERVER + "/user/chat/needinfo/"
                + UserModule.Instance.getUserInfo().getUserId() + "/" + chatId, new OkHttpClientManager.ResultCallback<ChatServerDetail>() {
            @Override
            public void onResponse(ChatServerDetail csd) {
                for (ChatService service : csd.servicelist) {
                    ids.add(service.id);
                }
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
        return ids;
    }

    /** the first page of the service's transcript (M7) as the logged-in user gets it */
    private static List<GraphicConsultHistoryVo.GraphicConsultHistItem> transcript(int serviceId) {
        List<GraphicConsultHistoryVo.GraphicConsultHistItem> items = new ArrayList<GraphicConsultHistoryVo.GraphicConsultHistItem>();
        boolean[] answered = new boolean[1];
        OkHttpClientManager.getInstance(App.get()).getWithToken(Config.WEB_API_SERVER + "/user/messageconsult/detail/"
                + UserModule.Instance.getUserInfo().getUserId() + "/" + serviceId + "/1", new OkHttpClientManager.ResultCallback<GraphicConsultHistoryVo>() {
            @Override
            public void onResponse(GraphicConsultHistoryVo history) {
                items.addAll(history.messageinfos);
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
        return items;
    }

    /** a returning user: the saved account logs in on the app's start */
    private MainActivity startLoggedIn(String account) {
        SysUtil.saveBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", false);
        SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", account);
        SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", EncryptUtil.encryptLocalPwd("123456"));
        LoginActivity login = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        // Waiting for MQTT too: messages published before the app subscribes would not reach it.
        waitFor(() -> login.isFinishing() && MqttUtils.isConnected());
        return next(login, MainActivity.class);
    }

    /** the chat with customer service, tapped in the messages tab; a first message from the peer (connected) makes the conversation */
    private ChatActivity openChat(MainActivity main) throws Exception {
        // Opening a conversation needs one to exist, so a first message makes it.
        if (details(CHAT_KEFU) == 0) {
            say(KEFU, CHAT_KEFU, System.currentTimeMillis(), 1, "您好，这里是大牛家客服");
            waitFor(() -> details(CHAT_KEFU) == 1);
        }
        return tapConversation(main, CHAT_KEFU);
    }

    /** the conversation's row tapped in the messages tab: UIHelper.gotoChat opens the chat once M1 answers */
    private ChatActivity tapConversation(MainActivity main, int chatId) {
        // The chat's MQTT callback is static, so the old chat goes before a new one is set up.
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        main.findViewById(R.id.iv_tab_message).performClick();
        ListView list = (ListView) main.findViewById(R.id.xlv_chat_record);
        int[] position = new int[1];
        waitFor(() -> {
            // The adapter is null until the tab's list has loaded.
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof ChatRecord && ((ChatRecord) item).getChatId() == chatId) {
                    position[0] = p;
                    return true;
                }
            }
            return false;
        });
        // The row's position is passed as both the position and the id.
        list.performItemClick(row(list, position[0]), position[0], position[0]);
        // The intent the tab started is built by hand here: Robolectric does not start activities
        // itself.
        chat = Robolectric.buildActivity(ChatActivity.class, awaitStarted(main, ChatActivity.class)).setup();
        waitFor(() -> true);
        return chat.get();
    }

    /** the screen the activity started (perhaps after a server's answer), as its intent */
    static Intent awaitStarted(android.app.Activity from, Class<?> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** the chat the screen opens (once M1 answers), set up and closed again, since its MQTT callback is static */
    static ChatActivity chatOpenedBy(android.app.Activity from) {
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, awaitStarted(from, ChatActivity.class)).setup();
        waitFor(() -> true);
        // Destroyed at once because the chat's MQTT callback is static.
        opened.pause().stop().destroy();
        return opened.get();
    }

    private void connectPeer(String name) throws Exception {
        peer = new MqttClient(Config.MQTT_SERVER_URI, name, new MemoryPersistence());
        peer.connect();
        peer.subscribe(name, 1, (topic, message) -> received.add(new JSONObject(new String(message.getPayload(), "UTF-8"))));
    }

    private void say(String from, int chatId, long code, int ctype, String msg) throws Exception {
        // Always to the test user's topic.
        peer.publish(USER, chatJson(from, USER, chatId, code, ctype, msg), 1, false);
    }

    /** the peer's message to that user, as the app sends it */
    private void send(String to, int chatId, long code, int ctype, Object msg) throws Exception {
        // The sender is the peer's own client id.
        peer.publish(to, chatJson(peer.getClientId(), to, chatId, code, ctype, msg), 1, false);
    }

    /** the peer's chat message in the app's JSON (SpecificJsonUtils.generateChatJson): text under msg, objects under message */
    private static byte[] chatJson(String from, String to, int chatId, long code, int ctype, Object msg) throws Exception {
        JSONObject content = new JSONObject().put("ctype", ctype).put(msg instanceof String ? "msg" : "message", msg);
        // The time and the code are both the given code.
        return new JSONObject().put("mtype", 1).put("from", from).put("to", to).put("chatid", chatId)
                .put("time", code).put("code", code).put("content", content).toString().getBytes("UTF-8");
    }

    /** the peer's read receipt (SpecificJsonUtils.generateCheckJson) */
    private void receipt(String from, int chatId, long code) throws Exception {
        // A receipt is mtype 3, naming the message read by its code as ccode.
        JSONObject json = new JSONObject().put("mtype", 3).put("from", from).put("to", USER).put("chatid", chatId).put("ccode", code);
        peer.publish(USER, json.toString().getBytes("UTF-8"), 1, false);
    }

    /** the picture the peer received: content type 2, the address of the same bytes in the file store */
    private void awaitPictureSent(byte[] png) throws Exception {
        JSONObject sent = awaitReceived(1);
        assertEquals(2, sent.getJSONObject("content").getInt("ctype"));
        try (InputStream in = new URL(sent.getJSONObject("content").getString("msg")).openStream()) {
            // The sent address must serve exactly the given bytes.
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    /** the first message of that mtype the peer received, taken off the list */
    private JSONObject awaitReceived(int mtype) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject json : received) {
                if (json.optInt("mtype") == mtype) {
                    found[0] = json;
                    // Removed, so the next call for the same mtype finds a later message. The
                    // copy-on-write list allows removing while iterating.
                    received.remove(json);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void inBackground(boolean background) {
        // This is the process list ActivityManager reports: background or foreground importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(App.get().getPackageName(), 0, null);
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private static int details(int chatId) {
        return DataSupport.where("chatId=?", String.valueOf(chatId)).find(ChatDetail.class).size();
    }

    /** the list's row at that position (0 is the pull-to-refresh header), as its adapter makes it */
    /** the chat's message list, once the service's greeting in its history shows */
    private static ListView history(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.xlv_chat_detail);
        waitFor(() -> "您好，这里是大牛家客服".equals(rowText(list, 1, R.id.tv_chatting_content_left)));
        return list;
    }

    private static View row(ListView list, int position) {
        // A new view on each call, so a row taken earlier does not update; the tests call this
        // again instead.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        // Null while the row does not exist yet, so waitFor conditions can be polled early.
        if (list.getAdapter().getCount() <= position) {
            return null;
        }
        View view = row(list, position).findViewById(id);
        return view == null ? null : ((android.widget.TextView) view).getText().toString();
    }
}
