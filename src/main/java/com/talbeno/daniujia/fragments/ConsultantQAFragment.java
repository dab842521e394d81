/*
 * Shows one consultant's paid questions as a paged list, and sends each row's button to either a
 * question viewer or a payment screen. newInstance stores the consultant id in the arguments and
 * onCreateView reads it back. onResume and loadMore both call doRequestQa, whose callback passes
 * the parsed page to generateView. generateView builds the adapter on the first result, then
 * either replaces pqList (page 1) or merges new rows into it through listFilter, so pqList is the
 * state the inner adapter reads. The host activity must implement LoadCompleteListener, which is
 * told when a request fails or a later page arrives.
 */
package com.talbeno.daniujia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.PayActivity;
import com.talbeno.daniujia.activity.QaViewActivity;
import com.talbeno.daniujia.domain.resp.ConsultQaVo;
import com.talbeno.daniujia.listeners.LoadCompleteListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.MyListView;

import java.util.List;

public class ConsultantQAFragment extends Fragment
{

	/**
	 * Stays 0 when no id was passed in the arguments, and doRequestQa then sends no request at
	 * all.
	 */
	private int consultId; // 咨询对象Id
	/**
	 * A 1-based page number placed at the end of the request URL; each response overwrites it with
	 * the server's pagenum.
	 */
	private int currentPage = 1;
	private MyListView mlvQa;
	private ConsultQaAdapter qaAdapter;
	private LoadCompleteListener listener;
	/**
	 * Null until the first response; after that it is the response's own list object, later
	 * extended in place by listFilter.
	 */
	private List<ConsultQaVo.PayQuestion> pqList;
	private String consultName; //对象名称

