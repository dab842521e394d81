/*
 * Feeds a ListView with consultant field items, one row per list entry showing the subcategory
 * name and service description. Rows are inflated once and recycled through a Holder stored as the
 * view tag, and the list passed in is read directly, not copied.
 */
package com.talbeno.daniujia.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.AddConsultFieldActivity;
import com.talbeno.daniujia.domain.resp.BeConsultantFieldVo;

import java.util.List;

public class BeConsultantFieldListAdapter extends BaseAdapter {
    private AddConsultFieldActivity mActivity;
    private List<BeConsultantFieldVo.ConsultantFieldItem> mFieldList;

    public BeConsultantFieldListAdapter(AddConsultFieldActivity act, List<BeConsultantFieldVo.ConsultantFieldItem> fields){
        super();
        mActivity = act;
        mFieldList = fields;
    }

    @Override
    public int getCount() {
        return mFieldList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFieldList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id field rather than its position, so the id stays tied to
        // the item if the list is reordered.
        return mFieldList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row is available; otherwise its tag already holds
        // the Holder built here.
        if (convertView == null){
            holder = new Holder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.be_consultant_field_list_item, null);
            holder.subcatnameTv = (TextView) convertView.findViewById(R.id.subcatname);
            holder.experienceTv = (TextView) convertView.findViewById(R.id.experence);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        BeConsultantFieldVo.ConsultantFieldItem item = mFieldList.get(position);
        holder.subcatnameTv.setText(item.subcatname);
        holder.experienceTv.setText(item.servicedesc);
        return convertView;
    }

    class Holder{
        TextView subcatnameTv;
        TextView experienceTv;
    }
}
