/*
 * Turns the activity's resume, pause, stop and destroy callbacks and its back presses into streams
 * that subclasses subscribe to. Each lifecycle callback runs the platform's work first and emits
 * afterwards, so a subscriber reacts to a state the activity has already entered.
 */
package com.ad.crosspromo;

import android.app.Activity;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * An activity whose lifecycle and back presses are streams. Back presses only feed onBack: the
 * subclass decides when back closes it.
 */
public class RxActivity extends Activity {
    /**
     * Publish subjects replay nothing, so a subscriber added after a resume does not see that
     * resume.
     */
    private final PublishSubject<Void> resumed = PublishSubject.create();
    private final PublishSubject<Void> paused = PublishSubject.create();
    private final PublishSubject<Void> stopped = PublishSubject.create();
    private final PublishSubject<Void> destroyed = PublishSubject.create();
    private final PublishSubject<Void> back = PublishSubject.create();

    protected final Observable<Void> onResumed = resumed;
    protected final Observable<Void> onPaused = paused;
    protected final Observable<Void> onStop = stopped;
    protected final Observable<Void> onDestroyed = destroyed;
    protected final Observable<Void> onBack = back;

    @Override
    protected void onResume() {
        super.onResume();
        resumed.onNext(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused.onNext(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped.onNext(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed.onNext(null);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so a press does not finish the activity; a subscriber
        // to onBack must call finish itself when back should close it.
        back.onNext(null);
    }
}
