// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out the QQ, SinaWeibo and Wechat platforms.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    static {
        platforms.put(SinaWeibo.NAME, new SinaWeibo());
        platforms.put(QQ.NAME, new QQ());
        platforms.put(Wechat.NAME, new Wechat());
    }

    /**
     * Does nothing here, while ShareSDK's initSDK sets the SDK up for the app.
     */
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return platforms.get(name);
    }
}
