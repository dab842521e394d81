/*
 * Message dialog confirming that a price-change request was received; its confirm button dismisses
 * the dialog and then finishes mActivity, so the user also leaves the screen behind it.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;

import com.talbeno.daniujia.R;

public class ChangePriceSuccessDlg extends BaseMsgDlg {

	public ChangePriceSuccessDlg(Activity context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.warm_prompt);
		setMsg(R.string.change_price_apply_is_received);
		setBtnName(BUTTON_POSITIVE, R.string.confirm);
		setOnClickListener(new DialogClickListener() {
			
			@Override
			public void onOK() {
				ChangePriceSuccessDlg.this.dismiss();
				mActivity.finish();
			}
		});
	}
}
