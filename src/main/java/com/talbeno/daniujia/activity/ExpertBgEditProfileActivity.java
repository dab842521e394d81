/*
 * Lets the user edit a profile text of 10 to 300 characters and posts it to the server, closing
 * the screen when the post answers. The current profile arrives as an intent extra and is put into
 * the field with the cursor at its end. A TextWatcher then keeps a counter of characters left and
 * trims input that goes past the maximum. Saving checks the minimum length and then sends the user
 * id and the text.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 用户后台>修改个人简介
 */
@ContentView(R.layout.activity_expert_bg_edit_profile)
public class ExpertBgEditProfileActivity extends AbsBaseActivity {

    /**
     * Both limits are compared with the length of the String or Editable, so they count chars.
     */
    private static final int MAX_WORDS_NUM = 300;
    private static final int MIN_WORDS_NUM = 10;

    @ViewInject(R.id.content)
    private EditText mContentEt;

    @ViewInject(R.id.left_words)
    private TextView mLeftWordsNumTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();

        // The counter starts at the full allowance and changes only when the watcher sees an edit.
        mLeftWordsNumTv.setText("300");

        String profile = getIntent().
                getStringExtra("com.talbeno.daniujia.extra.PROFILE");
        WUtil.setTextEndCursor(mContentEt, profile);

        // The watcher is attached after the prefill, so putting the profile into the field does
        // not run it.
        mContentEt.addTextChangedListener(mTextWatcher);
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.title)).setText(R.string.edit_profile);
        ((TextView)findViewById(R.id.title_right_tv)).setText(R.string.save);
    }

    @OnClick({R.id.back, R.id.title_right_tv})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.title_right_tv:
                String content = mContentEt.getText().toString();
                // A 9-char text is refused with a toast that names 10. An empty text also fails
                // here, since 0 < 10.
                if (content.length() < MIN_WORDS_NUM) {
                    Toast.makeText(activity, SysUtil.getString(R.string.lower_than_words_limit, MIN_WORDS_NUM), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    WUtil.setWarnText(mContentEt, R.string.input_profile);
                    return;
                }
                String url = new StringBuilder()
                        .append(Config.WEB_API_SERVER)
                        .append("/user/expert/profile/update").toString();
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                builder.add("profile", content);
                OkHttpClientManager.getInstance(activity).
                        postWithToken(url,
                                new OkHttpClientManager.ResultCallback<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        // The screen closes only when the post answers through
                                        // onResponse.
                                        finish();
                                    }
                                }, builder);
                break;
            default:
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, 301 chars give left = -1, so a toast shows and the char just before the
            // cursor is removed. That deletion fires the watcher again with 300 chars, and the
            // counter is set to 0.
            int left = MAX_WORDS_NUM - s.length();
            if (left < 0) {
                Toast.makeText(activity, R.string.beyond_words_limit, Toast.LENGTH_SHORT).show();
                int index = mContentEt.getSelectionStart();
                s.delete(index - 1, index);
            } else {
                mLeftWordsNumTv.setText(left + "");
            }
        }
    };
}
