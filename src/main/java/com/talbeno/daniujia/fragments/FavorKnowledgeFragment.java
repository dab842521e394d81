package com.talbeno.daniujia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.KBDetailActivity;
import com.talbeno.daniujia.domain.resp.FavorKnowledgeVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.FavorKnowledgeListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

/**
 * Shows the user's favorite knowledge entries as a paged list; page 1 replaces the list, later
 * pages append to it.
 */
public class FavorKnowledgeFragment extends Fragment
{
	@ViewInject(R.id.list)
	private CustomListView mListView;

	private FavorKnowledgeListAdapter mAdapter;

	private FavorKnowledgeVo mKnowledgeVo;

	/**
	 * One-based page number sent in the request path; reset to 1 on pull-to-refresh and on resume,
	 * and incremented by load-more.
	 */
	private int mCurPageNum = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_favor_knowledge, container, false);
		ViewUtils.inject(this, view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				mCurPageNum = 1;
				initData();
			}
		});
		mListView.setOnLoadListener(new CustomListView.OnLoadListener()
		{
			@Override
			public void onLoad()
			{
				mCurPageNum++;
				initData();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume from page 1, so returning after a load-more replaces the list
		// rather than appending the current page again.
		mCurPageNum = 1;
		initData();
	}

	private void initData() 
	{
		String url = Config.WEB_API_SERVER + "/user/knowledges/favorite/"
				+ UserModule.Instance.getUserInfo().getUserId() + "/" + mCurPageNum;

		OkHttpClientManager.getInstance(getActivity()).getWithToken(url,
				new OkHttpClientManager.ResultCallback<FavorKnowledgeVo>()
				{

					@Override
					public void onResponse(FavorKnowledgeVo result)
					{
						mKnowledgeVo = result;

						// Page 1 rebuilds the adapter, which also discards any appended pages;
						// later pages only append when non-empty.
						if (mCurPageNum == 1)
						{
							mAdapter = new FavorKnowledgeListAdapter(mKnowledgeVo.knowledges);
							mListView.setAdapter(mAdapter);
							mListView.onRefreshComplete();
						}
						else
						{
							if (mKnowledgeVo.knowledges.size() > 0)
							{
								mAdapter.addItems(mKnowledgeVo.knowledges);
								mListView.onLoadComplete();
							}
							else
							{
								// An empty later page ends paging; the page counter stays
								// advanced.
								mListView.onLoadCompleteNoMore();
							}
						} // end if

					}
				});
	}

	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent i = new Intent(getActivity(), KBDetailActivity.class);
		// Position is offset by one because the list's first row is not a data row. The adapter
		// holds every page loaded so far.
		i.putExtra("com.talbeno.daniujia.extra.KB_SUB_CAT_CODE",
				((FavorKnowledgeVo.KnowledgeItem) mAdapter.getItem(position - 1)).subcatcode);
		startActivity(i);
		}
	}
