/*
 * Wraps Google Sign-In for an activity. googleLogin builds a client that asks for an ID token for
 * the given server client ID and the email, then launches the sign-in screen. The host activity
 * passes the returned Intent to onActivityResult, which reports either the account or the
 * ApiException to a listener. googleSignOut signs out only when an account is signed in and
 * notifies its listener once the sign-out task completes.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInUtil {
    public static void googleLogin(Activity activity, String serverClientId, int resultCode) {
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The resultCode argument is used as the request code, so the activity must match it in
        // its own onActivityResult before handing the Intent here.
        activity.startActivityForResult(signInIntent, resultCode);
    }

    public interface OnLoginSuccessListener {
        void onGoogleSignSuccess(GoogleSignInAccount account);

        void onGoogleSignFail(ApiException ex);
    }

    public static void onActivityResult(Intent data, GoogleSignInUtil.OnLoginSuccessListener loginSuccessListener) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task, loginSuccessListener);
    }

    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask, GoogleSignInUtil.OnLoginSuccessListener loginSuccessListener) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which goes to onGoogleSignFail
            // instead of propagating.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            loginSuccessListener.onGoogleSignSuccess(account);
        } catch (ApiException e) {
            loginSuccessListener.onGoogleSignFail(e);
        }
    }
    public interface OnGoogleSignOutListener {
        void onGoogleSignOutSuccess();
    }

    public static void googleSignOut(Context context,String serverClientId,OnGoogleSignOutListener loginSuccessListener) {

        // With no signed-in account the method returns early and the listener is never called.
        if (GoogleSignIn.getLastSignedInAccount(context) == null) {
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        // context must be an Activity or the cast throws ClassCastException; the listener runs on
        // completion whether the sign-out succeeded or failed.
        mGoogleSignInClient.signOut().addOnCompleteListener((Activity) context, task -> loginSuccessListener.onGoogleSignOutSuccess());
    }
}
