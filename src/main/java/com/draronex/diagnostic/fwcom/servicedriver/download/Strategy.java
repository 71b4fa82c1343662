/*
 * Holds a list of CdnStrategy entries and returns them ordered by finish count, then by weight.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class Strategy implements Serializable {
    private List<CdnStrategy> CdnStrategyList;

    public static Integer sortKey(CdnStrategy cdnStrategy) {
        return finishCountKey(cdnStrategy);
    }

    private static Integer finishCountKey(CdnStrategy cdnStrategy) {
        // Counts under 5 all collapse to 0, so those entries tie and are ordered by weight alone.
        if (cdnStrategy.getFinishCount() >= 5) {
            return cdnStrategy.getFinishCount();
        }
        return 0;
    }

    public List<CdnStrategy> getCdnStrategyList() {
        return CdnStrategyList;
    }

    public void setCdnStrategyList(List<CdnStrategy> cdnStrategyList) {
        CdnStrategyList = cdnStrategyList;
    }

    public List<CdnStrategy> sortCdnStrategies() {
        // reversed() flips both keys, so the order is descending. For example, finish counts 3, 7
        // and 9 give keys 0, 7 and 9 and the order 9, 7, 3. A new list is returned.
        Comparator<CdnStrategy> comparator = Comparator.comparing(Strategy::sortKey).thenComparing(CdnStrategy::getWeight).reversed();
        return CdnStrategyList.stream().sorted(comparator).collect(Collectors.toList());
    }
}
