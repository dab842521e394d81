/*
 * Shows one consultant's detail page, with a profile tab and a Q&A tab, a favourite toggle and
 * buttons that open the purchase screens for each service type. onCreate reads the consultant id
 * from the intent and starts the detail request in initData. It then builds the two fragments and
 * stacks them in one container. When the detail arrives, the response fills the header, the
 * favourite icon, the profile fragment and the service buttons. The footer pull-to-load is
 * forwarded to the Q&A fragment, and onLoadComplete ends it. The activity is registered with
 * MsgHelper from onCreate until onDestroy, so that message 304 can close it.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.resp.ConsultantDetailVo;
import com.talbeno.daniujia.fragments.ConsultantQAFragment;
import com.talbeno.daniujia.fragments.ProfileFragment;
import com.talbeno.daniujia.listeners.LoadCompleteListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.ui.views.PullToRefreshView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ShareSDKUtil;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * Detail page for one consultant, identified by the int extra
 * "com.talbeno.daniujia.extra.CONSULT_ID". Shows the profile and Q&A tabs, toggles favourite, and
 * opens the purchase screens for each offered service type.
 */
@ContentView(R.layout.activity_consultant_detail)
public class ConsultantDetailActivity extends AbsBaseActivity implements LoadCompleteListener {

    @ViewInject(R.id.layout_title)
    private View titleView;
    /**
     * Built in onCreate around titleView; it owns the share button, the favourite ("more") button
     * and the title text.
     */
    private TitleModule titleModule;
    @ViewInject(R.id.image)
    private ImageView mImageIv;
    @ViewInject(R.id.name)
    private TextView mNameTv;
    @ViewInject(R.id.indicator_profile)
    private ImageView mIndicatorProfileIv;
    @ViewInject(R.id.indicator_q_a)
    private ImageView mIndicatorQAIv;
    @ViewInject(R.id.city)
    private TextView mCityTv;
    @ViewInject(R.id.area)
    private TextView mAreaTv;
    @ViewInject(R.id.job)
    private TextView mJobTv;
    @ViewInject(R.id.cmp)
    private TextView mCmpTv;
    @ViewInject(R.id.serve_count)
    private TextView mServeCntTv;
    @ViewInject(R.id.serve_time)
    private TextView mServeTimeTv;
    @ViewInject(R.id.indicator_layout)
    private LinearLayout mIndicatorLayout;
    @ViewInject(R.id.profile)
    private TextView mProfileTv;
    @ViewInject(R.id.sv_consult_detail)
    private ScrollView scrollView;
    @ViewInject(R.id.q_a)
    private TextView mQATv;
    @ViewInject(R.id.tv_text_service)
    private TextView tvTextService;
    @ViewInject(R.id.tv_call_service)
    private TextView tvCallService;
    @ViewInject(R.id.tv_offline_service)
    private TextView tvOffLineService;
    @ViewInject(R.id.view_service_type)
    private View viewService;
    @ViewInject(R.id.tv_consult_no_service)
    private TextView tvNoService;
    @ViewInject(R.id.prv_consult_detail)
    private PullToRefreshView prvConsultDetail;

    private ProfileFragment mProfileFragment;
    private ConsultantQAFragment mQAFragment;

    /**
     * Null until the detail response arrives. The favourite, share and service-button handlers all
     * read it.
     */
    private ConsultantDetailVo mConsultant;
    /**
     * Taken from the intent extra in initData, or -1 when the extra is missing. It is used in the
     * detail URL, the Q&A fragment and the favourite form.
     */
    private int mConsultId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        // The right title button shares the page and the "more" button toggles favourite. Both
        // read mConsultant, which stays null until the detail request in initData returns, and
        // do nothing until then.
        titleModule = new TitleModule(activity, titleView, true, R.drawable.img_share_dark);
        titleModule.showMore(R.drawable.img_favor_dark);
        titleModule.setTitleCallback(new TitleModule.TitleCallback() {
            @Override
            public void onRight() {
                // 分享
                if (mConsultant == null) {
                    return;
                }
                ShareSDKUtil.share(mConsultant.name + "个人主页",
                        mConsultant.profile,
                        mConsultant.adimgurl,
                        String.format("https://expert-portal.example/mobile/expert/home/%s", mConsultant.id));
            }

            @Override
            public void onMore() {
                doTitleMore();
            }
        });

