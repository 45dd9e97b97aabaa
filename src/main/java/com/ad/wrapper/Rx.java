package com.ad.wrapper;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The event bus shared by the host app and every module. Each event name has its own subject, and
 * a payload is a map: "sdk" names the sender, "value" holds a single value. Nothing is replayed:
 * a subscriber sees only what is published after it subscribed.
 */
public final class Rx {
    public static final String SDK = "sdk";
    public static final String VALUE = "value";

    /**
     * computeIfAbsent on a ConcurrentHashMap makes exactly one subject per name, even when threads
     * ask at once.
     */
    private static final Map<String, Subject<Map<String, Object>, Map<String, Object>>> events =
            new ConcurrentHashMap<>();

    private Rx() {
    }

    private static Subject<Map<String, Object>, Map<String, Object>> event(String event) {
        // The serialized subject lets publish be called from any thread without overlapping
        // deliveries.
        return events.computeIfAbsent(event,
                name -> new SerializedSubject<>(PublishSubject.<Map<String, Object>>create()));
    }

    public static Observable<Map<String, Object>> subscribe(String event) {
        return event(event);
    }

    /**
     * The payload's "value" as T; payloads whose value is not a T are skipped.
     */
    public static <T> Observable<T> subscribe(String event, Class<T> type) {
        // A payload without a value maps to null, which isInstance rejects, so null never reaches
        // subscribers.
        return subscribe(event).map(payload -> payload.get(VALUE)).filter(type::isInstance).map(type::cast);
    }

    public static Observable<Map<String, Object>> subscribeOnComputation(String event) {
        return subscribe(event).observeOn(Schedulers.computation());
    }

    public static <T> Observable<T> subscribeOnComputation(String event, Class<T> type) {
        return subscribe(event, type).observeOn(Schedulers.computation());
    }

    public static Observable<Activity> subscribeToLifecycle(String event) {
        return subscribe(event, Activity.class);
    }

    public static Observable<Activity> subscribeToLifecycle(Activity activity, String event) {
        // Compared by identity, so only that exact activity instance passes.
        return subscribeToLifecycle(event).filter(published -> published == activity);
    }

    public static Observable<Void> subscribeVoid(String event) {
        return subscribe(event).map(payload -> (Void) null);
    }

    public static void publish(String event, String sdk) {
        // With no pairs, the payload holds only sdk.
        publish(event, sdk, new Object[0]);
    }

    public static void publish(String event, String sdk, Object value) {
        publish(event, sdk, VALUE, value);
    }

    /**
     * Publishes the keys and values given in pairs: key, value, key, value...
     */
    public static void publish(String event, String sdk, Object... keysAndValues) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(SDK, sdk);
        // A trailing key without a value is dropped: (a, 1, b) gives {sdk, a=1}. A pair keyed
        // "sdk" overwrites the sender.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            payload.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        // Subscribers without their own scheduler run synchronously on the publishing thread.
        event(event).onNext(payload);
    }

    public static void publishMainThread(String event, String sdk, Object value) {
        // Returns at once; the event is published later on the main thread.
        AndroidSchedulers.mainThread().createWorker().schedule(() -> publish(event, sdk, value));
    }
}
