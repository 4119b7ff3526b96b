/*
 * Appends the adapter's SDK version and the suffix to the caller's builder, then logs the
 * builder's text as an error under the key.
 */
package tech.jalvalor.mintegral;

import tech.jalvalor.core_sdk.core.DeviceInfo;
import tech.jalvalor.core_sdk.ssp.SSP;

public final class PrimaryVersionReporter {
    public static void report(SSP mintegralSspAdapter, StringBuilder sb, String suffix, DeviceInfo deviceInfo, String key) {
        // Any text already in sb comes first in the message, and sb still holds the appended text
        // after the call.
        sb.append(mintegralSspAdapter.getSdkVersion());
        sb.append(suffix);
        deviceInfo.logError(key, sb.toString());
    }
}
