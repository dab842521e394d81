/*
 * Loads the service orders of one chat from the web API and lists them, with the row layout and
 * the tap action both depending on the viewer's identity in that chat. The chat id comes from the
 * launching intent, and the request's response fills identity and serviceList, which the adapter
 * and click handlers read later. A user (identity 1) taps a row to open its unfinished-order
 * screen for a result, and any order id sent back is removed from the list. An expert (identity 2)
 * confirms in a dialog, and the order id and service type go back to the caller as this activity's
 * result.
 */
package com.talbeno.daniujia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.domain.ChatServerDetail;
import com.talbeno.daniujia.domain.ChatService;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.JsonResult;
import com.talbeno.daniujia.utils.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhoneOrderListActivity extends AbsBaseActivity {

    /**
     * Request code that lets onActivityResult tell the unfinished-order screen's reply from other
     * results.
     */
    private final int REQ_UNFINISHED_ORDER = 1;
    /**
     * Identity codes compared against ChatServerDetail.servidentity, which decides the title, row
     * styling and what the bottom button does.
     */
    private final int IDENTITY_IN_CHAT_USER = 1;
    private final int IDENTITY_IN_CHAT_EXPERT = 2;
    private int identity;
    private TextView tvTitle;
    private TitleModule titleModule;
    private View titleView;
    private ListView lvPhoneOrder;
    /**
     * Starts empty and is replaced by the server's list in init, so getCount returns 0 until the
     * response has arrived.
     */
    private List<ChatService> serviceList = new ArrayList<ChatService>();
    private OrderAdapter orderAdapter;
    /**
     * Zero means no chat id was passed, and then no request is made.
     */
    private int chatid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_phone_order);

        chatid = getIntent().getIntExtra("com.talbeno.daniujia.extra.CHAT_ID", 0);
        if (chatid != 0) {
            // Nothing is bound to the list until the request completes, because the views and the
            // adapter are only set up in init.
            doRefreshOrder();
        }
    }

    /**
     * Runs from the network callback: identity and serviceList are stored first because initView
     * picks the title from identity and the adapter reads serviceList.
     */
    void init(ChatServerDetail csd) {
        identity = csd.servidentity;
        serviceList = csd.servicelist;

        initView();
        orderAdapter = new OrderAdapter();
        lvPhoneOrder.setAdapter(orderAdapter);
    }

    void doRefreshOrder() {
        // The URL path carries the current user's id and then the chat id, e.g. user 42 and chat 7
        // give ".../user/chat/needinfo/42/7".
        String url = String.format(Config.WEB_API_SERVER + "/user/chat/needinfo/%s/%s",
                UserModule.Instance.getUserInfo().getUserId(),
                chatid);

        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JsonResult<ChatServerDetail> csdJson = JsonUtil.getCorrectJsonResult(result, ChatServerDetail.class);
                    ChatServerDetail csd = csdJson.getData();
                    init(csd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void initView() {
        titleView = findViewById(R.id.layout_title);
        titleModule = new TitleModule(activity, titleView);
        lvPhoneOrder = (ListView) findViewById(R.id.lv_phone_order);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTextSize(18);
        // Any identity other than 1 or 2 leaves the default title unchanged.
        if (identity == IDENTITY_IN_CHAT_USER) {
            titleModule.setTitle("已购买的服务");
        } else if (identity == IDENTITY_IN_CHAT_EXPERT) {
            titleModule.setTitle("结束服务选择");
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child screen leaves the list as it is.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_UNFINISHED_ORDER) {
            if (data != null) {
                // An id of 0 means the extra was missing, so nothing is removed.
                int orderId = data.getIntExtra("com.talbeno.daniujia.extra.ORDER_ID", 0);
                if (orderId != 0 && serviceList != null && orderAdapter != null) {
                    // Removal goes through the iterator so the list can change while it is walked,
                    // and the break means only the first order with a matching id is dropped.
                    for (Iterator<ChatService> it = serviceList.iterator(); it.hasNext(); ) {
                        ChatService chatService = it.next();
                        if (chatService.id == orderId) {
                            it.remove();
                            break;
                        }
                    }
                    // The adapter is refreshed even when no order matched.
                    orderAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    class OrderAdapter extends BaseAdapter {


        LayoutInflater inflater;

        public OrderAdapter() {
            super();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The adapter reads the activity's serviceList directly, so removals in
            // onActivityResult show up after notifyDataSetChanged.
            return serviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return serviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable once items are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Recycled rows keep their holder in the view tag, so views are only looked up on
            // first inflation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phone_order, null);
                vh = new ViewHolder();
                vh.tvSerType = (TextView) convertView.findViewById(R.id.tv_order_type);
                vh.tvTime = (TextView) convertView.findViewById(R.id.tv_phone_call_time);
                vh.tvContent = (TextView) convertView.findViewById(R.id.tv_question_content);
                vh.tvBottom = (TextView) convertView.findViewById(R.id.tv_phone_order_detail);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Styling is set on every bind because a recycled row may still carry values from an
            // earlier one.
            if (identity == IDENTITY_IN_CHAT_USER) {
                vh.tvTime.setVisibility(View.VISIBLE);
                vh.tvSerType.setTextColor(Color.parseColor("#2592e3"));
                vh.tvBottom.setText("查看详情 ");
                vh.tvBottom.setTextColor(Color.parseColor("#b6b8bd"));
                Drawable drawable = getResources().getDrawable(R.drawable.img_phone_call_detail);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                vh.tvBottom.setCompoundDrawables(null, null, drawable, null);
            } else if (identity == IDENTITY_IN_CHAT_EXPERT) {
                vh.tvTime.setVisibility(View.INVISIBLE);
                vh.tvBottom.setText("确定结束");
                vh.tvBottom.setTextColor(Color.parseColor("#2592e3"));
                vh.tvSerType.setTextColor(Color.parseColor("#636c73"));
            }
            // Service type 1 counts sessions (e.g. servcnt 3 shows "3次"), while type 2 and every
            // other type count minutes (e.g. servcnt 30 shows "30分钟").
            if (serviceList.get(position).servicetype == 1) {
                vh.tvSerType.setText("图文咨询");
                vh.tvTime.setText(serviceList.get(position).servcnt + "次");
            } else if (serviceList.get(position).servicetype == 2) {
                vh.tvSerType.setText("网络通话");
                vh.tvTime.setText(serviceList.get(position).servcnt + "分钟");
            } else {
                vh.tvSerType.setText("线下咨询");
                vh.tvTime.setText(serviceList.get(position).servcnt + "分钟");
            }
            // A new listener is bound each time so the recycled button points at the row now
            // displayed.
            vh.tvBottom.setOnClickListener(new BottomClick(position));
            vh.tvContent.setText(serviceList.get(position).servcontent);
            return convertView;
        }

        class ViewHolder {
            TextView tvSerType;
            TextView tvTime;
            TextView tvContent;
            TextView tvBottom;
        }

        class BottomClick implements View.OnClickListener {
            /**
             * The row position captured at bind time; the order is looked up from serviceList when
             * the click happens.
             */
            private int pos;


            public BottomClick(int position) {
                this.pos = position;

            }

            @Override
            public void onClick(View v) {
                final ChatService cs = serviceList.get(pos);
                if (identity == IDENTITY_IN_CHAT_USER) {
                    Intent it = new Intent(activity, OrderUnfinishedActivity.class);
                    it.putExtra("com.talbeno.daniujia.extra.ORDER_ID", (long) cs.id);
                    startActivityForResult(it, REQ_UNFINISHED_ORDER);
                } else {
                    // Kept final so the dialog callback can send it back to the caller.
                    final int sertype = cs.servicetype;
                    String content = "";
                    // A service type other than 1, 2 or 3 leaves the dialog message empty.
                    if (sertype == 1)
                        content = "是否结束当前图文咨询服务，让用户进行评价？";
                    else if (sertype == 2)
                        content = "是否结束当前网络通话服务，让用户进行评价？";
                    else if (sertype == 3)
                        content = "是否结束当前线下咨询服务，让用户进行评价？";
                    BaseMsgDlg dlg = new BaseMsgDlg(activity);
                    dlg.setBtnName(Dialog.BUTTON_POSITIVE, R.string.confirm);
                    dlg.setBtnName(Dialog.BUTTON_NEGATIVE, R.string.cancel);
                    dlg.setTitle("系统消息");
                    dlg.setMsg(content);
                    dlg.setOnClickListener(new BaseDialog.DialogClickListener() {
                        @Override
                        public void onOK() {
                            Intent data = new Intent();
                            data.putExtra("com.talbeno.daniujia.extra.ORDER_ID", cs.id);
                            data.putExtra("com.talbeno.daniujia.extra.SERVER_TYPE", sertype);
                            // The expert's choice goes back to the calling screen as the result,
                            // and this screen closes.
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                    dlg.show();
                }
            }
        }
    }
}
