/*
 * Fetches cross-promotion ad records, downloads each record's image and video files into a cache
 * directory, and publishes an event once a banner or video promo can be shown. syncCache wires
 * everything and must run before the other methods, since it sets cachePath, promoParameters and
 * both subjects. synced collects records from the server response whose files finished downloading
 * and is saved to SharedPreferences; cached holds the copy restored from there. Each change to
 * either subject after its seed runs a one-time check for a ready banner and a ready video.
 * Lookups read synced first and fall back to cached.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.ad.wrapper.Rx;
import com.ssd.ssdconfigsparser.BuildsParser;
import com.ssd.utils.HashHelper;
import com.ssd.utils.Logger;
import com.ssd.utils.info.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

final class Trenshot {


    private static final String WEIGHT = "weight";
    private static final String INTERSTITIAL = "interstitial";
    private static final String VIDEO = "video";
    private static final String BANNERS = "banners";
    private static final String STANDARD = "standard";
    private static final String REWARDED = "rewarded";
    /**
     * Seeded with empty arrays; loadAds appends records to this same object in place and re-emits
     * it.
     */
    private static BehaviorSubject<JSONObject> synced;
    static final String BANNER_HASH = "banner_hash";
    private static final String CACHE = "cache";
    private static final String PROMO = "promo";
    private static final String TAG = "Rx Trenshot";
    /**
     * cache() replays the single parameters object, so the request and every getAdRecords call
     * share it.
     */
    private static Observable<JSONObject> promoParameters;
    private static BehaviorSubject<JSONObject> cached;
    private static File cachePath;

    /**
     * Call order matters: the subjects are created synchronously on the next call, before any
     * stream below subscribes to them.
     */
    static void syncCache(Activity activity, JSONObject adsParamsJson, boolean isStandardBanner) {
        cachePath = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        Observable.fromCallable(Trenshot::createEmptyResponse).subscribe(Trenshot::initSubjects);
        // When "crosspromo_parameters" is missing, the filter leaves this empty, so no request is
        // made and getAdRecords emits nothing.
        promoParameters = Observable.just(adsParamsJson.optJSONObject("crosspromo_parameters"))
                .filter(Trenshot::isNotNull)
                .cache();
        // skip(1) drops each subject's seed, so only real updates count; share() lets both checks
        // below use one subscription.
        Observable<String> promoChange = Observable.merge(
                cached.skip(1).map(Trenshot::cacheLabel),
                synced.skip(1).map(Trenshot::syncLabel)).share();
        // bannerPromo emits nothing until a ready banner exists, so later changes retry, and
        // take(1) publishes the event at most once per call.
        promoChange.flatMap(Trenshot::bannerPromo)
                .take(1)
                .subscribe(Trenshot::notifyBannerAvailable);
        promoChange.flatMap(Trenshot::interstitialPromo)
                .take(1)
                .subscribe(Trenshot::notifyVideoAvailable);
        // The stored JSON is read and parsed on an io thread, then pushed into cached, which
        // triggers a "Cache" availability check.
        Observable.fromCallable(() -> Trenshot.readCache(activity))
                .subscribeOn(Schedulers.io())
                .filter(Trenshot::isCacheNotNull)
                .flatMap(Trenshot::cacheObservable)
                .subscribe(Trenshot::cacheLoaded);
        // Every update of synced after the seed saves the whole current value.
        synced.skip(1).onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .subscribe(e -> Trenshot.saveCache(activity, e));
        // zip waits for both the URL and the request body; the concatMaps post, parse and load in
        // order, and full completion clears cached.
        Observable.zip(
                promoParameters.map(Trenshot::optUrl),
                Observable.fromCallable(() -> Trenshot.buildRequestBody(activity, isStandardBanner)).map(JSONObject::toString).subscribeOn(Schedulers.io()),
                Pair::create)
                .concatMap(Trenshot::postRequest)
                .concatMap(Trenshot::jsonFromString)
                .concatMap(Trenshot::loadAds)
                .toCompletable()
                .subscribe(() -> Trenshot.resetCache(), Throwable::printStackTrace);
    }

    /**
     * The three keys exist so optJSONArray on the seed returns an array rather than null.
     */
    static JSONObject createEmptyResponse() throws Exception {
        return new JSONObject()
                .put(INTERSTITIAL, new JSONArray())
                .put(BANNERS, new JSONArray())
                .put(VIDEO, new JSONArray());
    }

    static void initSubjects(JSONObject v) {
        synced = BehaviorSubject.create(v);
        cached = BehaviorSubject.create(v);
    }

    static Boolean isNotNull(JSONObject j) {
        return j != null;
    }

    static String cacheLabel(JSONObject j) {
        return "Cache";
    }

    static String syncLabel(JSONObject j) {
        return "Sync";
    }

    static Observable<String> bannerPromo(String place) {
        return getBannerJson().map(j -> place);
    }

    static void notifyBannerAvailable(String s) {
        Rx.publish("promo_banner_available", TAG + "@" + s);
    }

    static Observable<String> interstitialPromo(String place) {
        return getInterstitialJson().map(j -> place);
    }

    static void notifyVideoAvailable(String s) {
        Rx.publish("promo_video_available", TAG + "@" + s);
    }

    static String readCache(Activity activity) throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences(PROMO, Activity.MODE_PRIVATE);
        return prefs.getString(CACHE, null);
    }

    static Boolean isCacheNotNull(String cache) {
        return cache != null;
    }

    static Observable<JSONObject> cacheObservable(String cache) {
        return Observable.fromCallable(() -> new JSONObject(cache));
    }

    static void cacheLoaded(JSONObject json) {
        cached.onNext(json);
    }

    /**
     * The emitted value is ignored; the current synced object is written instead.
     */
    static void saveCache(Activity activity, JSONObject ignore) {
        activity.getSharedPreferences(PROMO, Activity.MODE_PRIVATE)
                .edit()
                .putString(CACHE, synced.getValue().toString())
                .apply();
    }

    static String optUrl(JSONObject j) {
        return j.optString("url");
    }

    /**
     * ad_size is 1 when the banner is not standard and 0 when it is.
     */
    static JSONObject buildRequestBody(Activity activity, boolean isStandardBanner) throws Exception {
        return new JSONObject()
                .put("app_id", BuildsParser.getInstance(activity).getInnerId())
                .put("device_id", HashHelper.SHA1(DeviceInfo.getAndroidId(activity)))
                .put("v", "2.1.5")
                .put("os", Build.VERSION.RELEASE)
                .put("type", 0)
                .put("ad_size", !isStandardBanner ? 1 : 0);
    }

    // retries without limit, one second apart
    static Observable<String> postRequest(Pair<String, String> pair) {
        // The attempt number from range only feeds the warning log; the timer delays each
        // resubscription to the POST.
        return RxUtils.Network.POST(pair.first, pair.second)
                .retryWhen(er -> er
                        .zipWith(Observable.range(1, Integer.MAX_VALUE), (n, a) -> a)
                        .concatMap(a -> Observable.timer(1000, TimeUnit.MILLISECONDS)
                                .doOnNext(x -> Logger.w("Rx", "Retry: " + a))));
    }

    static Observable<JSONObject> jsonFromString(String s) {
        return Observable.fromCallable(() -> new JSONObject(s));
    }

    /**
     * For each record, its files download on the computation scheduler; once all finish, the
     * record is appended on the main thread. Example: a banner record with an image and two videos
     * means three downloads, then one append to synced's banners array.
     */
    static Observable<Object> loadAds(JSONObject j) {
        return getAdRecords(j)
                .flatMap(pairTypeRecord -> parseAdRecord(pairTypeRecord.first, pairTypeRecord.second)
                        .subscribeOn(Schedulers.computation())
                        .flatMap(pairUrlHash -> downloadWithCacheCheck(pairUrlHash).toObservable())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted(() -> {
                            // The type here is banners, interstitial or video, all three present
                            // in the seed, so ja is found.
                            JSONObject json = synced.getValue();
                            JSONArray ja = json.optJSONArray(pairTypeRecord.first);
                            ja.put(pairTypeRecord.second);
                            // Re-emitting the same mutated object is what triggers the save and
                            // the availability checks.
                            synced.onNext(synced.getValue());
                        }));
    }

    /**
     * An empty object has no arrays, so getAdArray can no longer fall back to cached; the emission
     * also reruns the "Cache" checks.
     */
    static void resetCache() {
        cached.onNext(new JSONObject());
    }

    /**
     * Example: parameters {standard:true, rewarded:true} give types banners and video, and each
     * element of the response's matching array is paired with its type.
     */
    private static Observable<Pair<String, JSONObject>> getAdRecords(JSONObject json) {
        return promoParameters
                .concatMap(j -> filterAdTypes(j))
                .map(Trenshot::standardToBanners)
                .map(s -> s.equals(REWARDED) ? VIDEO : s)
                .flatMap(type ->
                        Observable.just(json.optJSONArray(type))
                                .filter(ja -> ja != null)
                                .flatMap(ja ->
                                        Observable.range(0, ja.length())
                                                .map(ja::optJSONObject)
                                )
                                .map(j -> Pair.create(type, j))
                );
    }

    /**
     * optBoolean is false for a missing key, so only flags set to true pass.
     */
    static Observable<String> filterAdTypes(JSONObject json) {
        return Observable.just(STANDARD, INTERSTITIAL, VIDEO, REWARDED)
                .filter(json::optBoolean);
    }

    static String standardToBanners(String adType) {
        return adType.equals(STANDARD) ? BANNERS : adType;
    }

    /**
     * The first pair is the image, keyed by icon_hash on the video board and banner_hash
     * otherwise; one pair follows for each entry in "videos".
     */
    private static Observable<Pair<String, String>> parseAdRecord(String board, JSONObject record) {
        return Observable
                .just(Pair.create(record.optString("img"),
                        board.equals(VIDEO) ? record.optString("icon_hash") : record.optString(BANNER_HASH)))
                .concatWith(Observable.just(record.optJSONArray("videos"))
                        .filter(Trenshot::hasVideos)
                        .flatMap(videos ->
                                Observable.range(0, videos.length())
                                        .map(videos::optJSONObject))
                        .map(j -> Pair.create(j.optString("video_url"), j.optString("video_hash"))));
    }

    static Boolean hasVideos(JSONArray ja) {
        return ja != null;
    }

    static Observable<JSONObject> getInterstitialJson() {
        return getAdArray(VIDEO)
                .concatMap(ja -> getRandomAd(ja, VIDEO));
    }

    static Observable<JSONObject> getBannerJson() {
        return getAdArray(BANNERS)
                .concatMap(ja -> getRandomAd(ja, BANNERS));
    }

    /**
     * synced is tried before cached and take(1) keeps the first non-empty array; collect copies
     * it, so appends made during the pick do not change it.
     */
    private static Observable<JSONArray> getAdArray(String type) {
        return Observable
                .just(synced.getValue(), cached.getValue())
                .map(jo -> jo.optJSONArray(type))
                .filter(Trenshot::isNonEmpty)
                .take(1)
                .flatMap(ja ->
                        Observable.range(0, ja.length())
                                .map(ja::optJSONObject)
                                .collect(JSONArray::new, JSONArray::put)
                )
                .subscribeOn(Schedulers.computation());
    }

    static Boolean isNonEmpty(JSONArray ja) {
        return ja != null && ja.length() != 0;
    }

    // picks one record at random by its weight, emitted only if all its files are cached
    private static Observable<JSONObject> getRandomAd(JSONArray ja, String type) {
        // Example: weights 2, 3, 5 sum to 10; if r is 4.0, the first record leaves r at 2 and the
        // second leaves it at -1, so takeUntil stops and last() yields the second. If all weights
        // are 0, r never drops below 0 and the last record is chosen. The chosen record is dropped
        // unless every one of its files exists.
        return Observable.range(0, ja.length())
                .map(ja::optJSONObject)
                .reduce(0, (i, j) -> i + j.optInt(WEIGHT))
                .map(n -> n * Math.random())
                .map(BehaviorSubject::create)
                .concatMap(r ->
                        Observable.range(0, ja.length())
                                .map(ja::optJSONObject)
                                .takeUntil(i -> r.getValue() < 0)
                                .doOnNext(i -> r.onNext(r.getValue() - i.optInt(WEIGHT)))
                                .last()
                )
                .flatMap(j -> parseAdRecord(type, j)
                        .flatMapSingle(Trenshot::checkExists)
                        .all(i -> i.second)
                        .filter(aBoolean -> aBoolean)
                        .map(aBoolean -> j));
    }

    /**
     * The file name is the hash plus the URL's extension, e.g. hash "abc" with an image ending
     * ".png" gives "abc.png" inside cachePath.
     */
    static Single<Pair<File, Boolean>> checkExists(Pair<String, String> pair) {
        return Single.just(MimeTypeMap.getFileExtensionFromUrl(pair.first))
                .map(s -> pair.second + "." + s)
                .map(s -> new File(cachePath, s))
                .map(f -> Pair.create(f, isInsideCache(f) && f.exists()));
    }

    /**
     * A name whose canonical path resolves outside cachePath gives false, as does any IOException
     * while resolving.
     */
    private static boolean isInsideCache(File file) {
        try {
            String base = cachePath.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Completes at once without downloading when the file already exists or lies outside the cache
     * directory.
     */
    private static Completable downloadWithCacheCheck(Pair<String, String> urlHash) {
        return checkExists(urlHash)
                .toObservable()
                .filter(p -> !p.second && isInsideCache(p.first))
                .flatMapCompletable(p -> RxUtils.Network.download(urlHash.first, p.first))
                .toCompletable();
    }
}
