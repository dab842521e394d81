/*
 * Dialog for editing a consultation price for one consultation type, opened with the current price
 * in its field. Confirm checks the text and hands the type and the text to the listener. Cancel
 * closes the dialog at once.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talbeno.daniujia.R;

/**
 * 修改咨询价格。确认时回传咨询类型和输入的价格
 */
public class ModifyPriceDlg extends BaseDialog implements View.OnClickListener {

	/**
	 * The consultation type given by the caller, sent back as is so the caller knows which price
	 * changed.
	 */
	private int mType;
	private String mPrice;
	private EditText mPriceEt;

	public ModifyPriceDlg(Activity context, int type, String price) {
		super(context, R.layout.dlg_modify_price);
		mType = type;
		mPrice = price;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPriceEt = (EditText) findViewById(R.id.et_price);
		mPriceEt.setText(mPrice);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm) {
			String price = mPriceEt.getText().toString();
			// 价格为空或不是数字时不关闭，调用方要能解析出数字
			if (TextUtils.isEmpty(price)) {
				return;
			}
			// The parse only validates the input and its result is discarded. The text is sent
			// exactly as entered, for example "12.5", not the parsed number.
			try {
				Float.valueOf(price);
			} catch (NumberFormatException e) {
				return;
			}
			if (mClickListener != null) {
				Bundle b = new Bundle();
				b.putInt("com.talbeno.daniujia.extra.CONSULT_TYPE", mType);
				b.putString("com.talbeno.daniujia.extra.CONSULT_PRICE", price);
				mClickListener.onOK(b);
			}
		}
		// Reached by cancel, or by confirm once the price passed both checks. Failed checks return
		// before this line, so the dialog stays open.
		dismiss();
	}
}
