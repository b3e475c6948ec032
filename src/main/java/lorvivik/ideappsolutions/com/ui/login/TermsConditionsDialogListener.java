/*
 * Callback the terms dialog calls when the user presses OK.
 */
package lorvivik.ideappsolutions.com.ui.login;

interface TermsConditionsDialogListener {
    void onOKTermsConditions();
}
