// Small stand-in for the DxLoadingButton library, written from the app's calls: a Button that is
// disabled and shows "…" while loading, and comes back when the loading fails.
package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoadingButton extends Button {

    private CharSequence text;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        text = getText();
        setEnabled(false);
        setText("…");
    }

    public void loadingFailed() {
        setText(text);
        setEnabled(true);
    }
}
