/*
 * Shows an empty-state screen whose login button forwards taps to a listener set by the owner;
 * while no listener is set, taps do nothing.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import lorvivik.ideappsolutions.com.R;

public class NoUserFragment extends BaseFragment {
    
    private OnLoginButtonClickListener loginButtonClickListener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_user, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Button loginButton = view.findViewById(R.id.login_button);
        // The field is read when the button is tapped, so a listener set later still receives the
        // tap.
        loginButton.setOnClickListener(v -> {
            if (this.loginButtonClickListener != null) {
                this.loginButtonClickListener.onLoginButtonClicked();
            }
        });
    }
    
    /**
     * The listener lives only in this field and is not saved, so a recreated fragment needs it set
     * again.
     */
    public void setLoginButtonClickListener(OnLoginButtonClickListener listener) { this.loginButtonClickListener = listener; }
    
    public interface OnLoginButtonClickListener {
        void onLoginButtonClicked();
    }
}
