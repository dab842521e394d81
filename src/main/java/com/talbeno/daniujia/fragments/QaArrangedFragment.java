/*
 * Shows the current user's own paid questions for the flag given to newInstance, in a list that
 * supports pull-to-refresh and load-more, with edit and delete buttons on each row.
 * onActivityCreated reads the flag. Every onResume, refresh or load then calls doRequestQa, which
 * builds the URL from the user id, the flag and currentPage, and passes any non-null question list
 * to generateQaView. A page-1 response replaces payQuestionList, and later pages are merged in
 * through listFilter. QaAdapter reads that field on every call, so notifyDataSetChanged is enough
 * to show a replaced list. Tapping a row opens the viewer, and the delete button posts a removal
 * once a dialog confirms it.
 */
package com.talbeno.daniujia.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.QaEditActivity;
import com.talbeno.daniujia.activity.QaViewActivity;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.domain.resp.QaArrangedVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class QaArrangedFragment extends Fragment {
    private CustomListView mListView;
    private QaAdapter qaAdapter;
    /**
     * Backing list for QaAdapter. It starts empty in onActivityCreated, is replaced by each page-1
     * response and grows with later pages.
     */
    private List<QaArrangedVo.PayQuestion> payQuestionList;
    /**
     * The flag travels in the arguments bundle under the key that onActivityCreated reads back, so
     * it survives the system recreating the fragment.
     */
    public static QaArrangedFragment newInstance(int flag) {
        QaArrangedFragment qaArrangedFragment = new QaArrangedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.talbeno.daniujia.extra.FLAG_QA_ARRANGE", flag);
        qaArrangedFragment.setArguments(bundle);
        return qaArrangedFragment;
    }
    /**
     * The three placeholders take, in order, the user id, the flag and the page. For user id 12,
     * flag 0 and page 2, the path ends in /user/mypayquestions/12/0/2.
     */
    private String reqUrl = Config.WEB_API_SERVER + "/user/mypayquestions/%s/%s/%s";
    /**
     * Page to request next. Refresh and resume reset it to 1, and load-more raises it by one.
     * generateQaView branches on the page the response reports, not on this field.
     */
    private int currentPage = 1;
    private int flag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_qa_arranged,null);
        mListView = (CustomListView)view.findViewById(R.id.clv_qa_list);
        mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1. The page-1 branch of generateQaView then
                // replaces the list.
                currentPage = 1;
                doRequestQa();
            }
        });
        mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Each load-more asks for the next page. generateQaView decides whether rows are
                // appended or the list is marked as having no more.
                currentPage++;
                doRequestQa();
            }
        });

        mListView.setOnItemClickListener(onItemClickListener);
        // a view made again for this fragment takes the adapter it already has
        if (qaAdapter != null)
            mListView.setAdapter(qaAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onResume, which sends the first request, runs after this method, so the flag is in place
        // before any URL is built.
        flag = getArguments().getInt("com.talbeno.daniujia.extra.FLAG_QA_ARRANGE");
        payQuestionList = new ArrayList<QaArrangedVo.PayQuestion>();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the list has a header row, so positions are shifted by one
            QaArrangedVo.PayQuestion q = payQuestionList.get(position-1);
            int questionId = q.id;
            Intent it = new Intent(getActivity(),QaViewActivity.class);
            it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", questionId);
            startActivity(it);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A request is sent every time the fragment resumes, for example after returning from the
        // edit screen. It restarts from page 1, so the list shows the edits.
        currentPage = 1;
        doRequestQa();
    }

    private void doRequestQa() {
        // Needs UserModule to hold the user info, whose id string fills the first placeholder.
        String url = String.format(reqUrl, UserModule.Instance.getUserInfo().getUserIdStr(), String.valueOf(flag),
                String.valueOf(currentPage));
        OkHttpClientManager.getInstance(getActivity()).getWithToken(url, new OkHttpClientManager.ResultCallback<QaArrangedVo>() {
            @Override
            public void onResponse(QaArrangedVo result) {
                // A null result, or one without a question list, leaves the shown list and the
                // page counter as they are.
                if (result == null)
                    return;
                if (result.payquestions != null) {
                    generateQaView(result);
                }
            }
        });
    }

    private void generateQaView(QaArrangedVo result) {
        // Page 1 swaps in the returned list object itself. The adapter holds no copy, so the new
        // rows show without building a new adapter.
        if (result.pagenum == 1) {
            payQuestionList = result.payquestions;
            // Only the first page-1 response creates and attaches the adapter. Later ones, from
            // refresh or resume, just notify it and close the refresh indicator.
            if (qaAdapter == null) {
                qaAdapter = new QaAdapter();
                mListView.setAdapter(qaAdapter);
            } else {
                qaAdapter.notifyDataSetChanged();
                mListView.onRefreshComplete();
            }
        } else {
            // A later page that has rows is merged without duplicates and closes the load
            // indicator. An empty page tells the list view that there is nothing more to load.
            if (result.payquestions.size() > 0) {
                listFilter(result.payquestions);
                qaAdapter.notifyDataSetChanged();
                mListView.onLoadComplete();
            } else {
                mListView.onLoadCompleteNoMore();
            }
        }
    }

    // appends only the questions not already in the list
    private void listFilter(List<QaArrangedVo.PayQuestion> result) {
        // needAdd is reset after each incoming item. Say ids 1, 2, 3 are shown and a page holds 3,
        // 4, 4: the 3 is skipped, the first 4 is appended, and the second 4 is skipped because it
        // now matches the first. Each incoming item is checked against the whole current list.
        boolean needAdd = true;
        for (QaArrangedVo.PayQuestion item : result) {
            for (QaArrangedVo.PayQuestion pq : payQuestionList) {
                if (pq.id == item.id) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd)
                payQuestionList.add(item);
            needAdd = true;
        }

    }

    private class QaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts whatever list payQuestionList currently points to, which page-1 responses
            // replace wholesale.
            return payQuestionList.size();
        }

        @Override
        public Object getItem(int position) {
            return payQuestionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position. A row click looks its question up by position, not
            // through this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // The button listeners are attached only when a row view is inflated, and recycled
            // views keep them. So the listeners cannot capture a position; they read the question
            // from the button's tag, which is set below on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_qa_arranged, null);
                vh = new ViewHolder();
                vh.tvQuesTitle = (TextView) convertView.findViewById(R.id.tv_qa_title);
                vh.tvQuesSummary = (TextView) convertView.findViewById(R.id.tv_qa_summary);
                vh.tvQuesLookInfo = (TextView) convertView.findViewById(R.id.tv_qa_look_info);
                vh.ivQuesEdit = (ImageView) convertView.findViewById(R.id.iv_qa_edit);
                vh.ivQuesDelete = (ImageView) convertView.findViewById(R.id.iv_qa_delte);
                vh.ivCheck = (ImageView) convertView.findViewById(R.id.iv_wait_check);
                vh.ivQuesEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final QaArrangedVo.PayQuestion pq = (QaArrangedVo.PayQuestion) v.getTag();
                        Intent it = new Intent(getActivity(), QaEditActivity.class);
                        it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", pq.id);
                        // Started on the host activity, so the result with request code 1 goes to
                        // the activity, not to this fragment. When the screen returns, onResume
                        // reloads from page 1.
                        getActivity().startActivityForResult(it,1);

                    }
                });
                vh.ivQuesDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final QaArrangedVo.PayQuestion pq = (QaArrangedVo.PayQuestion) v.getTag();
                        BaseMsgDlg dlg = new BaseMsgDlg(getActivity());
                        dlg.setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.confirm);
                        dlg.setBtnName(DialogInterface.BUTTON_NEGATIVE, R.string.cancel);
                        dlg.setTitle("系统消息");
                        dlg.setMsg("确定要删除该问题？");
                        dlg.setOnClickListener(new BaseDialog.DialogClickListener() {
                            @Override
                            public void onOK() {
                                // The loop only confirms that the tagged question is still in the
                                // list. The break means at most one delete request is sent.
                                for (QaArrangedVo.PayQuestion item : payQuestionList) {
                                    if (item.id == pq.id) {
                                        String url = Config.WEB_API_SERVER + "/user/payquestion/delete";
                                        final FormEncodingBuilder builder = new FormEncodingBuilder();
                                        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                                        builder.add("ques_id", String.valueOf(pq.id));
                                        // Any onResponse call shows the success toast, removes the
                                        // question object from the list and redraws. The response
                                        // text itself is not read.
                                        OkHttpClientManager.getInstance(getActivity()).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                                            @Override
                                            public void onResponse(String result) {
                                                Toast.makeText(getActivity(),"删除成功",Toast.LENGTH_SHORT).show();
                                                payQuestionList.remove(pq);
                                                notifyDataSetChanged();
                                            }
                                        }, builder);
                                        break;
                                    }
                                }

                            }
                        });
                        dlg.show();
                    }
                });
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Both buttons are tagged again with this row's question each time, because a recycled
            // view may still carry another row's question.
            vh.ivQuesDelete.setTag(payQuestionList.get(position));
            vh.ivQuesEdit.setTag(payQuestionList.get(position));
            // With flag 0, edit and delete show and the check icon hides. For any other flag, the
            // question's showCheck decides: true shows all three icons, false hides all three.
            if (flag == 0) {
                vh.ivCheck.setVisibility(View.GONE);
                vh.ivQuesDelete.setVisibility(View.VISIBLE);
                vh.ivQuesEdit.setVisibility(View.VISIBLE);
            } else if (payQuestionList.get(position).showCheck()) {
                vh.ivCheck.setVisibility(View.VISIBLE);
                vh.ivQuesDelete.setVisibility(View.VISIBLE);
                vh.ivQuesEdit.setVisibility(View.VISIBLE);
            } else {
                vh.ivQuesDelete.setVisibility(View.GONE);
                vh.ivQuesEdit.setVisibility(View.GONE);
                vh.ivCheck.setVisibility(View.GONE);
            }
            vh.tvQuesTitle.setText(payQuestionList.get(position).quesdesc);
            // An empty or null answer overview hides the summary line. It is made visible again
            // explicitly because a recycled view may have hidden it.
            if (TextUtils.isEmpty(payQuestionList.get(position).answeroverview)){
                vh.tvQuesSummary.setVisibility(View.GONE);
            }else{
                vh.tvQuesSummary.setVisibility(View.VISIBLE);
                vh.tvQuesSummary.setText(payQuestionList.get(position).answeroverview);
            }
            // Joins view fee, view count and total income with " | ". For price 5, viewtimes 3 and
            // income 15 this gives 查看费用：5元 | 查看次数：3次 | 总收入：15元.
            StringBuffer lookInfo = new StringBuffer();
            lookInfo.append("查看费用：").append(payQuestionList.get(position).price).append("元 | ");
            lookInfo.append("查看次数：").append(payQuestionList.get(position).viewtimes).append("次 | ");
            lookInfo.append("总收入：").append(payQuestionList.get(position).income).append("元");
            vh.tvQuesLookInfo.setText(lookInfo.toString());
            return convertView;
        }

        /**
         * Holds a row's child views and is stored as that row's tag, so a recycled row skips the
         * findViewById lookups.
         */
        private class ViewHolder {
            TextView tvQuesTitle;
            TextView tvQuesSummary;
            TextView tvQuesLookInfo;
            ImageView ivQuesEdit;
            ImageView ivQuesDelete;
            ImageView ivCheck;
        }
    }
}
