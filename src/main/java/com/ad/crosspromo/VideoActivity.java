/*
 * Plays a cached cross-promotion video full screen, then turns the screen into an install panel
 * with title, votes, star rating, icon, close and download controls. onCreate wires everything as
 * Rx chains: the promo JSON drives file checks, video start, icon decoding and the store link,
 * while MediaPlayer callbacks feed subjects that drive the countdown, the close switch and the
 * end-of-video panel. Lifecycle streams inherited from RxActivity pause, resume and tear down
 * playback. The static subjects carry the rewarded flag, promo id and progress across instances,
 * and Rx.publish sends show, click, complete and close events.
 */
package com.ad.crosspromo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;
import com.ssd.utils.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class VideoActivity extends RxActivity {
    private final static String TAG_LOGGER = "PromoVideoActivity";
    private static BehaviorSubject<Boolean> rewardedCrossPromo = BehaviorSubject.create(false); // true - rewarded, false - interstitial
    /**
     * Static pair of (current position, remaining milliseconds), pushed on every counter tick and
     * read by the two subscriptions made in reStartIntervals.
     */
    private static BehaviorSubject<Pair<Integer, Integer>> skipIntervalBehavior = BehaviorSubject.create(Pair.create(0, 0));
    /**
     * Static copy of the playback position from each tick; nothing in this class subscribes to it.
     */
    private static BehaviorSubject<Integer> presentIntervalBehavior = BehaviorSubject.create(0);


    /**
     * Holds the part of video_hash before its first dot, sent as promo_id with every analytics
     * event.
     */
    private static BehaviorSubject<String> promoId = BehaviorSubject.create("");
    /**
     * Only read here, so interstitial events carry its current value, initially "interstitial".
     */
    private static BehaviorSubject<String> ad_type = BehaviorSubject.create("interstitial");

    private MediaPlayer mediaPlayer;
    private VideoView videoView;
    private ImageView close;
    private Button download_button;
    private ImageButton soundButton;
    private Button videoCounter;
    private TextView votes;
    private TextView game_title;
    private RelativeLayout interstitial;
    private ImageView icon;
    private int presentInterval = 5 * 1000;
    /**
     * Counter refresh period in milliseconds for the interval started on each prepare.
     */
    private final long UPDATE_COUNTER_TIME = 250;
    private int skipInterval = PartnerPromo.STANDARD_SKIP_INTERVAL;
    /**
     * Offset subtracted from the remaining time so the non-rewarded counter counts down to the
     * skip point plus one second rather than to the video end.
     */
    private int diff = 0;
    private int seekPosition;
    private int duration;

    private ImageView[] stars;
    private File cache;
    private double rating = 4.5;
    private Bitmap interstitialBitmap;

    /**
     * Starts unmuted; each value toggles volume and the sound icon through the two subscriptions
     * below.
     */
    private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);
    /**
     * AsyncSubjects only emit when completed, so every onNext on them is followed by onCompleted
     * before subscribers see the value.
     */
    private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();
    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();
    /**
     * Set by changeRepresent; until then the back button is ignored.
     */
    private boolean isPromoVideoPlayed;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the bundle the rewarded flag is not reset and keeps the value left by the last
        // instance, since the subject is static.
        final Bundle bundle = getIntent().getBundleExtra("Bundle");
        if (bundle != null)
            rewardedCrossPromo.onNext(bundle.getBoolean("rewarded"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ssd_activity_player);
        bindViews();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();

        // cache() replays the one JSON emission to each flatMap back to it below, so the source is
        // subscribed only once.
        Observable<JSONObject> interstitialJson = PartnerPromo.getInterstitialJson().cache();

        // Steps run in order: read votes, title and rating, build the video path, check it exists,
        // start playback and publish the shown event, decode the icon from image_hash on an IO
        // thread, arm the store link, then set skipInterval from the bundle's skip_interval or,
        // when that is zero or the bundle is absent, the video duration. Any error, such as a
        // missing file from check, finishes the activity.
        interstitialJson
                .doOnNext(jo -> votes_val = jo.has("votes") ? jo.optInt("votes") : 0)
                .doOnNext(jo -> game_title.setText(jo.optString("title")))
                .doOnNext(jo -> rating = jo.optDouble("rating"))
                .map(jo -> Observable.fromCallable(() -> jo.optString("video_hash"))
                        .filter(vjo -> vjo != null)
                        .doOnNext(vjo -> promoId.onNext(vjo.split("\\.")[0]))
                        .map(hash -> cache.toString() + File.separator + hash))
                .concatMap(v -> v)
                .concatMap(this::check)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pathUrl -> videoView.setVideoPath(pathUrl))
                .map (x -> videoView)
                .doOnNext(view -> {
                    // The shown event is published only once the video path is set and just before
                    // playback starts.
                    if (rewardedCrossPromo.getValue())
                        Rx.publish("promo_rewarded_shown", "crosspromo",
                                "promo_id", promoId.getValue());
                    else
                        Rx.publish("promo_interstitial_shown", "crosspromo",
                                "promo_id", promoId.getValue(), "ad_type", ad_type.getValue());
                })
                .doOnNext(VideoView::start)
                .flatMap(x -> interstitialJson)
                .map(jo -> cache.toString() + File.separator + jo.optString("image_hash"))
                .flatMap(this::check)
                .observeOn(Schedulers.io())
                .map(BitmapFactory::decodeFile)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(b -> interstitialBitmap = b)
                .flatMap(x -> interstitialJson)
                .map(jo -> jo.optString("market_url"))
                .map(Uri::parse)
                .doOnNext(uri -> {
                    // The first download-button touch or icon click opens market_url;
                    // combineLatest with onStop delays finish and the click event until the
                    // activity has stopped, meaning the opened screen has covered it.
                    Observable.combineLatest(
                            RxUtils.viewTouchAsObservable(download_button).takeUntil(onDestroyed)
                                    .mergeWith(RxUtils.viewClickAsObservable(findViewById(R.id.icon))).take(1)
                                    .doOnNext(view -> Logger.d("crash", "" + Thread.currentThread()))
                                    .map(view -> new Intent(Intent.ACTION_VIEW, uri))
                                    .doOnNext(this::startActivity),
                            onStop,
                            (intent, x) -> intent)
                            .doOnNext(intent -> finish())
                            .doOnNext(intent -> {
                                if (rewardedCrossPromo.getValue())
                                    Rx.publish("promo_rewarded_click", "crosspromo",
                                            "promo_id", promoId.getValue());
                                else
                                    Rx.publish("promo_interstitial_click", "crosspromo", "promo_id",
                                            promoId.getValue(), "ad_type", ad_type.getValue());
                            })
                            .subscribe(intent -> Logger.d(TAG_LOGGER, "app close after open url "));
                })
                .flatMap(uri -> interstitialJson)
                .doOnNext(jo ->
                        skipInterval = bundle != null && bundle.getInt("skip_interval") != 0 ? bundle.getInt("skip_interval") :videoView.getDuration())
                .toCompletable()
                .subscribe(() -> {}, e -> finish());

        // Each click flips the mute flag; the two subscriptions below apply it.
        RxUtils.viewClickAsObservable(soundButton)
                .takeUntil(onDestroyed)
                .subscribe(view -> mute.onNext(!mute.getValue()));

        // Skipped while no MediaPlayer is known; the prepare chain re-emits the flag once one
        // arrives so the volume matches the icon.
        mute.filter(x -> mediaPlayer != null)
                .filter(b -> !b)
                .subscribe(x -> {
                    mediaPlayer.setVolume(1, 1);
                    soundButton.setImageResource(R.drawable.sound_on_btn);
                });

        mute.filter(x -> mediaPlayer != null)
                .filter(b -> b)
                .subscribe(x -> {
                    mediaPlayer.setVolume(0, 0);
                    soundButton.setImageResource(R.drawable.sound_off_btn);
                });

        // A rewarded promo hides the panel during playback; the completion handler shows it again.
        rewardedCrossPromo.filter(flag -> flag)
                .takeUntil(onDestroyed)
                .doOnNext(flag -> interstitial.setVisibility(View.INVISIBLE))
                .subscribe(flag -> Logger.i(TAG_LOGGER, "video rewarded is " + flag + " : interstitial invisible"));

        // Until playback ends or fails, each pause stops the video and remembers where it was.
        onPaused.takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    videoView.pause();
                    seekPosition = videoView.getCurrentPosition();
                });


        // skip(1) drops the first onResumed value; later resumes reset the counter text to the
        // remaining seconds and continue from the saved position, e.g. duration 30000 and position
        // 12000 show 18.
        onResumed.skip(1).takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration - seekPosition)));
                    videoView.seekTo(seekPosition);
                    videoView.start();
                });

        // After playback has ended, each resume seeks to one second before the end and plays it,
        // e.g. 29000 for a 30000 ms video.
        onResumed.withLatestFrom(onVideoPlayed, (x, mp) -> mp)
                .subscribe(mp -> {
                    videoView.seekTo(duration - 1000);
                    videoView.start();
                });

        // Completing the subjects stops their subscribers; the close event then goes out with the
        // current rewarded flag.
        onDestroyed.subscribe(x -> {
            videoView = null;
            mute.onCompleted();
            onVideoPlayed.onCompleted();
            onVideoPrepared.onCompleted();
            onVideoCompleted.onCompleted();
            onVideoError.onCompleted();
            if (rewardedCrossPromo.getValue())
                Rx.publish("promo_rewarded_closed", "crosspromo",
                        "promo_id", promoId.getValue());
            else
                Rx.publish("promo_interstitial_closed", "crosspromo",
                        "promo_id", promoId.getValue(), "ad_type", ad_type.getValue());
        });

        // onCompleted is needed for the AsyncSubject to release the value.
        videoView.setOnCompletionListener(mp -> {
            onVideoCompleted.onNext(mp);
            onVideoCompleted.onCompleted();
        });

        videoView.setOnPreparedListener(mp -> onVideoPrepared.onNext(mp));

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; the error path reaches the panel through onVideoError instead.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Logger.e(TAG_LOGGER, "MediaPlayer onError what: " + what + ", extra: " + extra);
            onVideoError.onNext(mp);
            onVideoError.onCompleted();
            return true;
        });

        // Completion or error marks the video as played, which ends the pause/resume handlers
        // above, then shows the panel and close button and hides the sound button.
        onVideoCompleted.mergeWith(onVideoError)
                .takeUntil(onDestroyed)
                .doOnNext(mp -> onVideoPlayed.onNext(mp))
                .doOnNext(mp -> onVideoPlayed.onCompleted())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> {
                    if (rewardedCrossPromo.getValue())
                        Rx.publish("promo_rewarded_complete", "crosspromo",
                                "value", 3, "promo_id", promoId.getValue());
                    changeRepresent();
                    interstitial.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.INVISIBLE);
                });

        // On each prepare the player and duration are stored, mute is reapplied, the skip
        // subscriptions are added, and diff is computed. E.g. duration 30000, position 0,
        // skipInterval 5000 gives diff 24000. A 250 ms tick then emits the remaining time until
        // completion or pause.
        onVideoPrepared
                .takeUntil(onDestroyed)
                .doOnNext(mp -> mediaPlayer = mp)
                .doOnNext(mp -> duration = mp.getDuration())
                .doOnNext(mp -> mute.onNext(mute.getValue()))
                .doOnNext(mp -> reStartIntervals())
                .doOnNext(mp -> diff = duration - mp.getCurrentPosition() - skipInterval - 1000)
                .concatMap(mp -> Observable.interval(UPDATE_COUNTER_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .takeUntil(onVideoCompleted)
                        .map(x -> duration - mp.getCurrentPosition())
                        .takeUntil(onPaused))
                .doOnError(e -> Logger.e(TAG_LOGGER, e))
                .onErrorResumeNext(Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(remaining -> icon.setImageBitmap(interstitialBitmap))
                .subscribe(p -> {
                    // Each tick feeds the skip subscriptions with (position, remaining).
                    skipIntervalBehavior.onNext(Pair.create(videoView.getCurrentPosition(), p));
                    presentIntervalBehavior.onNext(videoView.getCurrentPosition());
                });

        // Back closes the activity only after the video has completed.
        onBack
                .skipUntil(onVideoCompleted)
                .takeUntil(onDestroyed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> finish());

    }

    /**
     * Looks up the views; panel children are found inside the interstitial layout, and the five
     * stars inside the stars container in order.
     */
    private void bindViews() {
        close = findViewById(R.id.close);
        videoView = findViewById(R.id.video_view);
        soundButton = findViewById(R.id.sound_button);
        videoCounter = findViewById(R.id.video_downcounter);
        interstitial = findViewById(R.id.interstitial);
        icon = interstitial.findViewById(R.id.icon);
        votes = interstitial.findViewById(R.id.votes);
        game_title = interstitial.findViewById(R.id.game_title);
        download_button = interstitial.findViewById(R.id.download_button);
        starsContainer = interstitial.findViewById(R.id.stars_container);
        stars = new ImageView[5];
        stars[0] = starsContainer.findViewById(R.id.star1);
        stars[1] = starsContainer.findViewById(R.id.star2);
        stars[2] = starsContainer.findViewById(R.id.star3);
        stars[3] = starsContainer.findViewById(R.id.star4);
        stars[4] = starsContainer.findViewById(R.id.star5);
    }


    /**
     * A new pair of subscriptions is added on every prepare and ends with this activity, and
     * skip(1) drops the value the BehaviorSubject replays, so only fresh ticks drive the counter
     * and the close switch. The subjects are static, so an earlier activity's value would
     * otherwise replay here.
     */
    private void reStartIntervals() {
        // Only for non-rewarded promos, the first tick past skipInterval switches to the close
        // button; take(1) makes this happen once per prepare.
        skipIntervalBehavior.skip(1)
                .takeUntil(onDestroyed)
                .filter(val -> val.first > skipInterval && !rewardedCrossPromo.getValue())
                .take(1)
                .doOnNext(val -> changeRepresent())
                .subscribe(val -> Logger.d(TAG_LOGGER, "timer switch close button"));
        // Up to the skip point, or throughout a rewarded promo, the counter shows seconds:
        // rewarded adds 1500 ms to the remaining time, e.g. 10200 becomes 11; otherwise diff is
        // subtracted, e.g. remaining 28000 minus 24000 shows 4.
        skipIntervalBehavior.skip(1)
                .takeUntil(onDestroyed)
                .filter(val -> val.first <= skipInterval || rewardedCrossPromo.getValue())
                .map(val -> rewardedCrossPromo.getValue() ? val.second + 500 * 3 : val.second - diff)
                .subscribe(val -> videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(val))));
    }


    private LinearLayout starsContainer;
    private int votes_val;

    /**
     * Runs from the skip switch and again at the end of playback; it hides the counter, arms the
     * close button, restyles the panel and enables back.
     */
    private void changeRepresent() {
        videoCounter.setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener((View view) -> finish());
        // Votes stay hidden when the JSON had none or zero.
        if (votes_val != 0) {
            votes.setText(String.valueOf(votes_val));
            votes.setVisibility(View.VISIBLE);
            votes.setText(String.format("(%d)", votes_val));
            votes.setTextColor(Color.parseColor("#6c6c6c"));
        }

        icon.setBackgroundColor(Color.parseColor("#ffffff"));
        interstitial.setBackgroundColor(Color.parseColor("#ffffff"));
        game_title.setTextColor(Color.parseColor("#FF000000"));
        game_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        download_button.setBackgroundResource(R.drawable.rounded_button);
        Animation pingAnimation = AnimationUtils.loadAnimation(this, R.anim.ping);
        download_button.startAnimation(pingAnimation);
        starsContainer.setVisibility(View.VISIBLE);
        setRating();
        isPromoVideoPlayed = true;
    }


    /**
     * Stars up to floor(rating) are full, the next is half if rating exceeds its index, the rest
     * empty. E.g. 3.5 gives k = 2: stars 0 to 2 full, 3 half, 4 empty; 4.0 gives four full and one
     * empty. A NaN rating, which optDouble returns when the key is absent, fails every test and
     * leaves the stars unchanged.
     */
    private void setRating() {
        int k = (int) rating - 1;
        for (int i = 0; i < 5; i++) {
            if (i <= k) stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.full_star));
            else if (rating > i)
                stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.half_star));
            else if (rating < i + 1)
                stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_star));
        }
    }


    /**
     * Emits the path if that file exists and errors if it does not; a null or empty path is
     * dropped, so the result completes without emitting.
     */
    final Observable<String> check(final String path) {
        return Observable.just(path)
                .filter(s -> s != null && !s.isEmpty())
                .groupBy(p -> new File(p).exists())
                .concatMap(observable -> !observable.getKey() ? Observable.error(new Exception(path + " not exist")) : observable);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until changeRepresent has run.
        if (isPromoVideoPlayed) finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any orientation value other than "portrait" locks the screen to sensor landscape.
        if (PartnerPromo.orientation.equals("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
