/*
 * Turns one refresh reply into one callback. Code 0 saves the token and reports what saveToken
 * returns; any other code is reported as a failure.
 */
package app.recorder.main.core.recognizer;

import org.json.JSONObject;

import app.recognizer.CloudService;

/**
 * Takes the auth_refresh reply: a new token for the service, or the failure code (-1 when the
 * service could not be reached).
 */
public class AuthRefreshHandler {
    public CloudService service;
    public CloudService.RefreshCallback callback;

    public AuthRefreshHandler(CloudService service, CloudService.RefreshCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    public void onReply(JSONObject reply) {
        // A reply without a code also counts as -1, the same as unreachable.
        int code = reply == null ? -1 : reply.optInt("code", -1);
        if (code == 0) {
            callback.onSuccess(service.saveToken(reply));
        } else {
            // Refused (not just unreachable): the next sign-in must pick the account again.
            service.resignRequired = code > 0;
            callback.onFailure(code);
        }
    }
}
