/*
 * Confirm and cancel dialog wrapper. The constructor inflates the content view and hooks both
 * buttons, and create builds the Dialog once. OK dismisses the dialog before calling the callback,
 * while cancel only dismisses it.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talbeno.daniujia.R;

public class CommonSelectDlg implements View.OnClickListener {

	Context context;
	Dialog dialog;
	View contentView;
	TextView tvContent;
	TextView tvOk;
	TextView tvCancel;

	CommenSelectCallback callback;

	public CommonSelectDlg(Context context, CommenSelectCallback callback) {
		this.context = context;
		this.callback = callback;
		init();
	}

	public void init() {

		contentView = View.inflate(context, R.layout.dlg_common_select, null);
		tvContent = (TextView) contentView.findViewById(R.id.tv_common_dlg_content);
		tvOk = (TextView) contentView.findViewById(R.id.tv_common_dlg_ok);
		tvCancel = (TextView) contentView.findViewById(R.id.tv_common_dlg_cancel);

		tvOk.setOnClickListener(this);
		tvCancel.setOnClickListener(this);

	}

	/**
	 * The Dialog is built only on the first call; later calls reuse it and set the same content
	 * view again. show does nothing until this has run.
	 */
	public Dialog create() {
		if (dialog == null) {
			dialog = new Dialog(context, R.style.AppTheme_Dialog_NoTitleBar);
		}
		dialog.setContentView(contentView);
		return dialog;

	}

	public void setContent(String content) {
		if (tvContent != null) {
			tvContent.setText(content);
		}
	}

	public void show() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are told apart by view identity; OK closes the dialog before running the
		// callback.
		if (v == tvCancel) {
			dismiss();
		} else if (v == tvOk) {
			dismiss();
			callback.onCallback();
		}
	}

	public interface CommenSelectCallback {
		void onCallback();
	}
}
