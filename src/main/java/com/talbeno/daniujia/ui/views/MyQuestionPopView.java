/*
 * A popup filter menu with three options, all, unsolved and satisfied, shown centred below an
 * anchor with an extra gap of 18dp. Choosing an option highlights it and makes the owning
 * MyQuestionActivity reload its list through initData(status, true), and then the popup closes.
 * checkedIndex records the last status passed to reset. The constructor calls reset with onlyUI
 * set to true, so it sets the first highlight without loading any data.
 */
package com.talbeno.daniujia.ui.views;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.MyQuestionActivity;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

public class MyQuestionPopView extends PopupWindow implements View.OnClickListener {


    private View view;
    private int x;
    private int y;
    private MyQuestionActivity mActivity;
    /**
     * Starts at the int default of 0, so the first highlight goes to whichever activity status
     * constant equals 0. If none equals 0, no option is highlighted.
     */
    private int checkedIndex;
    /**
     * Parsed again on every reset to fill the selected option's background.
     */
    private String checkedColorString = "#425662";
    private TextView allTv;
    private TextView unsolvedTv;
    private TextView satisfiedTv;

    public MyQuestionPopView(MyQuestionActivity ctx, View anchor) {
        super(ctx);
        mActivity = ctx;
        this.view = anchor;

        setBackgroundDrawable(new BitmapDrawable());
        // 获取焦点
        setFocusable(true);
        // 点击空白要的退出,加了这两行代码之后，点击空白或者返回键，pop会自动消失
        // 设置窗体布局
        View view = ctx.getLayoutInflater().inflate(R.layout.my_question_popview, null);
        setWidth(WUtil.getViewMeasure(view)[0]);
        setHeight(WUtil.getViewMeasure(view)[1]);
        setOutsideTouchable(true);
        setContentView(view);

        int[] xy = WUtil.getAbsolutePosition(anchor);
        int[] wh = WUtil.getViewMeasure(anchor);
        int[] popWh = WUtil.getViewMeasure(view);
        int yOffset = ScreenUtils.dip2px(18);
        x = SysUtil.getDisplayMetrics().widthPixels/2 - popWh[0]/2;
        // The 18dp offset pushes the popup further below the anchor's bottom edge than
        // DeletePopView does.
        y = xy[1] + wh[1] + yOffset;

        // 设置弹出窗体的动画效果
        setAnimationStyle(R.style.Animations_PopUpMenu_Center);

        allTv = (TextView) view.findViewById(R.id.all);
        unsolvedTv = (TextView) view.findViewById(R.id.unsolved);
        satisfiedTv = (TextView) view.findViewById(R.id.satisfied);

        allTv.setOnClickListener(this);
        unsolvedTv.setOnClickListener(this);
        satisfiedTv.setOnClickListener(this);

        reset(checkedIndex, true);
    }

    // 显示popWindow
    public void show() {
        showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        update();
    }

    @Override
    public void onClick(View v) {
        // An id matching none of the cases changes nothing, but the popup still closes below.
        switch (v.getId()) {
            case R.id.all:
                reset(MyQuestionActivity.GET_ALL_QUESTION, false);
                break;
            case R.id.unsolved:
                reset(MyQuestionActivity.GET_UNSOLVED_QUESTION, false);
                break;
            case R.id.satisfied:
                reset(MyQuestionActivity.GET_SATISFIED_QUESTION, false);
                break;
        }
        dismiss();
    }

    /**
     * Records the status, asks the activity to reload unless onlyUI is true, then fills the chosen
     * option's background and clears the other two. A status matching none of the cases is still
     * stored, but the backgrounds are left as they were.
     */
    private void reset(int status, boolean onlyUI) {
        checkedIndex = status;
        switch (status) {
            case MyQuestionActivity.GET_ALL_QUESTION:
                if (!onlyUI) {
                    mActivity.initData(status, true);
                }
                allTv.setBackgroundColor(Color.parseColor(checkedColorString));
                // A null drawable removes any earlier highlight from this option.
                unsolvedTv.setBackgroundDrawable(null);
                satisfiedTv.setBackgroundDrawable(null);
                break;
            case MyQuestionActivity.GET_UNSOLVED_QUESTION:
                if (!onlyUI) {
                    mActivity.initData(status, true);
                }
                allTv.setBackgroundDrawable(null);
                unsolvedTv.setBackgroundColor(Color.parseColor(checkedColorString));
                satisfiedTv.setBackgroundDrawable(null);
                break;
            case MyQuestionActivity.GET_SATISFIED_QUESTION:
                if (!onlyUI) {
                    mActivity.initData(status, true);
                }
                allTv.setBackgroundDrawable(null);
                unsolvedTv.setBackgroundDrawable(null);
                satisfiedTv.setBackgroundColor(Color.parseColor(checkedColorString));
                break;
        }
    }
}
