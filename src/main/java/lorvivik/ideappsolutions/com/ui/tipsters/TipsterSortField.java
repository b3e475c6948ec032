/*
 * The fields a tipster list can be sorted by; descriptions returns localized labels in the same
 * order as the constants, so a label's array index equals the constant's ordinal.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import android.content.res.Resources;

import lorvivik.ideappsolutions.com.R;

public enum TipsterSortField {
    Score,
    Yield,
    Profit,
    Picks;

    public static String[] descriptions(Resources resources) {
        return new String[] {
            resources.getString(R.string.tipster_sort_field_score),
            resources.getString(R.string.tipster_sort_field_yield),
            resources.getString(R.string.tipster_sort_field_profit),
            resources.getString(R.string.tipster_sort_field_picks)
        };
    }
}
