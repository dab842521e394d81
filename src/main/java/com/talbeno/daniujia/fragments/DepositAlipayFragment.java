/*
 * Collects an Alipay account, receiver name and amount to withdraw balance, after first fetching
 * the user's balance to show as the amount field's hint. xUtils ViewUtils.inject binds the
 * annotated fields in onCreateView, so onActivityCreated and the click handler can use them only
 * after that. The confirm click checks the three fields in order and stops with a toast at the
 * first empty one. Otherwise it posts a form to the turnout endpoint and shows DepositSuccessDlg
 * when a response arrives.
 */
package com.talbeno.daniujia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.dlgs.DepositSuccessDlg;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;

import cz.msebera.android.httpclient.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositAlipayFragment extends Fragment
{

	@ViewInject(R.id.alipay_account)
	private EditText mAlipayAccEt;
	@ViewInject(R.id.receiver_name)
	private EditText mReceiverNameEt;
	@ViewInject(R.id.money)
	private EditText mMoneyEt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_deposit_alipay, container,
				false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Expects a JSON object with a "balance" string. It is formatted into the
		// most_transfer_money text as the amount hint; a parse error is only printed and leaves
		// the hint unchanged.
		String url = Config.WEB_API_SERVER
				+ "/user/balance/get/" + UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(getActivity()).getWithToken(url,
				new OkHttpClientManager.ResultCallback<String>()
				{

					@Override
					public void onResponse(String result)
					{
						try
						{
							JSONObject json = new JSONObject(result);
							String balance = json.getString("balance");
							mMoneyEt.setHint(getString(R.string.most_transfer_money,
									balance));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

				});
	}

	/**
	 * Bound by xUtils to the confirm button; each break inside the case ends the handler, so only
	 * the first empty field is reported.
	 */
	@OnClick(R.id.confirm)
	private void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.confirm:
			final String alipayAcc = mAlipayAccEt.getText().toString();
			final String receiverName = mReceiverNameEt.getText().toString();
			String money = mMoneyEt.getText().toString();
			if (TextUtils.isEmpty(alipayAcc))
			{
				Toast.makeText(getActivity(), R.string.alipayAcc_not_null, Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(receiverName))
			{
				Toast.makeText(getActivity(), R.string.receiverName_not_null, Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(money))
			{
				Toast.makeText(getActivity(), R.string.money_not_null, Toast.LENGTH_SHORT).show();
				break;
			}
			String url = Config.WEB_API_SERVER + "/balance/turnout";
			FormEncodingBuilder builder = new FormEncodingBuilder();
			// Sends type "alipay" with the account and the receiver's real name in alipayrealname.
			// The bank fragment posts to the same endpoint with type "bank" and different field
			// names.
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			builder.add("type", "alipay");
			builder.add("account", alipayAcc);
			builder.add("alipayrealname", receiverName);
			builder.add("balance", money);
			OkHttpClientManager.getInstance(getActivity()).postWithToken(url,
					new OkHttpClientManager.ResultCallback<String>()
					{

						@Override
						public void onResponse(String result)
						{
							// Only onResponse is overridden, so the success dialog appears only on
							// a response and other outcomes fall to the callback's default
							// handling.
							new DepositSuccessDlg(getActivity()).show();
						}
					}, builder);
			break;
		}
	}
	

}
