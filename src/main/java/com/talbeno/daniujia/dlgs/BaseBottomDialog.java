/*
 * Shows the view passed to the constructor in a dialog window pinned to the bottom edge. The
 * window is stretched to screen width, wrapped to the view's height and given its own window
 * animation. Subclasses report results through the listener field.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.view.Window;

import com.talbeno.daniujia.R;

/**
 * Dialog docked at the bottom of the screen, full width, showing the given view.
 */
public class BaseBottomDialog extends Dialog {

	protected View mView;
	protected OnDialogClickListener mClickListener;

	public BaseBottomDialog(Activity context, View view) {
		super(context, R.style.AppTheme_Dialog_NoTitleBar);
		mView = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.DialogAnimation);
	}

	public void setOnDialogClickListener(OnDialogClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * 结果回调，子类按结果类型调用其中一个
	 */
	public static class OnDialogClickListener {
		public void onOK(Bundle b) {
		}

		public void onOK(String value) {
		}
	}
}
