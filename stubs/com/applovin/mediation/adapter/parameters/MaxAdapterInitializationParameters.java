// Stand-in for the AppLovin MAX SDK: the parameters of an adapter's initialize call.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
