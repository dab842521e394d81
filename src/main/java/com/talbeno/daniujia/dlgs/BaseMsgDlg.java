package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbeno.daniujia.R;

/**
 * Message dialog with a title, a message and up to two buttons. Values set before show() are
 * kept and applied once the views exist; a button is shown only once it has a name.
 */
public class BaseMsgDlg extends BaseDialog implements View.OnClickListener {

	private CharSequence mTitle;
	private CharSequence mMsg;
	/**
	 * 0 means no name, and the button stays hidden.
	 */
	private int mPositiveResId;
	private int mNegativeResId;

	private TextView mTitleTv;
	private TextView mMsgTv;
	private Button mOkBtn;
	private Button mCancelBtn;

	public BaseMsgDlg(Activity context) {
		super(context, R.layout.dlg_msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleTv = (TextView) findViewById(R.id.title);
		mMsgTv = (TextView) findViewById(R.id.msg);
		mOkBtn = (Button) findViewById(R.id.confirm);
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mOkBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		// Applies any title, message or button names set before show().
		updateViews();
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		updateViews();
	}

	@Override
	public void setTitle(int titleId) {
		// getText keeps any styling in the string resource.
		setTitle(getContext().getText(titleId));
	}

	public void setMsg(String msg) {
		mMsg = msg;
		updateViews();
	}

	public void setMsg(int resId) {
		setMsg(getContext().getString(resId));
	}

	/**
	 * which: BUTTON_POSITIVE or BUTTON_NEGATIVE
	 */
	public void setBtnName(int which, int resId) {
		// Any other value of which changes nothing but still refreshes the views.
		if (which == BUTTON_POSITIVE) {
			mPositiveResId = resId;
		} else if (which == BUTTON_NEGATIVE) {
			mNegativeResId = resId;
		}
		updateViews();
	}

	private void updateViews() {
		// 未创建时只保存，onCreate里再设置
		if (mTitleTv == null) {
			return;
		}
		mTitleTv.setText(mTitle);
		mMsgTv.setText(mMsg);
		if (mPositiveResId != 0) {
			mOkBtn.setText(mPositiveResId);
			mOkBtn.setVisibility(View.VISIBLE);
		} else {
			mOkBtn.setVisibility(View.GONE);
		}
		if (mNegativeResId != 0) {
			mCancelBtn.setText(mNegativeResId);
			mCancelBtn.setVisibility(View.VISIBLE);
		} else {
			mCancelBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Closes first, so the listener may finish the activity or open another dialog.
		dismiss();
		if (mClickListener == null) {
			return;
		}
		if (v == mOkBtn) {
			mClickListener.onOK();
		} else {
			mClickListener.onCancel();
		}
	}
}
