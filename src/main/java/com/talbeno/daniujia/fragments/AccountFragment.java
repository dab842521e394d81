/*
 * Fills the account screen with one of two panels, a normal one for logged-out and ordinary users
 * and an expert one. Every onResume calls update, which for a logged-in user first asks the server
 * for the user's identity and then, in that callback, requests either the normal or the expert
 * center data and fills the matching panel. A logged-out user gets the normal panel with
 * placeholder text and icons, and no request is made. The view fields are bound by
 * ViewUtils.inject in onCreateView, so they stay null until then. onClick handles the rows of both
 * panels and opens a screen only after the login check passes.
 */
package com.talbeno.daniujia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.AccountActivity;
import com.talbeno.daniujia.activity.AccountBalanceActivity;
import com.talbeno.daniujia.activity.AddConsultFieldActivity;
import com.talbeno.daniujia.activity.AddProfileActivity;
import com.talbeno.daniujia.activity.BuyQuestionActivity;
import com.talbeno.daniujia.activity.ConcernFieldActivity;
import com.talbeno.daniujia.activity.ConsultantDetailActivity;
import com.talbeno.daniujia.activity.ExpertBgActivity;
import com.talbeno.daniujia.activity.ExpertConsultServiceActivity;
import com.talbeno.daniujia.activity.ExpertQAActivity;
import com.talbeno.daniujia.activity.FavorActivity;
import com.talbeno.daniujia.activity.MyQuestionActivity;
import com.talbeno.daniujia.activity.OrderActivity;
import com.talbeno.daniujia.activity.QAArrangedActivity;
import com.talbeno.daniujia.activity.SettingActivity;
import com.talbeno.daniujia.domain.resp.EUserCenterVo;
import com.talbeno.daniujia.domain.resp.IdentityVo;
import com.talbeno.daniujia.domain.resp.UserCenterVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.OkHttpClientManager.ResultCallback;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

public class AccountFragment extends Fragment {
	/**
	 * Shown for logged-out users and identity-1 users, and hidden once expert center data arrives.
	 */
	@ViewInject(R.id.layout_account_normal)
	private View mNormalView;
	@ViewInject(R.id.avatar)
	private ImageView mAvatarIv;
	@ViewInject(R.id.my_question_num)
	private TextView mQuestionNumTv;
	@ViewInject(R.id.coupon_num)
	private TextView mCouponNumTv;
	@ViewInject(R.id.name)
	private TextView mNameTv;
	@ViewInject(R.id.field)
	private TextView mFieldTv;
	/**
	 * The two icons and the two count views take turns: logged out shows the icons, normal data
	 * shows the counts.
	 */
	@ViewInject(R.id.iv_account_question)
	private ImageView ivQuestion;
	@ViewInject(R.id.iv_account_wallet)
	private ImageView ivWallet;
	
	@ViewInject(R.id.layout_account_expert)
	private View mExpertView;
	@ViewInject(R.id.e_avatar)
	private ImageView mEAvatarIv;
	@ViewInject(R.id.e_name)
	private TextView mENameTv;
	@ViewInject(R.id.e_username)
	private TextView mEUsernameTv;
	@ViewInject(R.id.e_position)
	private TextView mEPositionTv;
	@ViewInject(R.id.e_cmp)
	private TextView mECmpTv;
	@ViewInject(R.id.e_province)
	private TextView mEProvinceTv;
	@ViewInject(R.id.e_city)
	private TextView mECityTv;
	@ViewInject(R.id.e_account_balance)
	private TextView mEAccBalanceTv;
	@ViewInject(R.id.e_q_a_mana_num)
	private TextView mEQAMgrNumTv;
	/**
	 * Badge for the pending service count, shown as a number up to 99 and as "99+" above that.
	 */
	@ViewInject(R.id.my_server_unfinished)
	private TextView mServiceUnFinished;
	@ViewInject(R.id.my_order_unread)
	private TextView mOrderUnreadTv;
	@ViewInject(R.id.my_ask_unread)
	private TextView mAskUnreadTv;
	
