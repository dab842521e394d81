/*
 * Opens the ShareSDK one-key share dialog for a link, with a title, a shortened description, the
 * link and an optional image.
 */
package com.talbeno.daniujia.utils;

import com.talbeno.daniujia.base.App;

import sharesdk.onekeyshare.OnekeyShare;
import sharesdk.onekeyshare.OnekeyShareTheme;

public class ShareSDKUtil {
    public static void share(String title, String description, String imageUrl, String linkUrl){
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(false);
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(linkUrl);
        oks.setSiteUrl(linkUrl);
        oks.setComment("分享");
        oks.setSite("大牛家");
        oks.setUrl(linkUrl);
        // The share text is the shortened description followed by "链接" and the link.
        oks.setText(getFirst20Words(description) + "链接" + linkUrl);

        // Adds Qiniu's imageView2 parameters to ask for a version of the image at most 240 pixels
        // wide. With no image URL, no image is shared.
        if (imageUrl != null)
            oks.setImageUrl(imageUrl + "?imageView2/2/w/240");

        // 不使用QQ客户端分享授权
        oks.setShareFromQQAuthSupport(false);

        // 启动分享GUI
        oks.show(App.get().getApplicationContext());
    }

    private static String getFirst20Words(String str){
        // For example, a 25-character description becomes its first 20 characters plus "...". A
        // null description throws NullPointerException here.
        if (str.length() > 20) {
            return str.substring(0, 20) + "...";
        }else {
            return str;
        }
    }
}
