/*
 * An adapter for saved knowledge entries. Each row shows the first-level and second-level category
 * names, and rows are recycled through a tagged Holder. The item id is the entry's own id, not its
 * position. addItems adds a page to the list passed in and refreshes.
 */
package com.talbeno.daniujia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.FavorKnowledgeVo.KnowledgeItem;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 收藏的知识列表，每行显示一级分类和二级分类名
 */
public class FavorKnowledgeListAdapter extends BaseAdapter {
	private List<KnowledgeItem> mKnowledges;

	public FavorKnowledgeListAdapter(List<KnowledgeItem> knowledges) {
		mKnowledges = knowledges;
	}

	@Override
	public int getCount() {
		return mKnowledges.size();
	}

	@Override
	public Object getItem(int position) {
		return mKnowledges.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Click listeners receive the entry's id here, so they can act on it without looking up
		// the item.
		return mKnowledges.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			// Every row uses one layout, so any recycled view can be reused without checking its
			// type.
			convertView = SysUtil.inflate(R.layout.favor_knowledge_list_item);
			holder.catnameTv = (TextView) convertView.findViewById(R.id.catname);
			holder.subcatnameTv = (TextView) convertView.findViewById(R.id.subcatname);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		KnowledgeItem item = mKnowledges.get(position);
		holder.catnameTv.setText(item.catname);
		holder.subcatnameTv.setText(item.subcatname);
		return convertView;
	}

	/**
	 * 追加下一页
	 */
	public void addItems(List<KnowledgeItem> knowledges) {
		// Changes the constructor's list, so the caller's list grows as well.
		mKnowledges.addAll(knowledges);
		notifyDataSetChanged();
	}

	class Holder {
		TextView catnameTv;
		TextView subcatnameTv;
	}
}
