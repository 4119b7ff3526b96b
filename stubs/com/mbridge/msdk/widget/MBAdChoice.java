// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.mbridge.msdk.out.Campaign;

/** The ad-choices badge: a small solid square. */
public class MBAdChoice extends ImageView {
    public MBAdChoice(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x54, 0x6E, 0x7A));
        int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    public void setCampaign(Campaign campaign) {
        // Only a content description is set here, so no icon is shown; the real widget takes its
        // icon from the campaign.
        setContentDescription(campaign.getAppName());
    }
}
