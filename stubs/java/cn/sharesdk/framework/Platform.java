// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: sign-in answers with the account a test or run has set, else cancels.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;

    private final PlatformDb db = new PlatformDb();

    private PlatformActionListener listener;

    // Account set with setAccount: {userId, userIcon, unionId}; null when nobody has signed in.
    private String[] account;

    public abstract String getName();

    /**
     * Test/run hook: the account the next showUser reports (userId, icon URL; unionId is the
     * "unionid" Wechat returns). A null userId clears it, so sign-in is cancelled again.
     */
    public static void setAccount(String name, String userId, String userIcon, String unionId) {
        ShareSDK.getPlatform(name).account = userId == null ? null : new String[]{userId, userIcon, unionId};
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
    }

    public PlatformDb getDb() {
        return db;
    }

    // As in ShareSDK, the answer comes on a background thread.
    public void showUser(String account) {
        // The argument is ignored here; ShareSDK looks up that user, or the signed-in one for
        // null.
        final PlatformActionListener l = listener;
        final String[] signedIn = this.account;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (signedIn == null) {
                    l.onCancel(Platform.this, ACTION_USER_INFOR);
                    return;
                }
                db.userId = signedIn[0];
                db.userIcon = signedIn[1];
                HashMap<String, Object> res = new HashMap<String, Object>();
                if (signedIn[2] != null) {
                    res.put("unionid", signedIn[2]);
                }
                l.onComplete(Platform.this, ACTION_USER_INFOR, res);
            }
        }, "ShareSDK-" + getName()).start();
    }
}
