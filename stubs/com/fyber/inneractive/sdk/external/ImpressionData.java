// Stand-in for the Fyber Marketplace SDK (an outside ad service): only the members this project
// calls, written from its callers. Not the real SDK.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    private final Pricing pricing;

    ImpressionData(Pricing pricing) {
        this.pricing = pricing;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public static class Pricing {
        private final double value;

        Pricing(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
