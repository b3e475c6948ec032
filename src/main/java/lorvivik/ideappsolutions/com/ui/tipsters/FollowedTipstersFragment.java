/*
 * Configures the parent tipster search fragment for followed tipsters, with a true flag and a
 * fixed message.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import lorvivik.ideappsolutions.com.api.TipsterApi;

public class FollowedTipstersFragment extends TipstersSearchFragment {

	public FollowedTipstersFragment() {
		super(TipsterApi.TipsterType.FOLLOWED, true, "Todavía no sigues a ningún tipster");
	}
}
