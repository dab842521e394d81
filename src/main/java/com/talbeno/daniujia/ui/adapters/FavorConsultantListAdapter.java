/*
 * Shows a list of consultant entries, one row per ConsultUserItem, filling a row layout with
 * photo, status, name, company, position, service count, serve time, categories and description.
 * getView inflates a row once and caches its child views in a Holder kept as the view's tag, so
 * recycled rows only rebind data. addItems merges a further batch into the same list object the
 * constructor received, skipping entries whose id is already present, then asks the list to
 * redraw; the caller's list is therefore changed in place.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.resp.FavorConsultantVo.ConsultUserItem;
import com.talbeno.daniujia.utils.DisplayUtil;

import java.util.List;

public class FavorConsultantListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<ConsultUserItem> mConsultUsers;
	
	public FavorConsultantListAdapter(Activity ctx,List<ConsultUserItem> consultUsers){
		mCtx=ctx;
		mConsultUsers=consultUsers;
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
		// The consultant's own id is the row id, so a row's id follows its data rather than its
		// position.
		return mConsultUsers.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView==null){
			holder = new Holder();
			// Inflated only for new rows; the Holder set as the tag below lets recycled rows skip
			// the findViewById lookups.
			convertView=LayoutInflater.from(mCtx).inflate(R.layout.favor_consultant_list_item,null);
			holder.photoIv=(ImageView) convertView.findViewById(R.id.counselor_photo);
			holder.statusTv=(TextView) convertView.findViewById(R.id.counselor_status);
			holder.nameTv=(TextView) convertView.findViewById(R.id.counselor_name);
			holder.cmpTv=(TextView) convertView.findViewById(R.id.counselor_cmp);
			holder.positionTv=(TextView) convertView.findViewById(R.id.counselor_position);
			holder.servCountTv=(TextView) convertView.findViewById(R.id.counselor_serve_count);
			holder.serveTimeTv=(TextView) convertView.findViewById(R.id.counselor_serve_time);
			holder.catnameTv=(TextView) convertView.findViewById(R.id.counselor_catname);
			holder.subcatnameTv=(TextView) convertView.findViewById(R.id.counselor_subcatname);
			holder.descTv=(TextView) convertView.findViewById(R.id.counselor_servdesc);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		
		ConsultUserItem user=mConsultUsers.get(position);
		DisplayUtil.display(user.adimgurl).placeholder(R.drawable.def_bg).into(holder.photoIv);
		holder.statusTv.setText(user.getStatus());
		holder.nameTv.setText(user.name);
		holder.cmpTv.setText(user.company);
		holder.positionTv.setText(user.position);
		holder.servCountTv.setText(App.get().getString(R.string.serve_count, user.servicecnt));
		holder.serveTimeTv.setText(App.get().getString(R.string.serve_time, user.mobiletime/60));
		holder.catnameTv.setText(user.catname);
		holder.subcatnameTv.setText(user.subcatname);
		holder.descTv.setText(user.servicedesc);
		return convertView;
	}
	
	public void addItems(List<ConsultUserItem> consultUsers){
		listFilter(consultUsers);
		notifyDataSetChanged();
	}
	
	/**
	 * 对列表去重
	 */
	private void listFilter(List<ConsultUserItem> consultUsers){
		// Each incoming item is compared by id with every item already held, including ones
		// appended earlier in this loop, so duplicates inside the batch are dropped too: with held
		// ids [1, 2] and incoming [2, 3, 3], only one item with id 3 is appended.
		boolean needAdd=true;
		for(ConsultUserItem consultUser : consultUsers){
			for(ConsultUserItem user : mConsultUsers){
				if(user.id == consultUser.id){
					needAdd=false;
					break;
				}
			}
			if(needAdd)
			    mConsultUsers.add(consultUser);
			// Reset so the next incoming item starts out as addable again.
			needAdd=true;
		}
		
	}
	
	
	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	class Holder{
		ImageView photoIv;
		TextView statusTv;
		TextView nameTv;
		TextView cmpTv;
		TextView positionTv;
		TextView servCountTv;
		TextView serveTimeTv;
		TextView catnameTv;
		TextView subcatnameTv;
		TextView descTv;
	}
	
	
	
}
