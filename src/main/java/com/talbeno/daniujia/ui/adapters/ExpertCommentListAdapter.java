/*
 * Binds expert review records to list rows, inflating each row once and reusing its view holder.
 * The consult type given at construction applies to every row. It decides whether a duration and
 * price strip is shown and whether the duration comes from the minutes field or the count field.
 * Every other field is filled the same way for all types. addItems appends to the list the adapter
 * was built with.
 */
package com.talbeno.daniujia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.resp.ExpertCommentVo.CommentItem;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ExpertCommentListAdapter extends BaseAdapter {
	private List<CommentItem> mCommentList;
	/**
	 * Fixed for the adapter's lifetime: 1 hides the duration and price strip, while 2 and 3 show
	 * it in minutes or hours; any other value leaves the strip as the recycled row had it.
	 */
	private int mConsultType;

	public ExpertCommentListAdapter(List<CommentItem> comments, int consultType) {
		mCommentList = comments;
		mConsultType = consultType;
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows are identified by position only.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = SysUtil.inflate(R.layout.expert_comment_list_item);
			holder.timePriceLayout = (LinearLayout) convertView.findViewById(R.id.time_price_layout);
			holder.timeLenTv = (TextView) convertView.findViewById(R.id.time_len);
			holder.priceTv = (TextView) convertView.findViewById(R.id.price);
			holder.avatarIv = (RoundedImageView) convertView.findViewById(R.id.avatar);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			holder.timeMoneyTv = (TextView) convertView.findViewById(R.id.consult_time_money);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar);
			holder.contentTv = (TextView) convertView.findViewById(R.id.content);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		CommentItem item = mCommentList.get(position);
		
		if (mConsultType == 1) {
			holder.timePriceLayout.setVisibility(View.GONE);
		} else if (mConsultType == 2) {
			holder.timePriceLayout.setVisibility(View.VISIBLE);
			holder.timeLenTv.setText(SysUtil.getString(R.string.consult_x_minutes, item.servicetime));
			holder.priceTv.setText(SysUtil.getString(R.string.yuan, item.totalprice));
		} else if (mConsultType == 3) {
			holder.timePriceLayout.setVisibility(View.VISIBLE);
			// Type 3 takes the hours from servcnt rather than servicetime.
			holder.timeLenTv.setText(SysUtil.getString(R.string.consult_x_hours, item.servcnt));
			holder.priceTv.setText(SysUtil.getString(R.string.yuan, item.totalprice));
		}
		// The avatar is decoded at 30dp square to match its view.
		DisplayUtil.display(item.imgurl).resize(ScreenUtils.dip2px(30), ScreenUtils.dip2px(30)).into(holder.avatarIv);
		holder.nameTv.setText(item.name);
		// This summary always uses servicetime and totalprice, whatever the consult type.
		holder.timeMoneyTv.setText(App.get().getString(R.string.consult_time_money, item.servicetime, item.totalprice));
		// Scores are halved for the rating bar, e.g. a score of 7 shows 3.5 stars.
		holder.ratingBar.setRating(item.score/2f);
		holder.contentTv.setText(item.assessment);
		holder.timeTv.setText(DateUtil.formatOrderDate(item.assesstime));
		return convertView;
	}

	public void addItems(List<CommentItem> comments) {
		// Adds to the same list instance given to the constructor, then refreshes the rows.
		mCommentList.addAll(comments);
		notifyDataSetChanged();
	}

	class Holder {
		LinearLayout timePriceLayout;
		TextView timeLenTv;
		TextView priceTv;
		RoundedImageView avatarIv;
		TextView nameTv;
		TextView timeMoneyTv;
		RatingBar ratingBar;
		TextView contentTv;
		TextView timeTv;
	}

}
