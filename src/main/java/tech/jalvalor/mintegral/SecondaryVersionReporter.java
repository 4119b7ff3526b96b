package tech.jalvalor.mintegral;

import tech.jalvalor.core_sdk.core.DeviceInfo;

public final class SecondaryVersionReporter {
    public static void report(MintegralAdapter mintegralAdapter, StringBuilder sb, String suffix, DeviceInfo deviceInfo, String key) {
        // Mutates the caller's builder; the recorded value is existing content, then version, then
        // suffix.
        sb.append(mintegralAdapter.getSdkVersion());
        sb.append(suffix);
        deviceInfo.record(key, sb.toString());
    }
}
