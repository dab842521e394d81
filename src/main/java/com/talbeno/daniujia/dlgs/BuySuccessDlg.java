/*
 * Message dialog telling the user a purchase succeeded, with a single confirm button that just
 * dismisses it; title, message and button label come from string resources in onCreate.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;

import com.talbeno.daniujia.R;

public class BuySuccessDlg extends BaseMsgDlg {

	public BuySuccessDlg(Activity context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.warm_prompt);
		setMsg(R.string.buy_success);
		setBtnName(BUTTON_POSITIVE, R.string.confirm);
		setOnClickListener(new DialogClickListener() {
			
			@Override
			public void onOK() {
				BuySuccessDlg.this.dismiss();
			}
		});
	}
}
