/*
 * Serves cross-promo banners, interstitials and rewarded videos in response to bus events, all
 * wired in the static initializer. The first activity creation, banner-type flag and app JSON
 * together trigger a one-time cache sync through PartnerPromo, and the first activity also sets
 * the cache directory used for banner image URLs. Ad enable and disable events feed disableAd: a
 * change to false subscribes the banner and interstitial chains and stores their subscriptions,
 * and a change to true disposes them. The chains read shared static state when a request arrives:
 * the last activity, the banner size in dp, skipInterval and the cache directory.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class CacheCrossPromo extends Wrapper {

    private static final String TAG = "promo";
    /**
     * share() gives the zip, the cache-directory chain and any later subscribers one upstream
     * subscription to activity creation.
     */
    private static final Observable<Activity> onCreate = Rx.subscribeToLifecycle("activity_on_create").share();
    /**
     * Banner width and height in dp, set by onStandardBannerType and converted to pixels each time
     * a banner view is built.
     */
    private static int w, h;
    /**
     * Set from the first created activity; makeBannerWebView builds banner file URLs from it.
     */
    private static File cache;
    /**
     * Holds the subscriptions opened by createBanner until unsubscribe disposes and clears them.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();
    /**
     * Reads the "value" entry of each event map; the cast errors the stream if that value is not a
     * Boolean.
     */
    private static final Observable<Boolean> isStandardBannerType = Rx.subscribe("is_standard_banner_type")
            .map(CacheCrossPromo::extractBannerFlag).cast(Boolean.class);
    private static final Observable<Integer> setSkipInterval = Rx.subscribe("skip_interval")
            .map(CacheCrossPromo::extractSkipInterval)
            .cast(Integer.class);
    /**
     * Emits true after "ad_disabled" and false after "ad_enabled".
     */
    static BehaviorSubject<Boolean> disableAd = BehaviorSubject.create();
    static BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();
    /**
     * Latest promo-banner availability. It stays null until the first availability event, and the
     * banner request filter lets requests through while it is null.
     */
    static BehaviorSubject<Boolean> bannerAvailable = BehaviorSubject.create();
    private static Integer skipInterval = PartnerPromo.STANDARD_SKIP_INTERVAL;
    private static Observable<Map<String, Object>> publishLoadedObservable;
    private static Observable<Object> showInterstitialObservable;
    private static Observable<Object> showRewardedObservable;

    static {
        //region Last activity
        Observable.merge(
            Rx.subscribeOnComputation("activity_on_create", Activity.class),
            Rx.subscribeOnComputation("activity_on_resume", Activity.class)
        ).subscribe(lastActivity::onNext);
        //endregion

        //region Disable AD
        Observable.merge(
            Rx.subscribeOnComputation("ad_enabled").map(CacheCrossPromo::toFalse),
            Rx.subscribeOnComputation("ad_disabled").map(CacheCrossPromo::toTrue)
        ).subscribe(disableAd::onNext);
        //endregion

        disableAd.distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(CacheCrossPromo::onDisableStatus)
            .subscribe();

        // Availability is pushed into the subject so the banner chain can read its current value
        // and also wait for its first true.
        Rx.subscribe("promo_banner_available", Boolean.class)
            .subscribe(CacheCrossPromo::onBannerAvailable);

        // zip pairs the first banner-type flag, the first activity and the first app JSON; take(1)
        // makes the cache sync run once, on the computation scheduler.
        Observable.zip(isStandardBannerType,
            onCreate,
            Rx.subscribe("app_json", JSONObject.class), CacheCrossPromo::combineBannerParams)
            .take(1)
            .observeOn(Schedulers.computation())
            .subscribe(CacheCrossPromo::syncPartnerPromo,
                    e -> logError(e));

        onCreate.take(1)
                .map(CacheCrossPromo::resolveCacheDir)
                .subscribe(CacheCrossPromo::setCacheDir);

        // Sets the banner size in dp. Each flag emission also replaces the skip_interval
        // subscription.
        isStandardBannerType.subscribe(CacheCrossPromo::onStandardBannerType);

        //region Action handlers
        // Banner requests are served only while the promo banner is available; one made before
        // the first availability waits for it
        publishLoadedObservable =
                Observable.combineLatest(Rx.subscribe("show_promo_banner")
                        .filter(request -> !Boolean.FALSE.equals(bannerAvailable.getValue())),
                        bannerAvailable.filter(CacheCrossPromo::identity).take(1),
                        CacheCrossPromo::loadBannerJson)
                        .flatMap(CacheCrossPromo::unwrapBannerJson)
                        .observeOn(AndroidSchedulers.mainThread())
                        .withLatestFrom(lastActivity, CacheCrossPromo::makeBannerWebView)
                        .doOnNext(CacheCrossPromo::logBannerLoaded);

        // withLatestFrom drops any request that arrives before an activity has been seen.
        showInterstitialObservable =
                Rx.subscribe("show_promo_interstitial")
                        .withLatestFrom(lastActivity, CacheCrossPromo::createInterstitialPair)
                        .doOnNext(CacheCrossPromo::startInterstitial)
                        .map(CacheCrossPromo::interstitialLabel);

        showRewardedObservable =
                Rx.subscribe("show_promo_rewarded")
                        .withLatestFrom(lastActivity, CacheCrossPromo::createRewardedPair)
                        .doOnNext(CacheCrossPromo::startRewarded)
                        .map(CacheCrossPromo::rewardedLabel);

        // The rewarded chain is subscribed once here and is not kept in listSubscription, so
        // disabling ads does not stop it.
        showRewardedObservable.subscribe(CacheCrossPromo::logBannerResult,
                CacheCrossPromo::logError);


        //endregion
    }


    /**
     * Reached through disableAd with distinctUntilChanged on the main thread, so it runs only when
     * the status flips: false, false, true calls createBanner once, then unsubscribe once.
     */
    private static void handleDisable(Boolean disableStatus) {
        if (disableStatus) {
            unsubscribe();
        } else {
            createBanner();
        }
    }


    private static void unsubscribe() {
        // takeLast(1) logs a single line after every subscription is disposed, and logs nothing
        // when the list is empty.
        Observable.from(listSubscription)
            .doOnNext(CacheCrossPromo::disposeSubscription)
            .takeLast(1)
            .subscribe(CacheCrossPromo::logUnsubscribe);

        // Clearing lets the next createBanner start from an empty list.
        listSubscription.clear();
    }


    /**
     * Subscribing is what activates these chains; until this runs, banner and interstitial
     * requests are not served.
     */
    private static void createBanner() {

        Subscription publishLoadedSubscription = publishLoadedObservable
                .subscribe(CacheCrossPromo::publishBannerLoaded, CacheCrossPromo::logBannerResult);

        Subscription showInterstitialSubscription = showInterstitialObservable
                .subscribe(CacheCrossPromo::logPromoEvent, CacheCrossPromo::logPromoEvent);

        listSubscription.add(publishLoadedSubscription);
        listSubscription.add(showInterstitialSubscription);
    }


    /**
     * Both extractors read the "value" key; a missing key yields null.
     */
    static Object extractBannerFlag(Map x) {
        return x.get("value");
    }

    static Object extractSkipInterval(Map x) {
        return x.get("value");
    }


    static Boolean identity(Boolean ava) {
        return ava;
    }

    static Boolean toFalse(Map m) {
        return false;
    }

    static Boolean toTrue(Map m) {
        return true;
    }

    static void onDisableStatus(Boolean disableStatus) {
        handleDisable(disableStatus);
    }

    static void disposeSubscription(Subscription subscription) {
        subscription.unsubscribe();
    }

    static void logUnsubscribe(Subscription subscription) {
        Logger.d(TAG, " unsubscribe");
    }

    static void logPromoEvent(Object s) {
        Logger.d(TAG, s.toString());
    }

    static void onBannerAvailable(Boolean aval) {
        bannerAvailable.onNext(aval);
    }

    /**
     * syncPartnerPromo reads the values back under these same keys.
     */
    static Map combineBannerParams(Boolean isStandardBanner, Activity context, JSONObject appJson) {
        Map<String, Object> map = new HashMap<>();
        map.put("isStandardBanner", isStandardBanner);
        map.put("context", context);
        map.put("appJson", appJson);
        return map;
    }

    static void syncPartnerPromo(Map map) {
        PartnerPromo.syncCache((Activity) map.get("context"),
                (JSONObject) map.get("appJson"),
                (Boolean) map.get("isStandardBanner"));
    }

    /**
     * Uses external cache storage when available and falls back to internal cache when
     * getExternalCacheDir returns null.
     */
    static File resolveCacheDir(Activity context) {
        return (context.getExternalCacheDir() != null
                ? context.getExternalCacheDir() : context.getCacheDir());
    }

    static void setCacheDir(File path) {
        cache = path;
    }

    static void onStandardBannerType(Boolean b) {
        // True gives 320 by 50 dp, which is 640 by 100 px at density 2.0.
        if (b) {
            w = 320;
            h = 50;
        } else {
            w = 728;
            h = 90;
        }
        setSkipInterval.takeUntil(isStandardBannerType).subscribe(CacheCrossPromo::setSkipIntervalValue);
    }

    static void setSkipIntervalValue(Integer v) {
        skipInterval = v;
    }

    /**
     * The request and availability values are ignored; each combined emission asks PartnerPromo
     * for banner JSON again, and flatMap flattens the returned observable.
     */
    static Observable<JSONObject> loadBannerJson(Map request, Boolean available) {
        return PartnerPromo.getBannerJson();
    }

    static Observable<JSONObject> unwrapBannerJson(Observable<JSONObject> o) {
        return o;
    }

    static void logBannerLoaded(Map x) {
        Logger.d(TAG, "");
    }

    static void logBannerResult(Object s) {
        Logger.d(TAG, s.toString());
    }

    static void logError(Throwable e) {
        Logger.e(TAG, String.format("error during aquiring json %s", e));
    }

    static void publishBannerLoaded(Map v) {
        Rx.publish("promo_banner_loaded", TAG, "value", v);
    }

    /**
     * Runs on the main thread because it creates a WebView; the size comes from the current w and
     * h.
     */
    static Map<String, Object> makeBannerWebView(JSONObject jo,
                                                        Activity activity) {
        Map<String, Object> bannerParams = new HashMap<>();

        String marketUrl = jo.optString("market_url");
        String image = jo.optString("image_hash");
        WebView webView = new WebView(activity);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(false);

        webSettings.setBuiltInZoomControls(false);
        String url = String.format("file://%s/%s", cache.toString(), image);
        webView.loadUrl(url);

        // A touch-down opens the market URL; returning false leaves the event unconsumed.
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(marketUrl)));
            }
            return false;
        });

        int currentBannerWidth = toPixelUnits(w, activity);
        int currentBannerHeight = toPixelUnits(h, activity);

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(currentBannerWidth, currentBannerHeight);
        webView.setLayoutParams(lp);

        // The promo id is the text before the first dot, so "abc.png" gives "abc", and a name with
        // no dot is used whole.
        String promoId = image.split("\\.")[0];
        bannerParams.put("promo_id", promoId);
        bannerParams.put("view", webView);

        return bannerParams;
    }


    /**
     * The pair carries the activity to start from and the intent for VideoActivity;
     * startInterstitial casts both back.
     */
    static Pair createInterstitialPair(Map request, Activity context) {
        return  Pair.create(context, new Intent(context, VideoActivity.class));
    }

    static void startInterstitial(Pair pair) {
        Bundle b = new Bundle();
        b.putBoolean("rewarded", false);
        // The interstitial and the rewarded video both get the current skipInterval, which is
        // STANDARD_SKIP_INTERVAL until it is overridden. Only the "rewarded" flag tells them
        // apart.
        b.putInt("skip_interval", skipInterval);
        ((Intent)pair.second).putExtra("Bundle", b);
        ((Activity)pair.first).startActivity(((Intent)pair.second));
    }

    static Object interstitialLabel(Pair pair) {
        return "started promo interstitial";
    }

    static Pair createRewardedPair(Map request, Activity context) {
        return Pair.create(context, new Intent(context, VideoActivity.class));
    }

    /**
     * Same as startInterstitial except that "rewarded" is true.
     */
    static void startRewarded(Pair pair) {
        Bundle b = new Bundle();
        b.putBoolean("rewarded", true);
        b.putInt("skip_interval", skipInterval);
        ((Intent)pair.second).putExtra("Bundle", b);
        ((Activity)pair.first).startActivity(((Intent)pair.second));
    }

    static Object rewardedLabel(Pair pair) {
        return "started promo interstitial";
    }

    /**
     * Multiplies dp by display density and rounds: 50 dp at density 1.5 gives 75 px.
     */
    private static int toPixelUnits(int dipUnit, Context context) {
        return Math.round(dipUnit * context.getResources().getDisplayMetrics().density);
    }

}
