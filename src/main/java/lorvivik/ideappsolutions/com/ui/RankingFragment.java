/*
 * Inflates the ranking layout; the Chats menu and unread-messages badge come from HomeTabFragment.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lorvivik.ideappsolutions.com.R;

public class RankingFragment extends HomeTabFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }
}
