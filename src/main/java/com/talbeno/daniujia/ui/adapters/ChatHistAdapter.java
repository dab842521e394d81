/*
 * Renders a consultation chat history as a list of bubbles, choosing a right- or left-side layout
 * by whether the message's username matches the logged-in user. Each item's content is a JSON
 * string whose ctype selects text, image, order card or order-finished display, and switchItem
 * toggles the views for that case. Rows are recycled through a Holder tag, and addItems appends
 * more history to the shared list and refreshes.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.resp.ChatOrderVo;
import com.talbeno.daniujia.domain.resp.GraphicConsultHistoryVo;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.JsonResult;
import com.talbeno.daniujia.utils.JsonUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.WUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistAdapter extends BaseAdapter {
	private Activity mCtx;
    private List<GraphicConsultHistoryVo.GraphicConsultHistItem> mHistList;

    public ChatHistAdapter(Activity ctx, List<GraphicConsultHistoryVo.GraphicConsultHistItem> histList){
        mCtx = ctx;
        mHistList = histList;
    }

    @Override
    public int getCount() {
        return mHistList.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GraphicConsultHistoryVo.GraphicConsultHistItem histItem = mHistList.get(position);
        // Compares against the current user's username on every bind; the two sides use different
        // layouts, so this decides which one is inflated below.
        boolean isSelf = UserModule.Instance.getUserInfo().getUsername().equals(histItem.username);
        Holder holder;

        // A recycled row is reused only if it was inflated for the same side; for example a
        // chat_me_item row offered for another user's message is discarded and chat_he_item is
        // inflated instead.
        if (convertView == null || ((Holder)convertView.getTag()).isSelfFlag != isSelf){
            holder = new Holder();
            if (isSelf){
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.chat_me_item, null);
                holder.isSelfFlag = true;
            }else{
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.chat_he_item, null);
                holder.isSelfFlag = false;
            }
            holder.avatarIv = (RoundedImageView) convertView.findViewById(R.id.avatar);
            holder.timeTv = (TextView) convertView.findViewById(R.id.time);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
            holder.txtContentView = (TextView) convertView.findViewById(R.id.txt_content);
            holder.imgContentView = (ImageView) convertView.findViewById(R.id.img_content);
            holder.orderLayout = (RelativeLayout) convertView.findViewById(R.id.order_layout);
            holder.orderTypeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
            holder.orderTypeTv = (TextView) convertView.findViewById(R.id.type);
            holder.orderPriceTv = (TextView) convertView.findViewById(R.id.price);
            holder.orderFinishLayout = (RelativeLayout) convertView.findViewById(R.id.order_finish_layout);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        // The avatar is loaded from the item's imgurl and resized to a 40dp square.
        DisplayUtil.display(histItem.imgurl)
                .resize(ScreenUtils.dip2px(40), ScreenUtils.dip2px(40))
                .into(holder.avatarIv);

        // The helper receives the whole list and the position rather than just this item, so the
        // shown time can depend on neighbouring entries.
        DateUtil.setChatHistTime(holder.timeTv, mHistList, position);
        String msg = null;
        JSONObject json = null;
        // Content is expected as a JSON object with msg and ctype keys.
        try {
            json = new JSONObject(histItem.content);
            msg = json.getString("msg");
            switchItem(holder, json, msg);
        } catch (Exception e) {
            // 说明格式暂不支持
            try {
				// Retry path: if content parsed but lacked msg, json is set and msg is null, so
				// switchItem still runs with a null msg; if content was not JSON, json is null,
				// the retry throws and only the first exception is printed.
				switchItem(holder, json, msg);
			} catch (Exception e1) {
				e.printStackTrace();
			}

        }

        return convertView;
    }

    /**
     * Each branch sets the visibility of every affected container so a recycled row shows only one
     * kind of content; ctype 1 shows text, 2 an image loaded from msg, 10 an order card, 11 the
     * finish layout, and other values change nothing.
     */
    private void switchItem(Holder holder, JSONObject json, String msg) throws JSONException, Exception {
        String ctype = json.getString("ctype");
        if ("1".equals(ctype)){
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.txtContentView.setVisibility(View.VISIBLE);
            holder.imgContentView.setVisibility(View.GONE);
            holder.orderLayout.setVisibility(View.GONE);
            holder.orderFinishLayout.setVisibility(View.GONE);
            holder.txtContentView.setText(msg);
        }else if ("2".equals(ctype)){
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.imgContentView.setVisibility(View.VISIBLE);
            holder.txtContentView.setVisibility(View.GONE);
            holder.orderLayout.setVisibility(View.GONE);
            holder.orderFinishLayout.setVisibility(View.GONE);
            DisplayUtil.display(holder.imgContentView, msg);
        }else if ("10".equals(ctype)){
            holder.orderLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.orderFinishLayout.setVisibility(View.GONE);
            holder.orderTypeIcon.setImageResource(R.drawable.img_chat_sys_detail);
            // For order cards msg is itself a JSON result envelope, parsed into a ChatOrderVo that
            // fills the service type and price.
            JsonResult<ChatOrderVo> msgJsonResult = JsonUtil.getCorrectJsonResult(msg, ChatOrderVo.class);
            ChatOrderVo chatOrderVo = msgJsonResult.getData();
            holder.orderTypeTv.setText(chatOrderVo.getServeType());
            // The price is formatted through WUtil and inserted into the per_price string
            // resource.
            holder.orderPriceTv.setText(App.get().getString(R.string.per_price, WUtil.getFloatStr(chatOrderVo.order_price)));
        }else if ("11".equals(ctype)){
            holder.orderFinishLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.orderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Appends to the list given to the constructor, so the caller's list also grows.
     */
    public void addItems(List<GraphicConsultHistoryVo.GraphicConsultHistItem> histList){
        mHistList.addAll(histList);
        notifyDataSetChanged();
    }

    class Holder{
        /**
         * Records which layout this row was inflated with, for the reuse check in getView.
         */
        boolean isSelfFlag;
        RoundedImageView avatarIv;
        TextView timeTv;
        LinearLayout contentLayout;
        TextView txtContentView;
        ImageView imgContentView;
        RelativeLayout orderLayout;
        ImageView orderTypeIcon;
        TextView orderTypeTv;
        TextView orderPriceTv;
        RelativeLayout orderFinishLayout;
    }
}
