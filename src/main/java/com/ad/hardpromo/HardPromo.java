package com.ad.hardpromo;

import android.app.Activity;

import com.ad.crosspromo.RxUtils;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The promos that the app bundles, listed in its asset hard_promo.json: an array of records with
 * title, rating, votes, video (a raw resource name), image (an asset) and market_url. As a module
 * it follows app_json's orientation and the host's activity.
 */
public final class HardPromo extends Wrapper {
    static final String PROMOS_FILE = "hard_promo.json";

    /**
     * This starts as an empty string, so subscribers get a value before app_json arrives. A config
     * with no orientation key also yields an empty string.
     */
    static final BehaviorSubject<String> orientation = BehaviorSubject.create("");
    /**
     * Holds the latest activity, so a late subscriber to randomPromoObservable still gets one.
     */
    private static final BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();

    /**
     * One promo picked at random among the listed ones whose video the app holds; nothing when
     * it holds none.
     */
    static final Observable<Promo> randomPromoObservable = lastActivity.take(1)
            .concatMap(activity -> RxUtils.Assets.getFileContent(activity, PROMOS_FILE)
                    .concatMap(json -> Observable.fromCallable(() -> parsePromos(json)))
                    .concatMap(Observable::from)
                    .concatMap(promo -> RxUtils.MediaPlayer.videoExist(activity, promo.video)
                            .filter(exists -> exists)
                            .map(exists -> promo))
                    .toList())
            .filter(promos -> !promos.isEmpty())
            .concatMap(promos -> RxUtils.randomIntObservable(promos.size())
                    .take(1)
                    .map(promos::get));

    static {
        // A static block runs once per class load, so these subscriptions last for the process. An
        // app_json published before this class loads is missed, since the bus replays nothing.
        Rx.subscribe("app_json", JSONObject.class)
                .map(json -> json.optString("orientation"))
                .subscribe(orientation::onNext);
        // Either event replaces lastActivity, but randomPromoObservable takes only the first
        // activity it sees on subscription.
        Rx.subscribeToLifecycle("activity_on_create")
                .mergeWith(Rx.subscribeToLifecycle("activity_on_resume"))
                .subscribe(lastActivity::onNext);
    }

    /**
     * Throws on malformed JSON or an element that is not an object. An empty array gives an empty
     * list, which randomPromoObservable drops.
     */
    static List<Promo> parsePromos(String json) throws Exception {
        JSONArray records = new JSONArray(json);
        List<Promo> promos = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            promos.add(new Promo(records.getJSONObject(i)));
        }
        return promos;
    }

    static final class Promo {
        final String title;
        final double rating;
        final int votes;
        final String video;
        final String image;
        final String market_url;

        /**
         * Missing fields get defaults: empty strings, 0 votes and a NaN rating.
         */
        Promo(JSONObject record) {
            title = record.optString("title");
            rating = record.optDouble("rating");
            votes = record.optInt("votes");
            video = record.optString("video");
            image = record.optString("image");
            market_url = record.optString("market_url");
        }
    }
}
