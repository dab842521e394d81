/*
 * Shows one finished order, including the asker's rating and comment. On create it reads the order
 * id from the Intent, requests that order's detail for the current user with a token-authenticated
 * GET, and fills every view inside the response callback. The layout and the @ViewInject fields
 * are set by ViewUtils.inject before the request starts, since the callback writes to those
 * fields. The only action on this screen is the back button.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.OrderDetailVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 已完成订单详情
 */
@ContentView(R.layout.activity_order_finished)
public class OrderFinishedActivity extends AbsBaseActivity {

    @ViewInject(R.id.consult_type)
    private TextView mConsultTypeTv;
    @ViewInject(R.id.phone_time_len)
    private TextView mPhoneTimeLenTv;
    @ViewInject(R.id.avatar)
    private RoundedImageView mAvatarIv;
    @ViewInject(R.id.name)
    private TextView mNameTv;
    @ViewInject(R.id.catname)
    private TextView mCatnameTv;
    @ViewInject(R.id.subcatname)
    private TextView mSubcatnameTv;
    @ViewInject(R.id.unit_price)
    private TextView mUnitPriceTv;
    @ViewInject(R.id.sum)
    private TextView mServiceCntTv;
    @ViewInject(R.id.total_price)
    private TextView mTotalPriceTv;
    @ViewInject(R.id.question_desc)
    private TextView mQuesDescTv;
    @ViewInject(R.id.order_no)
    private TextView mOrderNOTv;
    @ViewInject(R.id.order_date)
    private TextView mOrderDateTv;
    @ViewInject(R.id.c_avatar)
    private ImageView mCommentAvatarIv;
    @ViewInject(R.id.c_name)
    private TextView mCommentNameTv;
    @ViewInject(R.id.ratingbar)
    private RatingBar mRatingBar;
    @ViewInject(R.id.comment)
    private TextView mCommentTv;

    /**
     * Set once the detail request answers; only the response callback reads it.
     */
    private OrderDetailVo mOrderDetailVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();
        initData();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.order_detail);
    }

    private void initData() {
        // Read as a long and narrowed to int; if the key is missing or was put as an int, the
        // default -1 is used and goes into the URL unchanged.
        int orderId = (int) getIntent().getLongExtra("com.talbeno.daniujia.extra.ORDER_ID", -1);

        // The path ends in user id then order id, e.g. user 7 and order 15 give
        // ".../user/myorder/detail/7/15".
        String url = Config.WEB_API_SERVER + "/user/myorder/detail/" + UserModule.Instance.getUserInfo().getUserId() + "/" + orderId;
        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<OrderDetailVo>() {
            @Override
            public void onResponse(OrderDetailVo result) {
                mOrderDetailVo = result;
                mConsultTypeTv.setText(mOrderDetailVo.getServiceType());
                // Only service type 2 shows the phone time line, filled from servicetime; every
                // other type hides it.
                if (mOrderDetailVo.servicetype == 2) {
                    mPhoneTimeLenTv.setVisibility(View.VISIBLE);
                    mPhoneTimeLenTv.setText(SysUtil.getString(R.string.have_phone_time_len, mOrderDetailVo.servicetime));
                } else {
                    mPhoneTimeLenTv.setVisibility(View.GONE);
                }
                // The avatar is loaded from the response's imgurl and resized to 35dp on each
                // side, converted to pixels by ScreenUtils.
                DisplayUtil.display(result.imgurl)
                        .resize(ScreenUtils.dip2px(35), ScreenUtils.dip2px(35))
                        .into(mAvatarIv);

                mNameTv.setText(mOrderDetailVo.name);
                mCatnameTv.setText(mOrderDetailVo.catname);
                mSubcatnameTv.setText(mOrderDetailVo.subcatname);

                // Unit price and count text come from helper methods on the response object rather
                // than from raw fields.
                mUnitPriceTv.setText(mOrderDetailVo.getUnitPriceStr());
                mServiceCntTv.setText(mOrderDetailVo.getCountStr());
                // The total is the float price formatted by WUtil with a yen sign in front.
                mTotalPriceTv.setText("￥" + WUtil.getFloatStr(mOrderDetailVo.totalprice));
                mQuesDescTv.setText(mOrderDetailVo.servcontent);
                mOrderNOTv.setText(mOrderDetailVo.orderno);
                mOrderDateTv.setText(DateUtil.formatOrderDate(mOrderDetailVo.createtime));

                // The comment block shows the asker's avatar and name with their rating and text.
                DisplayUtil.display(mCommentAvatarIv, mOrderDetailVo.askerimgurl);
                mCommentNameTv.setText(mOrderDetailVo.askername);
                // The score is halved before it becomes the star rating, e.g. a score of 8 gives
                // 4.0 stars and 7 gives 3.5.
                mRatingBar.setRating(mOrderDetailVo.score / 2.0f);
                mCommentTv.setText(mOrderDetailVo.assessment);
            }
        });
    }

    /**
     * Only the back button is bound here, and it just finishes the screen.
     */
    @OnClick({R.id.back})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
