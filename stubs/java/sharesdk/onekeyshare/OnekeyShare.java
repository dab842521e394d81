// Stand-in for ShareSDK's sharesdk.onekeyshare.OnekeyShare: show() opens no UI, it keeps what was shared for tests.
package sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;

public class OnekeyShare {

    private static HashMap<String, Object> lastShared;

    private final HashMap<String, Object> params = new HashMap<String, Object>();

    // Test hook: the parameters of the last show(), keyed as ShareSDK names them ("title", "text", "url"...); null if none.
    public static HashMap<String, Object> getLastShared() {
        return lastShared;
    }

    public void setSilent(boolean silent) {
        params.put("silent", silent);
    }

    public void setTheme(OnekeyShareTheme theme) {
        params.put("theme", theme);
    }

    public void setDialogMode() {
        params.put("dialogMode", true);
    }

    public void disableSSOWhenAuthorize() {
        params.put("disableSSO", true);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setShareFromQQAuthSupport(boolean support) {
        params.put("shareFromQQAuthSupport", support);
    }

    public void show(Context context) {
        lastShared = new HashMap<String, Object>(params);
    }
}
