/*
 * Binds a list of answered-question items to list rows, each showing an avatar, a name, the
 * formatted answer time, a category and subcategory, and a service-type label and icon. Rows are
 * recycled through a Holder kept as the row view's tag, so findViewById runs only when a new row
 * is inflated. The adapter keeps the caller's list by reference, so changes the caller makes
 * appear on the next getCount and getView. Each row's detail button opens ChatHistoryActivity for
 * that item's service id.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.ChatHistoryActivity;
import com.talbeno.daniujia.domain.resp.MyQuestionDetailVo;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class MyAnswerListAdapter extends BaseAdapter {
	private List<MyQuestionDetailVo.MyQuestionItem> mExperts;
	private Activity mCtx;

	public MyAnswerListAdapter(Activity ctx, List<MyQuestionDetailVo.MyQuestionItem> experts) {
		this.mCtx = ctx;
		this.mExperts = experts;
	}

	@Override
	public int getCount() {
		return mExperts.size();
	}

	@Override
	public Object getItem(int position) {
		return mExperts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the item's own id, not its position, so a row's id follows its data.
		return mExperts.get(position).id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// child views are looked up once and cached in a new Holder.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.my_answer_list_item,
					null);
			holder.avatarIv = (RoundedImageView) convertView.findViewById(R.id.avatar);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			holder.answerTimeTv = (TextView) convertView.findViewById(R.id.answer_time);
			holder.fieldTv = (TextView) convertView.findViewById(R.id.catname);
			holder.subfieldTv = (TextView) convertView.findViewById(R.id.subcatname);
			holder.typeTv = (TextView) convertView.findViewById(R.id.type);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.graphicDetailLayout = (RelativeLayout) convertView.findViewById(R.id.detail_layout);
			holder.detailBtn = (Button) convertView.findViewById(R.id.detail);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Declared final so the anonymous click listener below can capture it.
		final MyQuestionDetailVo.MyQuestionItem questionItem = mExperts.get(position);
		// The avatar is loaded at a fixed 40 dp square, converted to pixels.
		DisplayUtil.display(questionItem.imgurl).resize(ScreenUtils.dip2px(40),
				ScreenUtils.dip2px(40)).into(holder.avatarIv);
		holder.nameTv.setText(questionItem.name);
		holder.answerTimeTv.setText(DateUtil.formatQuestionDetailDate(questionItem.answertime));
		holder.fieldTv.setText(questionItem.catname);
		holder.subfieldTv.setText(questionItem.subcatname);
		// Only servicetype 1 shows the graphic detail layout, and 2 and 3 hide it. For any other
		// value, the label, icon and layout keep whatever the last item bound to this recycled row
		// set.
		switch (questionItem.servicetype) {
		case 1:
			holder.typeTv.setText(SysUtil.getString(R.string.graphics_consult));
			holder.typeIcon.setImageResource(R.drawable.type_graphic_icon);
			holder.graphicDetailLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.typeTv.setText(SysUtil.getString(R.string.network_chat));
			holder.typeIcon.setImageResource(R.drawable.type_phone_icon);
			holder.graphicDetailLayout.setVisibility(View.GONE);
			break;

		case 3:
			holder.typeTv.setText(SysUtil.getString(R.string.offline_consult));
			holder.typeIcon.setImageResource(R.drawable.type_offline_icon);
			holder.graphicDetailLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}

		// A new listener is set on every bind, so a recycled row's button opens the item it now
		// shows rather than the one it showed before.
		holder.detailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mCtx, ChatHistoryActivity.class);
				// The detail screen receives only the service id under this extra key.
				i.putExtra("com.talbeno.daniujia.extra.SERVICE_ID", questionItem.serviceid);
				mCtx.startActivity(i);
			}
		});

		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so that rebinding needs no further lookups.
	 */
	public class Holder {
		RoundedImageView avatarIv;
		TextView nameTv;
		TextView answerTimeTv;
		TextView fieldTv;
		TextView subfieldTv;
		TextView typeTv;
		ImageView typeIcon;
		Button detailBtn;

		RelativeLayout graphicDetailLayout;
	}

}
