package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.ScaleVo;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 公司规模选择，列表由调用方从服务器取得后传入。点一行即返回
 */
public class ScaleBottomDlg extends BaseBottomDialog implements AdapterView.OnItemClickListener {

	private List<ScaleVo.ScaleItem> mItems;

	public ScaleBottomDlg(Activity context) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_scale));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Call this instead of plain show(). The list adapter is built after show(), because onCreate
	 * has run by then and the list view exists. items must not be null.
	 */
	public void show(List<ScaleVo.ScaleItem> items) {
		mItems = items;
		show();
		// Titles are added in the same order as mItems, so a row's position indexes its item.
		List<String> names = new ArrayList<String>();
		for (ScaleVo.ScaleItem item : items) {
			names.add(item.title);
		}
		((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mClickListener != null) {
			// The clicked position maps straight to mItems because the adapter was built from it
			// in order.
			ScaleVo.ScaleItem item = mItems.get(position);
			Bundle b = new Bundle();
			b.putString("com.talbeno.daniujia.extra.PROFILE_SCALE", item.title);
			b.putInt("com.talbeno.daniujia.extra.PROFILE_SCALE_ID", item.id);
			mClickListener.onOK(b);
		}
		dismiss();
	}
}
