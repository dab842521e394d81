/*
 * Lists an expert's question-and-answer pairs in reverse order, with edit and delete actions on
 * each row. getItem maps a display position to the list from the back, and getView binds through
 * getItem. Unlike the other adapters here, the click listeners are created anew on every bind and
 * carry the bound record directly. Edit opens the editing screen with the pair's id and texts.
 * Delete shows a confirmation dialog, then posts the deletion and asks the owning activity to
 * reload.
 */
package com.talbeno.daniujia.ui.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.ExpertEditQAActivity;
import com.talbeno.daniujia.activity.ExpertQAActivity;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.DeleteQADlg;
import com.talbeno.daniujia.domain.resp.ExpertQAVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;

import java.util.List;

public class ExpertQAListAdapter extends BaseAdapter {
	/**
	 * Typed as ExpertQAActivity rather than a plain context because the delete callback calls its
	 * refresh method.
	 */
	private ExpertQAActivity mCtx;

	private List<ExpertQAVo.ExpertQAItem> mExpertQAList;

	public ExpertQAListAdapter(ExpertQAActivity ctx, List<ExpertQAVo.ExpertQAItem> expertQAList) {
		mCtx = ctx;
		mExpertQAList = expertQAList;
	}

	@Override
	public int getCount() {
		return mExpertQAList.size();
	}

	// Items are shown in reverse order (newest first)
	@Override
	public Object getItem(int position) {
		// The position is mirrored from the end: with 5 records, position 0 reads index 4 and
		// position 4 reads index 0.
		return mExpertQAList.get(mExpertQAList.size() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Returns the display position, not the mirrored index or the record's own id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.expert_qa_list_item, null);
			holder.questionTv = (TextView) convertView.findViewById(R.id.question);
			holder.answerTv = (TextView) convertView.findViewById(R.id.answer);
			holder.editLayout = (LinearLayout) convertView.findViewById(R.id.edit);
			holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.delete);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Going through getItem, not the list, keeps rows in the reversed order.
		ExpertQAVo.ExpertQAItem expertQAItem = (ExpertQAVo.ExpertQAItem) getItem(position);
		holder.questionTv.setText(expertQAItem.quesdesc);
		holder.answerTv.setText(expertQAItem.answerdesc);
		
		// New listeners on each bind replace those from the row's previous record, so a recycled
		// row acts on its current pair.
		holder.editLayout.setOnClickListener(new ClickListenerWrapper(true, expertQAItem));
		holder.deleteLayout.setOnClickListener(new ClickListenerWrapper(false, expertQAItem));
		return convertView;
	}
	
	/**
	 * One class serves both actions; isEdit selects editing when true and deletion when false.
	 */
	private class ClickListenerWrapper implements View.OnClickListener{
		private boolean isEdit;
		private ExpertQAVo.ExpertQAItem qaItem;
		
		public ClickListenerWrapper(boolean isEdit, ExpertQAVo.ExpertQAItem qaItem){
			this.isEdit = isEdit;
			this.qaItem = qaItem;
		}
		
		@Override
		public void onClick(View v) {
			if(isEdit){
				Intent i = new Intent(mCtx, ExpertEditQAActivity.class);
				i.putExtra("com.talbeno.daniujia.extra.QA_ID", qaItem.id);
				i.putExtra("com.talbeno.daniujia.extra.QUESTION_DESC", qaItem.quesdesc);
				i.putExtra("com.talbeno.daniujia.extra.ANSWER_DESC", qaItem.answerdesc);
				mCtx.startActivity(i);
			}else{
				final DeleteQADlg qaDlg = new DeleteQADlg(mCtx);
				qaDlg.show();
				// OK sends the record's id with the current user id to the delete endpoint using
				// the token-bearing POST, and only the response callback reloads the activity.
				qaDlg.setOnClickListener(new BaseDialog.DialogClickListener(){
					@Override
					public void onOK() {
						String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/expertques/del").toString();
						FormEncodingBuilder builder = new FormEncodingBuilder();
						builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
						builder.add("id", String.valueOf(qaItem.id));
						
						OkHttpClientManager.getInstance(mCtx).postWithToken(url, new OkHttpClientManager.ResultCallback<String>(){
							@Override
							public void onResponse(String result) {
								mCtx.refresh();
							}
						}, builder);
						
						// The dialog closes right after the request is sent, without waiting for
						// the response.
						qaDlg.dismiss();
					}

					@Override
					public void onCancel() {
						qaDlg.dismiss();
					}
					
				});
			}
		}
	}

	class Holder {
		TextView questionTv;
		TextView answerTv;
		LinearLayout editLayout;
		LinearLayout deleteLayout;
	}
}
