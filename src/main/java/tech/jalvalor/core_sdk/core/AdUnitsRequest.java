/*
 * Builds a GET for this app's ad-unit map through the shared ApiClient, with JSON headers and a
 * parameter map of package name, country, SDK version and user id.
 */
package tech.jalvalor.core_sdk.core;

import android.content.Context;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import tech.jalvalor.core_sdk.network.ApiClient;

public abstract class AdUnitsRequest {
    /**
     * The Continuation parameter makes this a Kotlin suspend call, so the returned Object is
     * either the result or the coroutine suspension marker. The uid is read from
     * AdTimestamps.userInfo on each call.
     */
    public static Object fetchAppIdAdUnitsMap(Context context, String country, Continuation continuation) {
        return ApiClient.INSTANCE.request("https://hb.adserver.example/user-module/v4/getAppIdAdUnitsMap", "GET", MapsKt.mapOf(
                TuplesKt.to("Content-Type", "application/json"),
                TuplesKt.to("Accept", "application/json"),
                TuplesKt.to("Connection", "close"),
                TuplesKt.to("requestId", "sdk_request")
        ), MapsKt.mapOf(
                TuplesKt.to("appId", context.getPackageName()),
                TuplesKt.to("country", country),
                TuplesKt.to("version", "1.2.0"),
                TuplesKt.to("uid", AdTimestamps.userInfo.getUid())
        ), null, continuation);
    }
}
