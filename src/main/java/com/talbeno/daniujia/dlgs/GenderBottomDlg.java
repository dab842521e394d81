/*
 * Bottom sheet with male, female and cancel buttons. Choosing a gender hands 'M' or 'F' to the
 * listener, and every button closes the sheet.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 性别选择：男 'M'，女 'F'
 */
public class GenderBottomDlg extends BaseBottomDialog implements View.OnClickListener {

	public GenderBottomDlg(Activity context) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_choose_gender));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.male).setOnClickListener(this);
		findViewById(R.id.female).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click that is not cancel counts as a choice. Only the male id maps to 'M', and every
		// other id, including female, maps to 'F'.
		if (mClickListener != null && v.getId() != R.id.cancel) {
			Bundle b = new Bundle();
			b.putChar("com.talbeno.daniujia.extra.PROFILE_GENDER", v.getId() == R.id.male ? 'M' : 'F');
			mClickListener.onOK(b);
		}
		dismiss();
	}
}