	/**
	 * The id goes into the arguments Bundle under the same key that onCreateView reads, so it
	 * survives the fragment being re-created.
	 */
	public static ConsultantQAFragment newInstance(int consultId)
	{
		ConsultantQAFragment fragment = new ConsultantQAFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("com.talbeno.daniujia.extra.CONSULT_ID", consultId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast fails unless the host activity implements the listener; it is rethrown with
			// a message naming the activity.
			listener = (LoadCompleteListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implements LoadCompleteListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.frag_q_a, container, false);
		if (getArguments() != null)
		{
			consultId = getArguments().getInt("com.talbeno.daniujia.extra.CONSULT_ID", 0);
		}
		mlvQa = (MyListView) contentView.findViewById(R.id.mlv_consult_qa);
		return contentView;
	}

	public void setConsultName(String consultName)
	{
		this.consultName = consultName;
	}

	/**
	 * The page number is advanced before the request, so the request asks for the next page;
	 * generateView then overwrites it with the page number the server reports, and a failed
	 * request steps it back so the next load asks for the same page.
	 */
	public void loadMore()
	{
		currentPage++;
		doRequestQa();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume re-requests whatever page currentPage holds. Once the adapter exists, a page
		// above 1 is merged in and page 1 replaces the list.
		doRequestQa();
	}

	private void doRequestQa()
	{
		if (consultId != 0)
		{
			// With consultId 12, user id 34 and page 2 the path is
			// "/payquestions/consultuser/12/34/2"; this assumes getUserInfo returns a user.
			String url = Config.WEB_API_SERVER + "/payquestions/consultuser/" + consultId + "/" + UserModule.Instance.getUserInfo().getUserId() + "/" + currentPage;
			OkHttpClientManager.getInstance(getActivity()).get(url, new OkHttpClientManager.ResultCallback<ConsultQaVo>()
			{
				@Override
				public void onError(Request request, Exception e)
				{
					super.onError(request, e);
					// Undoes loadMore's increment without going below 1. For example, loadMore
					// moves 3 to 4, the request fails, and the counter returns to 3.
					if (currentPage > 1)
						currentPage--;
					if (listener != null)
						listener.onLoadComplete();
				}

				@Override
				public void onResponse(ConsultQaVo result)
				{
					generateView(result);
				}

				@Override
				public void onFail(String errorMsg)
				{
					// Same rollback and listener call as onError, for failures the callback
					// reports as a message.
					super.onFail(errorMsg);
					if (currentPage > 1)
						currentPage--;
					if (listener != null)
						listener.onLoadComplete();
				}
			});
		}
	}

	private void generateView(ConsultQaVo result)
	{
		currentPage = result.pagenum;
		// First response: the list is attached and shown, and the listener is not notified on this
		// path.
		if (qaAdapter == null)
		{
			qaAdapter = new ConsultQaAdapter(getActivity());
			pqList = result.payquestions;
			mlvQa.setAdapter(qaAdapter);
		} else
		{
			if (currentPage > 1)
			{
				// The listener is told before the empty check, so an empty later page still ends
				// the load state, leaving the list unchanged.
				if (listener != null)
					listener.onLoadComplete();
				if(result.payquestions.size()==0)
					return;
				listFilter(result.payquestions);
				qaAdapter.notifyDataSetChanged();
			} else
			{
				// Page 1 replaces pqList; the adapter reads the field on every call, so a notify
				// is enough to show the new list.
				pqList = result.payquestions;
				qaAdapter.notifyDataSetChanged();
			}
		}
	}

	//去除重复的数据
	private void listFilter(List<ConsultQaVo.PayQuestion> result)
	{
		boolean needAdd = true;
		for (ConsultQaVo.PayQuestion item : result)
		{
			for (ConsultQaVo.PayQuestion pq : pqList)
			{
				if (pq.id == item.id)
				{
					needAdd = false;
					break;
				}
			}
			if(needAdd)
				pqList.add(item);
			// Resets the flag so each incoming item starts out as addable.
			needAdd = true;
		}
	}

	//是否是本人
	private boolean isSelf()
	{
		// True only when the user is logged in and the consultant id equals the user's own id. It
		// decides both the button label and where a click leads.
		return UserModule.Instance.isLogin() && consultId == UserModule.Instance.getUserInfo().getUserId();
	}

	/**
	 * Reads the outer pqList on every call instead of holding a copy, so it requires that
	 * generateView has set pqList before setAdapter.
	 */
	class ConsultQaAdapter extends BaseAdapter
	{
		private Context context;

		public ConsultQaAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return pqList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return pqList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder vh;
			// Inflation and the click listener happen once per new row view. The listener takes
			// its question from the button's tag, so a recycled row acts on the item it currently
			// shows.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.q_a_list_item, null);
				vh = new ViewHolder();
				vh.questionTv = (TextView) convertView.findViewById(R.id.tv_constult_qa_question);
				vh.answerTv = (TextView) convertView.findViewById(R.id.tv_constult_qa_answer);
				vh.lookTv = (TextView) convertView.findViewById(R.id.tv_constult_qa_look_question);
				vh.btnLook = (Button) convertView.findViewById(R.id.btn_constult_qa_look);
				vh.btnLook.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Nothing happens unless UIHelper.checkLogin passes.
						if (!UIHelper.checkLogin(context, true))
							return;
						ConsultQaVo.PayQuestion vpa = (ConsultQaVo.PayQuestion) v.getTag();
						Intent it;
						// The owner and buyers who canCheck both open the viewer by question id.
						// Anyone else goes to PayActivity with consultName plus a fixed suffix as
						// the title, the question's price, pay-way value 2 and the question id.
						if (isSelf())
						{
							//自己查看,进入QA查看界面
							it = new Intent(context, QaViewActivity.class);
							it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", vpa.id);
							context.startActivity(it);
						} else if (vpa.canCheck())
						{
							//已经购买过的，进入查看界面
							it = new Intent(context, QaViewActivity.class);
							it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", vpa.id);
							context.startActivity(it);
						} else
						{
							//未购买,进入支付界面,再进行查看
							it = new Intent(context, PayActivity.class);
							it.putExtra("com.talbeno.daniujia.extra.PAY_NAME", consultName + "的付费问题查看");
							it.putExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", vpa.price);
							it.putExtra("com.talbeno.daniujia.extra.PAY_WAY", 2);
							it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", vpa.id);
							context.startActivity(it);
						}
					}
				});
				convertView.setTag(vh);
			} else
			{
				vh = (ViewHolder) convertView.getTag();
			}
			// The tag is reset on every bind, so the shared click listener finds this row's
			// question.
			vh.btnLook.setTag(pqList.get(position));
			vh.questionTv.setText(pqList.get(position).quesdesc);
			vh.answerTv.setText(pqList.get(position).answeroverview);
			vh.lookTv.setText(pqList.get(position).getLookInfo());
			// Non-owners see the label text returned by getCheckInfo, while the owner always sees
			// the fixed view label.
			if (!isSelf())
			{
				vh.btnLook.setText(pqList.get(position).getCheckInfo());
			} else
			{
				vh.btnLook.setText("查看");
			}
			return convertView;
		}

		class ViewHolder
		{
			TextView questionTv;
			TextView answerTv;
			TextView lookTv;
			Button btnLook;
		}

	}

}
