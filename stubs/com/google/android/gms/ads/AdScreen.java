// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the full-screen ad that
// an interstitial or rewarded video shows, a dialog that a click on it or back closes.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

public final class AdScreen {
    private AdScreen() {
    }

    /**
     * Shows the ad; onClick runs when it is clicked, then onClose when it closes.
     */
    public static void show(Context context, Runnable onClick, Runnable onClose) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View ad = new View(context);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setOnClickListener(view -> {
            onClick.run();
            dialog.dismiss();
        });
        dialog.setContentView(ad);
        dialog.setOnDismissListener(closed -> onClose.run());
        dialog.show();
    }
}
