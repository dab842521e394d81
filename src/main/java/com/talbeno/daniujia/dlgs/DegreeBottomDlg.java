/*
 * Lists the four degree names in a bottom sheet. A tap hands the tapped name and a numeric id to
 * the listener and closes the sheet. The cancel button only closes it.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 学历选择。id: 1 本科, 2 硕士, 3 博士, 4 其他
 */
public class DegreeBottomDlg extends BaseBottomDialog implements AdapterView.OnItemClickListener {

	/**
	 * The order here sets the ids sent back. The id is the row position plus 1, so the bachelor
	 * row is 1 and the other row is 4.
	 */
	private static final int[] DEGREES = { R.string.bachelor, R.string.master, R.string.phd, R.string.other };

	public DegreeBottomDlg(Activity context) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_degree));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] names = new String[DEGREES.length];
		for (int i = 0; i < DEGREES.length; i++) {
			names[i] = getContext().getString(DEGREES[i]);
		}
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mClickListener != null) {
			Bundle b = new Bundle();
			// The name is the text shown in the row, so it is the string resolved from DEGREES for
			// the current locale.
			b.putString("com.talbeno.daniujia.extra.DEGREE_NAME", (String) parent.getItemAtPosition(position));
			// For example, tapping the third row (position 2, the phd string) sends id 3.
			b.putInt("com.talbeno.daniujia.extra.DEGREE_ID", position + 1);
			mClickListener.onOK(b);
		}
		dismiss();
	}
}
