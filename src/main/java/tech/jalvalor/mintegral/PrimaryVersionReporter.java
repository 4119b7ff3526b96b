package tech.jalvalor.mintegral;

import tech.jalvalor.core_sdk.core.DeviceInfo;

public final class PrimaryVersionReporter {
    public static void report(MintegralSspAdapter mintegralSspAdapter, StringBuilder sb, String suffix, DeviceInfo deviceInfo, String key) {
        // Appends to the caller's builder, so any prefix in it is kept; a second call appends
        // again.
        sb.append(mintegralSspAdapter.getSdkVersion());
        sb.append(suffix);
        deviceInfo.record(key, sb.toString());
    }
}
