/*
 * Holds the criteria of a tipster search and tests tipsters against them. A numeric value of 0, or
 * a sport or premium type that is null or has id 0, means that criterion is off. isEmpty reports
 * whether every criterion is off, and check requires every active one to hold.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import lorvivik.ideappsolutions.com.models.Sport;
import lorvivik.ideappsolutions.com.models.TipsterPremiumType;
import lorvivik.ideappsolutions.com.models.UserData;

public class TipsterSearchFilter {

    // Filter
    public Sport sport;
    public TipsterPremiumType tipsterPremiumType;
    public int score;
    public int yield;
    public int beneficio;
    public int numeroPicks;

    public TipsterSearchFilter() {
    }

    public boolean isEmpty() {

        return (this.sport == null || this.sport.id == 0) &&
                (this.tipsterPremiumType == null || this.tipsterPremiumType.id == 0) &&
                (this.score == 0) &&
                (this.yield == 0) &&
                (this.beneficio == 0) &&
                (this.numeroPicks == 0);
    }

    /**
     * Numeric criteria are minimums: with score 70, a tipster scoring 65 fails and one scoring 70
     * passes. Because of short-circuiting, tipsterPremiumTypeId is read only while a premium-type
     * filter with a non-zero id is set.
     */
    public boolean check(UserData tipster) {

        return (this.sport == null || this.sport.id == 0 || tipster.sportId == this.sport.id) &&
                (this.tipsterPremiumType == null || this.tipsterPremiumType.id == 0 || tipster.tipsterPremiumTypeId.intValue() == this.tipsterPremiumType.id) &&
                (this.score == 0 || tipster.score >= this.score) &&
                (this.yield == 0 || tipster.yield >= this.yield) &&
                (this.beneficio == 0 || tipster.totalProfit >= this.beneficio) &&
                (this.numeroPicks == 0 || tipster.totalPicks >= this.numeroPicks);
    }
}
