// Stand-in for the BeMetrics framework, which no registry here serves: the framework's own event
// bus, apart from the SDK's. A payload is a map whose "value" holds the published value; nothing
// is replayed to later subscribers.
package com.eco.rxbase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public final class Rx {
    private static final Map<String, Subject<Map<String, Object>, Map<String, Object>>> events =
            new ConcurrentHashMap<>();

    private Rx() {
    }

    private static Subject<Map<String, Object>, Map<String, Object>> event(String event) {
        return events.computeIfAbsent(event,
                name -> new SerializedSubject<>(PublishSubject.<Map<String, Object>>create()));
    }

    public static Observable<Map<String, Object>> subscribe(String event) {
        return event(event);
    }

    public static void publish(String event, String sdk, Object value) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("sdk", sdk);
        payload.put("value", value);
        event(event).onNext(payload);
    }
}
