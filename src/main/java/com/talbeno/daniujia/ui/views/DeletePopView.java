/*
 * A popup holding one delete button, placed horizontally centred on the screen just below an
 * anchor view. The constructor works out the position once and show() reuses it. Tapping the
 * button calls the registered ClickListener, if one is set, and then closes the popup.
 */
package com.talbeno.daniujia.ui.views;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

public class DeletePopView extends PopupWindow implements View.OnClickListener {

	public interface ClickListener {
		void onClick();
	}

	private ClickListener clickListener;
	private View view;
	private int x;
	private int y;

	public DeletePopView(Activity ctx, View anchor) {
		super(ctx);
		this.view = anchor;

		// A background drawable is set so that, together with focusable and outside-touchable, a
		// tap outside the popup or the back key can dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		// 获取焦点
		setFocusable(true);
		// 点击空白要的退出,加了这两行代码之后，点击空白或者返回键，pop会自动消失
		// 设置窗体布局
		View view = ctx.getLayoutInflater().inflate(R.layout.delete_popview, null);
		setWidth(WUtil.getViewMeasure(view)[0]);
		setHeight(WUtil.getViewMeasure(view)[1]);
		setOutsideTouchable(true);
		setContentView(view);

		 int[] xy = WUtil.getAbsolutePosition(anchor);
		 int[] wh = WUtil.getViewMeasure(anchor);
		 int[] popWh = WUtil.getViewMeasure(view);
		 // Centres the popup on the screen. For example, a 1080 px wide screen and a 300 px wide
		 // popup give x = 540 − 150 = 390.
		 x = SysUtil.getDisplayMetrics().widthPixels / 2 - popWh[0] / 2;
		 // The anchor's top plus its measured height puts the popup right under the anchor's
		 // bottom edge.
		 y = xy[1] + wh[1];

		// 设置弹出窗体的动画效果
		setAnimationStyle(R.style.Animations_PopUpMenu_Center);

		view.findViewById(R.id.delete).setOnClickListener(this);
	}

	// 显示popWindow
	public void show() {
		showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		update();
	}

	@Override
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.delete:
				if (clickListener != null) {
					clickListener.onClick();
				}
				break;
			default:
				break;
		}
		// Dismiss runs after every click, whether or not a listener was set.
		dismiss();
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

}
