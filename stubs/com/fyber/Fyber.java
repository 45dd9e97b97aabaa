// Stand-in for the Fyber SDK, which no registry here serves: its start. Ads can be requested once
// it was started with an app id and a security token.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public final class Fyber {
    private static volatile boolean started;

    private final String appId;
    private String securityToken = "";

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public void start() {
        if (appId == null || appId.isEmpty() || securityToken == null || securityToken.isEmpty()) {
            Log.e("Fyber", "start needs an app id and a security token");
            return;
        }
        started = true;
        Log.i("Fyber", "started for app id " + appId);
    }

    public static boolean isStarted() {
        return started;
    }
}
