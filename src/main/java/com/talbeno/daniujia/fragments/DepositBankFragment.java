/*
 * Collects a holder name, card number, bank and amount to withdraw balance to a bank card, after
 * first fetching the user's balance to show as the amount field's hint. xUtils ViewUtils.inject
 * binds the annotated fields in onCreateView, and the later callbacks rely on that binding. On
 * confirm the four fields are checked in order and the first empty one stops the handler with a
 * toast. Otherwise a form is posted to the turnout endpoint and DepositSuccessDlg is shown when a
 * response arrives.
 */
package com.talbeno.daniujia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DepositBankFragment extends Fragment
{

	@ViewInject(R.id.name)
	private EditText mNameEt;
	@ViewInject(R.id.card_no)
	private EditText mCardNOEt;
	@ViewInject(R.id.bank)
	private EditText mBankEt;
	@ViewInject(R.id.money)
	private EditText mMoneyEt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater
				.inflate(R.layout.frag_deposit_bank, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Same balance lookup as the Alipay form. The "balance" value is placed into the amount
		// field's hint through most_transfer_money.
		String url = Config.WEB_API_SERVER + "/user/balance/get/"
				+ UserModule.Instance.getUserInfo().getUserId();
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
							mMoneyEt.setHint(getString(
									R.string.most_transfer_money, balance));
						}
						catch (JSONException e)
						{
							// A malformed balance reply is only printed; the hint simply stays
							// unset.
							e.printStackTrace();
						}
					}

				});
	}

	@OnClick(R.id.confirm)
	private void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.confirm:
			String name = mNameEt.getText().toString();
			String cardNO = mCardNOEt.getText().toString();
			String bank = mBankEt.getText().toString();
			String money = mMoneyEt.getText().toString();
			// The order of checks is name, card number, bank, then amount, and only the first
			// empty one is reported.
			if (TextUtils.isEmpty(name))
			{
				Toast.makeText(getActivity(), R.string.name_not_null,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(cardNO))
			{
				Toast.makeText(getActivity(), R.string.cardNO_not_null,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(bank))
			{
				Toast.makeText(getActivity(), R.string.bank_not_null,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(money))
			{
				Toast.makeText(getActivity(), R.string.money_not_null,
						Toast.LENGTH_SHORT).show();
				break;
			}
			String url = Config.WEB_API_SERVER + "/balance/turnout";
			FormEncodingBuilder builder = new FormEncodingBuilder();
			// For type "bank" the card number goes in account, the bank text in deposit and the
			// holder's name in accountname, beside the shared userid and balance fields.
			builder.add("userid", UserModule.Instance.getUserInfo()
					.getUserIdStr());
			builder.add("type", "bank");
			builder.add("account", cardNO);
			builder.add("deposit", bank);
			builder.add("accountname", name);
			builder.add("balance", money);
			OkHttpClientManager.getInstance(getActivity()).postWithToken(url,
					new OkHttpClientManager.ResultCallback<String>()
					{

						@Override
						public void onResponse(String result)
						{
							// Shown only from onResponse; no error override exists here, so
							// failures get whatever the callback does by default.
							new DepositSuccessDlg(getActivity()).show();
						}
					}, builder);
			break;
		}
	}

}
