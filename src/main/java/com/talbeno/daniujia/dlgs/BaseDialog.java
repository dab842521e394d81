/*
 * Dialog that inflates the layout resource given at construction when it is created. It keeps the
 * owning activity and an optional click listener for subclasses to use.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.talbeno.daniujia.R;

/**
 * Centred dialog showing the given layout; buttons report through DialogClickListener.
 */
public class BaseDialog extends Dialog {

	protected Activity mActivity;
	protected DialogClickListener mClickListener;
	private int mLayoutResId;

	public BaseDialog(Activity context, int layoutResId) {
		super(context, R.style.AppTheme_Dialog_NoTitleBar);
		mActivity = context;
		mLayoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayoutResId);
	}

	public void setOnClickListener(DialogClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * 按钮回调，子类只覆写需要的方法
	 */
	public static class DialogClickListener {
		public void onOK() {
		}

		public void onOK(Bundle b) {
		}

		public void onCancel() {
		}
	}
}
