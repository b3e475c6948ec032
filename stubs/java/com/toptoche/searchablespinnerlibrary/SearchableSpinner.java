// Small stand-in for the SearchableSpinner library, written from the app's calls: a Spinner whose
// choices open in a list dialog with a title.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class SearchableSpinner extends Spinner {

    private String title;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null)
            return super.performClick();
        CharSequence[] items = new CharSequence[adapter.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = String.valueOf(adapter.getItem(i));
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setItems(items, (dialog, which) -> setSelection(which))
                .show();
        return true;
    }
}
