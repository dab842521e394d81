/*
 * Feeds a ListView of consultant rows that may be headed by a banner row. Each item's hasBanners
 * flag picks the row type: 0 for a consultant row, 1 for the banner. The banner row is built once,
 * when it is first inflated, from the banner list of item 0, with one ImageView per page. An inner
 * PagerAdapter pages through those views endlessly and also listens for page changes to move the
 * dot indicator and to pause or resume auto-play. Auto-play is a Handler task owned by the row's
 * holder and reached through the shared autoPlayListener field. refresh, clearBanner and
 * hasBanners all read item 0, so they expect a non-empty list.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.WebActivity;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.BannerItem;
import com.talbeno.daniujia.domain.resp.ConsultantVo;
import com.talbeno.daniujia.domain.resp.ConsultantVo.ConsultUserItem;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ConsultantListAdapter extends BaseAdapter {
	private Activity mCtx;
	/**
	 * Backing list kept by reference from the constructor; addItems, refresh and clearBanner
	 * change it in place.
	 */
	private List<ConsultUserItem> mConsultUsers;

	// for banner
	private ImageView[] ivBanners;
	/**
	 * One indicator dot per distinct banner; stays null with at most one banner, and then the
	 * auto-play task never advances the pager.
	 */
	private ImageView[] ivDots;
	private BannerAdapter bannerAdapter;
	/**
	 * Pager position last selected or last advanced to; the auto-play task increments it before
	 * moving the pager.
	 */
	private int currentItem = 0;
	/**
	 * Set true only when there are several banners, and cleared while the pager is dragged; the
	 * auto-play task stops re-posting while it is false.
	 */
	private boolean autoPlay = false;
	/**
	 * Points at the listener of the most recently built banner row, so the adapter-level start and
	 * stop calls act on that row.
	 */
	private AutoPlayListener autoPlayListener;
	private Handler mHandler = new Handler();
	/**
	 * Delay in milliseconds between automatic page turns.
	 */
	private final static int LOOP_TIME = 5000;

	public ConsultantListAdapter(Activity ctx, List<ConsultUserItem> consultUsers) {
		mCtx = ctx;
		mConsultUsers = consultUsers;
	}

	@Override
	public int getCount() {
		return mConsultUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mConsultUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mConsultUsers.get(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		// The hasBanners flag is used directly as the view type, so it must be 0 or 1 to fit the
		// two types declared below.
		ConsultUserItem cui = mConsultUsers.get(position);
		return cui.hasBanners;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		BannerViewHolder bvh = null;
		int type = getItemViewType(position);

		if (convertView == null) {

			if (type == 0) {
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.consultant_list_item, null);
				holder = new Holder();
				holder.photoIv = (ImageView) convertView.findViewById(R.id.counselor_photo);
				holder.statusTv = (TextView) convertView.findViewById(R.id.counselor_status);
				holder.nameTv = (TextView) convertView.findViewById(R.id.counselor_name);
				holder.cmpTv = (TextView) convertView.findViewById(R.id.counselor_cmp);
				holder.positionTv = (TextView) convertView.findViewById(R.id.counselor_position);
				holder.servCountTv = (TextView) convertView.findViewById(R.id.counselor_serve_count);
				holder.serveTimeTv = (TextView) convertView.findViewById(R.id.counselor_serve_time);
				holder.catnameTv = (TextView) convertView.findViewById(R.id.counselor_catname);
				holder.subcatnameTv = (TextView) convertView.findViewById(R.id.counselor_subcatname);
				holder.serveDescTv = (TextView) convertView.findViewById(R.id.counselor_desc);
				convertView.setTag(holder);
			} else if (type == 1) {
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_banner, null);
				bvh = new BannerViewHolder();
				bvh.vpBanner = (ViewPager) convertView.findViewById(R.id.vp_banner);
				bvh.llDots = (LinearLayout) convertView.findViewById(R.id.ll_dot_container);

				// The banner row reads item 0's banners whatever its own position, so the banner
				// item is expected to sit first in the list.
				List<BannerItem.Banners> banners = new ArrayList<BannerItem.Banners>();

				// 只有一张banner，不设置红点
				if (mConsultUsers.get(0).banners.size() == 1) {
					banners.addAll(mConsultUsers.get(0).banners);
				} else if (mConsultUsers.get(0).banners.size() > 1) { // 多张banner，设置红点
					autoPlay = true;
					// With several banners the list is added twice, e.g. three banners give six
					// pages, so even with two banners the current page and its neighbours map to
					// different ImageView objects.
					banners.addAll(mConsultUsers.get(0).banners);
					banners.addAll(mConsultUsers.get(0).banners);
					// Dots count the distinct banners, not the doubled pages, and the first starts
					// selected to match page 0.
					ivDots = new ImageView[mConsultUsers.get(0).banners.size()];
					int rdWidth = 30;
					for (int i = 0; i < ivDots.length; i++) {
						ImageView ivDot = new ImageView(mCtx);
						ivDot.setLayoutParams(new LayoutParams(rdWidth, LayoutParams.WRAP_CONTENT));
						if (i == 0) {
							ivDot.setImageResource(R.drawable.img_banner_dot_p);
						} else {
							ivDot.setImageResource(R.drawable.img_banner_dot_n);
						}
						ivDots[i] = ivDot;
						bvh.llDots.addView(ivDots[i]);
					}
				}

				// One ImageView per page, scaled to the screen width and 100dp high, that opens
				// its banner in WebActivity when tapped.
				ivBanners = new ImageView[banners.size()];
				for (int i = 0; i < ivBanners.length; i++) {
					ImageView ivBanner = new ImageView(mCtx);
					ivBanners[i] = ivBanner;
					DisplayUtil.display(banners.get(i).imgurl)
							.resize(ScreenUtils.getDisplayMetrics(mCtx).widthPixels, ScreenUtils.dip2px(100))
							.into(ivBanner);
					// Captured per page so each click listener opens its own banner's title and
					// link.
					final BannerItem.Banners banner = banners.get(i);
					ivBanner.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent policyI = new Intent(mCtx, WebActivity.class);
							policyI.putExtra("com.talbeno.daniujia.extra.WEB_TITLE", banner.title);
							policyI.putExtra("com.talbeno.daniujia.extra.WEB_URL", banner.linkurl);
							mCtx.startActivity(policyI);
						}
					});
				}
				bannerAdapter = new BannerAdapter();
				bvh.vpBanner.setAdapter(bannerAdapter);
				bvh.vpBanner.setCurrentItem(0);
				bvh.vpBanner.setOnPageChangeListener(bannerAdapter);
				// Takes the new holder's listener so startAutoPlay and stopAutoPlay reach this
				// row's task; calling it here starts the 5-second loop at once.
				autoPlayListener = bvh.autoPlayListener;
				startAutoPlay();
				convertView.setTag(bvh);
			}
		} else {
			// A recycled banner row is returned with its pages as first built; only consultant
			// rows are rebound below.
			if (type == 0) {
				holder = (Holder) convertView.getTag();
			} else if (type == 1) {
				bvh = (BannerViewHolder) convertView.getTag();
			}
		}

		if (type == 0) {
			ConsultUserItem user = mConsultUsers.get(position);
	
			// A null or empty image URL shows the default drawable directly instead of starting a
			// load.
			if (TextUtils.isEmpty(user.adimgurl)) {
				holder.photoIv.setImageResource(R.drawable.def_bg);
			} else {
				DisplayUtil.display(user.adimgurl).placeholder(R.drawable.def_bg).into(holder.photoIv);
			}
			holder.statusTv.setText(user.getStatus());
			holder.nameTv.setText(user.name);
			holder.cmpTv.setText(user.company);
			holder.positionTv.setText(user.position);
			holder.servCountTv.setText(App.get().getString(R.string.serve_count, user.servicecnt));
			holder.serveTimeTv.setText(App.get().getString(R.string.serve_time,
					DateUtil.formatServiceTime(user.mobiletime)));
			holder.catnameTv.setText(user.catname);
			holder.subcatnameTv.setText(user.subcatname);
			holder.serveDescTv.setText(user.servicedesc);
	
		}
		return convertView;
	}

	/**
	 * Does nothing until a banner row has been inflated, because the listener is only set there.
	 */
	public void startAutoPlay() {
		if (autoPlayListener != null) {
			autoPlayListener.startAutoPlay();
		}
	}

	public void stopAutoPlay() {
		if (autoPlayListener != null) {
			autoPlayListener.stopAutoPlay();
		}
	}

	/**
	 * Endless pager over ivBanners that also drives the dots and auto-play from page events.
	 */
	private class BannerAdapter extends PagerAdapter implements OnPageChangeListener {


		@Override
		public int getCount() {
			// Several banners report Integer.MAX_VALUE pages so the user can keep swiping forward;
			// one banner gives a single page.
			return mConsultUsers.get(0).banners.size() > 1 ? Integer.MAX_VALUE : 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Maps any position into the page array; e.g. with six pages, position 7 gives index
			// 1. The negative check keeps the index in range if the remainder is ever negative.
			int i = position % ivBanners.length;
			if (i < 0) {
				i += ivBanners.length;
			}
			ImageView view = ivBanners[i];

			// The same ImageView serves every position with the same remainder and a view can have
			// only one parent, so it is detached from any earlier parent before being added.
			ViewParent vp = view.getParent();
			if (vp != null) {
				ViewGroup parent = (ViewGroup) vp;
				parent.removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				// Dragging pauses auto-play and going idle resumes it; a paused task does not
				// re-post itself, so going idle after a drag starts the loop again.
				if (!autoPlay) {
					startAutoPlay();
				}
				autoPlay = true;
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				autoPlay = false;
				break;
			}
		}

		@Override
		public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			currentItem = pos;
			setImageBackground(currentItem);
		}

		private void setImageBackground(int selectItems) {
			// Reduces the page to a dot index by the number of distinct banners; e.g. three
			// banners and page 7 select dot 1, which matches banner 1 shown at page index 1.
			int selecteddot = selectItems % ivDots.length;
			for (int i = 0; i < ivDots.length; i++) {
				if (i == selecteddot)
					ivDots[i].setImageResource(R.drawable.img_banner_dot_p);
				else
					ivDots[i].setImageResource(R.drawable.img_banner_dot_n);
			}
		}
	}

	/**
	 * Holds the banner row's views together with its auto-play task, so the task and the listener
	 * that schedules it share the row's ViewPager.
	 */
	private final class BannerViewHolder {
		ViewPager vpBanner;
		LinearLayout llDots;

		private Runnable autoPlayTask = new Runnable() {

			@Override
			public void run() {
				// The task re-posts itself only while autoPlay is on and there are at least two
				// dots, so dragging or a single banner ends the loop until startAutoPlay is called
				// again (as going idle after a drag does).
				if (autoPlay && ivDots != null && ivDots.length > 1) {
					currentItem++;
					vpBanner.setCurrentItem(currentItem);
					mHandler.postDelayed(this, LOOP_TIME);
				}
			}
		};

		public AutoPlayListener autoPlayListener = new AutoPlayListener() {

			@Override
			public void startAutoPlay() {
				if (mHandler != null) {
					// Removing before posting leaves one pending run, so repeated starts do not
					// stack several loops.
					mHandler.removeCallbacks(autoPlayTask);
					mHandler.postDelayed(autoPlayTask, LOOP_TIME);
				}
			}

			@Override
			public void stopAutoPlay() {
				if (mHandler != null) {
					mHandler.removeCallbacks(autoPlayTask);
				}
			}
		};
	}

	public interface AutoPlayListener {
		public void startAutoPlay();

		public void stopAutoPlay();
	}

	/**
	 * Copies the given items onto the end of the backing list and redraws.
	 */
	public void addItems(List<ConsultUserItem> consultUsers) {
		mConsultUsers.addAll(consultUsers);
		notifyDataSetChanged();
	}

	public void refresh(List<ConsultUserItem> consultUsers) {
		// Replaces the consultant rows with the given list and keeps a banner row at the top if
		// item 0 is one; item 0 is read, so the list must not be empty.
		if (mConsultUsers.get(0) != null) {
			if (mConsultUsers.get(0).hasBanners == 1) { // 有banner
				removeAllButFirst();
			} else { // 没banner
				mConsultUsers.clear();
			}
			mConsultUsers.addAll(consultUsers);
			notifyDataSetChanged();
		}
	}

	public void clearBanner() {
		// Drops the first row only when it is the banner row; the list must not be empty.
		if (mConsultUsers.get(0) != null) {
			if (mConsultUsers.get(0).hasBanners == 1) { // 有banner
				mConsultUsers.remove(0);
			}
			notifyDataSetChanged();
		}
	}

	public boolean hasBanners() {
		if (mConsultUsers.get(0) != null && mConsultUsers.get(0).hasBanners == 1) { // 有banner
			return true;
		}
		return false;
	}

	private final class Holder {
		ImageView photoIv;
		TextView statusTv;
		TextView nameTv;
		TextView cmpTv;
		TextView positionTv;
		TextView servCountTv;
		TextView serveTimeTv;
		TextView catnameTv;
		TextView subcatnameTv;
		TextView serveDescTv;
	}

	private void removeAllButFirst() {
		// Rebuilds the banner item as a new object that carries only its flag and banner list,
		// then makes it the only entry, so no other field of the old item is kept.
		ConsultUserItem cui = new ConsultantVo().new ConsultUserItem();
		cui.hasBanners = mConsultUsers.get(0).hasBanners;
		cui.banners = mConsultUsers.get(0).banners;
		mConsultUsers.clear();
		mConsultUsers.add(cui);
	}

}
