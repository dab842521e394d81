/*
 * Edits the signed-in user's profile in one of two modes chosen by an intent extra: a plain user's
 * personal info, or an expert's base info, which adds an address. onCreate loads the profile from
 * the server into mUser or mExpert, only one of which is ever set, and fills the fields. Bottom
 * dialogs for industry, scale, gender, birthday and address report picks through one shared
 * listener that writes them to the views and the loaded model. A chosen photo is uploaded in the
 * background and its URL kept on the model, and the save button posts the model's ids and image
 * with the edited text fields, then closes.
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
import com.squareup.picasso.RequestCreator;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.AddrBottomDlg;
import com.talbeno.daniujia.dlgs.BaseBottomDialog;
import com.talbeno.daniujia.dlgs.DatePickerBottomDlg;
import com.talbeno.daniujia.dlgs.GenderBottomDlg;
import com.talbeno.daniujia.dlgs.IndustryBottomDlg;
import com.talbeno.daniujia.dlgs.LoadingDlg;
import com.talbeno.daniujia.dlgs.ScaleBottomDlg;
import com.talbeno.daniujia.domain.resp.ExpertBasicInfoVo;
import com.talbeno.daniujia.domain.resp.IndustryVo;
import com.talbeno.daniujia.domain.resp.ScaleVo;
import com.talbeno.daniujia.domain.resp.UserBasicVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.renvator.voicechat.tools.ThreadWorker;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.BitmapUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.LogUtil;
import com.talbeno.daniujia.utils.QiniuUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.io.IOException;

import org.json.JSONObject;

@ContentView(R.layout.activity_account)
public class AccountActivity extends AbsBaseActivity {
    @ViewInject(R.id.avatar)
    private RoundedImageView mAvatarIv;
    @ViewInject(R.id.name)
    private EditText mNameTv;
    @ViewInject(R.id.gender)
    private TextView mGenderTv;
    @ViewInject(R.id.belong_cmp)
    private EditText mCmpTv;
    @ViewInject(R.id.position)
    private EditText mPositionTv;
    @ViewInject(R.id.industry)
    private TextView mIndustryTv;
    @ViewInject(R.id.scale)
    private TextView mScaleTv;
    @ViewInject(R.id.addr_layout)
    private View mAddrView;
    @ViewInject(R.id.addr)
    private TextView mAddrTv;
    @ViewInject(R.id.birthday)
    private TextView mBirthdayTv;

    /**
     * The birthday and address dialogs are built only once the profile arrives, since they open on
     * its saved values; until then they stay null.
     */
    private AddrBottomDlg mAddrDlg;
    private DatePickerBottomDlg mBirthDlg;
    private IndustryBottomDlg mIndustryDlg;
    private ScaleBottomDlg mScaleDlg;
    private GenderBottomDlg mGenderDlg;

    /**
     * Set from the IS_EXPERT extra, defaulting to false; it picks the endpoints, which model is
     * filled, and whether the address row shows.
     */
    private boolean mIsExpert;
    /**
     * Only the model matching mIsExpert is ever loaded; while both are null the profile hasn't
     * arrived, and saving and dialog picks are ignored.
     */
    private UserBasicVo mUser;
    private ExpertBasicInfoVo mExpert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        initTitle();
        // Must be read before initData, which branches on it.
        mIsExpert = getIntent().getBooleanExtra("com.talbeno.daniujia.extra.IS_EXPERT", false);
        initData();

        // Industry, scale and gender dialogs need no profile data, so they exist from the start;
        // every dialog shares mOnDialogClickedListener.
        mIndustryDlg = new IndustryBottomDlg(this);
        mScaleDlg = new ScaleBottomDlg(this);
        mGenderDlg = new GenderBottomDlg(this);

        mIndustryDlg.setOnDialogClickListener(mOnDialogClickedListener);
        mScaleDlg.setOnDialogClickListener(mOnDialogClickedListener);
        mGenderDlg.setOnDialogClickListener(mOnDialogClickedListener);
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.title)).setText(R.string.person_profile);
        TextView rightTv = (TextView) findViewById(R.id.title_right_tv);
        rightTv.setTextColor(SysUtil.getColor(R.color.grey_darkest));
        rightTv.setText(R.string.save);
    }

    private void initData() {
        if (!mIsExpert) {
            // The URL is the API server, the endpoint and the numeric user id, e.g.
            // ".../user/personalinfo/42" for user 42.
            String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/personalinfo/")
                    .append(UserModule.Instance.getUserInfo().getUserId()).toString();

            OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<UserBasicVo>() {
                @Override
                public void onResponse(UserBasicVo result) {
                    mUser = result;
                    // The avatar loads at 60 dp square with the camera drawable as placeholder and
                    // on error; when DisplayUtil returns null no request is made and the view
                    // keeps its current picture.
                    RequestCreator reqCreator = DisplayUtil.display(mUser.imgurl).resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60));
                    if (reqCreator != null) {
                        reqCreator.placeholder(R.drawable.camera).error(R.drawable.camera).into(mAvatarIv);
                    }
                    mNameTv.setText(mUser.name);
                    mCmpTv.setText(mUser.company);
                    mPositionTv.setText(mUser.position);
                    mIndustryTv.setText(mUser.industry_name);
                    mScaleTv.setText(mUser.scale_title);

                    // The text comes from the model's getGender, while the numeric gender field is
                    // what saving posts.
                    mGenderTv.setText(mUser.getGender());
                    mBirthdayTv.setText(mUser.birthday);
                    String birthday = mUser.birthday;
                    // Birthday is expected as "year-month". Only the first two parts seed the
                    // picker; one not set yet, or dash-less, opens it on the current month.
                    String[] birthArr = birthday != null && birthday.contains("-") ? birthday.split("-") : new String[2];
                    mBirthDlg = new DatePickerBottomDlg(AccountActivity.this, birthArr[0], birthArr[1]);

                    mBirthDlg.setOnDialogClickListener(mOnDialogClickedListener);
                }
            });
        } else {
            // Only experts have an address, so the row is shown here and stays hidden for plain
            // users.
            mAddrView.setVisibility(View.VISIBLE);
            String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/expertcenter/baseinfo/")
                    .append(UserModule.Instance.getUserInfo().getUserId()).toString();
            OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<ExpertBasicInfoVo>() {
                @Override
                public void onResponse(ExpertBasicInfoVo result) {
                    mExpert = result;
                    RequestCreator reqCreator = DisplayUtil.display(mExpert.imgurl).resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60));
                    if (reqCreator != null) {
                        reqCreator.placeholder(R.drawable.camera).error(R.drawable.camera).into(mAvatarIv);
                    }
                    mNameTv.setText(mExpert.name);
                    mCmpTv.setText(mExpert.company);
                    mPositionTv.setText(mExpert.position);
                    mIndustryTv.setText(mExpert.industry_name);
                    mScaleTv.setText(mExpert.scale_title);

                    mGenderTv.setText(mExpert.getGender());
                    // The address shows as "province city area" separated by spaces, and only when
                    // a province is set.
                    if (!TextUtils.isEmpty(mExpert.province))
                        mAddrTv.setText(new StringBuilder(mExpert.province).append(" ").append(mExpert.city)
                                .append(" ").append(mExpert.area).toString());
                    mBirthdayTv.setText(mExpert.birthday);
                    String birthday = mExpert.birthday;
                    String[] birthArr = birthday != null && birthday.contains("-") ? birthday.split("-") : new String[2];
                    mBirthDlg = new DatePickerBottomDlg(AccountActivity.this, birthArr[0], birthArr[1]);
                    mBirthDlg.setOnDialogClickListener(mOnDialogClickedListener);

                    // The address dialog opens on the expert's saved province, city and area.
                    mAddrDlg = new AddrBottomDlg(AccountActivity.this, mExpert.province, mExpert.city, mExpert.area);
                    mAddrDlg.setOnDialogClickListener(mOnDialogClickedListener);
                }
            });
        }
    }

    @OnClick({R.id.back, R.id.avatar, R.id.industry_layout, R.id.scale_layout, R.id.addr_layout,
            R.id.birthday_layout, R.id.gender_layout, R.id.title_right_tv})
    private void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.back:
                finish();
                break;
            case R.id.avatar:
                // The chosen photo comes back through onActivityResult, which checks only the
                // result code, not this request code.
                startActivityForResult(new Intent(this, ChoosePicActivity.class), 0);
                break;
            case R.id.industry_layout: {
                // The industry list is fetched on every tap, and the dialog opens only when the
                // response arrives.
                String urlIndustry = new StringBuilder(Config.WEB_API_SERVER).append("/industrys/get/")
                        .append(1).toString();
                OkHttpClientManager.getInstance(activity).get(urlIndustry, new OkHttpClientManager.ResultCallback<IndustryVo>() {
                    @Override
                    public void onResponse(IndustryVo result) {
                        mIndustryDlg.show(result.industrys);
                    }
                });
            }
                break;
            case R.id.scale_layout: {
                // Same pattern as industry: fetch the scale list, then show it in its dialog.
                String urlScale = new StringBuilder(Config.WEB_API_SERVER).append("/scales/get/").append(1).toString();
                OkHttpClientManager.getInstance(activity).get(urlScale, new OkHttpClientManager.ResultCallback<ScaleVo>() {
                    @Override
                    public void onResponse(ScaleVo result) {
                        mScaleDlg.show(result.scales);
                    }
                });
            }
                break;
            case R.id.addr_layout: {
                // mAddrDlg exists only after an expert profile has loaded; a tap before that is
                // ignored (a plain user has no address row).
                if (mAddrDlg != null)
                    mAddrDlg.show();
            }
                break;
            case R.id.birthday_layout: {
                // Null until the profile response arrives; a tap before then is ignored.
                if (mBirthDlg != null)
                    mBirthDlg.show();
            }
                break;
            case R.id.gender_layout: {
                // Built in onCreate, so unlike the birthday and address dialogs it needs no null
                // check.
                mGenderDlg.show();
            }
                break;
            case R.id.title_right_tv: {
                // Nothing is sent until a profile has loaded.
                if (mUser != null || mExpert != null) {
                    // Expert and plain user post to different update endpoints on the same server.
                    String url = Config.WEB_API_SERVER;
                    if (mIsExpert) {
                        url += ("/user/expertcenter/baseinfo/update");
                    } else {
                        url += ("/user/personalinfo/update");
                    }
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                    // Image, industry, scale, gender and an expert's address come from the loaded
                    // model, updated by the dialogs and the upload. Name, company, position and
                    // birthday are taken from the text fields.
                    builder.add("imgurl", mUser == null ? mExpert.imgurl : mUser.imgurl);
                    builder.add("industry_id", mUser == null ? String.valueOf(mExpert.industry_id) : String.valueOf(mUser.industry_id));
                    builder.add("scale_id", mUser == null ? String.valueOf(mExpert.scale_id) : String.valueOf(mUser.scale_id));
                    builder.add("name", mNameTv.getText().toString());
                    builder.add("company", mCmpTv.getText().toString());
                    builder.add("position", mPositionTv.getText().toString());
                    builder.add("birthday", mBirthdayTv.getText().toString());
                    // Gender is sent as the model's number, 1 for male and 2 for female as the
                    // listener sets it.
                    builder.add("gender", mUser == null ? String.valueOf(mExpert.gender) : String.valueOf(mUser.gender));
                    if (mIsExpert) {
                        // Only experts send an address, taken from mExpert as last set by the
                        // address dialog.
                        builder.add("province", mExpert.province).add("city", mExpert.city).add("area", mExpert.area);
                    }

                    OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Any successful response counts as saved; its body is not read before
                            // closing.
                            Toast.makeText(activity, R.string.profile_update_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }, builder);
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * One listener for all five dialogs. Each dialog puts its own key in the bundle, and the
     * branches check them in the order industry, scale, gender, birthday, address, so only the
     * first one present is applied.
     */
    private BaseBottomDialog.OnDialogClickListener mOnDialogClickedListener = new BaseBottomDialog.OnDialogClickListener() {
        @Override
        public void onOK(Bundle b) {
            if (mUser != null || mExpert != null) {
                String industry = b.getString("com.talbeno.daniujia.extra.PROFILE_INDUSTRY");
                String scale = b.getString("com.talbeno.daniujia.extra.PROFILE_SCALE");
                // A space is the default and means the bundle carries no gender pick.
                char gender = b.getChar("com.talbeno.daniujia.extra.PROFILE_GENDER", ' ');
                String[] birth = b.getStringArray("com.talbeno.daniujia.extra.PROFILE_BIRTH");
                String[] addr = b.getStringArray("com.talbeno.daniujia.extra.PROFILE_ADDR");
                if (industry != null) {
                    // The readable name goes to the view and the id to the model, which is what
                    // saving posts.
                    int id = b.getInt("com.talbeno.daniujia.extra.PROFILE_INDUSTRY_ID");
                    mIndustryTv.setText(industry);

                    if (!mIsExpert) {
                        mUser.industry_id = id;
                    } else {
                        mExpert.industry_id = id;
                    }
                } else if (scale != null) {
                    int id = b.getInt("com.talbeno.daniujia.extra.PROFILE_SCALE_ID");
                    mScaleTv.setText(scale);
                    if (!mIsExpert) {
                        mUser.scale_id = id;
                    } else {
                        mExpert.scale_id = id;
                    }

                } else if (gender != ' ') {
                    // 'M' stores 1 and 'F' stores 2; any other char leaves both view and model as
                    // they were.
                    if (gender == 'M') {
                        mGenderTv.setText(R.string.male);
                        if (!mIsExpert) {
                            mUser.gender = 1;
                        } else {
                            mExpert.gender = 1;
                        }
                    } else if (gender == 'F') {
                        mGenderTv.setText(R.string.female);
                        if (!mIsExpert) {
                            mUser.gender = 2;
                        } else {
                            mExpert.gender = 2;
                        }
                    }
                } else if (birth != null) {
                    // Birthday goes only to the text view, as "year-month", e.g. {"1990","5"}
                    // becomes "1990-5"; saving reads it back from there.
                    mBirthdayTv.setText(new StringBuilder(birth[0]).append("-").append(birth[1]).toString());
                } else if (addr != null) {
                    mAddrTv.setText(new StringBuilder(addr[0]).append(" ").append(addr[1]).append(" ")
                            .append(addr[2]).toString());
                    // Address picks come only from mAddrDlg, which exists only in expert mode, so
                    // mExpert is the model set here.
                    mExpert.province = addr[0];
                    mExpert.city = addr[1];
                    mExpert.area = addr[2];
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 means a photo was chosen; its bitmap comes in the "data" extra.
        if (resultCode == 1) {
            Bitmap photo = data.getExtras().getParcelable("data");
            // The new avatar shows at once with rounded corners, before the upload finishes or
            // even if it fails.
            mAvatarIv.setImageBitmap(BitmapUtil.toRoundCorner(photo));

            // Encoded to bytes on the main thread so the background task works only on the byte
            // array.
            final byte[] bytes = BitmapUtil.bitmap2Bytes(photo);
            final LoadingDlg loading = new LoadingDlg(this);
            loading.show();

            // The upload runs off the main thread through ThreadWorker, behind a loading dialog
            // shown just above.
            ThreadWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On success the new URL is stored on whichever model is loaded, and used
                        // by the next save; a failure, or IOException, keeps the old one and says so.
                        // The loading dialog is dismissed either way.
                        QiniuUtil.upload(bytes, WUtil.genAvatarFileName(), new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                if (info.isOK()) {
                                    if (mUser != null) {
                                        mUser.imgurl = QiniuUtil.getResUrl(key);
                                    } else if (mExpert != null) {
                                        mExpert.imgurl = QiniuUtil.getResUrl(key);
                                    }
                                } else {
                                    Toast.makeText(activity, R.string.avatar_upload_failed, Toast.LENGTH_SHORT).show();
                                }
                                loading.dismiss();
                            }
                        });
                    } catch (IOException e) {
                        LogUtil.e("test", e);
                        // The catch runs on the worker thread, so the toast and the dialog
                        // dismissal are posted to the UI thread.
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
}
