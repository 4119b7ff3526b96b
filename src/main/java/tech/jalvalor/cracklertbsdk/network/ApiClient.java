package tech.jalvalor.cracklertbsdk.network;

import androidx.annotation.Keep;

import java.util.Map;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tech.jalvalor.cracklertbsdk.core.domain.encryptor.Decryptor;
import tech.jalvalor.cracklertbsdk.core.domain.encryptor.Encryptor;

public final class ApiClient {

    public static final ApiClient instance = new ApiClient();

    // Bits in mask mark arguments that fall back to null; params is always null here
    public static Object requestWithDefaults(String url, String method, Map headers, Object body, Encryptor encryptor,
            Decryptor decryptor, Continuation continuation, int mask) {
        // Bit 1 is unused, so params is never taken from the caller; url and method always pass
        // through unchanged.
        return ApiClient.instance.request(url, method, (mask & 4) != 0 ? null : headers, null,
                (mask & 0x10) != 0 ? null : body,
                (mask & 0x20) != 0 ? null : encryptor, (mask & 0x40) != 0 ? null : decryptor, continuation);
    }

    @Keep
    @Nullable
    public final Object request(
            @NotNull String url,
            @NotNull String method,
            @Nullable Map<String, String> headers,
            @Nullable Map<String, String> params,
            @Nullable Object body,
            @Nullable Encryptor encryptor,
            @Nullable Decryptor decryptor,
            @NotNull Continuation<? super DataState<String>> continuation
    ) {
        // Runs on the IO dispatcher. RequestCoroutine takes params before headers, so keep this
        // argument order when editing.
        return BuildersKt.withContext(Dispatchers.getIO(), new RequestCoroutine(url, method, params, headers, body, encryptor, decryptor, null), continuation);
    }
}
