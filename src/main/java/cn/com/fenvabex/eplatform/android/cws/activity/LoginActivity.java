/*
 * Login screen that leaves all its behaviour to the base login activity and only supplies the app
 * configuration XML resource.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.jee.android.app.BaseLoginActivity;

public class LoginActivity extends BaseLoginActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();
    
    @Override
    public int onGetAppConfigXmlId() {
        return R.xml.app_config;
    }
    
}
