/*
 * Collects a user's basic profile (avatar, name, company, position, industry, company scale,
 * location and self-introduction) and submits it before the consultant-field step opens. On
 * creation it fetches the saved base info for the current user to prefill the form and to build
 * the address dialog around the stored location, while the industry and scale dialogs are created
 * up front and load their options from the server each time they are opened. All three dialogs
 * report back through one shared listener, which updates both the visible text and the ids or
 * strings that are later posted. A picked picture is shown at once and uploaded on a worker
 * thread, replacing mImgUrl only when the upload succeeds. The next button validates the fields in
 * a fixed order, posts the form and opens AddConsultFieldActivity, and the screen stays open until
 * the consultant-success event finishes it.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.AddrBottomDlg;
import com.talbeno.daniujia.dlgs.BaseBottomDialog;
import com.talbeno.daniujia.dlgs.IndustryBottomDlg;
import com.talbeno.daniujia.dlgs.LoadingDlg;
import com.talbeno.daniujia.dlgs.ScaleBottomDlg;
import com.talbeno.daniujia.domain.resp.BeConsultantBasicInfoVo;
import com.talbeno.daniujia.domain.resp.IndustryVo;
import com.talbeno.daniujia.domain.resp.ScaleVo;
import com.talbeno.daniujia.listeners.BeConsultantSuccessListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.renvator.voicechat.tools.ThreadWorker;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.BitmapUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.LogUtil;
import com.talbeno.daniujia.utils.QiniuUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.WUtil;

import java.io.IOException;

import org.json.JSONObject;

@ContentView(R.layout.activity_add_profile)
public class AddProfileActivity extends AbsBaseActivity {

    @ViewInject(R.id.avatar)
    private RoundedImageView mAvatarIv;

    @ViewInject(R.id.real_name)
    private EditText mNameEt;
    @ViewInject(R.id.cmp_name)
    private EditText mCmpNameEt;
    @ViewInject(R.id.position)
    private EditText mPositionEt;
    @ViewInject(R.id.industry)
    private TextView mIndustryTv;
    @ViewInject(R.id.scale)
    private TextView mScaleTv;
    @ViewInject(R.id.addr)
    private TextView mAddrTv;
    @ViewInject(R.id.profile)
    private EditText mProfileEt;


    private IndustryBottomDlg mIndustryDlg;
    private ScaleBottomDlg mScaleDlg;
    /**
     * Stays null until the base-info response arrives, which is why the address click checks it
     * before showing.
     */
    private AddrBottomDlg mAddrDlg;

    /**
     * Avatar URL sent as imgurl on submit; first taken from the server's base info, then replaced
     * by the upload result of a newly picked picture.
     */
    private String mImgUrl;
    /**
     * Zero means nothing chosen, and submit is refused while either id is zero, so a server value
     * of 0 forces the user to pick from the dialog.
     */
    private int mIndustryId;
    private int mScaleId;
    /**
     * Location parts sent on submit; set to empty strings when the server has no province, and an
     * empty province blocks submit.
     */
    private String mProvince;
    private String mCity;
    private String mArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and the @OnClick handler, so it must run before initTitle
        // and initData touch any view.
        ViewUtils.inject(this);
        initTitle();
        initData();

        mIndustryDlg = new IndustryBottomDlg(this);
        mScaleDlg = new ScaleBottomDlg(this);

        mIndustryDlg.setOnDialogClickListener(mOnDialogClickedListener);
        mScaleDlg.setOnDialogClickListener(mOnDialogClickedListener);

        // Lets this screen close itself when the consultant flow reports success; removed again in
        // onDestroy.
        BeConsultantSuccessListener.get().addOnBeConsultantSuccessListener(mOnBeConsultantSuccessListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.complete_profile);
        TextView tv = (TextView) findViewById(R.id.title_right_tv);
        tv.setText(R.string.next);
    }

    private void initData() {
        // Base info is requested by the current user's id with the token-carrying GET, and all
        // fields below are filled only when it answers.
        String url = Config.WEB_API_SERVER + "/user/baseinfo/" + UserModule.Instance.getUserInfo().getUserId();
        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<BeConsultantBasicInfoVo>() {
            @Override
            public void onResponse(BeConsultantBasicInfoVo response) {
                // Avatar is loaded into a 60 dp square, converted to pixels for the current
                // screen.
                DisplayUtil.display(response.imgurl)
                        .resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60))
                        .into(mAvatarIv);
                mImgUrl = response.imgurl;
                mNameEt.setText(response.name);
                mCmpNameEt.setText(response.company);
                mPositionEt.setText(response.position);
                mProfileEt.setText(response.profile);
                mIndustryTv.setText(response.industry_name);
                mScaleTv.setText(response.scale_title);
                if (!TextUtils.isEmpty(response.province)) {
                    // When province and city are the same the name is shown once: province "X",
                    // city "X", area "Y" displays "X Y", while distinct values display all three.
                    if (response.province.equals(response.city)) {
                        mAddrTv.setText(response.city + " " + response.area);
                    } else {
                        mAddrTv.setText(response.province + " " + response.city + " " + response.area);
                    }

                    mProvince = response.province;
                    mCity = response.city;
                    mArea = response.area;
                } else {
                    mProvince = "";
                    mCity = "";
                    mArea = "";
                }

                // Created only here so the address dialog opens on the stored location, which may
                // be null or empty when none is saved.
                mAddrDlg = new AddrBottomDlg(AddProfileActivity.this, response.province, response.city, response.area);
                mAddrDlg.setOnDialogClickListener(mOnDialogClickedListener);
                mIndustryId = response.industry_id;
                mScaleId = response.scale_id;
            }
        });
    }

    @OnClick({R.id.back, R.id.title_right_tv, R.id.avatar, R.id.industry_layout, R.id.scale_layout, R.id.address_layout})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.title_right_tv:
                // Checks run in order name, company, position, industry, scale, province, profile;
                // the first failure shows its toast and returns without posting, and only the
                // province is checked for location.
                String name = mNameEt.getText().toString();
                String cmpName = mCmpNameEt.getText().toString();
                String position = mPositionEt.getText().toString();
                String profile = mProfileEt.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(activity, R.string.name_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(cmpName)) {
                    Toast.makeText(activity, R.string.cmpName_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(position)) {
                    Toast.makeText(activity, R.string.position_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mIndustryId == 0) {
                    Toast.makeText(activity, R.string.choose_industry, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mScaleId == 0) {
                    Toast.makeText(activity, R.string.choose_scale, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mProvince)) {
                    Toast.makeText(activity, R.string.choose_posi, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(profile)) {
                    Toast.makeText(activity, R.string.profile_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                String url = Config.WEB_API_SERVER + "/user/compinfoforexpert";
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                builder.add("imgurl", mImgUrl);
                builder.add("name", name);
                builder.add("company", cmpName);
                builder.add("industry_id", String.valueOf(mIndustryId));
                builder.add("scale_id", String.valueOf(mScaleId));
                builder.add("province", mProvince);
                builder.add("city", mCity);
                builder.add("area", mArea);
                builder.add("profile", profile);
                builder.add("position", position);

                // On response the next step opens but this activity is not finished here; it
                // closes later through the consultant-success listener.
                OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        startActivity(new Intent(activity, AddConsultFieldActivity.class));
                    }
                }, builder);

                break;
            case R.id.avatar:
                // Request code 0 is sent, but onActivityResult looks only at the result code.
                startActivityForResult(new Intent(this, ChoosePicActivity.class), 0);
                break;
            case R.id.industry_layout:
                // The option list is fetched on every tap, with a fixed path segment of 1, and the
                // dialog appears only once the response arrives.
                String industryUrl = Config.WEB_API_SERVER + "/industrys/get/" + 1;
                OkHttpClientManager.getInstance(activity).get(industryUrl, new OkHttpClientManager.ResultCallback<IndustryVo>() {
                    @Override
                    public void onResponse(IndustryVo response) {
                        mIndustryDlg.show(response.industrys);
                    }
                });
                break;
            case R.id.scale_layout:
                String urlScale = Config.WEB_API_SERVER + "/scales/get/" + 1;
                OkHttpClientManager.getInstance(activity).get(urlScale, new OkHttpClientManager.ResultCallback<ScaleVo>() {
                    @Override
                    public void onResponse(ScaleVo response) {
                        mScaleDlg.show(response.scales);
                    }
                });
                break;
            case R.id.address_layout:
                // Taps before the base-info response arrives do nothing, since the dialog does not
                // exist yet.
                if (mAddrDlg != null) {
                    mAddrDlg.show();
                }
                break;
        }
    }

    // Shared by the industry, scale and address dialogs; the filled-in key tells which one answered
    private BaseBottomDialog.OnDialogClickListener mOnDialogClickedListener = new BaseBottomDialog.OnDialogClickListener() {
        @Override
        public void onOK(Bundle results) {
            // Keys are tested in order industry, scale, address, so only the first one present in
            // the bundle is applied.
            String industry = results.getString("com.talbeno.daniujia.extra.PROFILE_INDUSTRY");
            String cmpScale = results.getString("com.talbeno.daniujia.extra.PROFILE_SCALE");
            String[] addrs = results.getStringArray("com.talbeno.daniujia.extra.PROFILE_ADDR");

            if (industry != null) {
                int id = results.getInt("com.talbeno.daniujia.extra.PROFILE_INDUSTRY_ID");
                mIndustryTv.setText(industry);
                mIndustryId = id;
            } else if (cmpScale != null) {
                int id = results.getInt("com.talbeno.daniujia.extra.PROFILE_SCALE_ID");
                mScaleTv.setText(cmpScale);
                mScaleId = id;
            } else if (addrs != null) {
                // The array is read as province, city, area at indexes 0 to 2, with the same
                // shortening rule used when prefilling.
                if (addrs[0].equals(addrs[1])) {
                    mAddrTv.setText(addrs[1] + " " + addrs[2]);
                } else {
                    mAddrTv.setText(addrs[0] + " " + addrs[1] + " " + addrs[2]);
                }

                mProvince = addrs[0];
                mCity = addrs[1];
                mArea = addrs[2];
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 is handled; any other result leaves the avatar and mImgUrl unchanged.
        if (resultCode == 1) {
            Bundle extras = data.getExtras();
            Bitmap photo = extras.getParcelable("data");
            // The preview is set before uploading, so after a failed upload the picture shown is
            // new while mImgUrl still holds the earlier URL that will be submitted.
            mAvatarIv.setImageBitmap(BitmapUtil.toRoundCorner(photo));
            // Bytes are produced on the UI thread and captured as final for the worker runnable.
            final byte[] bytes = BitmapUtil.bitmap2Bytes(photo);

            final LoadingDlg loading = new LoadingDlg(this);
            loading.show();

            // Runs off the UI thread. The dialog is dismissed on success and failure alike, and a
            // failure, or IOException, is told to the user.
            ThreadWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uploads under a generated avatar file name; on success the URL is built
                        // from the key the upload returns.
                        QiniuUtil.upload(bytes, WUtil.genAvatarFileName(), new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo responseInfo, JSONObject jsonObject) {
                                if (responseInfo.isOK()) {
                                    mImgUrl = QiniuUtil.getResUrl(key);
                                } else {
                                    Toast.makeText(activity, R.string.avatar_upload_failed, Toast.LENGTH_SHORT).show();
                                }

                                loading.dismiss();
                            }
                        });
                    } catch (IOException e) {
                        LogUtil.e("test", e);
                        // The worker runnable is off the UI thread, so the toast and dismiss are
                        // posted back with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.avatar_upload_failed, Toast.LENGTH_SHORT).show();
                                loading.dismiss();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Finishes this screen when the success event fires, so the profile step is gone once the user
     * reaches the success screen.
     */
    private BeConsultantSuccessListener.OnBeConsultantSuccessListener mOnBeConsultantSuccessListener = new BeConsultantSuccessListener.OnBeConsultantSuccessListener() {
        @Override
        public void onSuccess() {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super so the shared listener no longer holds or calls this finished
        // activity.
        BeConsultantSuccessListener.get().removeOnBeConsultantSuccessListener(mOnBeConsultantSuccessListener);
        super.onDestroy();
    }
}
