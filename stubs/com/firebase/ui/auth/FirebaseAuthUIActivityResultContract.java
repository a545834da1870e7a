// Stand-in for com.firebase.ui.auth.FirebaseAuthUIActivityResultContract (firebase-ui-auth is not served here).
// There is no sign-in screen to open: the contract answers at once. A user already signed in by e-mail on the
// FirebaseAuth stand-in is signed in; otherwise, when the intent offers the anonymous provider, the user goes on
// as a guest (anonymous sign-in); otherwise the sign-in is cancelled (no response), as when the user backs out.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

public class FirebaseAuthUIActivityResultContract extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        return new FirebaseAuthUIAuthenticationResult(resultCode, IdpResponse.fromResultIntent(intent));
    }

    @Override
    public SynchronousResult<FirebaseAuthUIAuthenticationResult> getSynchronousResult(Context context, Intent input) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        ArrayList<String> providers = input.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        String provider = null;
        if (user != null && !user.isAnonymous() && providers != null && providers.contains("password")) {
            provider = "password";
        } else if (providers != null && providers.contains("anonymous")) {
            FirebaseAuth.getInstance().signInAnonymously();
            provider = "anonymous";
        }
        if (provider == null) {
            return new SynchronousResult<>(new FirebaseAuthUIAuthenticationResult(Activity.RESULT_CANCELED, null));
        }
        Intent data = new IdpResponse(provider, null).toIntent();
        return new SynchronousResult<>(parseResult(Activity.RESULT_OK, data));
    }
}
