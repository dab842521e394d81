/*
 * Shows the signed-in user's work entries in a list, where each can be opened for editing,
 * deleted, or joined by a new one through the footer button. initData fetches the careers for the
 * user id from the server, then stores the response in mExpVo and sets a new adapter. Only
 * onResume calls initData; since onResume also runs after onCreate, the first open fetches once
 * and every later return to the screen fetches again. A long press posts a delete whose id is read
 * from mExpVo by position, then fetches the list again.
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
import com.talbeno.daniujia.domain.resp.ExpertExpVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.ExpertExpListAdapter;
import com.talbeno.daniujia.ui.views.DeletePopView;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 用户后台->修改工作经历
 */
@ContentView(R.layout.activity_expert_bg_edit_exp)
public class ExpertBgEditExpActivity extends AbsBaseActivity {

    @ViewInject(R.id.list)
    private ListView mListView;

    private ExpertExpListAdapter mAdapter;

    /**
     * Holds the last fetched response. Taps and deletes both read careers from it by position, so
     * it must hold the list that is currently shown.
     */
    private ExpertExpVo mExpVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();
        initFootView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.title)).setText(R.string.work_detail);
    }

    private void initFootView() {
        View footerView = SysUtil.inflate(R.layout.view_add_expert_exp);
        // The footer is added only in onCreate; initData runs on every resume, so adding it there
        // would repeat the row. It is no selectable item: only its add button answers a tap.
        mListView.addFooterView(footerView, null, false);
        footerView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ExpertBgAddExpActivity.class);
                startActivity(i);
            }
        });
    }

    private void initData() {
        String url = new StringBuilder()
                .append(Config.WEB_API_SERVER)
                .append("/user/careerinfos/")
                .append(UserModule.Instance.getUserInfo().getUserId()).toString();
        OkHttpClientManager
                .getInstance(activity)
                .getWithToken(url,
                        new OkHttpClientManager.ResultCallback<ExpertExpVo>() {
                    @Override
                    public void onResponse(ExpertExpVo result) {
                        mExpVo = result;
                        // A new adapter replaces the old one on each response, so the whole list
                        // is redrawn.
                        mAdapter = new ExpertExpListAdapter(mExpVo.careers);
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    @OnItemClick(R.id.list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, ExpertBgAddExpActivity.class);
        // The career entry is passed under the same extra key the education screen uses. The
        // position maps straight onto careers because the only footer sits after every data row.
        i.putExtra("com.talbeno.daniujia.extra.EXPERT_EXPERIENCES", mExpVo.careers.get(position));
        startActivity(i);
    }

    @OnItemLongClick(R.id.list)
    private boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        DeletePopView popview = new DeletePopView(this, view);
        popview.show();
        popview.setClickListener(new DeletePopView.ClickListener() {
            @Override
            public void onClick() {
                String url = new StringBuilder()
                        .append(Config.WEB_API_SERVER)
                        .append("/user/expert/careerinfo/del").toString();
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                // The id is taken from the entry at the pressed position when delete is confirmed.
                // For example, pressing row 2 sends the id of careers.get(2).
                builder.add("career_id", String.valueOf(mExpVo.careers.get(position).id));
                OkHttpClientManager
                        .getInstance(activity)
                        .postWithToken(url,
                                new OkHttpClientManager.ResultCallback<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        // The list is fetched again after the delete call answers,
                                        // so it matches the server.
                                        initData();
                                    }
                                }, builder);
            }
        });
        // Returning true consumes the long press, which stops a row click from firing as well.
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