        // Pull-down refresh is off. Pull-up loading is on, and the Q&A tab handlers turn it off
        // for the profile tab and on again for the Q&A tab.
        prvConsultDetail.setPullToRefreshEnable(false);
        prvConsultDetail.setPullToLoadEnable(true);
        prvConsultDetail.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh() {
                // Loading more only applies to the Q&A list. The fragment is created after this
                // listener is set, so the guard covers a footer refresh that starts before then.
                if (mQAFragment != null) {
                    mQAFragment.loadMore();
                }
            }
        });

        // This only starts the detail request. The fragments below are built right after it, and
        // the response callback later calls into both of them.
        initData();

        mProfileFragment = new ProfileFragment();
        mQAFragment = ConsultantQAFragment.newInstance(mConsultId);
        // The Q&A fragment only gets the name here if the detail is already present. Otherwise the
        // response callback sets it, and only when hasques is 1.
        if (mConsultant != null) {
            mQAFragment.setConsultName(mConsultant.name);
        }

        // The profile tab is shown first, and both fragments are added to the container by this
        // call.
        handleFragment(mProfileFragment, mQAFragment);
        // Registering makes MsgHelper dispatch to the @OnMsg-annotated field below. onDestroy
        // unregisters it.
        MsgHelper.getInstance().registMsg(this);
    }

    /**
     * When message 304 is dispatched to this activity, the activity closes itself. The handler
     * returns false.
     */
    @OnMsg(msg = 304)
    OnMsgCallback onMsgCallback = new OnMsgCallback() {
        @Override
        public boolean handleMsg(Message msg) {
            ConsultantDetailActivity.this.finish();
            return false;
        }
    };

    /**
     * Toggles the favourite state. It does nothing unless checkLogin reports the user is logged
     * in and the detail has come. The endpoint is picked from favorited: 0 means add and 1 means
     * delete. Any other value posts to the bare server URL.
     */
    private void doTitleMore() {
        if (UIHelper.checkLogin(activity, true) && mConsultant != null) {
            String url = Config.WEB_API_SERVER;
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
            builder.add("consultant_id", String.valueOf(mConsultId));
            if (mConsultant.favorited == 0) { //收藏
                url += "/user/consultuser/favorite/add";
            } else if (mConsultant.favorited == 1) { //取消收藏
                url += "/user/consultuser/favorite/del";
            }

            // The form carries the user id and the consultant id. The URL is the add or delete
            // endpoint chosen above.
            OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onResponse(String result) {
                    // The new state is derived by flipping the local favorited value, not from the
                    // response body, which is ignored. For example, 0 becomes 1 and the icon turns
                    // to img_favor_p. A value other than 0 or 1 changes nothing.
                    if (mConsultant.favorited == 0) {
                        mConsultant.favorited = 1;
                        titleModule.setMoreImage(R.drawable.img_favor_p);
                        Toast.makeText(activity, R.string.have_favored, Toast.LENGTH_SHORT).show();
                    } else if (mConsultant.favorited == 1) {
                        mConsultant.favorited = 0;
                        titleModule.setMoreImage(R.drawable.img_favor_dark);
                        Toast.makeText(activity, R.string.have_deleted_favor, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Request request, Exception e) {
                    // Both failure paths keep favorited and the icon as they were, and show the
                    // same "failed" toast.
                    super.onError(request, e);
                    Toast.makeText(activity, R.string.favor_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail(String errorMsg) {
                    super.onFail(errorMsg);
                    Toast.makeText(activity, R.string.favor_failed, Toast.LENGTH_SHORT).show();
                }
            }, builder);
        }
    }

    private void initData() {
        mConsultId = getIntent().getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", -1);

        // The template has two slots, one for the consultant id and one for the user id.
        String url = Config.WEB_API_SERVER + "/consultuser/home/%s/%s";

        // Logged in, with consultant 42 and user 7, the URL becomes ".../consultuser/home/42/7".
        if (UserModule.Instance.isLogin()) {
            url = String.format(url, mConsultId, UserModule.Instance.getUserInfo().getUserId());
        } else {
            // Logged out, replaceFirst fills the first slot, giving ".../home/42/%s". Then replace
            // removes "/%s", leaving ".../home/42". The "%s" pattern has no regex metacharacters,
            // so replaceFirst matches it literally.
            url = url.replaceFirst("%s", String.valueOf(mConsultId)).replace("/%s", "");
        }

        OkHttpClientManager.getInstance(activity).get(
                url,
                new OkHttpClientManager.ResultCallback<ConsultantDetailVo>() {
                    @Override
                    public void onResponse(ConsultantDetailVo result) {
                        mConsultant = result;
                        // For a value other than 0 or 1, the icon set by showMore in onCreate
                        // stays.
                        if (mConsultant.favorited == 0) {
                            titleModule.setMoreImage(R.drawable.img_favor_dark);
                        } else if (mConsultant.favorited == 1) {
                            titleModule.setMoreImage(R.drawable.img_favor_p);
                        }
                        DisplayUtil.display(mImageIv, mConsultant.adimgurl);
                        mNameTv.setText(mConsultant.name);
                        titleModule.setTitle(mConsultant.name);
                        // When the city equals the province, the two labels show city and area.
                        // Otherwise they show province and city. For example, province "A" and
                        // city "A" with area "B" shows "A" and "B". Province "A" with city "C"
                        // shows "A" and "C".
                        if (TextUtils.equals(mConsultant.city, mConsultant.province)) {
                            mCityTv.setText(mConsultant.city);
                            mAreaTv.setText(mConsultant.area);
                        } else {
                            mCityTv.setText(mConsultant.province);
                            mAreaTv.setText(mConsultant.city);
                        }
                        mJobTv.setText(mConsultant.position);
                        mCmpTv.setText(mConsultant.company);
                        mServeCntTv.setText(App.get().getString(R.string.count, mConsultant.servicecnt));
                        mServeTimeTv.setText(DateUtil.formatServiceTime2(mConsultant.mobiletime));
                        // Relies on mProfileFragment having been created in onCreate before this
                        // response runs.
                        mProfileFragment.initData(mConsultant);
                        // The Q&A tab indicator is made visible only when hasques is 1. Otherwise
                        // its visibility is left untouched.
                        if (mConsultant.hasques == 1) {
                            mIndicatorLayout.setVisibility(View.VISIBLE);

                            if (mQAFragment != null) {
                                mQAFragment.setConsultName(result.name);
                            }
                        }

                        // Runs last, after mConsultant is set, because checkService reads
                        // serviceproducts from it.
                        checkService();

                    }
                });
    }

    private void checkService() {
        // A null or empty product list shows the "no service" text and leaves every service button
        // as it was.
        if (mConsultant.serviceproducts == null || mConsultant.serviceproducts.size() == 0) {
            tvNoService.setVisibility(View.VISIBLE);
            return;
        }
        tvNoService.setVisibility(View.GONE);
        // Each product reveals the button for its type: 1 is text, 2 is call and 3 is offline.
        // Other types are ignored, and duplicates just set VISIBLE again. Buttons are never hidden
        // here.
        for (ConsultantDetailVo.ServiceProductInfoItem item : mConsultant.serviceproducts) {
            if (item.servicetype == 1) {
                tvTextService.setVisibility(View.VISIBLE);
            } else if (item.servicetype == 2) {
                tvCallService.setVisibility(View.VISIBLE);
            } else if (item.servicetype == 3) {
                tvOffLineService.setVisibility(View.VISIBLE);
            }
        }
    }

    @OnClick({R.id.back, R.id.tv_text_service, R.id.tv_call_service, R.id.tv_offline_service,
            R.id.profile_layout, R.id.q_a_layout})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            // The two tab cases mirror each other. The chosen tab gets the blue text and the
            // underline, and the other tab is reset. The fragments are swapped, and pull-to-load
            // is toggled.
            case R.id.profile_layout:
                mProfileTv.setTextColor(SysUtil.getColor(R.color.blue_text));
                mIndicatorProfileIv.setBackgroundResource(R.drawable.h_blue_line);
                mQATv.setTextColor(SysUtil.getColor(R.color.first_text_color));
                mIndicatorQAIv.setBackgroundResource(0);
                handleFragment(mProfileFragment, mQAFragment);
                prvConsultDetail.setPullToLoadEnable(false);
                break;

            case R.id.q_a_layout:
                mQATv.setTextColor(SysUtil.getColor(R.color.blue_text));
                mIndicatorQAIv.setBackgroundResource(R.drawable.h_blue_line);
                mProfileTv.setTextColor(SysUtil.getColor(R.color.first_text_color));
                mIndicatorProfileIv.setBackgroundResource(0);
                handleFragment(mQAFragment, mProfileFragment);
                prvConsultDetail.setPullToLoadEnable(true);
                // The page scrolls back to the top so that the Q&A list starts from its first
                // item.
                scrollView.smoothScrollTo(0, 0);
                break;
            // The three service cases pass getServiceId with the same type codes that checkService
            // uses to show the buttons. checkService, which makes these buttons visible, runs only
            // once mConsultant is set.
            case R.id.tv_text_service: // 图文
                Intent graphicI = new Intent(this, BuyGraphicConsultActivity.class);
                graphicI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mConsultant.getServiceId(1));
                startActivity(graphicI);
                break;
            case R.id.tv_call_service: // 网络
                Intent phoneI = new Intent(this, BuyNetConsultActivity.class);
                phoneI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mConsultant.getServiceId(2));
                startActivity(phoneI);
                break;
            case R.id.tv_offline_service: // 线下
                Intent offlineI = new Intent(this, BuyOfflineConsultActivity.class);
                offlineI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mConsultant.getServiceId(3));
                startActivity(offlineI);
                break;
        }
    }

    /**
     * Each fragment not yet attached is added to frag_container in its own committed transaction.
     * A final transaction then shows one and hides the other. The adds must come first, because
     * show and hide only act on added fragments. After the first call both fragments are added, so
     * later calls only swap visibility.
     */
    private void handleFragment(Fragment showFrag, Fragment hideFrag) {
        FragmentTransaction transaction = null;
        if (!showFrag.isAdded()) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frag_container, showFrag);
            transaction.commit();
        }
        if (!hideFrag.isAdded()) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frag_container, hideFrag);
            transaction.commit();
        }

        transaction = getSupportFragmentManager().beginTransaction();
        transaction.show(showFrag);
        transaction.hide(hideFrag);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerMsg call in onCreate, so that message 304 no longer reaches a
        // destroyed activity.
        MsgHelper.getInstance().unRegistMsg(this);
    }

    @Override
    public void onLoadComplete() {
        // Ends the footer loading spinner that onFooterRefresh started. The guard covers a call
        // that comes before view injection.
        if (prvConsultDetail != null) {
            prvConsultDetail.onFooterRefreshComplete();
        }
    }
}
