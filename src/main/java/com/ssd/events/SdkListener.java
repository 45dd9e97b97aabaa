package com.ssd.events;

/**
 * Callbacks of an interstitial ad network, each naming the network that sent it.
 */
public interface SdkListener {
    void request(String sdk);

    void loaded(String sdk);

    void failed(String sdk);

    void shown(String sdk);

    void closed(String sdk);
}
