// Stands in for Google sign-in (play-services-auth): it signs in only when a test hands
// handleResult a result carrying a server auth code, never by itself.
package app.support.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignHelper {

    public interface SignListener {
        void onSigned(String code);
    }

    public static class SignInClient {
        // Opens Google's account picker.
        public Intent getSignInIntent() {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }
    }

    public Activity activity;
    public SignListener listener;
    public SignInClient signInClient = new SignInClient();

    public GoogleSignHelper(Activity activity, String serverClientId, boolean isError) {
        this.activity = activity;
    }

    public void handleResult(int requestCode, Intent data) {
        String code = data == null ? null : data.getStringExtra("server_auth_code");
        if (requestCode == 768 && code != null && listener != null) {
            listener.onSigned(code);
        }
    }
}
