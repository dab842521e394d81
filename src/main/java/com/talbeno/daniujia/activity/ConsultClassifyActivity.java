/*
 * Sets up a two-level category screen: onCreate inflates the layout, looks up the title bar and
 * two list views, then gives the title view to TitleModule to show the heading.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.module.TitleModule;

/**
 * 分类
 */
public class ConsultClassifyActivity extends AbsBaseActivity {
	private ListView lvMainLevel;
	private ListView lvMinorLevel;
	private View titleView;
	private TitleModule titleModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_consult_classify);
		// Must run before TitleModule is built, since titleView is null until initView sets it.
		initView();
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("分类");
	}

	private void initView() {
		titleView = findViewById(R.id.layout_title);
		lvMainLevel = (ListView) findViewById(R.id.lv_main_level);
		lvMinorLevel = (ListView) findViewById(R.id.lv_minor_level);
	}
}
