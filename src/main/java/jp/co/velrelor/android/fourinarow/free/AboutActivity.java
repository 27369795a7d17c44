/*
 * Fills the app name and a version line, which formats the version name and version code read
 * through CommonUtil into about_version.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.settings.CommonUtil;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity
        extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set first; otherwise findViewById finds no views to fill.
        setContentView(R.layout.about);
        ((TextView)findViewById(R.id.txtAppName)).setText(CommonUtil.getAppName(this));
        ((TextView)findViewById(R.id.txtVersion)).setText(
                getString(R.string.about_version, CommonUtil.getVersionName(this), CommonUtil.getVersionCode(this)));
    }
}
