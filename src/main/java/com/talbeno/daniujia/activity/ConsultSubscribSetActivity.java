/*
 * Loads the user's consultant subscription entries and shows each as a row with category,
 * subcategory and an on/off switch. doRequestCss fetches the entries, doGenerateView stores them
 * in sdList, and the inner adapter reads sdList directly. Tapping a switch subscribes or
 * unsubscribes the MQTT topic built from Config.PREFIX_SUBSCRIBE_CONSULT plus the entry's
 * subcatcode. It then flips the entry's local subscribe value and redraws; no server request is
 * made for the toggle.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ConsultSubscribVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅设置-顾问订阅设置
 */
public class ConsultSubscribSetActivity extends AbsBaseActivity {
	private ListView lvSubscribe;
	private View titleView;
	private TitleModule titleModule;
	private SubscribeAdapter mAdapter;
	/**
	 * Starts empty so the adapter reports zero rows before data arrives; doGenerateView replaces
	 * it with the response's list.
	 */
	private List<ConsultSubscribVo.SubscribDetail> sdList = new ArrayList<ConsultSubscribVo.SubscribDetail>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_consult_subscribe_set);
		// Must run before TitleModule is built, since titleView is null until initView sets it.
		initView();
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("订阅设置");

		doRequestCss();
	}
	

	private void initView() {
		titleView = findViewById(R.id.layout_title);
		lvSubscribe = (ListView) findViewById(R.id.lv_subscribed);
	}
	
	private void doRequestCss() {
		String url = Config.WEB_API_SERVER + "/user/subscribes/consultinfos/" + UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<ConsultSubscribVo>() {
			@Override
			public void onResponse(ConsultSubscribVo result) {
				doGenerateView(result);
			}
		
		});
	}


	private void doGenerateView(ConsultSubscribVo result) {
		// The adapter works on the response's entry objects themselves, so toggles change these
		// objects in place.
		sdList = result.subscribes;
		mAdapter = new SubscribeAdapter();
		lvSubscribe.setAdapter(mAdapter);
	}

	private class SubscribeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sdList.size();
		}

		@Override
		public Object getItem(int position) {
			return sdList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not server ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ConsultSubscribVo.SubscribDetail sd = sdList.get(position);
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_subscribe_field, null);
				vh = new ViewHolder();
				vh.tvCatname = (TextView) convertView.findViewById(R.id.tv_subscribe_catname);
				vh.tvSubCatname = (TextView) convertView.findViewById(R.id.tv_subscribe_subcatname);
				vh.ivSwitch = (ImageView) convertView.findViewById(R.id.iv_subscribe_switch);
				vh.ivSwitch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ConsultSubscribVo.SubscribDetail dtl = (ConsultSubscribVo.SubscribDetail) v.getTag();
						// The topic is the configured prefix followed by the entry's subcatcode.
						String topic = Config.PREFIX_SUBSCRIBE_CONSULT + dtl.subcatcode;
						if(dtl.isSubscribed()){
							MqttUtils.unsubscribe(topic);
							dtl.subscribe = 100; // 未订阅
						}else{
							MqttUtils.subscribe(topic);
							dtl.subscribe = 1; // 已订阅
						}
						// Redraws the rows so the switch image follows the new subscribe value.
						notifyDataSetChanged();
					}
				});
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String catName = sd.catname;
			// Names longer than 12 characters are cut to their first 12 plus "..."; a 15-character
			// name shows as 12 characters and the dots. Names of 12 or fewer stay whole, and a
			// null name would throw here.
			if(catName.length() > 12){
				catName = catName.substring(0, 12) + "...";
			}
			vh.tvCatname.setText(catName);
			
			String subCatName = sd.subcatname;
			if(subCatName.length() > 12){
				subCatName = subCatName.substring(0, 12) + "...";
			}
			vh.tvSubCatname.setText(subCatName);
			
			// Re-tagged on every bind so the click handler sees the entry now shown in this row.
			vh.ivSwitch.setTag(sdList.get(position));
			if (sd.isSubscribed()) {
				vh.ivSwitch.setImageResource(R.drawable.img_switch_on);
			} else {
				vh.ivSwitch.setImageResource(R.drawable.img_switch_off);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvCatname;
			TextView tvSubCatname;
			ImageView ivSwitch;
		}
	}
}
