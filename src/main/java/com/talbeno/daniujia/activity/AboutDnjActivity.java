/*
 * Shows the app's About screen: the installed version name, a marker when a stored preference says
 * a newer version exists, and rows that open the download page, the intro screen, the app's
 * comment page or a disclaimer web page. The new-version flag is read once in onCreate and reused
 * by the click handler, so initView must run before any tap on the version row can act on it.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

@ContentView(R.layout.activity_about_dnj)
public class AboutDnjActivity extends AbsBaseActivity {

    /**
     * Cached from the "NEW_VERSION_EXIST" preference in initView; a change to that preference
     * while this screen is open is not seen until the screen is created again.
     */
    private boolean has_newVersion;
    
    @ViewInject(R.id.version)
    private TextView mVersionTv;
    @ViewInject(R.id.newversion)
    private ImageView  new_version;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before initTitle and initView, which use the injected fields.
        ViewUtils.inject(this);
        
        initTitle();
        initView();
        
        // Shows the versionName from this app's package info, as returned by SysUtil.
        mVersionTv.setText(SysUtil.getPkgInfo().versionName);
    }
    
    private void initView(){
        has_newVersion = SysUtil.getBooleanPref("NEW_VERSION_EXIST");
        if(has_newVersion){
        	new_version.setVisibility(View.VISIBLE);
        }else {
        	new_version.setVisibility(View.GONE);
        }
    }
    
    private void initTitle(){
        ((TextView)findViewById(R.id.title)).setText(R.string.about_dnj);
    }
    
    @OnClick({R.id.back, R.id.cur_version, R.id.welcome, R.id.comment, R.id.policy})
    private void onClick(View v){
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.cur_version:
            	// With no newer version, or an empty stored download URL, the tap does nothing;
            	// otherwise the URL goes to whatever app handles ACTION_VIEW for it, usually a
            	// browser.
            	if(has_newVersion){
	            	String downloadUrl = SysUtil.getPref("DOWNLOAD_URL");
	            	if(!TextUtils.isEmpty(downloadUrl)){
		            	Intent browserIntent = new Intent();
		            	browserIntent.setAction(Intent.ACTION_VIEW);
		            	Uri content_url = Uri.parse(downloadUrl);
		            	browserIntent.setData(content_url);
		            	this.startActivity(browserIntent);
	            	}
            	}
            	break;
            case R.id.welcome:
            	startActivity(new Intent(this, IntroduceActivity.class));
            	break;
            case R.id.comment:
            	WUtil.launchAppCommentPage();
                break;
            case R.id.policy:
            	// WebActivity gets its page title and address through the two extras set below.
            	Intent policyI = new Intent(this, WebActivity.class);
            	policyI.putExtra("com.talbeno.daniujia.extra.WEB_TITLE", getString(R.string.dnj_disclaimer));
            	policyI.putExtra("com.talbeno.daniujia.extra.WEB_URL", "https://app.example/mobile/agreement");
            	startActivity(policyI);
            	break;
            default:
                break;
        }
    }
}
