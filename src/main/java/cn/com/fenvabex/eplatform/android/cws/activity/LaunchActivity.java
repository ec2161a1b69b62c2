/*
 * Launch screen: it shows its layout, records an app launch with the analytics helper, and
 * supplies the base launch activity with the app config XML and the update URL string.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.jee.android.app.BaseLaunchActivity;

public class LaunchActivity extends BaseLaunchActivity {
    public static final String TAG = LaunchActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        
        UmengAnalyticsUtil.launch(getApplicationContext());
    }

    @Override
    public int onGetAppConfigXmlId() {
        return R.xml.app_config;
    }

    @Override
    protected Intent onPrepareData(Bundle savedInstanceState) {
        // MainActivity is the screen opened once the base launch work is done.
        return new Intent(this, MainActivity.class);
    }

    @Override
    protected String getUpdateUrl() {
        return this.getString(R.string.app_update_url);
    }

}
