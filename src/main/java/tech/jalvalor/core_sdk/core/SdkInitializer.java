package tech.jalvalor.core_sdk.core;

public final class SdkInitializer {
    // Reading the instance forces AppConfigPayloadSerializer to be initialized
    public static void init() {
        // The local is unused; only the class-initialization side effect matters.
        AppConfigPayloadSerializer instance = AppConfigPayloadSerializer.INSTANCE;
    }
}
