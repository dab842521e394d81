/*
 * Shows the results of a knowledge search in one list that holds both knowledge items and related
 * questions. The search text arrives in the SEARCH_CONTENT extra and is put into the search box.
 * initData then requests /searchknowledgeinfo/ followed by that text and builds a
 * KBSearchDataListAdapter from the response. A new keyboard search reruns the request with the
 * box's text and announces it through KBSearchListener. While scrolling, the header label changes
 * depending on whether the first visible row falls in the knowledge part. Tapping a row opens
 * KBDetailActivity or KBQuestionDetailActivity, passing the id stored in the row's tag.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.KBSearchResultVo;
import com.talbeno.daniujia.listeners.KBSearchListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.KBSearchDataListAdapter;
import com.talbeno.daniujia.utils.WUtil;

import java.util.List;

@ContentView(R.layout.kp_result)
public class KBSearchResultActivity extends AbsBaseActivity implements TextView.OnEditorActionListener {
	@ViewInject(R.id.et_search)
	private EditText mSearchEt;

	@ViewInject(R.id.kp_reult_list)
	private ListView mKpResultData;

	@ViewInject(R.id.empty_view_knowledge)
	private View mKnowledgeEmptyView;

	private KBSearchDataListAdapter mKBSearchDataListAdapter;

	/**
	 * Both lists are null until the first response arrives, which is why the scroll listener that
	 * reads knowledges is only registered in that callback.
	 */
	private List<KBSearchResultVo.KnowledgeItem> knowledges; // 知识点列表
	private List<KBSearchResultVo.KQuestionItem> kquestions; // 相关问题列表

	@ViewInject(R.id.tv_head)
	private TextView tv_head;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		String content = getIntent().getStringExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT");
		mSearchEt.setText(content);
		mSearchEt.setOnEditorActionListener(this);

		mKpResultData.setEmptyView(mKnowledgeEmptyView);

		initData();
	}

	private void registListener() {
		mKpResultData.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Treats the first knowledges.size() rows as knowledge items. With 3 knowledges,
				// firstVisibleItem values 0 to 2 show the first label, and 3 and above show the
				// second.
				if (firstVisibleItem < knowledges.size())
					tv_head.setText("相关知识点");
				else
					tv_head.setText("相关问题");
			}
		});
	}

	private void initData() {
		// the search text is a single path segment, so it is percent-encoded
		String url = new StringBuilder(Config.WEB_API_SERVER).append("/searchknowledgeinfo/")
				.append(Uri.encode(mSearchEt.getText().toString())).toString();
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBSearchResultVo>() {
			@Override
			public void onResponse(KBSearchResultVo result) {
				// Every response replaces both lists and the adapter, and registListener then
				// replaces the previous scroll listener.
				knowledges = result.knowledgelist;
				kquestions = result.kquestionlist;

				mKBSearchDataListAdapter = new KBSearchDataListAdapter(KBSearchResultActivity.this, knowledges, kquestions);
				mKpResultData.setAdapter(mKBSearchDataListAdapter);

				registListener();
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String content = mSearchEt.getText().toString();
			if (TextUtils.isEmpty(content)) {
				WUtil.setWarnText(mSearchEt, R.string.input_expert_name);
			} else {
				// initData reads the box again, so the request uses the same text as content. The
				// listener is notified after the request is sent, not after it completes.
				initData();
				KBSearchListener.get().triggerOnKBSearchListener(content);
			}
			result = true;
		}
		return result;
	}

	@OnItemClick(R.id.kp_reult_list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView tv = (TextView) view.findViewById(R.id.tv_content);
		// The tag is set on tv_content by the adapter and unboxed here. It is sent as a
		// sub-category code or as a question id, depending on the item type.
		int tagId = (Integer) tv.getTag(); // 获取私有保存的id
		Object item = parent.getItemAtPosition(position);
		Intent intent = null;

		if (item instanceof KBSearchResultVo.KnowledgeItem) {

			intent = new Intent(this, KBDetailActivity.class);
			// KBDetailActivity receives the tag under the sub-category code extra.
			intent.putExtra("com.talbeno.daniujia.extra.KB_SUB_CAT_CODE", tagId);
		} else if (item instanceof KBSearchResultVo.KQuestionItem) {
			intent = new Intent(this, KBQuestionDetailActivity.class);
			// KBQuestionDetailActivity reads this extra, defaulting to -1 when it is missing.
			intent.putExtra("com.talbeno.daniujia.extra.KB_QUESTION_ID", tagId);
		}
		startActivity(intent);
	}

	@OnClick({ R.id.close, R.id.clear })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.clear:
			mSearchEt.setText("");
			break;
		}
	}
}
