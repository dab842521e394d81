/*
 * Wires up the title bar found inside a given content view, and sends every click on it through
 * one shared listener. The title text and back icon are always looked up. The right icon is looked
 * up only if asked for at construction, and the more icon and right text only when their show
 * methods are called. Back finishes the activity; the right icon, the right text and the more icon
 * forward to the TitleCallback if one is set. All constructors chain down to the six-argument one.
 */
package com.talbeno.daniujia.module;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.managers.UIHelper;

public class TitleModule {
    private Activity activity;
    private View contentView;
    private TextView tvTitle, tvRight;
    private ImageView ivLeft, ivRight, ivMore;
    private TitleCallback titleCallback;

    /**
     * Shortest form: no right icon, no callback and a null title, so the title view keeps the text
     * its layout gives it.
     */
    public TitleModule(Activity act, View contentView) {
        this(act, contentView, false, 0);
    }

    /**
     * 构造函数
     * @param act
     * @param contentView
     * @param isShowRight
     * @param resId
     */
    public TitleModule(Activity act, View contentView, boolean isShowRight,
            int resId) {
        this(act, contentView, isShowRight, resId, null);
    }

    /**
     * 构造函数
     * @param act
     * @param contentView
     * @param isShowRight
     * @param resId
     * @param title
     */
    public TitleModule(Activity act, View contentView, boolean isShowRight,
            int resId, String title) {
        this(act, contentView, isShowRight, resId, title, null);
    }

    /**
     * 构造函数
     * @param act
     * @param contentView
     * @param isShowRight
     * @param resId
     * @param title
     * @param titleCallback
     */
    public TitleModule(Activity act, View contentView, boolean isShowRight,
            int resId, String title, TitleCallback titleCallback) {
        activity = act;
        this.titleCallback = titleCallback;
        this.contentView = contentView;
        // initView must run first, because setTitle writes to tvTitle, which initView looks up.
        initView(isShowRight, resId);
        setTitle(title);
    }

    /**
     * Views are found only inside contentView, so that layout must contain tv_title and
     * iv_title_back. When isShowRight is false the right icon is never looked up and ivRight stays
     * null.
     */
    private void initView(boolean isShowRight, int resId) {
        tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        ivLeft = (ImageView) contentView.findViewById(R.id.iv_title_back);
        ivLeft.setOnClickListener(onClickListener);
        if (isShowRight) {
            ivRight = (ImageView) contentView
                    .findViewById(R.id.iv_title_right);
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setOnClickListener(onClickListener);
            // resId 0 keeps the layout's own background. Any other id replaces the background, not
            // the image source.
            if (resId != 0) {
                ivRight.setBackgroundResource(resId);
            }
        }
    }

    /**
     * Until this is called ivMore is null, which is why setMoreImage checks it before use.
     */
    public void showMore(int resId) {
        ivMore = (ImageView) contentView.findViewById(R.id.iv_title_more);
        ivMore.setVisibility(View.VISIBLE);
        if (resId != 0) {
            ivMore.setBackgroundResource(resId);
        }
        ivMore.setOnClickListener(onClickListener);
    }

    /**
     * 设置右上的图标
     * @param resId
     */
    public void setMoreImage(int resId) {
        // Does nothing before showMore has run, or for resId 0.
        if (ivMore != null && resId != 0) {
            ivMore.setBackgroundResource(resId);
        }
    }

    /**
     * A null or empty text still makes the view visible, with its layout text. A click on it goes
     * to onRight, the same as the right icon.
     */
    public void showRightText(String text) {
        tvRight = (TextView) contentView.findViewById(R.id.tv_title_right);
        tvRight.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(text)) {
            tvRight.setText(text);
        }
        tvRight.setOnClickListener(onClickListener);
    }

    /**
     * A null title leaves the current text in place, while an empty string clears it.
     */
    public void setTitle(String title) {
        if (title != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * titleSize goes to setTextSize in its default sp unit. titleColor is parsed by
     * Color.parseColor, for example "#333333", and a string it cannot parse throws
     * IllegalArgumentException. All three are applied only when title is non-null.
     */
    public void setTitle(String title, float titleSize, String titleColor) {
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setTextSize(titleSize);
            tvTitle.setTextColor(Color.parseColor(titleColor));
        }
    }

    /**
     * The listener reads this field at click time, so a callback set here takes effect for views
     * that were wired earlier.
     */
    public void setTitleCallback(TitleCallback titleCallback) {
        this.titleCallback = titleCallback;
    }

    public interface TitleCallback {
        public void onRight();

        public void onMore();
    }

    /**
     * Dispatches on view id. Back calls finish() and then UIHelper.doBackAnim on the same
     * activity. With a null callback, the right and more clicks are ignored.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_title_back: {
                    activity.finish();
                    UIHelper.doBackAnim(activity);
                }
                    break;
                case R.id.iv_title_right:
                case R.id.tv_title_right: {
                    if (titleCallback != null) {
                        titleCallback.onRight();
                    }
                }
                    break;
                case R.id.iv_title_more: {
                    if (titleCallback != null) {
                        titleCallback.onMore();
                    }
                }
                    break;

            }
        }
    };
}
