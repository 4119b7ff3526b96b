/*
 * Appends the adapter's SDK version and the suffix to the caller's builder, then logs the
 * builder's text as an error under the key.
 */
package tech.jalvalor.mintegral;

import tech.jalvalor.core_sdk.core.DeviceInfo;
import tech.jalvalor.core_sdk.ssp.SSP;

public final class SecondaryVersionReporter {
    public static void report(SSP mintegralAdapter, StringBuilder sb, String suffix, DeviceInfo deviceInfo, String key) {
        sb.append(mintegralAdapter.getSdkVersion());
        sb.append(suffix);
        // The builder's earlier contents stay at the front of the logged message, and the builder
        // keeps the appended text.
        deviceInfo.logError(key, sb.toString());
    }
}
