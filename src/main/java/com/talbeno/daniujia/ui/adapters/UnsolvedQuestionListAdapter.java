/*
 * Renders a list of questions, each with its time, text, an answered tag and a strip of up to five
 * expert avatars with a label beside it. Row views are cached in a Holder kept as the row's tag,
 * while the avatar strip is rebuilt from scratch on every bind. The flag chooses which label text
 * goes beside the avatars. addItems and refreshItems change the data and refresh the list.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;

import java.util.List;

public class UnsolvedQuestionListAdapter extends BaseAdapter {

    private Activity mCtx;
    private List<QuestionVo.QuestionItem> mQuestions;
    /**
     * 0 selects the willing-to-answer label; any other value selects the satisfied-answers label.
     */
    private int flag;

    public UnsolvedQuestionListAdapter(Activity act, List<QuestionVo.QuestionItem> questions,int flag) {
        mCtx = act;
        mQuestions = questions;
        this.flag = flag;
    }

    /**
     * Does not refresh the list itself; the new label shows up as rows are next bound, for example
     * after notifyDataSetChanged.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return mQuestions.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mQuestions.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.question_unsolved_list_item, null);
            holder.tvAnswerTag = (TextView) convertView.findViewById(R.id.tv_da_tag);
            holder.dateTv = (TextView) convertView.findViewById(R.id.tv_question_date);
            holder.contentTv = (TextView) convertView.findViewById(R.id.tv_question_content);
            holder.willingAnswerersLayout = (LinearLayout) convertView.findViewById(R.id.ll_willing_answerers);
            holder.answerTagTv = (TextView) convertView.findViewById(R.id.tv_willing_answer_tag);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        QuestionVo.QuestionItem question = mQuestions.get(position);
        List<QuestionVo.QuestionItem.ConcernExpertItem> experts = question.experts;
        holder.dateTv.setText(DateUtil.getTimeStr(question.createtime));
        holder.contentTv.setText(question.quesdesc);
        // INVISIBLE rather than GONE keeps the space the tag takes up whether or not the question
        // is answered.
        if (mQuestions.get(position).ansstatus == 0) {
            holder.tvAnswerTag.setVisibility(View.INVISIBLE);
        } else {
            holder.tvAnswerTag.setVisibility(View.VISIBLE);
        }

        // Recycled rows still hold the previous question's avatars, so they are cleared before
        // this question's are added.
        holder.willingAnswerersLayout.removeAllViews();
        if (experts != null) {
            // show at most five expert avatars
            for (QuestionVo.QuestionItem.ConcernExpertItem expert : experts) {
                RoundedImageView iv = new RoundedImageView(mCtx);
                int size = ScreenUtils.dip2px(25);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setCornerRadius(100f);
                iv.setOval(true);
                DisplayUtil.display(iv, expert.imgurl);
                holder.willingAnswerersLayout.addView(iv);
                // The check runs after each add: with seven experts, the fifth add brings the
                // count to 5, which is above 4, so the loop stops and two are left out.
                if(holder.willingAnswerersLayout.getChildCount()>4){
                    break;
                }
            }
        }

        // The label follows the child count rather than the experts field, so a null or empty
        // expert list hides it.
        if(holder.willingAnswerersLayout.getChildCount()>0){
            holder.answerTagTv.setVisibility(View.VISIBLE);
            if(this.flag==0){
                holder.answerTagTv.setText(R.string.willing_to_answer);
            }else{
                holder.answerTagTv.setText(R.string.satisfied_answers);
            }
        }else{
            holder.answerTagTv.setVisibility(View.GONE);
        }

        return convertView;
    }


    class Holder {
        TextView dateTv;
        TextView contentTv;
        TextView tvAnswerTag;
        TextView answerTagTv;
        LinearLayout willingAnswerersLayout;
    }

    public void addItems(List<QuestionVo.QuestionItem> questions) {
        // Appends to the list this adapter holds, which is the same list object passed to the
        // constructor or to refreshItems.
        mQuestions.addAll(questions);
        notifyDataSetChanged();
    }

    public void refreshItems(List<QuestionVo.QuestionItem> questions) {
        // Replaces the reference, so later addItems calls append to this new list.
        mQuestions = questions;
        notifyDataSetChanged();
    }
}
