/*
 * Registration screen that validates name, email, password and the terms checkbox. It posts the
 * new account to the users endpoint with AndroidNetworking, then logs in through FbUser with the
 * same credentials and returns to home. validar stops at the first invalid input and reports it on
 * that field or, for the terms, in a message box. The request's success callback and the login
 * callback both check that the fragment is still at least CREATED before touching the activity.
 * The terms link opens TermsConditionsDialog with this fragment as its listener, so confirming the
 * dialog ticks the agreement box.
 */
package lorvivik.ideappsolutions.com.ui.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class RegisterFragment extends BaseFragment implements TermsConditionsDialogListener {

    private TextInputLayout nameTextLayout;
    private TextInputLayout emailTextLayout;
    private TextInputLayout passwordTextLayout;
    /**
     * Read on each register click and sent as the isTipster body parameter.
     */
    private CheckBox tipsterCheck;
    private CheckBox agreementCheck;
    /**
     * Read on each register click and sent as the communications_consent body parameter.
     */
    private CheckBox communicationsConsentCheckbox;

    /**
     * Checks name, email, password and terms in that order and returns false at the first failure,
     * clearing the error of every field that passed. A password needs at least 6 characters: with
     * a valid name and email, "abc12" (length 5) shows the length error and the terms are not
     * checked. Only when every field passes does an unticked terms box show the terms message box,
     * with no field error.
     */
    private Boolean validar(final String name, final String email, final String password, final boolean checkedPolicies){
        // Comprobaciones iniciales (antes de entrar en servidor) de formato de campos
        String errorMessage = null;
        if (TextUtils.isEmpty(name)){
            errorMessage = getString(R.string.general_validation_required_field);
        }

        if (TextUtils.isEmpty(errorMessage)){
            nameTextLayout.setError(null);
            nameTextLayout.setErrorEnabled(false);

            // CAMPO EMAIL
            if (TextUtils.isEmpty(email)){
                errorMessage = getString(R.string.general_validation_required_field);
            }else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                errorMessage = getString(R.string.register_fragment_validation_email);
            }

            if (TextUtils.isEmpty(errorMessage)){
                emailTextLayout.setError(null);
                emailTextLayout.setErrorEnabled(false);

                // CAMPO PASSWORD
                if (TextUtils.isEmpty(password)){
                    errorMessage = getString(R.string.general_validation_required_field);
                }else if (password.length() < 6){
                    errorMessage = getString(R.string.register_fragment_validation_password_length);
                }

                if (TextUtils.isEmpty(errorMessage)){
                    // ACEPTAR TERMINOS Y CONDICIONES
                    passwordTextLayout.setError(null);
                    passwordTextLayout.setErrorEnabled(false);
                    if (checkedPolicies){
                        return true;   // Todo correcto! mas adelante genero el usuario
                    }else{
                        MsgBox.show(getContext(),
                                R.string.register_fragment_terms_conditions_title,
                                R.string.register_fragment_terms_conditions_agree,
                                false);
                        return false;   // Aviso de que hay que aceptar terminos y condiciones
                    }
                }else {
                    passwordTextLayout.setErrorEnabled(true);
                    passwordTextLayout.setError(errorMessage);
                    return false;
                }

            }else {
                emailTextLayout.setErrorEnabled(true);
                emailTextLayout.setError(errorMessage);
                return false;
            }
        }else {

            nameTextLayout.setErrorEnabled(true);
            nameTextLayout.setError(errorMessage);
            return false;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameTextLayout = getView().findViewById(R.id.name_text_layout);
        emailTextLayout = getView().findViewById(R.id.email_text_layout);
        passwordTextLayout = getView().findViewById(R.id.password_text_layout);
        tipsterCheck = getView().findViewById(R.id.tipster_check);
        agreementCheck = getView().findViewById(R.id.agreement_check);
        communicationsConsentCheckbox = getView().findViewById(R.id.communications_consent_checkbox);

        TextView btnLogin = getView().findViewById(R.id.login_button);
        btnLogin.setOnClickListener(v -> {

            // If the screen below is the login screen, popping back to it avoids stacking another
            // login screen on each switch. Otherwise the login screen is pushed.
            if (Navigation.findNavController(view).getPreviousBackStackEntry().getDestination().getId() == R.id.dest_login){
                Navigation.findNavController(view).popBackStack();

            }else{
                Navigation.findNavController(view).navigate(R.id.dest_login);

            }
        });

        TextView linkCondiciones = getView().findViewById(R.id.agreement_link);
        linkCondiciones.setOnClickListener(v -> {

            FragmentManager fm = getChildFragmentManager();
            TermsConditionsDialog dialog = TermsConditionsDialog.newInstance();
            // This fragment then receives onOKTermsConditions when the dialog is confirmed.
            dialog.setOnOkListener(this);
            dialog.show(fm, null);

        });

        LoadingButton btnRegister = getView().findViewById(R.id.register_button);
        btnRegister.setOnClickListener(v -> {

            String name = nameTextLayout.getEditText().getText().toString();
            String email = emailTextLayout.getEditText().getText().toString();
            String password = passwordTextLayout.getEditText().getText().toString();
            // All inputs are read before validation, so the request uses their states at the
            // moment of the click.
            boolean isTipster = tipsterCheck.isChecked();
            boolean checkedPolicies = agreementCheck.isChecked();
            boolean agreedOnMarketing = communicationsConsentCheckbox.isChecked();

            // Validacion e inicio registro
            if (this.validar(name,email,password, checkedPolicies)){
                // The spinner and the activity block stay on until one of the callbacks below
                // handles the outcome.
                btnRegister.startLoading();
                MainActivity activity = getMainActivity();
                activity.bloquearActivity(true);

                // Values go as form body parameters, with the two flags sent as the strings "true"
                // or "false". The response body is not read: any success response leads straight
                // to the login.
                AndroidNetworking.post(App.buildApiUrl(Arrays.asList("users"), null))
                        .addBodyParameter("name",name)
                        .addBodyParameter("email",email)
                        .addBodyParameter("password",password)
                        .addBodyParameter("isTipster", Boolean.toString(isTipster))
                        .addBodyParameter("communications_consent", Boolean.toString(agreedOnMarketing))
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() { @Override
                        public void onResponse(JSONObject response){
                            // The response can arrive after the fragment is destroyed; below
                            // CREATED the login is skipped.
                            if (RegisterFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)){
                                FbUser.login(activity.getApplicationContext(),
                                        email,
                                        password,
                                        (result, onFailure, disabledUser) -> {
                                    // The same lifecycle check is repeated because the login is
                                    // asynchronous as well.
                                    if (RegisterFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)){
                                        activity.bloquearActivity(false);

                                        if (result){
                                            activity.getNavController().popBackStack(R.id.dest_home, false);
                                        }else{

                                            // Failure flags are read as on the login screen: a
                                            // generic failure on mobile data, then a generic
                                            // failure on any other network, then any other
                                            // failure. That last case gets a toast rather than a
                                            // message box.
                                            if (onFailure && RegisterFragment.isMobileDataConnected(activity.getApplicationContext())){
                                                btnRegister.loadingFailed();
                                                MsgBox.show(RegisterFragment.this.getContext(),
                                                        R.string.login_fragment_login_unspecified_title,
                                                        R.string.login_fragment_login_unspecified_data_description,
                                                        true);

                                            }else if (onFailure){
                                                btnRegister.loadingFailed();
                                                MsgBox.show(RegisterFragment.this.getContext(),
                                                        R.string.login_fragment_login_unspecified_title,
                                                        R.string.login_fragment_login_unspecified_wifi_description,
                                                        true);

                                            }else{
                                                // Fallo login tras el registro
                                                btnRegister.loadingFailed();
                                            Toast.makeText(RegisterFragment.this.getContext(),
                                                    R.string.register_fragment_login_error,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            }

                                }

                                // The registration request failed, so no login is tried. The
                                // activity is unblocked and the button shows the failed state.
                                @Override
                                public void onError(ANError anError) {
                                    // Fallo en el registro
                                    RegisterFragment.this.getMainActivity().bloquearActivity(false);
                                    btnRegister.loadingFailed();
                                    Toast.makeText(RegisterFragment.this.getContext(),
                                            R.string.register_fragment_register_error,
                                            Toast.LENGTH_LONG).show();
                                }
                        });
            }

        });
    }
    /**
     * Called by TermsConditionsDialog on confirmation; ticking the agreement box lets validar
     * accept the terms on the next click.
     */
    @Override
    public void onOKTermsConditions() {
        agreementCheck.setChecked(true);
    }


    /**
     * Same test as in LoginFragment: true only for an active mobile-data network, false when the
     * service or the active network is missing.
     */
    public static boolean isMobileDataConnected(Context mContext) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            @SuppressLint("MissingPermission")
            NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            return false;
        }
    }

}
