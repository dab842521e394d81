/*
 * Bottom dialog offering one or two hours. A tap on either option reports the number under the
 * HOUR_NUM extra key to the click listener, and every click, cancel included, then closes the
 * dialog.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

public class TimeLenBottomDialog extends BaseBottomDialog implements View.OnClickListener {

	public TimeLenBottomDialog(Activity context) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_time_len));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.one_hour).setOnClickListener(this);
		findViewById(R.id.two_hour).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Cancel has no case of its own and reaches dismiss past the switch; with no listener set,
		// the hour choices also close the dialog without reporting.
		switch (v.getId()) {
		case R.id.one_hour:
			if (mClickListener != null) {
				Bundle b = new Bundle();
				b.putInt("com.talbeno.daniujia.extra.HOUR_NUM", 1);
				mClickListener.onOK(b);
			}
			break;
		case R.id.two_hour:
			if (mClickListener != null) {
				Bundle b = new Bundle();
				b.putInt("com.talbeno.daniujia.extra.HOUR_NUM", 2);
				mClickListener.onOK(b);
			}
			break;
		}
		dismiss();
	}
}
