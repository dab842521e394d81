/*
 * Fetches one order's details for the signed-in user and fills a detail screen with them. onCreate
 * inflates the layout and looks up every view in initView. Only then can the title module be built
 * from the title view. It then reads the order id and calls doRequestChatOrder, whose response
 * callback hands the parsed OrderDetails to showView. showView maps the numeric order status, pay
 * status and service type onto view visibility and Chinese labels. It then fills the fields that
 * every order shares, converting second-based timestamps to milliseconds for display.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.OrderDetails;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.TimeUtils;

/**
 * 订单详情
 */
public class ChatOrderDetailActivity extends AbsBaseActivity {

    /**
     * Title bar container. It is assigned in initView, which must run before the TitleModule is
     * constructed with it.
     */
    private View titleView;
    private TitleModule titleModule;

    private RelativeLayout rlOrderStatus;
    private LinearLayout llComment;

    private TextView tvOrderStatus;

    private TextView tvOrderType, tvOrderState, tvOrderTimes, tvOrderCount, tvOrderPrice, tvOrderQuestion;
    private TextView tvOrderExpertName, tvOrderExpertIndustry, tvScaleTitle;
    private RoundedImageView ivExpertHead;

    private TextView tvOrderNum, tvOrderDate, tvOrderComment, tvOrderUser, tvOrderCommentContent, tvOrderCommentTime;

