/*
 * Prompt asking whether to delete this question and answer, with confirm and cancel buttons. The
 * confirm handler given here only dismisses the dialog, and both labels are set from string
 * resources in onCreate.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;

import com.talbeno.daniujia.R;

public class DeleteQADlg extends BaseMsgDlg {
	
	public DeleteQADlg(Activity context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.warm_prompt);
		setMsg(R.string.delete_this_q_a);
		setBtnName(BUTTON_POSITIVE, R.string.confirm);
		setBtnName(BUTTON_NEGATIVE, R.string.cancel);
		setOnClickListener(new DialogClickListener() {
			
			@Override
			public void onOK() {
				DeleteQADlg.this.dismiss();
			}
		});
	}
}
