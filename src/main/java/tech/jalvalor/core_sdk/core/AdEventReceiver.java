/*
 * Broadcast receiver that, for any received intent, passes its stored handler to
 * AdEventHandler.dispatch, ignoring the context and the intent's contents.
 */
package tech.jalvalor.core_sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AdEventReceiver extends BroadcastReceiver {
    public final AdEventHandler handler;

    public AdEventReceiver(AdEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        AdEventHandler.dispatch(handler);
    }
}
