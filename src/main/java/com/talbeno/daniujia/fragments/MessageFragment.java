/*
 * Shows the locally stored chat records as a list for a logged-in user, or login and register
 * buttons otherwise. A load runs through LoadRunnable, which reads every ChatRecord from the
 * LitePal store, then requestRecordInfo, which posts their usernames to the server, copies the
 * returned id, head image, identity and name into each record and saves it. sendMsg2UI then passes
 * the list to mHandler, which swaps it into recordList and redraws the list. Loads start from
 * onResume, notifiedUpdate and pull-to-refresh. A long press deletes a record and its stored
 * details after confirmation, and a tap opens the chat.
 */
package com.talbeno.daniujia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.RegVercodeActivity;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatRecord;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.ui.views.XListView;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class MessageFragment extends Fragment{

	View contentView;
	Button btnLogin,btnRegister;
	LinearLayout llNotLogin;
	XListView xlvChatRecord;
	ChatRecordAdapter adapter;
	/**
	 * Read by the adapter through MessageFragment.this, so mHandler can swap in a whole new list
	 * and the adapter follows it.
	 */
	List<ChatRecord> recordList = new ArrayList<ChatRecord>();
	private boolean needRefresh = false;
	private ImageView image_state;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fg_chat_record, container, false);
		
		image_state = (ImageView) contentView.findViewById(R.id.image_state);
		
		xlvChatRecord = (XListView) contentView.findViewById(R.id.xlv_chat_record);
		xlvChatRecord.setOnItemClickListener(onItemClickListener);
		xlvChatRecord.setOnItemLongClickListener(onItemLongClickListener);
		xlvChatRecord.setPullLoadEnable(false);
		adapter = new ChatRecordAdapter();
		xlvChatRecord.setAdapter(adapter);
		xlvChatRecord.setXListViewListener(refreshListener);
		
		xlvChatRecord.setDivider(new ColorDrawable(Color.parseColor("#e2e6e9")));
		xlvChatRecord.setDividerHeight(1);
		
		llNotLogin = (LinearLayout) contentView.findViewById(R.id.not_login);
		btnLogin = (Button) contentView.findViewById(R.id.login);
		btnRegister = (Button) contentView.findViewById(R.id.register);
		btnLogin.setOnClickListener(onClickListener);
		btnRegister.setOnClickListener(onClickListener);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(UserModule.Instance.isLogin()){
			xlvChatRecord.setVisibility(View.VISIBLE);
			llNotLogin.setVisibility(View.GONE);
			// Skipped while detached, since the load ends in a network call that needs
			// getActivity() as its context.
			if(getActivity()!=null)mHandler.post(new LoadRunnable());
		}else{
			xlvChatRecord.setVisibility(View.GONE);
			llNotLogin.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Runs setSelection 300 ms later through the list view's queue instead of at once. With an
	 * empty list the handler passes -1 here.
	 */
	void listViewScroll(final int position){
		xlvChatRecord.postDelayed(new Runnable(){

			@Override
			public void run() {
				xlvChatRecord.setSelection(position);
			}
			
		}, 300);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == btnLogin){
				UIHelper.checkLogin(getActivity(),true);
			}else if(v == btnRegister){
				Intent it = new Intent(getActivity(), RegVercodeActivity.class);
				startActivity(it);
			}
		}
	};
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int index, long id) {
			// List positions run one ahead of recordList: position 1 is record 0.
			// onItemClickListener uses the same offset.
			final int realPos = index-1;
			final BaseMsgDlg dlg = new BaseMsgDlg(getActivity());
			dlg.setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.confirm);
			dlg.setBtnName(DialogInterface.BUTTON_NEGATIVE, R.string.cancel);
			dlg.setTitle("系统消息");
			dlg.setMsg("确定要删除该记录？");
			dlg.setOnClickListener(new BaseDialog.DialogClickListener() {
				@Override
				public void onOK() {
					// The chat id is read before the record is removed, because the ChatDetail
					// rows are found by it afterwards.
					int id = recordList.get(realPos).getChatId();
					MsgHelper.getInstance().sendMsg(104);
					// Deletes the stored row first and then drops it from the in-memory list, so
					// the next load from the store no longer returns it.
					recordList.get(realPos).delete();
					recordList.remove(realPos);	
					adapter.notifyDataSetChanged();
					
					// 删除聊天记录
					List<ChatDetail> cdList = DataSupport.where("chatId=?", String.valueOf(id)).find(ChatDetail.class);
					// Every detail row of the deleted chat goes too, so none are left behind with
					// no record pointing to them.
					for(ChatDetail cd : cdList){
						cd.delete();
					}
				}
			});
			dlg.show();
			return true;
		}
	};
	
	/**
	 * Draws one row per entry of recordList. It reads the list live rather than keeping a copy.
	 */
	class ChatRecordAdapter extends BaseAdapter {
		/**
		 * Taken from getActivity() when the adapter is built, so it must be built while the
		 * fragment is attached, as onCreateView and mHandler do.
		 */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int maxContentSize;
		public ChatRecordAdapter(){
			//内容最大宽度为屏幕宽度的一半
			int width = ScreenUtils.getDisplayMetrics(getActivity()).widthPixels ;
			// For example, a 1080-pixel-wide screen gives a limit of 540 pixels. A width of 0
			// falls back to 120 dp converted to pixels.
			if (width != 0) {
				maxContentSize = (int) (width * 0.5);
			} else {
				maxContentSize = ScreenUtils.dip2px(120);
			}
		}
		@Override
		public int getCount() {
			return MessageFragment.this.recordList.size();
		}

		@Override
		public Object getItem(int position) {
			return MessageFragment.this.recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index serves as the id. Nothing here relies on it being stable.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh ;
			ChatRecord newCr = recordList.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_chat_record, null);
				vh = new ViewHolder();
				
				vh.ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_cr_head);
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_cr_name);
				vh.tvContent = (TextView) convertView.findViewById(R.id.tv_cr_content);
				vh.tvTime = (TextView) convertView.findViewById(R.id.tv_cr_time);
				vh.tvUnReadCount = (TextView) convertView.findViewById(R.id.tv_cr_unread);
				vh.ivServerType = (ImageView) convertView.findViewById(R.id.iv_cr_server_type);
				vh.image_state = (ImageView) convertView.findViewById(R.id.image_state);
				vh.send_fail=(ImageView)convertView.findViewById(R.id.item_send_fail);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			
			// The send-failure mark shows only for view types 0, 2 and 4 in state 7. Every other
			// case hides it explicitly, so a recycled row never keeps it.
			if(newCr.getMsgTypeView()==2||newCr.getMsgTypeView()==4||
					newCr.getMsgTypeView()==0){
				if(newCr.getMsgState()==7){
					vh.send_fail.setVisibility(View.VISIBLE);
				}else if(newCr.getMsgState()==6){
					vh.send_fail.setVisibility(View.GONE);
				}else{
					vh.send_fail.setVisibility(View.GONE);
				}
			}else{
				vh.send_fail.setVisibility(View.GONE);
			}
			
			
			if (newCr.getHeadFile() == null) {
				vh.ivHead.setBackgroundResource(R.drawable.def_icon);
				// A recycled row drops the previous record's avatar (and its pending load).
				DisplayUtil.display(null).placeholder(R.drawable.def_avatar).into(vh.ivHead);
			} else {
				DisplayUtil.display(newCr.getHeadFile())
						.resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60))
						.into(vh.ivHead);
			}
			
			// A count from 1 to 99 shows as the number. A count of 100 or more shows with a plus,
			// so 150 becomes "150+". A count of zero or less hides the badge.
			if (newCr.getUnreadMsg() > 0 && newCr.getUnreadMsg() < 100) {
				vh.tvUnReadCount.setVisibility(View.VISIBLE);
				vh.tvUnReadCount.setText(String.valueOf(newCr.getUnreadMsg()));
			} else if ( newCr.getUnreadMsg() > 99) {
				vh.tvUnReadCount.setVisibility(View.VISIBLE);
				vh.tvUnReadCount.setText(newCr.getUnreadMsg() + "+");
			} else {
				vh.tvUnReadCount.setVisibility(View.GONE);
			}
			// An empty name shows no name, as a new row does, so a recycled row never keeps the
			// previous record's name.
			if (!TextUtils.isEmpty(newCr.getName())) {
				vh.tvName.setText(newCr.getName());
			} else {
				vh.tvName.setText("");
			}
			// Only type 1 shows its own text, capped at half the screen width. Types 2, 10 and 11
			// show fixed labels, and types 3 and 4 build their text from the stored content with
			// SpecificJsonUtils.
			if (newCr.getMsgType() == 1) {
				vh.tvContent.setMaxWidth(maxContentSize);
				vh.tvContent.setText(newCr.getContent());
			} else if (newCr.getMsgType() == 2) {
				vh.tvContent.setText("[图片]");
			} else if(newCr.getMsgType()==10){
				vh.tvContent.setText("查看订单信息");
			}else if(newCr.getMsgType()==11){
				vh.tvContent.setText("服务结束信息");
			}
			
			else if(newCr.getMsgType()==4 || newCr.getMsgType()==3){
				vh.tvContent.setText(SpecificJsonUtils.generateQuestionContent(newCr.getContent()));
			}
			
			vh.tvTime.setText(TimeUtils.timeFormateShow(newCr.getTime(), 0));
			// Type 1 gets one icon and type 2 another. Type 3 hides the icon.
			if (newCr.getServerType() == 1) {
				
				vh.ivServerType.setVisibility(View.VISIBLE);
				vh.ivServerType.setImageResource(R.drawable.image_icon);
			
			} else if (newCr.getServerType() == 2) {
				
				vh.ivServerType.setVisibility(View.VISIBLE);
				vh.ivServerType.setImageResource(R.drawable.call_icon);
			
			} else if (newCr.getServerType() == 3) {
				vh.ivServerType.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Keeps the row's views after one findViewById pass, so recycled rows skip the lookups.
		 */
		final class ViewHolder {
			RoundedImageView ivHead;
			TextView tvName;
			TextView tvContent;
			TextView tvTime;
			TextView tvUnReadCount;
			ImageView ivServerType;
			ImageView image_state;
			ImageView send_fail;
		}
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The record is read at realPos for every field, then the chat opens with its unread
			// count.
			int realPos = position-1;
			int userid = recordList.get(realPos).getUserId();
			int chatId = recordList.get(realPos).getChatId();
			String username = recordList.get(realPos).getUsername();
			String name = recordList.get(realPos).getName();
			String head = recordList.get(realPos).getHeadFile();
			int identity = recordList.get(realPos).getIdentity();
			OtherInfo otherInfo = new OtherInfo(chatId, userid, username, name, head, identity);
			System.out.println(otherInfo+"---->from interfacce");
			UIHelper.gotoChat(getActivity(), otherInfo, recordList.get(realPos).getUnreadMsg(),null);
			
		}
		
	};
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * Refresh hook for outside callers. It does nothing while detached. When logged in it reloads,
	 * and when logged out it empties the list at once without a network call.
	 */
	public void notifiedUpdate(){
		if(getActivity() == null)return;
		if(UserModule.Instance.isLogin()){
			mHandler.post(new LoadRunnable());
		}else{
			recordList.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Receiving end of every load. A null obj means logged out or nothing to show, so the list is
	 * cleared. The adapter is rebuilt if missing, and the view then scrolls to the last row.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Stops the pull-to-refresh spinner whether the load came from a pull or not.
			xlvChatRecord.stopRefresh();
			needRefresh = false;
			if(msg.obj != null){
				recordList = (List<ChatRecord>)msg.obj;
			}else{
				recordList.clear();
			}

			if(adapter == null){
				adapter = new ChatRecordAdapter();
				xlvChatRecord.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
			listViewScroll(recordList.size()-1);
		}
		
	};
	
	/**
	 * The delayed post keeps the refresh header visible for 1.5 seconds before the load starts.
	 */
	XListView.IXListViewListener refreshListener = new XListView.IXListViewListener() {
		
		@Override
		public void onRefresh() {
			needRefresh = true;
			mHandler.postDelayed(new LoadRunnable(), 1500);
		}
		
		// Left empty because loading more is switched off in onCreateView.
		@Override
		public void onLoadMore() {
			
		}
	};
	
	/**
	 * Can run more than once at a time, for example onResume plus a pull. Each one ends in its own
	 * message to mHandler.
	 */
	class LoadRunnable implements Runnable
	{
		@Override
		public void run() {
			if(!UserModule.Instance.isLogin()){
				sendMsg2UI(null);
			}else{
				List<ChatRecord> crList = DataSupport.findAll(ChatRecord.class);
				requestRecordInfo(crList);
			}
		}
	}
	
	/**
	 * Sends the usernames as a JSON array of objects: records "a" and "b" give
	 * [{"username":"a"},{"username":"b"}], posted with the current user id as form fields.
	 */
	private void requestRecordInfo(final List<ChatRecord> crList){
		JSONArray jsonArray = new JSONArray();
		for(ChatRecord record : crList){
			JSONObject json = new JSONObject();
			try {
				json.put("username", record.getUsername());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(json);
		}
		String url = Config.WEB_API_SERVER+"/user/baseinfos/byusername";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
		builder.add("usernames", jsonArray.toString());
		// The callback fields belong to OkHttpClientManager. Errors and failures only stop the
		// spinner, so the list keeps what it showed before.
		OkHttpClientManager.getInstance(getActivity()).postWithToken(false,url,new OkHttpClientManager.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				xlvChatRecord.stopRefresh();
				super.onError(request, e);
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject root = new JSONObject(result);
					JSONArray baseArray = root.getJSONArray("baseinfos");	
					
					for(int i =0 ;i<baseArray.length();i++){
						JSONObject recordJson = (JSONObject) baseArray.get(i);
						// Each returned entry is matched against every record by username, so
						// duplicate usernames all get the same data.
						for(ChatRecord cr : crList){
							if (recordJson.getString("username").equals(cr.getUsername())) {
								cr.setUserId(recordJson.getInt("id"));
								cr.setHeadFile(recordJson.getString("imgurl"));
								int identity = recordJson.getInt("identity");
								cr.setIdentity(identity);
								// Identity 1 shows the username as the name, and identity 2 the
								// server's name. Any other identity keeps the stored name.
								if(identity == 1){
									cr.setName(cr.getUsername());
								}else if(identity == 2){
									cr.setName(recordJson.getString("name"));
								}
							}
							// Runs for every record on every entry, matched or not. With 3 entries
							// and 4 records that is 12 saves.
							cr.update(cr.getId());
						}
					}
					sendMsg2UI(crList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String errorMsg) {
				xlvChatRecord.stopRefresh();
				super.onFail(errorMsg);
			}
			
		}, builder);
	}
	
	/**
	 * Hands the list to mHandler as a pooled Message. A null list means "clear".
	 */
	private void sendMsg2UI(List<ChatRecord> crList){
		Message msg = Message.obtain();
		msg.obj = crList ;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * A callback that receives a loaded list of chat records.
	 */
	public interface LoadRecordCallback{
		public void onLoad(List<ChatRecord> crList);
	}
}
