/*
 * A screen that never shows anything of its own. It reads the courseware extras from its intent
 * and starts the player screen matching the courseware type. It then finishes, so it drops out of
 * the back stack.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

/**
 * 此activity只为页面跳转的中转显示
 * 
 */
public class AppIntent extends CWSBaseActivity{

	private String coursewareName;
	private long coursewareId;
	private int coursewareType;// 1是flash,2是html,3是video 4其他
	private long moduleUserId;
	private String htmlUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		Intent intent = getIntent();
		if(intent !=null){
			coursewareName = intent.getStringExtra("courseware_name");
			// Missing extras default to 0. A type of 0 matches no branch, so the screen only
			// finishes.
			moduleUserId= getIntent().getLongExtra("module_user_id", 0);
			coursewareId=getIntent().getLongExtra("courseware_id",0);
			coursewareType=getIntent().getIntExtra("courseware_type",0);
			htmlUrl = getIntent().getStringExtra("html_url");
		}
		intentToActivity();
	}
	
	/**
	 * Types 1 to 3 forward the id, type and module user id; only the video player also gets the
	 * name. Type 4 forwards nothing but the URL, under the key "html.url".
	 */
	public void intentToActivity() {
		if(coursewareType == 1){
			Intent intent = new Intent(this,FlashCWActivity.class);
			intent.putExtra("courseware_id", coursewareId);
			intent.putExtra("courseware_type", coursewareType);
			intent.putExtra("module_user_id", moduleUserId);
			startActivity(intent);
		}else if(coursewareType == 2){
			Intent intent = new Intent(this,HtmlCWActivity.class);
			intent.putExtra("courseware_id", coursewareId);
			intent.putExtra("courseware_type", coursewareType);
			intent.putExtra("module_user_id", moduleUserId);
			startActivity(intent);
		}else if(coursewareType == 3){
			Intent intent = new Intent(this,VideoCWPlayerActivity.class);
			intent.putExtra("courseware_id", coursewareId);
			intent.putExtra("courseware_type", coursewareType);
			intent.putExtra("courseware_name", coursewareName);
			intent.putExtra("module_user_id", moduleUserId);
			startActivity(intent);
		}else if(coursewareType == 4){
			Intent intent = new Intent(this, ViewOtherTypeCousewareActivity.class);
			intent.putExtra("html.url", htmlUrl);
			startActivity(intent);
		}
		// Runs for every type, including unknown ones.
		finish();
	}
	
}
