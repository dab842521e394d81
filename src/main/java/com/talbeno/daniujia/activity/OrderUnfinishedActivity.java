/*
 * Shows one order's details loaded from the server and lets the user either rate and comment on it
 * or cancel it. onCreate injects the views, sets the title and rating listener, then initData
 * requests the detail by user id and order id. The response callback stores the result in
 * mOrderDetailVo, fills every text and image view, and picks which bottom section to show from the
 * order status. Both click actions read mOrderDetailVo.id, so they rely on the detail response
 * having arrived first. mScore is written by the rating bar listener and read by the rating
 * submission; orderId is handed back to the caller after a cancel.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.CancelOrderDlg;
import com.talbeno.daniujia.domain.resp.OrderDetailVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

@ContentView(R.layout.activity_order_unfinished)
public class OrderUnfinishedActivity extends AbsBaseActivity {
    @ViewInject(R.id.layout_title)
    private View titleView;
    @ViewInject(R.id.consult_type)
    private TextView mConsultTypeTv;
    @ViewInject(R.id.avatar)
    private RoundedImageView mAvatarIv;
    @ViewInject(R.id.name)
    private TextView mNameTv;
    @ViewInject(R.id.catname)
    private TextView mCatnameTv;
    @ViewInject(R.id.unit_price)
    private TextView mUnitPriceTv;
    @ViewInject(R.id.subcatname)
    private TextView mSubcatnameTv;
    @ViewInject(R.id.sum)
    private TextView mServiceCntTv;
    @ViewInject(R.id.total_price)
    private TextView mTotalPriceTv;
    @ViewInject(R.id.question_desc)
    private TextView mQuesDescTv;
    @ViewInject(R.id.bottom_layout)
    private LinearLayout mBottomLayout;
    @ViewInject(R.id.order_no)
    private TextView mOrderNOTv;
    @ViewInject(R.id.order_date)
    private TextView mOrderDateTv;
    @ViewInject(R.id.ll_oreder_comment)
    private LinearLayout llOrderComment;
    @ViewInject(R.id.c_avatar)
    private RoundedImageView mCommentAvatarIv;
    @ViewInject(R.id.c_name)
    private TextView mCommentNameTv;
    @ViewInject(R.id.comment)
    private EditText mCommentEt;
    @ViewInject(R.id.ratingbar_finished)
    private RatingBar mRatingBarFinished;
    @ViewInject(R.id.tv_comment)
    private TextView mCommentTv;
    @ViewInject(R.id.ratingbar)
    private RatingBar mRatingBar;
    @ViewInject(R.id.phone_time_len)
    private TextView mPhoneTimeLenTv;

    private TitleModule titleModule;
    private OrderDetailVo mOrderDetailVo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills every @ViewInject field and binds the @OnClick method; it has to run before the
        // TitleModule and rating listener lines, which read titleView and mRatingBar.
        ViewUtils.inject(this);
        titleModule = new TitleModule(activity, titleView);
        titleModule.setTitle("订单详情");
        // The listener only updates mScore; nothing is sent until the confirm button is pressed.
        // For example, a 3.5-star rating gives mScore 7.
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // score is sent on a 0-10 scale, the bar shows half of it
                mScore = (int) (rating * 2);
            }
        });

        initData();
    }

    private int orderId;
    /**
     * Sent unchanged if the user never touches the bar, which is the top of the 0-10 scale.
     */
    private int mScore = 10;

    private void initData() {
        // The extra is read as a long and narrowed to int; when it is absent, -1 is used in the
        // URL and in the returned result.
        orderId = (int) getIntent().getLongExtra("com.talbeno.daniujia.extra.ORDER_ID", -1);

        // The path carries the user id and then the order id, so the logged-in user info must
        // already be loaded.
        String url = Config.WEB_API_SERVER + "/user/myorder/detail/" + UserModule.Instance.getUserInfo().getUserId() + "/" + orderId;
        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<OrderDetailVo>() {
            @Override
            public void onResponse(OrderDetailVo result) {
                mOrderDetailVo = result;

                mConsultTypeTv.setText(mOrderDetailVo.getServiceType());
                // Only service type 2 shows the time-length line, formatted from servicetime;
                // every other type hides it so no stale text stays visible.
                if (mOrderDetailVo.servicetype == 2) {
                    mPhoneTimeLenTv.setVisibility(View.VISIBLE);
                    mPhoneTimeLenTv.setText(SysUtil.getString(R.string.have_phone_time_len, mOrderDetailVo.servicetime));
                } else {
                    mPhoneTimeLenTv.setVisibility(View.GONE);
                }
                // The avatar is scaled to a 35dp square, converted to pixels for the current
                // screen density.
                DisplayUtil.display(mOrderDetailVo.imgurl).resize(ScreenUtils.dip2px(35), ScreenUtils.dip2px(35)).into(mAvatarIv);
                mNameTv.setText(mOrderDetailVo.name);
                mCatnameTv.setText(mOrderDetailVo.catname);
                mSubcatnameTv.setText(mOrderDetailVo.subcatname);
                mUnitPriceTv.setText(mOrderDetailVo.getUnitPriceStr());
                mServiceCntTv.setText(mOrderDetailVo.getCountStr());
                mTotalPriceTv.setText("¥" + WUtil.getFloatStr(mOrderDetailVo.totalprice));
                mQuesDescTv.setText(mOrderDetailVo.servcontent);
                mOrderNOTv.setText(mOrderDetailVo.orderno);
                mOrderDateTv.setText(DateUtil.formatOrderDate(mOrderDetailVo.createtime));

                // Status 3 hides the action bar and shows the stored comment, status 0 shows the
                // action buttons, and status 2 hides both; any other status leaves visibility as
                // the layout declares it.
                if (mOrderDetailVo.status == 3) {
                    mBottomLayout.setVisibility(View.GONE);
                    llOrderComment.setVisibility(View.VISIBLE);
                    DisplayUtil.display(mOrderDetailVo.askerimgurl).resize(ScreenUtils.dip2px(35), ScreenUtils.dip2px(35)).into(mCommentAvatarIv);
                    mCommentNameTv.setText(mOrderDetailVo.askername);
                    // The stored score is halved for the bar, the inverse of the listener: a score
                    // of 8 shows as 4 stars.
                    mRatingBarFinished.setRating(mOrderDetailVo.score / 2.0f);
                    mCommentTv.setText(mOrderDetailVo.assessment);

                } else if (mOrderDetailVo.status == 0) {
                    mBottomLayout.setVisibility(View.VISIBLE);
                    llOrderComment.setVisibility(View.GONE);
                } else if (mOrderDetailVo.status == 2) {
                    mBottomLayout.setVisibility(View.GONE);
                    llOrderComment.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the order id so the calling screen can tell which order changed; only the cancel
     * path calls this, so a rating submission finishes without setting a result.
     */
    private void rtnResult() {
        Intent it = new Intent();
        it.putExtra("com.talbeno.daniujia.extra.ORDER_ID", orderId);
        setResult(RESULT_OK, it);
    }

    /**
     * Both buttons are routed here by the xUtils injection done in onCreate.
     */
    @OnClick({R.id.cancel, R.id.confirm})
    private void onClick(View v){
        switch (v.getId()){
            case R.id.confirm:
                String url = Config.WEB_API_SERVER + "/user/assessmentservice";
                String comment = mCommentEt.getText().toString();
                // A comment shorter than 10 characters only shows a toast; the break skips the
                // request entirely.
                if (comment.length() < 10){
                    Toast.makeText(activity, "评价必须至少10个字", Toast.LENGTH_SHORT).show();
                    break;
                }
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                builder.add("service_id", mOrderDetailVo.id + "");
                // mScore holds the 0-10 value, so 4 stars are sent as 8.
                builder.add("score", mScore + "");
                if (comment == null){
                    comment = "";
                }
                builder.add("assessment",comment);
                OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                    @Override
                    public void onResponse(String result) {
                        Toast.makeText(activity, "评价成功", Toast.LENGTH_SHORT).show();
                        // Closing the screen on success keeps the rating from being submitted a
                        // second time.
                        finish();
                    }
                }, builder);
                break;
            case R.id.cancel:
                // The cancel request is sent only when the user confirms in this dialog.
                final CancelOrderDlg dlg = new CancelOrderDlg(this);
                dlg.setOnClickListener(new BaseDialog.DialogClickListener() {
                    @Override
                    public void onOK() {
                        String url = Config.WEB_API_SERVER + "/user/order/cancel";

                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                        builder.add("service_id", String.valueOf(mOrderDetailVo.id));
                        OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                            @Override
                            public void onResponse(String result) {
                                // Posts message 105 through MsgHelper before the result is set and
                                // the screen closes.
                                MsgHelper.getInstance().sendMsg(105);
                                Toast.makeText(activity, R.string.order_canceled, Toast.LENGTH_SHORT).show();
                                rtnResult();
                                finish();
                            }
                        }, builder);
                        // The dialog is dismissed as soon as the request is queued, without
                        // waiting for the server's reply.
                        dlg.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
                dlg.show();
                break;
        }
    }

}
