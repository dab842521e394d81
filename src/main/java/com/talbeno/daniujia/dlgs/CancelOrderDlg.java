package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;

import com.talbeno.daniujia.R;

/**
 * Asks whether to cancel the order; the caller's listener does the cancelling.
 */
public class CancelOrderDlg extends BaseMsgDlg {

	public CancelOrderDlg(Activity context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.warm_prompt);
		setMsg(R.string.will_cancel_order);
		// Positive is the confirm button and negative the cancel button, so the caller can act on
		// the confirm press alone.
		setBtnName(BUTTON_POSITIVE, R.string.confirm);
		setBtnName(BUTTON_NEGATIVE, R.string.cancel);
	}
}
