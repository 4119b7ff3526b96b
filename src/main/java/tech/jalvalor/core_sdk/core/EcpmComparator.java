package tech.jalvalor.core_sdk.core;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EcpmComparator implements Comparator<CachedAd> {
    @Override
    public final int compare(CachedAd a, CachedAd b) {
        // b is compared before a, so eCPM sorts highest first.
        return ComparisonsKt.compareValues(b.ad.getECpm(), a.ad.getECpm());
    }
}
