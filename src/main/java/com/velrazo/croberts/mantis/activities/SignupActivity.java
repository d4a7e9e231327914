/*
 * Signs the user in by one of the two form fragments or by Facebook, with a Google sign-in path
 * wired to a hidden button. Account reports back through this activity: onAuthStarted shows the
 * loading view, onError hides it and shows a toast, and onAuthSucceeded ends the screen. Facebook
 * success hands the access token to Account.loginWithFacebook. Leaving by back, the back arrow or
 * skip records the user as a guest in Prefs before the screen closes.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velrazo.croberts.mantis.fragments.CreateAccountFragment;
import com.velrazo.croberts.mantis.fragments.LoginFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.Arrays;
import java.util.List;

/**
 * Sign-in screen with create-account and login fragments, Facebook login and Google sign-in. It
 * finishes once Account reports success through onAuthSucceeded.
 */
public class SignupActivity extends MantisBaseActivity implements View.OnClickListener, Account.AuthListener {

    /**
     * Ends the screen with finish() rather than onBackPressed, so a successful sign-in does not
     * set the guest preference.
     */
    @Override
    public void onAuthSucceeded(){

        finish();
    }

    /**
     * Goes through onBackPressed so skipping also stores the guest flag.
     */
    private void goBack () {
        onBackPressed();
    }
    /**
     * Starts false and onCreate calls toggleMode once, so the first state shown is isSignupMode
     * true: login fragment visible, create-account form gone, toggle showing the signup string.
     */
    private boolean isSignupMode = false;
    private void toggleMode () {
        // Each call flips the flag; both fragment views and both text views must already exist, so
        // this is only called after onCreate has found them.
        isSignupMode = !isSignupMode;
        if(isSignupMode){

            loginFragment.getView().setVisibility(View.VISIBLE);
            createAccountFragment.getView().setVisibility(View.GONE);
            signupToggle.setText(getString(R.string.signup));
            alreadyHaveAccountText.setText(getString(R.string.need_an_account));
        } else {
            loginFragment.getView().setVisibility(View.GONE);
            createAccountFragment.getView().setVisibility(View.VISIBLE);
            signupToggle.setText(getString(R.string.signin));
            alreadyHaveAccountText.setText(getString(R.string.already_have_an_account));
        }
    }
    private CreateAccountFragment createAccountFragment;
    private LoginFragment loginFragment;

    private View loadingView;

    private TextView skipButton, signupToggle, alreadyHaveAccountText;
    @Override
    public void onAuthStarted(){
        // Sets visibility directly, unlike onError, so it expects to be called on the UI thread.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(final String message){
        // Posted to the UI thread so Account may report errors from any thread.
        runOnUiThread(new Runnable () {

            @Override
            public void run () {
                Log.i("alex", "Dismiss the loading view!");
                loadingView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
            }
        });


    }
    /**
     * Created in onCreate; onActivityResult forwards every result to it, so it must exist before
     * any result arrives.
     */
    private CallbackManager facebookCallbackManager;
    private LoginManager loginManager;
    private String logTag = "SignupActivity";
    private GoogleApiClient googleSignInClient;
    private GoogleSignInOptions googleSignInOptions;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 is the request code passed to startActivityForResult by the Google button below;
        // other codes skip straight to the Facebook forwarding.
        if (requestCode == 10) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                Logger.logDebug(logTag, "AuthCode received");
                Toast.makeText(getApplicationContext(),acct.getServerAuthCode(),Toast.LENGTH_SHORT).show();

            } else {
                Logger.logDebug(logTag, "Result was not a success: " + result.toString() +" " + result.getStatus());
            }
        }
        // Runs after the Google branch for every request code, including 10.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        // Every back press, including the back arrow and skip, stores guest as true before
        // leaving.
        Prefs.putBoolean("guest", true);


        super.onBackPressed();
    }

    @Override
    public void onClick (final View view) {
        // Compares view references assigned in onCreate.
        if (view == skipButton) {
            goBack();
        } else if (view == signupToggle) {
            toggleMode();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_signup);

        facebookCallbackManager = CallbackManager.Factory.create();
        // Initializes the Facebook SDK only when it is not already initialized.
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess (LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                // Passing this as the listener routes the outcome to onAuthStarted, onError or
                // onAuthSucceeded.
                Account.loginWithFacebook(token, SignupActivity.this);

            }

            @Override
            public void onCancel () {
                Logger.logDebug(logTag, "onCancel");

            }

            @Override
            public void onError (FacebookException error) {
                Logger.logError(logTag, "" + error, error);

            }
        });

        // Built once here and reused by each GoogleApiClient created on click; it asks for a
        // server auth code, the email and the profile.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
        builder.requestEmail();
        builder.requestProfile();
        googleSignInOptions = builder.build();

        Button facebookButton = (Button) findViewById(R.id.facebook_login_button);
        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        ImageView backArrowButton = (ImageView) findViewById(R.id.button_back);
        // A failure setting the image is logged as an analytics event and the screen keeps
        // loading.
        try {
            backArrowButton.setImageResource(R.drawable.back_arrow_white);
            backArrowButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Exception e){
            Analytics.logEvent("BACK_ARROW_FAILED_TO_LOAD");
        }
        try {
            ImageView logo = (ImageView) findViewById(R.id.mantis_logo);
            logo.setImageResource(R.drawable.logo_background);
        } catch (Exception e){
            Analytics.logEvent("BACK_ARROW_FAILED_TO_LOAD");
        }


        // Both fragments come from the layout, so they exist once setContentView has run; this
        // activity becomes their listener.
        createAccountFragment = (CreateAccountFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_create);
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_login);
        createAccountFragment.setListener(this);
        loginFragment.setCallback(this);
        backArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                onBackPressed();
            }
        });

        // The Google button is hidden, though its click handler is still set below.
        signInButton.setVisibility(View.GONE);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                // Email is the only read permission requested.
                List<String> permissionNeeds = Arrays.asList("email");
                loginManager.logInWithReadPermissions(SignupActivity.this, permissionNeeds);
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click disconnects any earlier client and builds a new one, so only one
                // client is kept at a time.
                if (googleSignInClient != null) {
                    googleSignInClient.disconnect();
                }

                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(SignupActivity.this);
                builder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);
                googleSignInClient = builder.build();
                googleSignInClient.connect();
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleSignInClient);
                startActivityForResult(signInIntent, 10);
            }

        });

        loadingView = findViewById(R.id.loadingView);
        alreadyHaveAccountText = (TextView) findViewById(R.id.already_have_an_account_text);
        signupToggle = (TextView) findViewById(R.id.login_signup_toggle);
        skipButton = (TextView) findViewById(R.id.skip_btn);

        signupToggle.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // The loading view starts hidden; toggleMode runs last because it writes to the two text
        // views found just above.
        loadingView.setVisibility(View.GONE);
        toggleMode();
    }
}
