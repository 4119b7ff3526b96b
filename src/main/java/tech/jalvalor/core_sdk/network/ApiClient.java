package tech.jalvalor.core_sdk.network;

import androidx.annotation.Keep;

import java.util.Map;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApiClient {
    @NotNull
    public static final ApiClient INSTANCE = new ApiClient();

    // Bits set in defaultsMask make the matching optional argument fall back to null
    public static Object requestWithDefaults(ApiClient client, String url, String method, Map headers,
            Map queryParams, Object body, Continuation continuation, int defaultsMask) {
        // Bit 4 drops headers, bit 8 drops queryParams and bit 0x10 drops body. url, method and
        // continuation always pass through unchanged.
        return client.request(url, method, (defaultsMask & 4) != 0 ? null : headers,
                (defaultsMask & 8) != 0 ? null : queryParams, (defaultsMask & 0x10) != 0 ? null : body,
                continuation);
    }

    @Keep
    @Nullable
    public final Object request(
        @NotNull String url,
        @NotNull String method,
        @Nullable Map<String, String> headers,
        @Nullable Map<String, String> queryParams,
        @Nullable Object body,
        @NotNull Continuation<? super DataState<String>> continuation
    ) {
        // Runs the block on the IO dispatcher and suspends the caller until it finishes.
        // RequestBlock takes queryParams before headers, the reverse of this method's order.
        return BuildersKt.withContext(
            Dispatchers.getIO(),
            new RequestBlock(url, method, queryParams, headers, body, null),
            continuation
        );
    }
}
