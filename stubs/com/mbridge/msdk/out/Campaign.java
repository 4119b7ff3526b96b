// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * A native ad's assets. The stand-in's campaigns carry no URLs and no video: their icon and main
 * image are plain solid shapes.
 */
public class Campaign {
    private final String appName;

    Campaign(String unitId) {
        appName = "Mintegral " + unitId;
    }

    public int getVideoLength() {
        return 0;
    }

    public String getImageUrl() {
        return "";
    }

    public Drawable getBigDrawable() {
        return new ColorDrawable(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return "Stand-in native ad";
    }

    public String getAdCall() {
        return "Install";
    }

    public double getRating() {
        return 4.5;
    }

    public String getIconUrl() {
        return "";
    }

    public Drawable getIconDrawable() {
        return new ColorDrawable(Color.rgb(0xFB, 0x8C, 0x00));
    }
}
