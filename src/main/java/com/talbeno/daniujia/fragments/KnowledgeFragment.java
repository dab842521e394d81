/*
 * Shows a two-pane knowledge browser, with a first-level category list beside a second-level
 * subcategory list. On view creation it fetches a home payload that fills both lists. One shared
 * click listener tells the lists apart by view id. A first-level click marks that row and
 * refetches the subcategories for the row's category code. A second-level click opens the detail
 * screen with the subcategory code.
 */
package com.talbeno.daniujia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.KBDetailActivity;
import com.talbeno.daniujia.domain.resp.KBVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.KBFirstLvlListAdapter;
import com.talbeno.daniujia.ui.adapters.KBSecondLvlListAdapter;

public class KnowledgeFragment extends Fragment {

    private ListView mFirstLvlList, mSecondLvlList;

    private KBFirstLvlListAdapter mLeftAdapter;
    private KBSecondLvlListAdapter mRightAdapter;
    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept from onAttach and passed to the HTTP client, the adapters and the intents.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_kb, null);
        mFirstLvlList = (ListView) contentView.findViewById(R.id.first_level_list);
        mSecondLvlList = (ListView) contentView.findViewById(R.id.second_level_list);
        initData();
        return contentView;
    }

    /**
     * One request fills both lists. The click listeners are attached only after the response
     * arrives, so clicks made before then do nothing.
     */
    private void initData() {
        String url = Config.WEB_API_SERVER + "/knowledgecategorys/home";

        OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {
            @Override
            public void onResponse(KBVo result) {
                mLeftAdapter = new KBFirstLvlListAdapter(activity, result.categorys);
                mRightAdapter = new KBSecondLvlListAdapter(activity, result.subcategorys);

                mFirstLvlList.setAdapter(mLeftAdapter);
                mSecondLvlList.setAdapter(mRightAdapter);

                // Both lists share one listener, which branches on the clicked parent's view id.
                mFirstLvlList.setOnItemClickListener(onItemClickListener);
                mSecondLvlList.setOnItemClickListener(onItemClickListener);
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.first_level_list:
                    mLeftAdapter.setCheckedPosition(position);
                    // The first-level adapter is expected to tag each row with its Holder, which
                    // carries the category code used in the request path.
                    final KBFirstLvlListAdapter.Holder holder = (KBFirstLvlListAdapter.Holder) view.getTag();
                    String url = Config.WEB_API_SERVER + "/knowledgesubcategorys/bycategory/" + holder.catcode;
                    OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {
                        @Override
                        public void onResponse(KBVo result) {
                            // A new adapter replaces the old one, so the right list shows only the
                            // chosen category's subcategories.
                            mRightAdapter = new KBSecondLvlListAdapter(activity, result.subcategorys);
                            mSecondLvlList.setAdapter(mRightAdapter);
                        }
                    });
                    break;
                case R.id.second_level_list://进入详情
                    // Second-level rows carry the subcategory code as a string tag. parseInt turns
                    // "12" into 12 and throws NumberFormatException for anything that is not a
                    // decimal integer.
                    String tag = (String) view.getTag();
                    int subcatecode = Integer.parseInt(tag);
                    Intent i = new Intent(activity, KBDetailActivity.class);
                    i.putExtra("com.talbeno.daniujia.extra.KB_SUB_CAT_CODE", subcatecode);
                    startActivity(i);
                    break;
                default:
                    break;
            }
        }

    };
}
