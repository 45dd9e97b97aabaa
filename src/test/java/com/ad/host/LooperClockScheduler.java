package com.ad.host;

import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

/**
 * The main thread's scheduler, telling the time by the main looper's clock: RxJava spaces the
 * ticks of an interval by the scheduler's clock, and Robolectric moves only the looper's.
 */
public final class LooperClockScheduler extends Scheduler {
    /**
     * Every action runs on the main looper, whose tasks Robolectric runs on idle.
     */
    private final Scheduler main = AndroidSchedulers.from(Looper.getMainLooper());

    @Override
    public Worker createWorker() {
        Worker worker = main.createWorker();
        return new Worker() {
            @Override
            public Subscription schedule(Action0 action) {
                return worker.schedule(action);
            }

            @Override
            public Subscription schedule(Action0 action, long delay, TimeUnit unit) {
                return worker.schedule(action, delay, unit);
            }

            @Override
            public long now() {
                // The looper's clock, which idleFor moves. With the real clock, interval ticks
                // would be spaced wrongly in the test.
                return SystemClock.uptimeMillis();
            }

            @Override
            public void unsubscribe() {
                worker.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return worker.isUnsubscribed();
            }
        };
    }

    /** Makes it the main thread's scheduler; call before anything asks for that scheduler. */
    public static void install() {
        // RxAndroid keeps the first main scheduler it hands out, so this hook is used only if
        // registered before that.
        RxAndroidPlugins.getInstance().registerSchedulersHook(new RxAndroidSchedulersHook() {
            @Override
            public Scheduler getMainThreadScheduler() {
                // Each call gives a new scheduler. All of them post to the same main looper.
                return new LooperClockScheduler();
            }
        });
    }
}
