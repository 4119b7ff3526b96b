package tech.jalvalor.core_sdk.core;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EcpmComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // b is compared before a, so eCPM sorts highest first and null values sort last.
        return ComparisonsKt.compareValues(((AdListener2) b).ad.getECpm(), ((AdListener2) a).ad.getECpm());
    }
}
