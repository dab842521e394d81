/*
 * Loading dialog built from the dlg_loading layout that notes when it was shown and ignores
 * dismiss calls while hidden.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;

import com.talbeno.daniujia.R;

public class LoadingDlg extends BaseDialog {

	private static final int MIN_DELAY_TIME_LEN = 500;
	private long mStartTime;

	public LoadingDlg(Activity context) {
		super(context, R.layout.dlg_loading);
	}

	@Override
	public void show() {
		super.show();
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void dismiss() {
		if (super.isShowing()) {
			super.dismiss();
		}
	}
}
