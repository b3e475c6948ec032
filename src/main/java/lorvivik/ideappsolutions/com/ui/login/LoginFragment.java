/*
 * Login screen that checks the email and password fields locally, signs in through FbUser and
 * returns to the home destination on success. The login click handler first requires a network and
 * then runs validar. It starts the button spinner and blocks the activity before the asynchronous
 * login. The callback unblocks the activity and chooses a message from three flags: a generic
 * failure, split by whether the active network is mobile data; a disabled account; or wrong
 * credentials. A disabled account is re-enabled through UserApi and login is tried once more; if
 * that retry fails, the account is disabled again.
 */
package lorvivik.ideappsolutions.com.ui.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.android.material.textfield.TextInputLayout;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.NetworkUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class LoginFragment extends BaseFragment {
    private static final String TAG = "LoginFragment";
    /**
     * Both field layouts are looked up in onViewCreated and used by validar, so validar must only
     * run after the view exists.
     */
    private TextInputLayout emailTextLayout;
    private TextInputLayout passwordTextLayout;

    /**
     * Checks the email first and the password only after that, showing the error on the first
     * failing field and returning false. A field that passes has its error cleared. For example,
     * an empty email shows the required-field error and leaves the password untouched. A
     * well-formed email with an empty password clears the email error and marks the password field
     * instead.
     */
    private Boolean validar(final String email, final String password){
        // Comprobaciones iniciales (antes de entrar en servidor) de formato de campos
        String errorMessage = null;
        if (TextUtils.isEmpty(email)){
            errorMessage = getString(R.string.general_validation_required_field);
        }else
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            errorMessage = getString(R.string.login_fragment_validation_email);
        }

        if (TextUtils.isEmpty(errorMessage)){
            emailTextLayout.setError(null);
            emailTextLayout.setErrorEnabled(false);

            // CAMPO PASSWORD
            if (TextUtils.isEmpty(password)){
                errorMessage = getString(R.string.general_validation_required_field);
            }

            if (TextUtils.isEmpty(errorMessage)){
                passwordTextLayout.setError(null);
                passwordTextLayout.setErrorEnabled(false);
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
        return true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailTextLayout = getView().findViewById(R.id.email_text_layout);
        passwordTextLayout = getView().findViewById(R.id.password_text_layout);

        TextView btnResetPass = getView().findViewById(R.id.reset_password_button);
        btnResetPass.setOnClickListener(v -> {

            // The child fragment manager ties the reset dialog to this fragment.
            FragmentManager fm = getChildFragmentManager();
            ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();
            resetPasswordDialog.show(fm, null);

        });

        LoadingButton btnLogin = getView().findViewById(R.id.login_button);
        btnLogin.setOnClickListener(v -> {

            Log.d(TAG, "Login config v1.0");
            Log.d(TAG, "Clicked LOGIN!");

            MainActivity activity = getMainActivity();
            // Both network checks must pass; otherwise no validation runs and a no-connection
            // message is shown.
            if (NetworkUtils.isInternetAvailable() && NetworkUtils.isNetworkConnection(activity.getApplicationContext())){

                // Field texts are read at click time and used both for validar and for every login
                // attempt below.
                String email = emailTextLayout.getEditText().getText().toString();
                String password = passwordTextLayout.getEditText().getText().toString();

                // Validacion e inicio login
                if (validar(email,password)){
                    btnLogin.startLoading();
                    MainActivity mainActivity = getMainActivity();
                    // Blocks the activity while the login is in flight. The callback unblocks it
                    // before any branch runs.
                    mainActivity.bloquearActivity(true);

                    Log.d(TAG, "Started login my friend");
                    FbUser.login(mainActivity.getApplicationContext(),
                            email,
                            password,
                            (result, onFailure, disabledUser) -> {
                                // The flags are tested in this order: result, then onFailure, then
                                // disabledUser. A success therefore wins over any failure flag,
                                // and a generic failure wins over a disabled account.
                                Log.d(TAG, "Login finished!");
                        // Desbloquea la activity
                        mainActivity.bloquearActivity(false);

                        // Login correcto!!
                        if (result){
                            Log.d(TAG, "Login finished! - Success");
                            // Pops back to the home destination and keeps it on the stack, which
                            // removes the login screen and anything else above home.
                            mainActivity.getNavController().popBackStack(R.id.dest_home,
                                    false);
                        }else {
                            // Fallo login y error desconocido y está conectado por datos móviles
                            if (onFailure && LoginFragment.this.isMobileDataConnected(mainActivity.getApplicationContext())){
                                // A generic failure while the active network is mobile data gets
                                // the mobile-data wording. Any other network type falls through to
                                // the wifi wording below.
                                Log.d(TAG, "Login finished! - unespecified with internet");
                                btnLogin.loadingFailed();
                                MsgBox.show(getContext(),
                                        R.string.login_fragment_login_unspecified_title,
                                        R.string.login_fragment_login_unspecified_data_description,
                                        true);

                            }else {
                                // Fallo login y error desconocido y está conectado por wifi
                                if (onFailure){
                                    Log.d(TAG, "Login finished! - unespecified with wifi");
                                    btnLogin.loadingFailed();
                                    MsgBox.show(getContext(),
                                            R.string.login_fragment_login_unspecified_title,
                                            R.string.login_fragment_login_unspecified_wifi_description,
                                            true);

                                }else {
                                    // Fallo login y error usuario desactivado
                                    if (disabledUser){
                                        Log.d(TAG, "Login finished! - user disabled");
                                        // The account is re-enabled by email before a second login
                                        // with the same credentials. The button keeps loading
                                        // until this chain ends.
                                        UserApi.enableAccountByMail(email,
                                                (enabled, enableErrorMessage) -> {
                                            // Usuario activado y vuelvo a generar el login
                                            if (enabled){
                                                Log.d(TAG, "User enabled!");
                                                // Retries the login once; only success or failure of
                                                // the retry is examined, not its disabled flag.
                                                FbUser.login(mainActivity.getApplicationContext(),
                                                        email,
                                                        password,
                                                        (retrySuccess, retryFailure, retryUserDisabled) -> {
                                                            // Login bueno
                                                            if (retrySuccess){
                                                                Log.d(TAG, "Login finished2! - success");
                                                                mainActivity.getNavController().popBackStack(R.id.dest_home, false);
                                                            }else{
                                                                // Login fallido
                                                                // - vuelvo a desactivar el usuario
                                                                // - informo al usuario que datos incorrectos
                                                                Log.d(TAG, "Login finished2! - failed");
                                                                // A failed retry disables the account again. The
                                                                // credentials message is shown whatever the disable
                                                                // call reports.
                                                                UserApi.disableAccountByMail(email,
                                                                        (disabled, disableErrorMessage) -> {
                                                                            Log.d(TAG, "Login finished2! - disable and KO");
                                                                            btnLogin.loadingFailed();
                                                                            MsgBox.show(getContext(),
                                                                                    R.string.login_fragment_login_error,
                                                                                    R.string.login_fragment_invalid_user_or_password,
                                                                                    false);
                                                                });

                                                            }

                                                        });
                                            }else{

                                                // Error al intentar reactivar el usuario
                                                Log.d(TAG, "Login finished! - error disabling account");
                                                // Re-enabling failed, so the credentials message is
                                                // shown with no retry.
                                                btnLogin.loadingFailed();
                                                MsgBox.show(getContext(),
                                                        R.string.login_fragment_login_error,
                                                        R.string.login_fragment_invalid_user_or_password,
                                                        false);
                                            }
                                        });
                                    }else{
                                        // Fallo login por datos incorrectos
                                        Log.d(TAG, "Login finished! - user data incorrect");
                                        // Neither a generic failure nor a disabled account, so the
                                        // result is treated as a wrong email or password.
                                        btnLogin.loadingFailed();
                                        MsgBox.show(getContext(),
                                                R.string.login_fragment_login_error,
                                                R.string.login_fragment_invalid_user_or_password,
                                                false);
                                    }
                                }
                            }
                        }
                    });

                }
            }else{
                // Reached when either network check fails; the fields are not validated and the
                // button never starts loading.
                MsgBox.show(getContext(),
                        R.string.login_fragment_login_unspecified_title,
                        R.string.main_activity_no_internet_connection,
                        false);
            }
        });

        TextView btnRegister = getView().findViewById(R.id.register_button);
        btnRegister.setOnClickListener( v -> {

            // If the screen below is the register screen, popping back to it avoids stacking
            // another register screen on each switch. Otherwise the register screen is pushed.
            if (Navigation.findNavController(view).getPreviousBackStackEntry().getDestination().getId() == R.id.dest_register){

                Navigation.findNavController(view).popBackStack();

            }else{
                Navigation.findNavController(view).navigate(R.id.dest_register);

            }
        });
    }

    /**
     * Returns true only when the connectivity service exists and reports an active network of type
     * mobile. A missing service or no active network gives false. The login callback uses it to
     * choose between the mobile-data and wifi messages.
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
