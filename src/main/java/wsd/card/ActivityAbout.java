/*
 * Shows the about screen: it inflates its layout, finds the version text view and fills it with
 * the version name that DeviceInfoUtil reads for this context.
 */
package wsd.card;

import android.os.Bundle;
import android.widget.TextView;

import wsd.card.util.DeviceInfoUtil;
import wsd.common.base.uti.ViewFinder;
import wsd.funny.card.R;

public class ActivityAbout extends ActivityBase{
    TextView tv_version_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        tv_version_name=(TextView) ViewFinder.findViewById(this, R.id.tv_version_name);
        tv_version_name.setText(DeviceInfoUtil.getVersionName(this));
    }
}
