package tech.jalvalor.mintegral

import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.s5.ZZS5

internal class SdkInitStatusListener(
    private val initialized: AtomicBoolean,
    private val retryAttempt: Int,
    private val appKey: String,
    private val adapter: ZZS5
) : SDKInitStatusListener {

    override fun onInitSuccess() {
        // The flag is set first so the pending callbacks see the SDK as initialized. The list is
        // not cleared here.
        initialized.set(true)
        // Once ready is set, a later init call gets its callback at once instead of queueing it.
        synchronized(SdkState.pendingCallbacks) {
            SdkState.ready.set(true)
            SdkState.pendingCallbacks.map { it.invoke() }
        }
    }

    /**
     * Failures before attempt 5 are not reported.
     */
    override fun onInitFail(errorMessage: String) {
        // Only report once the fifth attempt has failed
        if (retryAttempt >= 5) {
            val initMsg = "init:errorMessage=$errorMessage&appKey=$appKey&pubKey=${SdkState.appId}&retryAttempt=$retryAttempt"
            SecondaryVersionReporter.report(
                adapter,
                StringBuilder("ssp=s5&core=1.2.0&sv="),
                "&av=1.2.0.0",
                DeviceInfo,
                initMsg
            )
        }
    }
}
