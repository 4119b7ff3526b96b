/*
 * Holds process-wide mutable state in static fields: atomic flags, a list of pending no-argument
 * callbacks, a volatile retry counter and three volatile identifier strings. The code here only
 * declares and initializes them, so their order of use comes from the code that reads and writes
 * them.
 */
package tech.jalvalor.mintegral;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class SdkState {
    @NotNull
    public static final SdkState instance = new SdkState();
    @NotNull
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    @NotNull
    public static final List<Function0<Unit>> pendingCallbacks = new ArrayList<>();
    @NotNull
    public static final AtomicBoolean muted = new AtomicBoolean(false);
    /**
     * Set once the SDK has reported a successful init.
     */
    @NotNull
    public static final AtomicBoolean ready = new AtomicBoolean(false);
    public static volatile int retryCount = 0;
    @NotNull
    public static volatile String appKey = "";
    @NotNull
    public static volatile String appId = "";
    @NotNull
    public static volatile String crackleUid = "";
}
