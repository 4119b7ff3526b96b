// Stand-in for the AppLovin MAX SDK: the parameters of a load or show, with the network's
// placement id.
package com.applovin.mediation.adapter.parameters;

/**
 * There is no bid response or ad format here, unlike MAX, whose response parameters carry both.
 */
public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();
}
