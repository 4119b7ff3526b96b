// Stand-in for the AppLovin MAX SDK: what the host tells an adapter on every call. The privacy
// flags are null when the host has no value.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterParameters {
    Boolean isDoNotSell();

    Boolean hasUserConsent();

    String getConsentString();

    Bundle getServerParameters();

    Bundle getCustomParameters();
}
