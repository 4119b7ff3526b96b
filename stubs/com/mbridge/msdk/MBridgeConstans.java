// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk;

/** Keys and values of the native properties map. */
public final class MBridgeConstans {
    public static final String NATIVE_VIDEO_TEMPLATE = "native_video_template";
    public static final String TEMPLATE_NATIVE_VIDEO_LARGE = "2";
    public static final String NATIVE_VIDEO_WIDTH = "native_video_width";
    public static final String NATIVE_VIDEO_HEIGHT = "native_video_height";
    public static final String PROPERTIES_UNIT_ID = "unit_id";

    private MBridgeConstans() {
    }
}
