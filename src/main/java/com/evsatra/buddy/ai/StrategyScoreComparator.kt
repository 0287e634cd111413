/*
 * Orders strategy options by their score, highest first.
 */
package com.evsatra.buddy.ai

import com.evsatra.buddy.goal.StrategyOption

import kotlin.comparisons.compareValues

class StrategyScoreComparator : Comparator<StrategyOption> {
    /**
     * The arguments are swapped to reverse the order, so for left score 3 and right score 5 the
     * result is positive and 5 sorts ahead.
     */
    override fun compare(left: StrategyOption, right: StrategyOption): Int =
        compareValues(right.score(), left.score())
}
