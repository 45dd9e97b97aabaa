// Stand-in for the Vungle SDK, which no registry here serves: the answer to init.
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable throwable);
}
