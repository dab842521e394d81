/*
 * Bottom sheet offering yes, no and cancel. A yes or no tap hands "Y" or "N" to the listener, and
 * all three buttons close the sheet.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 是/否选择，结果为 "Y" 或 "N"
 */
public class YesNoBottomDlg extends BaseBottomDialog implements View.OnClickListener {

	public YesNoBottomDlg(Activity context) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_choose_yesno));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.no).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any button other than cancel counts as an answer. Only the yes id gives "Y", and
		// anything else gives "N".
		if (mClickListener != null && v.getId() != R.id.cancel) {
			mClickListener.onOK(v.getId() == R.id.yes ? "Y" : "N");
		}
		dismiss();
	}
}
