/*
 * Shows the signed-in user's education entries in a list and lets each be opened, added or
 * deleted. initData fetches the entries for the user id from the server, and each response
 * replaces both mEduVo and the adapter. Both onCreate and onResume call initData, so the list is
 * fetched again whenever the screen returns to the front, for instance after the add or edit
 * screen closes. A row tap opens ExpertBgAddEduActivity with the tapped entry as an extra, and the
 * footer button opens it with none. A long press posts a delete and then fetches the list again.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ExpertEduVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.ExpertEduListAdapter;
import com.talbeno.daniujia.ui.views.DeletePopView;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 用户后台->修改教育经历
 */
@ContentView(R.layout.activity_expert_bg_edit_edu)
public class ExpertBgEditEduActivity extends AbsBaseActivity {

    @ViewInject(R.id.list)
    private ListView mListView;

    private ExpertEduListAdapter mAdapter;

    /**
     * Holds the last fetched response, and item taps read entries from it by position. It stays
     * null until the first fetch answers.
     */
    private ExpertEduVo mEduVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();
        initFootView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.title)).setText(R.string.edit_edu_experience);
    }

    private void initFootView() {
        View footerView = SysUtil.inflate(R.layout.view_add_expert_edu);
        // The footer is added once, in onCreate. Passing false makes it unselectable, so item
        // clicks come only from data rows and positions line up with mEduVo.educations.
        mListView.addFooterView(footerView, null, false);
        footerView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ExpertBgAddEduActivity.class));
            }
        });
    }

    private void initData() {
        String url = new StringBuilder()
                .append(Config.WEB_API_SERVER)
                .append("/user/educations/")
                .append(UserModule.Instance.getUserInfo().getUserId()).toString();
        OkHttpClientManager
                .getInstance(activity)
                .getWithToken(url,
                        new OkHttpClientManager.ResultCallback<ExpertEduVo>() {
                    @Override
                    public void onResponse(ExpertEduVo result) {
                        mEduVo = result;
                        // Every response builds a fresh adapter, so the whole list is rebuilt
                        // rather than updated in place.
                        mAdapter = new ExpertEduListAdapter(mEduVo.educations);
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    @OnItemClick(R.id.list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, ExpertBgAddEduActivity.class);
        // The position counts from the first row; the footer is not selectable, so a tap on it
        // never comes here (its add button has its own listener).
        i.putExtra("com.talbeno.daniujia.extra.EXPERT_EXPERIENCES", mEduVo.educations.get(position));
        startActivity(i);
    }

    @OnItemLongClick(R.id.list)
    private boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
        // The pop-up is anchored on the pressed row, and only its confirm callback sends the
        // delete; dismissing it sends nothing.
        DeletePopView popview = new DeletePopView(this, view);
        popview.show();
        popview.setClickListener(new DeletePopView.ClickListener() {
            @Override
            public void onClick() {
                String url = new StringBuilder()
                        .append(Config.WEB_API_SERVER)
                        .append("/user/expert/education/del").toString();
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                // The education id sent is the row id the ListView passes in, which comes from the
                // adapter's getItemId rather than being read from mEduVo.
                builder.add("education_id", String.valueOf(id));
                OkHttpClientManager
                        .getInstance(activity)
                        .postWithToken(url,
                                new OkHttpClientManager.ResultCallback<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                       // Fetching again makes the list show the server's entries
                                       // as they stand after the delete call.
                                       initData();
                                    }
                                }, builder);
            }
        });
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    @OnClick({R.id.back})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
}
