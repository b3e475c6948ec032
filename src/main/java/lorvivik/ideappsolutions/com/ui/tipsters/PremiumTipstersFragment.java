/*
 * Tipster search screen limited to premium tipsters by passing TipsterType.PREMIUM to the shared
 * search fragment.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import lorvivik.ideappsolutions.com.api.TipsterApi;

public class PremiumTipstersFragment extends TipstersSearchFragment {

    public PremiumTipstersFragment() {
        super(TipsterApi.TipsterType.PREMIUM);
    }
}
