/*
 * Shows the signed-in user's orders as a paged list loaded from the web API. Pull-to-refresh
 * resets the page counter to 1, and load-more increments it; both then call initData, as does
 * every resume. The response is split into canceled and other orders. Page 1 builds a fresh
 * adapter, and later pages append to it. Tapping a row opens OrderUnfinishedActivity with the row
 * id as the order id.
 */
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
import com.talbeno.daniujia.activity.OrderUnfinishedActivity;
import com.talbeno.daniujia.domain.resp.OrderVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.OrderListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class OrderUnfinishedFragment extends Fragment {
    @ViewInject(R.id.list)
    private CustomListView mListView;
    @ViewInject(R.id.loading)
    private View mLoadingView;
    /**
     * One-based page index shared by both list listeners and initData, which reads it once to
     * build the URL and again when the response arrives to choose between rebuilding and
     * appending.
     */
    private int          mCurPageNum = 1;
    private OrderListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_order_unfinished, container, false);
        // Fills the @ViewInject fields from rootView; this must run before onActivityCreated
        // touches mListView.
        ViewUtils.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 1 makes the response handler replace the adapter rather than
                // append, so a refresh drops earlier pages.
                mCurPageNum = 1;
                initData();
            }
        });

        mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Example: after page 1 has loaded, a load request fetches page 2, and its orders
                // are appended to the existing adapter.
                mCurPageNum++;
                initData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initData() {
        // Path segments are server, user id, the literal 1, then the page; user 42 on page 3 gives
        // ".../user/myorders/42/1/3".
        String url = Config.WEB_API_SERVER + "/user/myorders/" + UserModule.Instance.getUserInfo().getUserId() + "/"
                + 1 + "/" + mCurPageNum;
        OkHttpClientManager.getInstance(getActivity()).getWithToken(url, new OkHttpClientManager.ResultCallback<OrderVo>() {
            @Override
            public void onResponse(OrderVo result) {
                List<OrderVo.OrderItem> items = new ArrayList<OrderVo.OrderItem>();
                List<OrderVo.OrderItem> canceledItems = new ArrayList<OrderVo.OrderItem>();
                for (OrderVo.OrderItem item : result.orders) {
                    // status 2: canceled order
                    if (item.status == 2) {
                        canceledItems.add(item);
                    } else {
                        items.add(item);
                    }
                }
                // On page 1 the canceled orders are handed to the new adapter through a separate
                // call, and only when there are any.
                if (mCurPageNum == 1) {
                    mAdapter = new OrderListAdapter(getActivity(), items);
                    mListView.setAdapter(mAdapter);
                    if (canceledItems.size() > 0) {
                        mAdapter.addCanceledOrders(canceledItems);
                    }
                    mLoadingView.setVisibility(View.GONE);
                    mListView.onRefreshComplete();
                } else {
                    // On later pages only the non-canceled list is checked, so a page whose orders
                    // all have status 2 also ends loading with the no-more state.
                    if (items.size() > 0) {
                        mAdapter.addItems(items);
                        mListView.onLoadComplete();
                    } else {
                        mListView.onLoadCompleteNoMore();
                    }
                }
            }
        });
    }

    /**
     * xUtils binds this handler to R.id.list; the id argument is the row id the adapter reports.
     */
    @OnItemClick(R.id.list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), OrderUnfinishedActivity.class);
        // A row id of -1 opens nothing; any other id is passed as the ORDER_ID extra.
        if (id != -1) {
            intent.putExtra("com.talbeno.daniujia.extra.ORDER_ID", id);
            startActivity(intent);
        }
    }
}
