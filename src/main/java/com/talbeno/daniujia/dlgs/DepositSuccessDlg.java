/*
 * Message dialog reporting a successful deposit. Pressing confirm dismisses it and then finishes
 * mActivity, ending the screen behind it as well.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;

import com.talbeno.daniujia.R;

public class DepositSuccessDlg extends BaseMsgDlg {

	public DepositSuccessDlg(Activity context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.warm_prompt);
		setMsg(R.string.deposit_success);
		setBtnName(BUTTON_POSITIVE, R.string.confirm);
		setOnClickListener(new DialogClickListener() {
			
			@Override
			public void onOK() {
				DepositSuccessDlg.this.dismiss();
				mActivity.finish();
			}
		});
	}
}
