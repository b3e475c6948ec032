/*
 * Shows an empty-state screen whose tipster search button forwards taps to a listener set by the
 * owner; while no listener is set, taps do nothing.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import lorvivik.ideappsolutions.com.R;

public class NoFollowsFragment extends BaseFragment {
    
    private OnTipsterSearchClickListener tipsterSearchButtonClickListener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_follows, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Button tipsterSearchButton = view.findViewById(R.id.tipster_search_button);
        // The listener is looked up at tap time, so one set after the view is created still
        // receives taps.
        tipsterSearchButton.setOnClickListener(v -> {
            if (this.tipsterSearchButtonClickListener != null) {
                this.tipsterSearchButtonClickListener.onButtonClicked();
            }
        });
    }
    
    /**
     * The listener is kept in a plain field only, so it has to be set again on any new instance
     * the system creates.
     */
    public void setTipsterSearchButtonClickListener(OnTipsterSearchClickListener listener) {
        this.tipsterSearchButtonClickListener = listener;
    }
    
    public interface OnTipsterSearchClickListener {
        void onButtonClicked();
    }
}
