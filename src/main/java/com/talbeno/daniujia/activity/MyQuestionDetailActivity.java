/*
 * Shows the detail of one question the current user asked, with the answers it received. On create
 * it reads the question id and status from the launching Intent, builds a GET URL from the user id
 * and question id, and fills every view inside the response callback. The status from the Intent,
 * not from the response, picks the status icon and text and whether the close button is shown. The
 * response is kept in a field that the click handlers read later: tapping an answer opens that
 * consultant's detail, sharing uses the question text and id, and closing posts the id and then
 * finishes the screen.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.MyQuestionDetailVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.MyAnswerListAdapter;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.ShareSDKUtil;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 我的提问详情
 */
@ContentView(R.layout.activity_my_question_detail)
public class MyQuestionDetailActivity extends AbsBaseActivity {

    @ViewInject(R.id.status_icon)
    private ImageView mStatusIcon;
    @ViewInject(R.id.status)
    private TextView mStatusTv;
    @ViewInject(R.id.closed)
    private TextView mStatusClosedTv;
    @ViewInject(R.id.close_layout)
    private View mCloseBtnLayout;
    @ViewInject(R.id.catname)
    private TextView mCatnameTv;
    @ViewInject(R.id.subcatname)
    private TextView mSubcatnameTv;
    @ViewInject(R.id.time)
    private TextView mTimeTv;
    @ViewInject(R.id.question)
    private TextView mQuestionTv;
    @ViewInject(R.id.industry_belong)
    private TextView mIndustryBelongTv;
    @ViewInject(R.id.cmp_scale)
    private TextView mCmpScaleTv;
    @ViewInject(R.id.answer_tag)
    private View mAnswerTagView;
    @ViewInject(R.id.list)
    private ListView mAnswerListView;
    @ViewInject(R.id.sort_layout)
    private LinearLayout mSortLayout;

    private MyAnswerListAdapter mAnswerListAdapter;
    /**
     * Null until the detail request answers; the share and close handlers both read it.
     */
    private MyQuestionDetailVo mMyQuestionDetailVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout named by @ContentView and fills the @ViewInject fields and handlers, so
        // it must run before initTitle's findViewById and before any callback touches the injected
        // views.
        ViewUtils.inject(this);
        initTitle();
        initData();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.question_details);
        ImageView shareIv = (ImageView) findViewById(R.id.title_right_icon);
        shareIv.setImageResource(R.drawable.selector_share_dark);
    }

    private void initData() {
        // Read as a long and narrowed to int, so the caller must put a long under this key; if the
        // key is missing or holds an int, getLongExtra returns the default -1.
        final int questionId = (int) getIntent().getLongExtra("com.talbeno.daniujia.extra.QUESTION_ID", -1);
        // The default -1 matches no case in the switch below, so the status views keep their
        // layout defaults.
        final int questionStatus = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_STATUS", -1);

        // The path ends in user id then question id, e.g. user 7 and question 42 give
        // ".../user/myquestion/detailnew/7/42".
        String url = Config.WEB_API_SERVER + "/user/myquestion/detailnew/" + UserModule.Instance.getUserInfo().getUserId() + "/" + questionId;

        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<MyQuestionDetailVo>() {
            @Override
            public void onResponse(MyQuestionDetailVo result) {
                mMyQuestionDetailVo = result;
                // A new adapter is built from experts on each response; experts must be non-null
                // because its size() is read below.
                mAnswerListAdapter = new MyAnswerListAdapter(MyQuestionDetailActivity.this, mMyQuestionDetailVo.experts);

                // The status comes from the Intent, so it reflects what the previous screen knew,
                // not this response.
                switch (questionStatus) {
                    case 0: // 未解决，可关闭
                        mStatusIcon.setImageResource(R.drawable.unsolve_icon_chk);
                        mStatusTv.setText(R.string.unsolved);
                        mCloseBtnLayout.setVisibility(View.VISIBLE);
                        break;
                    // A closed question keeps the unsolved icon and text and adds the closed label
                    // beside them.
                    case 1: // 已关闭
                        mStatusIcon.setImageResource(R.drawable.unsolve_icon_chk);
                        mStatusTv.setText(R.string.unsolved);
                        mStatusClosedTv.setVisibility(View.VISIBLE);
                        break;
                    case 2: // 已解决
                        mStatusIcon.setImageResource(R.drawable.satisfy_icon_chk);
                        mStatusTv.setText(R.string.satisfied);
                        break;
                }

                // The category row is hidden only when both names are empty; if just one is set,
                // both setText calls still run and the empty one shows blank.
                if (TextUtils.isEmpty(mMyQuestionDetailVo.catname) && TextUtils.isEmpty(mMyQuestionDetailVo.subcatname)) {
                    mSortLayout.setVisibility(View.GONE);
                } else {
                    mCatnameTv.setText(mMyQuestionDetailVo.catname);
                    mSubcatnameTv.setText(mMyQuestionDetailVo.subcatname);
                }
                mTimeTv.setText(DateUtil.getTimeStr(mMyQuestionDetailVo.createtime));
                mQuestionTv.setText(mMyQuestionDetailVo.quesdesc);
                mIndustryBelongTv.setText(SysUtil.getString(R.string.instry_belong, mMyQuestionDetailVo.industryname));
                mCmpScaleTv.setText(SysUtil.getString(R.string.cmp_scale, mMyQuestionDetailVo.scaletitle));
                // The adapter is attached only when there is at least one answer, so with no
                // answers the list stays empty, the answer heading is hidden and onItemClick
                // cannot fire.
                if (mMyQuestionDetailVo.experts.size() > 0) {
                    mAnswerListView.setAdapter(mAnswerListAdapter);
                } else {
                    mAnswerTagView.setVisibility(View.GONE);
                }
            }
        });
    }

    @OnItemClick(R.id.list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(MyQuestionDetailActivity.this, ConsultantDetailActivity.class);
        // 携带“顾问ID”
        i.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", (int) mAnswerListAdapter.getItemId(position));
        startActivity(i);
    }

    @OnClick({R.id.back, R.id .close, R.id.title_right_layout})
    private void onClick(View v) {
        // The three ids are bound by the @OnClick annotation above; any other id falls through the
        // switch and does nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.title_right_layout:
                // Share and close read mMyQuestionDetailVo, which is set only after the detail
                // request returns; a share tapped before then does nothing (close shows only then).
                if (mMyQuestionDetailVo != null)
                    ShareSDKUtil.share("我的提问", mMyQuestionDetailVo.quesdesc, "https://cdn.app.example/logo%28108%29.png", String.format("https://app.example/mobile/question/detail/%s", mMyQuestionDetailVo.id));
                break;
            case R.id.close:
                // Close posts the user id as a string and the question id as form fields with the
                // token; on success the screen finishes, and nothing is shown if the request
                // fails.
                String url = Config.WEB_API_SERVER + "/user/question/close";

                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                builder.add("question_id", String.valueOf(mMyQuestionDetailVo.id));
                OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                    @Override
                    public void onResponse(String result) {
                        MyQuestionDetailActivity.this.finish();
                    }
                }, builder);
                break;
        }
    }
}