    /**
     * Order status codes compared against orderDetails.status. Any other value leaves the status
     * bar and comment views as the layout defines them.
     */
    private final int ORDER_UNCOMPLETE = 0;
    private final int ORDER_CANCEL = 2;
    private final int ORDER_COMPLETE = 3;
    /**
     * Pay status codes. Any value other than 0, 1 or 2 leaves tvOrderState with its layout text.
     */
    private final int PAY_NOT = 0;
    private final int PAY_CUSTORY = 1;
    private final int PAY_COMPLETE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat_order_detail);
        initView();
        titleModule = new TitleModule(activity, titleView);
        titleModule.setTitle("订单详情");

        // The id arrives as a long and is narrowed to int for the request. A missing extra gives
        // 0.
        int orderId = (int) getIntent().getLongExtra("com.talbeno.daniujia.extra.ORDER_ID", 0);
        doRequestChatOrder(orderId);
    }

    void initView() {
        titleView = findViewById(R.id.layout_title);
        rlOrderStatus = (RelativeLayout) findViewById(R.id.rl_order_status);
        llComment = (LinearLayout) findViewById(R.id.ll_comment);
        tvOrderStatus = (TextView) findViewById(R.id.tv_order_status);
        tvOrderType = (TextView) findViewById(R.id.tv_chat_order_type);
        tvOrderState = (TextView) findViewById(R.id.tv_chat_order_state);
        tvOrderTimes = (TextView) findViewById(R.id.tv_chat_order_times);
        tvOrderCount = (TextView) findViewById(R.id.tv_chat_order_count);
        tvOrderPrice = (TextView) findViewById(R.id.tv_chat_oreder_price);
        tvOrderQuestion = (TextView) findViewById(R.id.tv_chat_order_question);
        tvOrderExpertName = (TextView) findViewById(R.id.tv_chat_order_expert_name);
        tvOrderExpertIndustry = (TextView) findViewById(R.id.tv_chat_order_expert_industry);
        tvOrderNum = (TextView) findViewById(R.id.tv_chat_order_no);
        tvOrderDate = (TextView) findViewById(R.id.tv_chat_order_date);
        tvOrderComment = (TextView) findViewById(R.id.tv_chat_order_comment);
        tvOrderUser = (TextView) findViewById(R.id.tv_chat_order_username);
        tvOrderCommentContent = (TextView) findViewById(R.id.tv_chat_order_comment_content);
        tvOrderCommentTime = (TextView) findViewById(R.id.tv_order_comment_time);
        tvScaleTitle = (TextView) findViewById(R.id.tv_chat_order_expert_scale_title);
        ivExpertHead = (RoundedImageView) findViewById(R.id.iv_chat_order_expert_head);
    }

    void showView(OrderDetails orderDetails) {
        // A completed order shows the status bar plus the asker's name, assessment text and
        // assessment time. The comment views keep their layout visibility.
        if (orderDetails.status == ORDER_COMPLETE) {
            rlOrderStatus.setVisibility(View.VISIBLE);
            tvOrderStatus.setText("用户已完成订单");
            tvOrderUser.setText(orderDetails.askername);
            tvOrderCommentContent.setText(orderDetails.assessment);
            // The value is treated as seconds. The 1000L literal makes the product a long, so
            // 1,500,000,000 becomes 1,500,000,000,000 ms without int overflow.
            long time = orderDetails.assesstime*1000L;
            tvOrderCommentTime.setText(TimeUtils.getTime(time));
        } else if (orderDetails.status == ORDER_CANCEL) {
            rlOrderStatus.setVisibility(View.VISIBLE);
            tvOrderStatus.setText("用户已取消订单");
            llComment.setVisibility(View.GONE);
            tvOrderComment.setVisibility(View.GONE);
        } else if (orderDetails.status == ORDER_UNCOMPLETE) {
            llComment.setVisibility(View.GONE);
            tvOrderComment.setVisibility(View.GONE);
            rlOrderStatus.setVisibility(View.GONE);
        }

        if (orderDetails.paystatus == PAY_NOT) {
            tvOrderState.setText(" 未支付");
        } else if (orderDetails.paystatus == PAY_CUSTORY) {
            tvOrderState.setText(" 已托管");
        } else if (orderDetails.paystatus == PAY_COMPLETE) {
            tvOrderState.setText(" 已支付");
        }

        // The service type picks the label and unit for servcnt: 1 counts sessions, 2 minutes and
        // 3 hours. For example, type 3 with servcnt 2 shows "2小时". Other types leave these three
        // views unchanged.
        if (orderDetails.servicetype == 1) {
            tvOrderType.setText("图文咨询");
            tvOrderTimes.setText("次数");
            tvOrderCount.setText(orderDetails.servcnt + "次");
        } else if (orderDetails.servicetype == 3) {
            tvOrderType.setText("线下咨询");
            tvOrderTimes.setText("时长");
            tvOrderCount.setText(orderDetails.servcnt + "小时");
        } else if (orderDetails.servicetype == 2) {
            tvOrderType.setText("网络通话");
            tvOrderTimes.setText("时长");
            tvOrderCount.setText(orderDetails.servcnt + "分钟");
        }

        tvOrderPrice.setText("￥" + orderDetails.totalprice);
        tvOrderQuestion.setText(orderDetails.servcontent);
        // The avatar is resized to a 60 dp square, converted to pixels for the current screen.
        DisplayUtil.display(orderDetails.imgurl).resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60)).into(ivExpertHead);
        tvOrderExpertName.setText(orderDetails.username);
        tvOrderExpertIndustry.setText(orderDetails.industry_name);
        tvScaleTitle.setText(orderDetails.scale_title);
        tvOrderNum.setText(orderDetails.orderno);
        // Same seconds-to-milliseconds conversion as the assessment time, applied to the creation
        // time.
        long time = orderDetails.createtime*1000L;
        tvOrderDate.setText(TimeUtils.getTime(time));
    }


    /**
     * Both %s slots are filled by String.format, giving .../order/detail/{userId}/{orderid}, e.g.
     * ending in "/42" for order 42.
     */
    void doRequestChatOrder(int orderid) {
        String url = String.format(Config.WEB_API_SERVER + "/user/byexpert/order/detail/%s/%s",
                UserModule.Instance.getUserInfo().getUserId(), orderid);

        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<OrderDetails>() {
            @Override
            public void onResponse(OrderDetails orderDetails) {
                // The screen is only filled after this response arrives. Until then the views show
                // their layout defaults.
                showView(orderDetails);
            }
        });
    }



}
