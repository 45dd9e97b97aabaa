/*
 * Fetches cross-promotion ads from a server, downloads their images and videos into the app's
 * cache directory, and publishes events through Rx.publish when a banner or video promo becomes
 * usable. syncCache wires the whole flow and must run before anything else, because it sets the
 * static subjects, cache directory, base URL, orientation and banner size that the other methods
 * read. Two BehaviorSubjects hold promo JSON shaped as {"standard": [...], "video": [...]}: synced
 * gains each record whose files finished downloading in this session, and cached holds the JSON
 * last saved to SharedPreferences. getBannerJson and getInterstitialJson prefer synced over
 * cached, then pick a priority-weighted random record and return it only when all of its files are
 * on disk.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ssd.ssdconfigsparser.BuildsParser;
import com.ssd.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

final class PartnerPromo {

    static final String TAG = "crosspromo";
    private static final String TAG_LOGGER = "Rx PartnerPromo";

    public static final int STANDARD_SKIP_INTERVAL = 9000;

    /**
     * Each later emission of synced is written back to SharedPreferences by syncCache; any
     * emission on either subject after its initial value triggers the availability checks.
     */
    private static BehaviorSubject<JSONObject> synced;
    private static BehaviorSubject<JSONObject> cached;

    private static final String STANDARD = "standard";
    private static final String VIDEO_ANDROID = "video";
    private static final String SUBSTRING_API = "/api";
    private static String baseUrl;
    /**
     * Downloaded files are stored here under their hash name, the last URL segment; fileFor and
     * checkExists resolve names against it.
     */
    private static File cachePath;

    private static final String TITLE = "title";
    private static final String IMAGE = "image";
    private static final String PROMO = "promo";
    private static final String MARKET_URL = "market_url";
    private static final String PRIORITY = "priority";
    private static final String CACHE = "cache";
    static final String HASH = "_hash";
    static final String REWARDED = "rewarded";
    private static final String ACTIVE = "active";
    private static final String OPTIONS = "options";
    /**
     * Picks which image field prepareJson uses: image_320x50 when true, image_728x90 otherwise;
     * unboxed there, so syncCache must set it first.
     */
    private static Boolean standardBannerSize;

    /**
     * Holds the normalized orientation; prepareJson and checkOrientation build the key
     * "video_file_" plus this value to choose the video file.
     */
    static String orientation;

    /**
     * Steps run in the order written: subjects are created before any subscription that reads
     * them, and cachePath is set before downloads or existence checks can run.
     */
    static void syncCache(final Activity activity, final JSONObject appJson, final boolean isStandardBannerSize) {
        standardBannerSize = isStandardBannerSize;
        // A missing "orientation" key makes getString throw; the error is only printed and
        // orientation keeps its previous value.
        Observable.fromCallable(() -> readOrientation(appJson))
                .map(PartnerPromo::normalizeOrientation)
                .doOnNext(PartnerPromo::storeOrientation)
                .subscribe(PartnerPromo::ignoreOrientation,
                        Throwable::printStackTrace,
                        PartnerPromo::logOrientation);

        // Falls back to the internal cache directory when external storage is unavailable.
        cachePath = activity.getExternalCacheDir() == null ?
                activity.getCacheDir() : activity.getExternalCacheDir();

        // Both subjects start out holding the same empty-response object instance, so each has
        // "standard" and "video" arrays that storeRecord can append to.
        Observable.fromCallable(PartnerPromo::createEmptyResponse)
                .subscribe(PartnerPromo::initSubjects);

        // cache() lets the zip below reuse the URL without reading appJson again.
        final Observable<String> urlFromAppJson = Observable.just(appJson.optString("crosspromo_url"))
                .filter(PartnerPromo::isNotNull)
                .cache();

        // skip(1) drops each subject's initial value, so only real updates count; each update
        // becomes the label "Cache" or "Sync", and share() lets the banner and video chains use
        // one subscription.
        final Observable<String> promoChange = Observable.merge(
                cached.skip(1).map(PartnerPromo::cacheSource),
                synced.skip(1).map(PartnerPromo::syncSource))
                .share();

        // For each update, bannerJsonFor emits the label only if a ready banner exists; take(1)
        // makes "promo_banner_available" fire once per syncCache call, for the first source that
        // has one.
        final Observable<String> bannerChange = promoChange.flatMap(PartnerPromo::bannerJsonFor)
                .take(1);

        bannerChange.subscribe(PartnerPromo::publishBannerAvailable);

        final Observable<String> interstitialChange = promoChange.flatMap(PartnerPromo::interstitialJsonFor)
                .take(1);

        interstitialChange.subscribe(PartnerPromo::publishVideoAvailable);


        // Loads the saved promo JSON off the main thread; with nothing saved the filter ends the
        // chain and cached keeps its empty value.
        getCache(activity)
                .subscribeOn(Schedulers.io())
                .filter(PartnerPromo::hasCacheString)
                .flatMap(PartnerPromo::parseCacheObservable)
                .subscribe(PartnerPromo::emitCache);

        // Every record stored by storeRecord re-emits synced, and each emission rewrites the full
        // JSON to preferences; the buffer keeps emissions from being dropped while the writes run
        // on the io scheduler.
        synced.skip(1)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .subscribe(cache -> saveCache(activity, cache));

        // The request needs both parts: the server URL from appJson, which also sets baseUrl, and
        // the query body built from build info plus the placements found in appJson; zip pairs
        // them into (url, query).
        Observable<JSONObject> response = Observable
                .zip(
                        urlFromAppJson.doOnNext(PartnerPromo::setBaseUrl),

                        Observable.fromCallable(() -> buildInfoJson(activity))
                                .map(buildInfo -> parseAdNetsResponse(appJson, buildInfo))
                                .flatMap(PartnerPromo::identityObservable)
                                .map(PartnerPromo::toJsonString)
                                .subscribeOn(Schedulers.io()),

                        Pair::create)
                .concatMap(PartnerPromo::postAndRetry)
                .concatMap(PartnerPromo::parseJsonObservable);

        // Each record is downloaded and stored as it completes; once all finish, publishSynced
        // runs, while a failure in the request or parse only prints the stack trace.
        response.map(PartnerPromo::prepareJson)
                .concatMap(PartnerPromo::adRecordsStream)
                .toCompletable()
                .subscribe(PartnerPromo::publishSynced, Throwable::printStackTrace);
    }

    static String readOrientation(final JSONObject appJson) throws Exception {
        return appJson.getString("orientation");
    }

    /**
     * "auto_rotation" is treated as landscape, so such apps get the landscape video file; any
     * other value is kept as is.
     */
    static String normalizeOrientation(final String value) {
        return value.equals("auto_rotation")
                ? "landscape"
                : value;
    }

    static void storeOrientation(final String orientation) {
        PartnerPromo.orientation = orientation;
    }

    static void ignoreOrientation(final String orientation) {

    }

    static void logOrientation() {
        Log.i(TAG_LOGGER, "orientation: " + orientation);
    }

    static JSONObject createEmptyResponse() throws Exception {
        return new JSONObject().put(STANDARD, new JSONArray()).put(VIDEO_ANDROID, new JSONArray());
    }

    static void initSubjects(final JSONObject emptyResponse) {
        synced = BehaviorSubject.create(emptyResponse);
        cached = BehaviorSubject.create(emptyResponse);
    }

    static Boolean isNotNull(final String url) {
        return url != null;
    }

    /**
     * Only the source label matters downstream; it becomes the suffix of the published event tag,
     * e.g. "crosspromo@Sync".
     */
    static String cacheSource(final JSONObject cache) {
        return "Cache";
    }

    static String syncSource(final JSONObject sync) {
        return "Sync";
    }

    //    Banner START

    static String selectBannerPlace(final String place, final JSONObject prepared) {
        return place;
    }

    /**
     * Emits the source label rather than the JSON: the picked banner is used only to prove a ready
     * one exists, and no emission means none is ready.
     */
    static Observable<String> bannerJsonFor(final String place) {
        return getBannerJson().map(json -> selectBannerPlace(place, json));
    }

    /**
     * The point is "Cache" or "Sync", giving tags such as "crosspromo@Cache".
     */
    static void publishBannerAvailable(final String point) {
        Rx.publish("promo_banner_available", TAG + "@" + point, "value", true);
    }

    //    Banner END

    //    Video START

    static String selectInterstitialPlace(final String place, final JSONObject prepared) {
        return place;
    }

    static Observable<String> interstitialJsonFor(final String place) {
        return getInterstitialJson().map(json -> selectInterstitialPlace(place, json));
    }

    static void publishVideoAvailable(final String point) {
        Rx.publish("promo_video_available", TAG + "@" + point, "value", true);
    }

    //    Video END

    static String readCacheString(final Activity activity) throws Exception {
        // Returns null when nothing has been saved yet; hasCacheString filters that case out.
        return activity
                .getSharedPreferences(PROMO, Context.MODE_PRIVATE)
                .getString(CACHE, null);
    }

    static Boolean hasCacheString(final String cacheString) {
        return cacheString != null;
    }

    static JSONObject parseCache(final String cacheString) throws Exception {
        return new JSONObject(cacheString);
    }

    static Observable<JSONObject> parseCacheObservable(final String cacheString) {
        return Observable.fromCallable(() -> parseCache(cacheString));
    }

    static void emitCache(final JSONObject cacheJsonObject) {
        cached.onNext(cacheJsonObject);
    }

    private static Observable<String> getCache(final Activity activity) {
        return Observable.fromCallable(() -> readCacheString(activity));
    }

    /**
     * The emitted value is ignored; the current value of synced is saved instead, so the saved
     * string always reflects every record stored so far.
     */
    static void saveCache(final Activity context, final JSONObject ignoredCache) {
        context
                .getSharedPreferences(PROMO, Context.MODE_PRIVATE)
                .edit()
                .putString(CACHE, synced.getValue().toString())
                .apply();
    }

    /**
     * Keeps everything before the first "/api", e.g. "X/api/promo" gives "X"; prepareJson prefixes
     * this to relative file paths. A URL without "/api" makes indexOf return -1 and substring
     * throw.
     */
    static void setBaseUrl(final String url) {
        baseUrl = url.substring(0, url.indexOf(SUBSTRING_API));
    }

    /**
     * The language is the first two letters of the ISO 639-2 code, upper-cased: "eng" gives "EN".
     */
    static JSONObject buildInfoJson(final Activity activity) throws Exception {
        return new JSONObject().put("inner_id", BuildsParser.getInstance(activity).getInnerId())
                .put("language", Locale.getDefault().getISO3Language().substring(0, 2).toUpperCase());
    }

    /**
     * The argument order swaps here: build info becomes the providers config that receives the
     * placements, and appJson supplies the ad_nets to scan.
     */
    static Observable<JSONObject> parseAdNetsResponse(final JSONObject baseAds, final JSONObject buildInfo) {
        return parseAdNets(buildInfo, baseAds);
    }

    static Observable<JSONObject> identityObservable(final Observable<JSONObject> o) {
        return o;
    }

    static String toJsonString(final JSONObject json) {
        return json.toString();
    }

    /**
     * The POST is resubscribed after each error, so the request is repeated until it succeeds.
     */
    static Observable<String> postAndRetry(final Pair<String, String> serverUrlAndQuery) {
        return RxUtils.Network
                .POST(serverUrlAndQuery.first, serverUrlAndQuery.second)
                .retryWhen(PartnerPromo::retryWithDelay);
    }

    static Integer retryAttempt(final Throwable error, final Integer retry) {
        return retry;
    }

    /**
     * Zipping errors with a counter numbers each failure 1, 2, 3 and so on; each number waits five
     * seconds and then emits, which triggers the next attempt, so retries never stop and are only
     * logged.
     */
    static Observable retryWithDelay(final Observable<? extends Throwable> errors) {
        return errors
                .zipWith(Observable.range(1, Integer.MAX_VALUE), PartnerPromo::retryAttempt)
                .concatMap(PartnerPromo::retryDelay);
    }

    static void logRetry(final Integer retry, final Long x) {
        Logger.w(TAG_LOGGER, "Retry: " + retry);
    }

    static Observable retryDelay(final Integer retry) {
        return Observable.timer(5000, TimeUnit.MILLISECONDS)
                .doOnNext(x -> logRetry(retry, x));
    }

    static JSONObject parseJson(final String json) throws Exception {
        return new JSONObject(json);
    }

    static Observable<JSONObject> parseJsonObservable(final String json) {
        return Observable.fromCallable(() -> parseJson(json));
    }

    /**
     * flatMap downloads records concurrently; each one that completes is appended to synced
     * independently of the others.
     */
    static Observable adRecordsStream(final JSONObject response) {
        return getAdRecords(response)
                .flatMap(PartnerPromo::downloadRecord);
    }

    /**
     * A record yields its image download and, if it has a video, a video download; only after both
     * complete is it stored, on the main thread, so synced never lists files that are still
     * missing. An error is logged and swallowed, dropping just that record.
     */
    static Observable downloadRecord(final Pair<String, JSONObject> typeAndRecord) {
        return parseAdRecord(typeAndRecord.second)
                .subscribeOn(Schedulers.computation())
                .flatMap(PartnerPromo::downloadObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> storeRecord(typeAndRecord))
                .onErrorResumeNext(t -> logDownloadError(typeAndRecord, t));
    }

    static Observable<Object> downloadObservable(final Pair<String, String> urlAndFileName) {
        return downloadWithCacheCheck(urlAndFileName).toObservable();
    }

    /**
     * Appends to the array already inside synced, then re-emits the same object so subscribers see
     * the new record; the type key always exists because the subject starts with both arrays.
     */
    static void storeRecord(final Pair<String, JSONObject> typeAndJson) {
        synced.getValue().optJSONArray(typeAndJson.first).put(typeAndJson.second);
        synced.onNext(synced.getValue());
    }

    static Observable logDownloadError(final Pair<String, JSONObject> typeAndRecord, final Throwable t) {
        Logger.e(TAG, "error download " + typeAndRecord.first + "\t" + typeAndRecord.second);
        return Observable.empty();
    }

    /**
     * Re-emits synced once all downloads finish and replaces cached with an empty object, so later
     * lookups in getAdArray can find ads only in synced.
     */
    static void publishSynced() {
        synced.onNext(synced.getValue());
        cached.onNext(new JSONObject());
    }

    /**
     * For appJson whose ad_nets list crosspromo under "banner" and "rewarded_video", the
     * placements become ["standard", "video"]; "interstitial" and "rewarded_video" both map to
     * "video", and distinct keeps one copy. With none found the request still goes out with an
     * empty placements array.
     */
    private static Observable<JSONObject> parseAdNets(final JSONObject providersConfig,
                                                      final JSONObject baseAdNets) {

        return Observable.just("banner", "interstitial", "rewarded_video")
                .map(adType -> adTypeStream(baseAdNets, adType))
                .flatMap(PartnerPromo::passThroughObservable)
                .distinct()
                .doOnNext(PartnerPromo::publishBannerInit) // banner inited here
                .toList()
                .map(v -> placementsObservable(providersConfig, v))
                .flatMap(PartnerPromo::passThroughAdObservable);
    }

    /**
     * False if ad_nets or the array for adType is absent, so only that type is left out.
     */
    static Boolean hasCrosspromo(final JSONObject baseAdNets, final String adType) throws Exception {
        final JSONObject adNets = baseAdNets.optJSONObject("ad_nets");
        final JSONArray nets = adNets != null ? adNets.optJSONArray(adType) : null;
        return nets != null && nets.toString().contains("crosspromo");
    }

    /**
     * Emits nothing for an ad type without crosspromo; otherwise emits its placement name and
     * publishes the matching init event for interstitial or rewarded video.
     */
    static Observable<String> adTypeStream(final JSONObject baseAdNets, final String adType) {
        return Observable.fromCallable(() -> PartnerPromo.hasCrosspromo(baseAdNets, adType))
                .filter(PartnerPromo::passThroughBoolean)
                .map(exist -> PartnerPromo.standardIfBanner(adType, exist))
                .map(PartnerPromo::videoIfRewarded)
                .map(PartnerPromo::videoIfInterstitial)
                .doOnNext(result -> PartnerPromo.publishRewardedInit(adType, result))
                .doOnNext(result -> PartnerPromo.publishInterstitialInit(adType, result));
    }

    static Boolean passThroughBoolean(final Boolean exist) {
        return exist;
    }

    /**
     * The exist flag is ignored; it only reaches here when true.
     */
    static String standardIfBanner(final String adType, final Boolean exist) {
        return adType.equals("banner") ? "standard" : adType;
    }

    static String videoIfRewarded(final String adType) {
        return adType.equals("rewarded_video") ? "video" : adType;
    }

    static String videoIfInterstitial(final String adType) {
        return adType.equals("interstitial") ? "video" : adType;
    }

    static void publishRewardedInit(final String adType, final String adPlace) {
        if (adType.equals("rewarded_video")) {
            Rx.publish("promo_rewarded_init", TAG);
        }
    }

    static void publishInterstitialInit(final String adType, final String adPlace) {
        if (adType.equals("interstitial")) {
            Rx.publish("promo_interstitial_init", TAG);
        }
    }

    static Observable<String> passThroughObservable(final Observable<String> ad) {
        return ad;
    }

    /**
     * Fires once at most per request, because distinct upstream lets "standard" through only once.
     */
    static void publishBannerInit(final String adPlace) {
        if (adPlace.equals("standard")) {
            Rx.publish("promo_banner_init", TAG, true);
        }
    }

    /**
     * Adds the placements to the given object itself and returns it, so the build info object
     * becomes the query body.
     */
    static JSONObject withPlacements(final JSONObject config, final List<String> placements)
            throws Exception {
        return config.put("placements", new JSONArray(placements));
    }

    static Observable<JSONObject> placementsObservable(final JSONObject providersConfig, final List<String> placements) {
        return Observable.fromCallable(() -> withPlacements(providersConfig, placements));
    }

    static Observable<JSONObject> passThroughAdObservable(final Observable<JSONObject> value) {
        return value;
    }

    /**
     * Turns the server response into the stored form: full file URLs built from baseUrl, hash
     * names for caching, and only the fields the app uses. Each section is handled in its own try,
     * so an error in one leaves the others intact.
     */
    static JSONObject prepareJson(final JSONObject jsonPromo) {
        final JSONObject adJsonObject = new JSONObject();

        try {
            if (jsonPromo.optJSONArray(STANDARD) != null) {
                final int lengthStandard = jsonPromo.optJSONArray(STANDARD).length();

                // A single entry with a non-empty "error" field is the server's error reply;
                // throwing skips the whole standard section, so the result has no "standard" key.
                if (lengthStandard == 1 && !jsonPromo.optJSONArray(STANDARD).getJSONObject(0).
                        optString("error").isEmpty()) {

                    final String error = jsonPromo.optJSONArray(STANDARD)
                            .getJSONObject(0)
                            .optString("error");

                    Logger.d(TAG_LOGGER, error);
                    throw new JSONException(error);
                }

                adJsonObject.put(STANDARD, new JSONArray());
                for (int i = 0; i < lengthStandard; i++) {

                    String url = baseUrl;
                    final JSONObject jsOb = new JSONObject();
                    // A record lacking the chosen image field leaves the URL as baseUrl alone.
                    url += standardBannerSize ? jsonPromo.optJSONArray(STANDARD).optJSONObject(i).optString("image_320x50") :
                            jsonPromo.optJSONArray(STANDARD).optJSONObject(i).optString("image_728x90");
                    jsOb.put(IMAGE, url);
                    // The hash is the last path segment, e.g. a URL ending in "/img/a1.png" gives
                    // "a1.png", used as the file name in cachePath.
                    jsOb.put(IMAGE + HASH, getHash(jsOb.optString(IMAGE)));
                    jsOb.put(PRIORITY, jsonPromo.optJSONArray(STANDARD).optJSONObject(i).optString(PRIORITY));
                    jsOb.put(MARKET_URL, jsonPromo.optJSONArray(STANDARD).optJSONObject(i).optString(MARKET_URL));
                    adJsonObject.optJSONArray(STANDARD).put(jsOb);
                }
            }
        } catch (final JSONException exc) {
            Logger.d(TAG_LOGGER, "prepareJson error: Json parsing error. Could not add standard banner");
            exc.printStackTrace();
        }

        try {
            if (jsonPromo.optJSONArray(VIDEO_ANDROID) != null) {
                final int lengthVideoAndroid = jsonPromo.optJSONArray(VIDEO_ANDROID).length();
                // Same error-reply rule as for banners: such a reply leaves out the "video" key.
                if (lengthVideoAndroid == 1 && !jsonPromo.optJSONArray(VIDEO_ANDROID).getJSONObject(0).
                        optString("error").isEmpty()) {
                    final String error = jsonPromo.optJSONArray(VIDEO_ANDROID)
                            .getJSONObject(0)
                            .optString("error");

                    Logger.d(TAG_LOGGER, error);
                    throw new JSONException(error);
                }
                adJsonObject.put(VIDEO_ANDROID, new JSONArray());

                for (int i = 0; i < lengthVideoAndroid; i++) {

                    // Records without a non-empty video file for the current orientation are
                    // dropped, so every stored video record has a playable file.
                    if (checkOrientation(jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i))) {
                        final JSONObject jsOb = new JSONObject();

                        String url = baseUrl;
                        url += jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(IMAGE);
                        jsOb.put(IMAGE, url);
                        jsOb.put(IMAGE + HASH, getHash(jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i)
                                .optString(IMAGE)));

                        // url is reset so the video URL gets only baseUrl as its prefix, not the
                        // image URL built above.
                        url = baseUrl;
                        url += jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(VIDEO_ANDROID + "_file_" + orientation) != null ?
                                jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(VIDEO_ANDROID + "_file_" + orientation) : "";
                        jsOb.put(VIDEO_ANDROID, url);
                        jsOb.put(VIDEO_ANDROID + HASH, getHash(jsOb.optString(VIDEO_ANDROID)));

                        jsOb.put(PRIORITY, jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(PRIORITY));
                        jsOb.put(MARKET_URL, jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(MARKET_URL));
                        jsOb.put(TITLE, jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(TITLE));
                        jsOb.put("votes", jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optInt("votes"));
                        jsOb.put("rating", jsonPromo.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optDouble("rating"));
                        adJsonObject.optJSONArray(VIDEO_ANDROID).put(jsOb);
                    }
                }
            }
        } catch (final JSONException exc) {
            Logger.d(TAG_LOGGER, exc.getLocalizedMessage());
            exc.printStackTrace();
        }

        try {
            // When the response has no options object the value is null, and put with a null value
            // leaves the key out.
            adJsonObject.put(OPTIONS, jsonPromo.optJSONObject(OPTIONS));
        } catch (final JSONException e) {
            Logger.d(TAG_LOGGER, e);
            e.printStackTrace();
        }

        return adJsonObject;
    }


    /**
     * With orientation "portrait" the key checked is "video_file_portrait".
     */
    private static boolean checkOrientation(final JSONObject object) {
        return object.optString(
                VIDEO_ANDROID + "_file_" + orientation) != null && !object.optString(VIDEO_ANDROID + "_file_" + orientation).equals("");
    }

    /**
     * Runs standard first, then video; a present but empty array publishes an unavailable event
     * and then is filtered out, while a missing key publishes nothing.
     */
    private static Observable<Pair<String, JSONObject>> getAdRecords(final JSONObject promoArrays) {

        return Observable.just(STANDARD, VIDEO_ANDROID)
                .filter(adNetType -> hasType(promoArrays, adNetType))
                .doOnNext(adNetType -> publishEmptyAvailability(promoArrays, adNetType))
                .filter(adNetType -> hasRecords(promoArrays, adNetType))
                .flatMap(adNetType -> adRecordsOf(promoArrays, adNetType));
    }

    static Boolean hasType(final JSONObject promoArrays, final String adNetType) {
        return promoArrays.has(adNetType);
    }

    /**
     * Tells listeners there is nothing to show for this type, using the bare tag without a source
     * suffix.
     */
    static void publishEmptyAvailability(final JSONObject promoArrays, final String adNetType) {
        if (promoArrays.optJSONArray(adNetType).length() < 1) {
            if (adNetType.equals("standard")) {
                Rx.publish("promo_banner_available", TAG, "value", false);
            } else {
                Rx.publish("promo_video_available", TAG, "value", false);
            }
        }
    }

    static Boolean hasRecords(final JSONObject promoArrays, final String adNetType) {
        return promoArrays.optJSONArray(adNetType).length() > 0;
    }

    static Observable<Pair<String, JSONObject>> adRecordsOf(final JSONObject promoArrays, final String adNetType) {
        return Observable.just(promoArrays.optJSONArray(adNetType))
                .flatMap(PartnerPromo::indexedAds)
                .map(adRecord -> pairOfTypeAd(adNetType, adRecord))
                .doOnNext(PartnerPromo::logAdRecord);
    }

    /**
     * A null slot in the array is emitted as null.
     */
    static Observable<JSONObject> indexedAds(final JSONArray ads) {
        return Observable.range(0, ads.length())
                .map(ads::optJSONObject);
    }

    static Pair<String, JSONObject> pairOfTypeAd(final String adType, final JSONObject ad) {
        return Pair.create(adType, ad);
    }

    static void logAdRecord(final Pair<String, JSONObject> adRecord) {
        Logger.i(TAG_LOGGER, ": type of ad get record: " + adRecord.first + " " + adRecord.second);
    }

    /**
     * Splits on the platform path separator and keeps the last segment; a URL with no separator is
     * returned whole.
     */
    private static String getHash(final String url) {
        final String[] segments = url.split(File.separator);
        return segments[segments.length - 1];
    }

    /**
     * Emits the image pair first, then the video pair only when the video URL is non-empty, so
     * banner records yield one pair and video records two.
     */
    private static Observable<Pair<String, String>> parseAdRecord(final JSONObject jsonAdRecord) {
        return Observable.just(Pair.create(jsonAdRecord.optString(IMAGE), jsonAdRecord.optString(IMAGE + HASH)))
                .concatWith(Observable.just(jsonAdRecord.optString(VIDEO_ANDROID))
                        .filter(PartnerPromo::isNotEmptyUrl)
                        .map(video -> videoPair(jsonAdRecord, video)));
    }

    static Boolean isNotEmptyUrl(final String url) {
        return !url.isEmpty();
    }

    static Pair<String, String> videoPair(final JSONObject jsonAdRecord, final String video) {
        return Pair.create(video, jsonAdRecord.optString(VIDEO_ANDROID + HASH));
    }

    static Observable<JSONObject> getInterstitialJson() {
        return getAdArray(VIDEO_ANDROID).concatMap(PartnerPromo::getRandomAd);
    }

    static Observable<JSONObject> getBannerJson() {
        return getAdArray(STANDARD).concatMap(PartnerPromo::getRandomAd);
    }

    /**
     * Tries synced first, then cached; take(1) keeps the first source whose array for the type is
     * non-empty. If neither has one nothing is emitted, and no availability event follows.
     */
    private static Observable<JSONArray> getAdArray(final String value) {
        return Observable.just(synced.getValue(), cached.getValue())
                .map(source -> arrayOfType(value, source))
                .filter(PartnerPromo::isNonEmpty)
                .take(1)
                .flatMap(PartnerPromo::collectAds)
                .subscribeOn(Schedulers.computation());
    }

    static JSONArray arrayOfType(final String type, final JSONObject value) {
        return value.optJSONArray(type);
    }

    static Boolean isNonEmpty(final JSONArray array) {
        return array != null && array.length() != 0;
    }

    static Observable<JSONArray> collectAds(final JSONArray a) {
        return Observable.range(0, a.length())
                .map(a::optJSONObject)
                .collect(JSONArray::new, JSONArray::put);
    }

    /**
     * Weighted random choice by integer priority: with priorities [1, 3] the total is 4, index 0
     * picks the first record (0 < 1) and indexes 1 to 3 pick the second (sum 4), giving 25% and
     * 75%. A single record is returned directly, and records with priority zero are never picked
     * while the total is positive.
     */
    public static JSONObject getItemByOrderWeight(final JSONArray a) throws JSONException {
        if (a.length() > 1) {
            Random rand = new Random();

            int totalSum = getTotalSum(a);
            // Without a positive total, as when every priority is missing or zero, each record is
            // equally likely.
            if (totalSum <= 0) {
                return a.getJSONObject(rand.nextInt(a.length()));
            }
            // index lies in 0 to totalSum - 1; the loop returns the first record whose running
            // priority sum exceeds it.
            int index = rand.nextInt(totalSum);
            int sum = 0, i = 0;

            while (i < a.length()) {
                int priority = a.getJSONObject(i).optInt(PRIORITY);
                sum += priority;
                if (index < sum) {
                    return a.getJSONObject(i);
                }
                i++;
            }

            // Reached only when negative priorities keep the running sum at or below index; the
            // last record is then returned.
            return a.getJSONObject(a.length() - 1);

        } else {
            return a.getJSONObject(0);
        }
    }

    private static int getTotalSum(JSONArray a) throws JSONException {
        int totalSum = 0;
        for (int i = 0; i < a.length(); i++) {
            int priority = a.getJSONObject(i).optInt(PRIORITY);
            totalSum += priority;
        }
        return totalSum;
    }

    /**
     * Picks once; if the picked record's files are not all on disk nothing is emitted, and another
     * record is not tried.
     */
    static Observable<JSONObject> getRandomAd(final JSONArray array) {
        return Observable.fromCallable(() -> pickItem(array))
                .flatMap(PartnerPromo::checkAdRecord);
    }

    static JSONObject pickItem(final JSONArray array) throws Exception {
        return getItemByOrderWeight(array);
    }

    /**
     * all() needs every file of the record to exist; the filter then drops a false result, so the
     * record is emitted only when its image and any video are cached.
     */
    static Observable<JSONObject> checkAdRecord(final JSONObject jsonAdRecord) {
        return parseAdRecord(jsonAdRecord)
                .flatMapSingle(PartnerPromo::checkExists)
                .all(PartnerPromo::existsFlag)
                .filter(PartnerPromo::passThroughAll)
                .map(allExists -> jsonAfterCheck(jsonAdRecord, allExists));
    }

    static Boolean existsFlag(final Pair<File, Boolean> pathExists) {
        return pathExists.second;
    }

    static Boolean passThroughAll(final Boolean all) {
        return all;
    }

    static JSONObject jsonAfterCheck(final JSONObject json, final Boolean allExist) {
        return json;
    }

    /**
     * Only the file name is used; the URL in the pair is ignored for the check.
     */
    static Single<Pair<File, Boolean>> checkExists(final Pair<String, String> urlAndFileName) {
        return Single.just(urlAndFileName.second)
                .map(PartnerPromo::fileFor)
                .map(PartnerPromo::fileWithExists);
    }

    static File fileFor(final String name) {
        return new File(cachePath, name);
    }

    static Pair<File, Boolean> fileWithExists(final File file) {
        return Pair.create(file, file.exists());
    }

    /**
     * Downloads only when the file is missing and completes at once when it exists; the
     * concurrency of 1 runs at most one download per call.
     */
    private static Completable downloadWithCacheCheck(final Pair<String, String> urlAndFileName) {
        return checkExists(urlAndFileName)
                .toObservable()
                .filter(pathExists -> notExists(pathExists))
                .flatMapCompletable(pathExists -> downloadIfMissing(urlAndFileName, pathExists), false, 1)
                .toCompletable();
    }

    static Boolean notExists(final Pair<File, Boolean> pathExists) {
        return !pathExists.second;
    }

    static Completable downloadIfMissing(final Pair<String, String> urlAndFileName,
                                         final Pair<File, Boolean> pathExists) {

        return RxUtils.Network.download(urlAndFileName.first, pathExists.first);
    }
}
