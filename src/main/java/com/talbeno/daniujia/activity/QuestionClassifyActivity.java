/*
 * Lets the user pick a category for a question from a two-level list and submits that choice.
 * onCreate reads the question id and text from the intent, builds the views, then requests the
 * category list and the subcategories of the default catcode at the same time. Taps on either list
 * update the shared catcode, subcatcode and name fields. The Next button posts the chosen
 * subcatcode, and on success it publishes the question over MQTT and returns
 * "category/subcategory" to the caller.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.zalmevel.utils.ToastUtil;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.resp.FirstLevClassifyVo;
import com.talbeno.daniujia.domain.resp.SecondLevClassifyVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.OkHttpClientManager.ResultCallback;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.ui.adapters.FirstClassifyAdapter;
import com.talbeno.daniujia.ui.adapters.SecondeClassifyAdapter;
import com.talbeno.daniujia.utils.SpecificJsonUtils;

import java.util.Date;
import java.util.List;

public class QuestionClassifyActivity extends AbsBaseActivity {
	private TitleModule titleModule;
	private View titleView;
	private Button btn;
	private ListView mFirstLvlList;
	private ListView mSecondLvlList;
	private FirstClassifyAdapter adapter_first;
	private SecondeClassifyAdapter adapter_second;
	List<FirstLevClassifyVo.Category> firstLv_list;
	List<SecondLevClassifyVo.Category> second_list;
	
	/**
	 * These initial values are used before any tap: initData requests "/subcategorys/100000".
	 * subcatcode stays 100001 until the user taps an item or picks another category.
	 */
	private int catcode=100000;
	private int subcatcode=100001;
	private String category_name;
	private String subCategory_name;
	/**
	 * Both values are read from intent extras and may be null if the caller omitted them.
	 */
	private String question_id;
	private String question;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionclassify);
		titleView = findViewById(R.id.layout_title);
		Intent intent=getIntent();
		if(intent!=null){
			question_id=intent.getStringExtra("question_id");
			question=intent.getStringExtra("questionDesc");
		}
		// initView must run before initData, because initData's callbacks set adapters on the list
		// views that initView looks up.
		initView();
		initData();
	}

	private void initView() {
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("分类");
		
		mFirstLvlList=(ListView) findViewById(R.id.first_level_list);
		mSecondLvlList=(ListView) findViewById(R.id.second_level_list);
		btn=(Button) findViewById(R.id.next);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the current subcatcode, so the choice is whatever the fields hold at click
				// time. The toast, the MQTT message and the result are only produced in
				// onResponse.
				String url=new StringBuilder().append(Config.WEB_API_SERVER).append("/user/question/category/update").toString();
				FormEncodingBuilder builder=new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("question_id", question_id+"");
				builder.add("subcatcode", subcatcode+"");
				OkHttpClientManager.getInstance(activity).postWithToken(url, new ResultCallback<String>() {
					@Override
					public void onResponse(String result) {
						ToastUtil.makeLongToast("分类成功");
						sendMessage();
						Intent intent=new Intent();
						// For example, category "A" with subcategory "B" gives the result message
						// "A/B".
						intent.putExtra("message", category_name+"/"+subCategory_name);
						QuestionClassifyActivity.this.setResult(RESULT_OK,intent);
						QuestionClassifyActivity.this.finish();
					}
				},builder);
			}
		});
	}
	public void sendMessage(){
		// The topic is built from the chosen subcatcode, so subcatcode 100001 gives
		// "dnjsubcategory/100001".
		String topic = "dnjsubcategory" + "/" + subcatcode;
        MessageImpl msg = new MessageImpl();
        msg.chatId = 0;
        msg.toUser = "dnjsubcategory";
        msg.fromUser = UserModule.Instance.getUserInfo().getUsername();
        msg.msgType = 1;
        ChatDetail cd = new ChatDetail();
        cd.setHead(UserModule.Instance.getUserInfo().getHead());
        // Integer.parseInt throws NumberFormatException when question_id is null or not numeric.
        cd.setContent(SpecificJsonUtils.generateQueJsonStr(Integer.parseInt(question_id),question));
        cd.setMsgTypeView(1);
        cd.setMsgType(4);
        cd.setUsername(UserModule.Instance.getUserInfo().getUsername());
        cd.setTime(new Date().getTime());
        String json = SpecificJsonUtils.generateChatJson(cd, msg).toString();
        MqttUtils.publish(topic, json,false);
	}
	private OnItemClickListener mOnItemClickListener =new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				// Both lists share this listener, and it tells them apart by the clicked view's
				// id.
				switch(parent.getId()){
				case R.id.first_level_list:
					category_name=firstLv_list.get(position).name;
					// subcatcode and subCategory_name become the new category's first subcategory
					// once its list arrives, as initData does for the first category.
					catcode=firstLv_list.get(position).catcode;
					adapter_first.setCheckPosition(position);
					// Uses the catcode just assigned, so the request fetches the subcategories of
					// the tapped category.
					String url = new StringBuilder().append(Config.WEB_API_SERVER).append("/subcategorys/").append(catcode).toString();
					OkHttpClientManager.getInstance(activity).get(url,new ResultCallback<SecondLevClassifyVo>(){
						@Override
						public void onResponse(SecondLevClassifyVo result) {
							second_list = result.subcategorys;
							// A new adapter replaces the old one, so the second list's previous
							// check mark is discarded.
							adapter_second = new SecondeClassifyAdapter(activity,second_list);
							mSecondLvlList.setAdapter(adapter_second);
							// get(0) throws IndexOutOfBoundsException if the category has no
							// subcategories.
							subcatcode=second_list.get(0).subcatcode;
							subCategory_name=second_list.get(0).name;
						}
					});	
					break;
				case R.id.second_level_list:
					// Reads from second_list, which is the latest list fetched, so positions match
					// the adapter shown.
					subCategory_name=second_list.get(position).name;
					subcatcode=second_list.get(position).subcatcode;
					adapter_second.setCheckPosition(position);
					break;
				}
		}
	};	
	private void initData() {
		String url = new StringBuilder().append(Config.WEB_API_SERVER).append("/categorys").toString();
		// The two requests are independent and may complete in either order. Each list gets its
		// click listener only once its own data has arrived.
		OkHttpClientManager.getInstance(activity).get(url,new ResultCallback<FirstLevClassifyVo>(){
			@Override
			public void onResponse(FirstLevClassifyVo result) {
				firstLv_list=result.categorys;
				adapter_first=new FirstClassifyAdapter(activity,firstLv_list);
				mFirstLvlList.setAdapter(adapter_first);
				mFirstLvlList.setOnItemClickListener(mOnItemClickListener);
				// Only the name is taken from the first entry. catcode keeps its initial value, so
				// the first category and the default subcategory list are not tied together here.
				category_name=firstLv_list.get(0).name;
			}
		});	
		String sub_url = new StringBuilder().append(Config.WEB_API_SERVER).append("/subcategorys/").append(catcode).toString();
		OkHttpClientManager.getInstance(activity).get(sub_url,new ResultCallback<SecondLevClassifyVo>(){
			@Override
			public void onResponse(SecondLevClassifyVo result) {
				second_list = result.subcategorys;
				adapter_second=new SecondeClassifyAdapter(activity,second_list);
				mSecondLvlList.setAdapter(adapter_second);
				mSecondLvlList.setOnItemClickListener(mOnItemClickListener);
				subCategory_name=second_list.get(0).name;
			}
		});	
	}
	
}