	/**
	 * Last responses from the two center requests; mExpertUserVo is also read by onClick for the
	 * expert home page.
	 */
	private UserCenterVo mNormalUserVo;
	private EUserCenterVo mExpertUserVo;
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_main_account, container, false);
		// Binds the @ViewInject fields and the @OnClick handler to this view; without it every
		// view field stays null and no row reacts.
		ViewUtils.inject(this, view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Data is fetched again on every resume, so changes made in screens opened from here show
		// up when the user comes back.
		update(true);
	}






	/**
	 * 初始化数据
	 * @param showMask 是否显示mask
	 */
	public void update(boolean showMask) {
		// The logged-in path is asynchronous: the panels change only when the server responses
		// arrive.
		if (UserModule.Instance.isLogin()) {
			initMode(showMask);
		} else {
			// update is public and can run before onCreateView has bound the views, so nothing is
			// touched while the panels are still null; the inner views are assumed bound along
			// with them.
			if (mNormalView != null && mExpertView != null) {
				mNormalView.setVisibility(View.VISIBLE);
				mExpertView.setVisibility(View.GONE);
				mQuestionNumTv.setVisibility(View.GONE);
				mCouponNumTv.setVisibility(View.GONE);
				ivQuestion.setVisibility(View.VISIBLE);
				ivWallet.setVisibility(View.VISIBLE);
				mNameTv.setText("登录/注册");
				mFieldTv.setText("登录后可享受更多特权");
				mAvatarIv.setImageResource(R.drawable.img_default_icon);
			}
		}
	}
	
	
	private void initMode(final boolean showMask) {
		// Only reached while logged in, so getUserInfo is expected to hold the current user.
		String url = Config.WEB_API_SERVER + "/user/identity/"+UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(getActivity()).getWithToken(showMask, url, new ResultCallback<IdentityVo>() {
			
			@Override
			public void onResponse(IdentityVo result) {
				// Identity 1 loads the normal panel and 2 the expert panel; any other value loads
				// neither, but it is still stored below.
				if (result.identity == 1) {
					initNormalData(showMask);
				} else if (result.identity == 2){
					initExpertData(showMask);
				}
				// Stored while the follow-up request is still in flight, since that request only
				// answers later through its own callback.
				UserModule.Instance.getUserInfo().setIdentity(result.identity);
				
			}
		});
		
	}

	private void initExpertData(boolean showMask) {
		String url = Config.WEB_API_SERVER + "/user/expertcenter/" + UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(getActivity()).getWithToken(showMask, url, new ResultCallback<EUserCenterVo>() {
			@Override
			public void onResponse(EUserCenterVo result) {
				// Kept so that onClick can read the expert id later.
				mExpertUserVo = result;
				if (mNormalView != null) {
					mNormalView.setVisibility(View.GONE);
				}
				if (mExpertView != null) {
					mExpertView.setVisibility(View.VISIBLE);
				}
				
				// A null or empty image URL falls back to the default icon; otherwise the image is
				// loaded at 60 dp square.
				if (TextUtils.isEmpty(mExpertUserVo.imgurl)) {
					mEAvatarIv.setImageResource(R.drawable.img_default_icon); 
				} else {
					DisplayUtil.display(mExpertUserVo.imgurl).resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60)).into(mEAvatarIv);
				}
				mENameTv.setText(mExpertUserVo.name);
				mEUsernameTv.setText(mExpertUserVo.username);
				mEPositionTv.setText(mExpertUserVo.position);
				mECmpTv.setText(mExpertUserVo.company);
				String province = mExpertUserVo.province;
				String city = mExpertUserVo.city;
				String area = mExpertUserVo.area;
				// When province and city are equal, the city goes in the first slot and the area
				// in the second; e.g. province "P", city "P", area "A" shows "P", "A". An empty
				// area leaves the second slot untouched.
				if (province != null && province.equals(city)) {
					mEProvinceTv.setText(city);
					if (!TextUtils.isEmpty(area)) {
						mECityTv.setText(area);
					}
				} else {
					// Otherwise a null province shifts everything up by one: province null, city
					// "C", area "A" shows "C", "A"; province "P", city "C" shows "P", "C".
					mEProvinceTv.setText(mExpertUserVo.province != null ? mExpertUserVo.province : mExpertUserVo.city);
					mECityTv.setText(mExpertUserVo.province != null ? mExpertUserVo.city : mExpertUserVo.area);
				}
				// The balance is formatted by WUtil.getFloatStr and placed into the R.string.yuan
				// template.
				mEAccBalanceTv.setText(SysUtil.getString(R.string.yuan, WUtil.getFloatStr(mExpertUserVo.actbalance)));
				mEQAMgrNumTv.setText(mExpertUserVo.myquesnum+"");
				// 1 to 99 shows the number, above 99 shows "99+" (150 becomes "99+"), and 0 or
				// below hides the badge.
				if (mExpertUserVo.needdealservcnt > 0 && mExpertUserVo.needdealservcnt < 100) {
					mServiceUnFinished.setVisibility(View.VISIBLE);
					mServiceUnFinished.setText(mExpertUserVo.needdealservcnt+"");
				} else if (mExpertUserVo.needdealservcnt > 99) {
					mServiceUnFinished.setVisibility(View.VISIBLE);
					mServiceUnFinished.setText("99+");
				} else {
					mServiceUnFinished.setVisibility(View.GONE);
				}
				
				// A zero count hides this badge, and a non-zero count shows it.
				if (mExpertUserVo.myorder == 0) {
					mOrderUnreadTv.setVisibility(View.GONE);
					
				} else {
					mOrderUnreadTv.setVisibility(View.VISIBLE);
					mOrderUnreadTv.setText(mExpertUserVo.myorder+"");
				}
				if (mExpertUserVo.myask == 0) {
					mAskUnreadTv.setVisibility(View.GONE);
					
				} else {
					mAskUnreadTv.setVisibility(View.VISIBLE);
					mAskUnreadTv.setText(mExpertUserVo.myask+"");
				}
			}
		});
	}

	private void initNormalData(boolean showMask) {
		String url = Config.WEB_API_SERVER + "/user/centerinfo/" + UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(getActivity()).getWithToken(showMask, url, new ResultCallback<UserCenterVo>() {
			@Override
			public void onResponse(UserCenterVo result) {
				// Unlike the expert callback, this one does not check the views for null before
				// using the counts and icons.
				mNormalUserVo = result;
				if (mNormalView != null) {
					mNormalView.setVisibility(View.VISIBLE);
				}
				if (mExpertView != null) {
					mExpertView.setVisibility(View.GONE);
				}
				
				// Reverses the logged-out state: counts are shown and the placeholder icons
				// hidden.
				mCouponNumTv.setVisibility(View.VISIBLE);
				mQuestionNumTv.setVisibility(View.VISIBLE);
				ivQuestion.setVisibility(View.GONE);
				ivWallet.setVisibility(View.GONE);
				
				if (TextUtils.isEmpty(mNormalUserVo.imgurl)) {
					mAvatarIv.setImageResource(R.drawable.img_default_icon); 
				} else {
					DisplayUtil.display(mNormalUserVo.imgurl).resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60)).into(mAvatarIv);
				}
				mNameTv.setText(mNormalUserVo.username);
				String industry;
				String scale;
				// Missing industry or scale each fall back to R.string.not_filled, so the line
				// always reads "industry | scale".
				if (TextUtils.isEmpty(mNormalUserVo.industryname)) {
					industry = getString(R.string.not_filled);
				} else {
					industry = mNormalUserVo.industryname;
				}
				if (TextUtils.isEmpty(mNormalUserVo.scaletitle)) {
					scale = getString(R.string.not_filled);
				} else {
					scale = mNormalUserVo.scaletitle;
				}
				mFieldTv.setText(industry + " | " + scale);
				// The gift count fills the R.string.x_coupons template; the question count is
				// shown as a bare number.
				mCouponNumTv.setText(SysUtil.getString(R.string.x_coupons, mNormalUserVo.giftcnt));
				mQuestionNumTv.setText(mNormalUserVo.myask+"");
			}
		});
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One handler for the rows of both panels; a normal and an expert row that lead to the same
	 * screen share a case.
	 */
	@OnClick({R.id.account, R.id.e_account,
		R.id.acc_balance_layout, R.id.e_acc_balance_layout, 
		R.id.rl_user_order, R.id.rl_expert_order, 
		R.id.rl_user_qa,
		R.id.rl_expert_home_page, R.id.rl_user_favor, R.id.rl_expert_favor, 
		R.id.rl_user_attention_field, R.id.rl_expert_service_field,
		R.id.rl_user_buy_qa,R.id.rl_expert_buy_qa,
		R.id.rl_user_be_consultant,R.id.rl_user_setting, R.id.rl_expert_setting,
		R.id.my_question_layout, R.id.e_q_a_mana_layout,
		R.id.rl_expert_question, R.id.rl_expert_consult_service,
		R.id.rl_expert_person_background})
	private void onClick(View v) {
		// No screen opens unless UIHelper.checkLogin returns true for this activity.
		if (UIHelper.checkLogin(getActivity(), true)) {
			switch (v.getId()) {
			case R.id.account:
			case R.id.e_account:
				Intent accI = new Intent(getActivity(), AccountActivity.class);
				if (mExpertView != null) {
					// The flag follows which panel is visible, not the stored identity; if the
					// expert panel is not bound, the extra is left out.
					accI.putExtra("com.talbeno.daniujia.extra.IS_EXPERT", mExpertView.getVisibility() == View.VISIBLE ? true : false);
				}
				
				startActivity(accI);
				break;
			case R.id.acc_balance_layout:
			case R.id.e_acc_balance_layout:
				startActivity(new Intent(getActivity(), AccountBalanceActivity.class));// 账户余额
				break;
			case R.id.rl_user_order:
			case R.id.rl_expert_order:
				startActivity(new Intent(getActivity(), OrderActivity.class));
				break;
			case R.id.rl_user_qa:
				startActivity(new Intent(getActivity(), QAArrangedActivity.class));
				break;
			// 问答管理
			case R.id.e_q_a_mana_layout:
				startActivity(new Intent(getActivity(), ExpertQAActivity.class));
				break;
			case R.id.rl_expert_home_page:
				Intent mainI = new Intent(getActivity(), ConsultantDetailActivity.class);
				// mExpertUserVo is assigned only in initExpertData's callback, so the id comes
				// from the last expert center response.
				mainI.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", mExpertUserVo.id);
				startActivity(mainI);
				break;
			case R.id.rl_user_favor:
			case R.id.rl_expert_favor:
				startActivity(new Intent(getActivity(), FavorActivity.class));
				break;
				
			case R.id.rl_expert_service_field:
				Intent fieldI = new Intent(getActivity(), AddConsultFieldActivity.class);
				// This entry always opens the field screen in expert mode.
				fieldI.putExtra("com.talbeno.daniujia.extra.IS_EXPERT", true);
				startActivity(fieldI);
				break;
				
				// 关注的领域
			case R.id.rl_user_attention_field:
	            startActivity(new Intent(getActivity(), ConcernFieldActivity.class));
	            break;
	            
	            // 咨询服务
			case R.id.rl_expert_consult_service:
				startActivity(new Intent(getActivity(), ExpertConsultServiceActivity.class));
				break;
			
				
	            // 购买问答
			case R.id.rl_user_buy_qa:
			case R.id.rl_expert_buy_qa:
				startActivity(new Intent(getActivity(), BuyQuestionActivity.class));
				break;
				
			// 我的问答
			case R.id.rl_expert_question:
			case R.id.my_question_layout:
				startActivity(new Intent(getActivity(), MyQuestionActivity.class));
				break;
				
				// 成为专家
			case R.id.rl_user_be_consultant:
	            startActivity(new Intent(getActivity(), AddProfileActivity.class));
	            break;
	            
	        // 设置
			case R.id.rl_user_setting:
			case R.id.rl_expert_setting:
	            startActivity(new Intent(getActivity(), SettingActivity.class));
	            break;
	            
	        // 个人背景
			case R.id.rl_expert_person_background:
				startActivity(new Intent(getActivity(), ExpertBgActivity.class));
				break;
			// Any other bound id does nothing.
			default:
				break;
			}
		}
	}			
}
