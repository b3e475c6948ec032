/*
 * Tipster search screen limited to free tipsters by passing TipsterType.FREE to the shared search
 * fragment.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import lorvivik.ideappsolutions.com.api.TipsterApi;

public class FreeTipstersFragment extends TipstersSearchFragment {

    public FreeTipstersFragment() {
        super(TipsterApi.TipsterType.FREE);
    }
}
