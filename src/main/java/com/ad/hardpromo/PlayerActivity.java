/*
 * Plays a full-screen cross-promotion video, then reveals a card with the game's title, icon, star
 * rating, vote count and a download button that opens a store link. onCreate wires everything as
 * Rx streams. Lifecycle subjects from RxActivity drive pausing, resuming and closing. VideoView
 * listeners feed the onVideo* subjects, and a 250 ms ticker pushes playback progress into
 * skipIntervalBehavior, which reStartIntervals reads to update the countdown or switch to the
 * close button. Static subjects hold the rewarded flag, promo id and ad type that tag every
 * analytics event sent through Rx.publish.
 */
package com.ad.hardpromo;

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

import com.ad.crosspromo.RxActivity;
import com.ad.crosspromo.RxUtils;
import com.ad.wrapper.Rx;
import com.ssd.utils.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class PlayerActivity extends RxActivity {

    private static final String TAG_LOGGER = "PlayerActivity";

    /**
     * These subjects are static, so their values outlive this activity and are seen by the next
     * instance; the rewarded flag changes only when the intent carries a "Bundle" extra.
     */
    private  static BehaviorSubject<Boolean> rewardedCrossPromo = BehaviorSubject.create(false);
    private  static BehaviorSubject<String> promoId = BehaviorSubject.create("");
    private  static BehaviorSubject<String> ad_type= BehaviorSubject.create("interstitial");
    /**
     * Pair of (current playback position in ms, ms left until the video ends), emitted on each
     * counter tick; the initial (0,0) is why every reader applies skip(1).
     */
    private  static BehaviorSubject<Pair<Integer,Integer>> skipIntervalBehavior = BehaviorSubject.create(Pair.create(0,0));


    private ImageView close;

    private Button videoCounter;

    private RelativeLayout interstitial;
    private Bitmap interstitialBitmap;

    private ImageView[] stars;


    private ImageView icon;
    private TextView votes;
    private int votesVal = 100;
    /**
     * Milliseconds of playback after which a non-rewarded viewer is switched to the close button.
     */
    private int skipInterval = 9*1000;
    /**
     * Offset subtracted from the remaining time so the non-rewarded counter reaches zero at the
     * skip point rather than at the video's end; computed on each prepare.
     */
    private int diff = 0;
    private double rating = 4.5;
    private TextView gameTitle;
    private Button downloadButton;

    private LinearLayout starsContainer;

    private final long UPDATE_COUNTER_TIME = 250;

    private ImageButton soundButton;

    /**
     * Mute state toggled by the sound button; it is re-emitted on every prepare so the volume is
     * applied to the new MediaPlayer.
     */
    private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);

    private VideoView videoView;

    private int duration;

    // subjects
    private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();
    /**
     * An AsyncSubject emits only its last value and only after onCompleted, which is why the
     * completion and error listeners complete these right after onNext.
     */
    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    /**
     * A PublishSubject passes every prepare event, and each one restarts the counter pipeline
     * below.
     */
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();
    /**
     * Playback position saved on pause and restored on the next resume.
     */
    private int seekPosition;
    private MediaPlayer mediaPlayer;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra("Bundle");
        if (bundle != null) {
            rewardedCrossPromo.onNext(bundle.getBoolean("rewarded"));
        }

        // fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Content is set after requestWindowFeature, which Android rejects once content exists;
        // bindViews needs this layout inflated.
        setContentView(R.layout.ssd_activity_player);

        bindViews();

        RxUtils.viewClickAsObservable(soundButton)
                .takeUntil(onDestroyed)
                .subscribe(x -> mute.onNext(!mute.getValue()));

        // Both volume subscriptions do nothing until a MediaPlayer has been captured on prepare,
        // where the current mute value is re-emitted to apply it.
        mute.filter(x -> this.mediaPlayer != null).filter(b -> !b).subscribe(x -> {
            this.mediaPlayer.setVolume(1f, 1f);
            soundButton.setImageResource(R.drawable.sound_on_btn);
        });

        mute.filter(x -> this.mediaPlayer != null).filter(b -> b).subscribe(x -> {
            this.mediaPlayer.setVolume(0f, 0f);
            soundButton.setImageResource(R.drawable.sound_off_btn);
        });

        // Takes one random promo and sets its fields, then merges four inner streams, each mapped
        // to null: loading and starting the video plus the "shown" event, loading the card bitmap,
        // wiring the store link, and reading the duration. Any error in them finishes the
        // activity.
        HardPromo.randomPromoObservable
                .take(1)
                .doOnNext(p -> this.rating= p.rating)
                .doOnNext(p -> this.votesVal = p.votes)
                .doOnNext(p -> gameTitle.setText(p.title))
                .concatMap(p -> RxUtils.MediaPlayer.getRawURI(this, p.video)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(uri -> videoView.setVideoURI(uri))
                        .doOnNext(uri -> RxUtils.Debug.logThread())
                        .map(x -> videoView)
                        .doOnNext(VideoView::start)
                        .doOnNext(videoView -> {
                                // The promo id is the video file name up to its first dot, e.g.
                                // "game.mp4" becomes "game".
                                promoId.onNext(p.video.split("\\.")[0]);
                                if (rewardedCrossPromo.getValue()) Rx.publish("promo_rewarded_shown","inner",  "promo_id",promoId.getValue());
                                else Rx.publish("promo_interstitial_shown","inner",  "promo_id",promoId.getValue(),"ad_type", ad_type.getValue());
                        } )
                        .map(x -> null)
                        .mergeWith(
                                RxUtils.Assets.getBitmap(this, p.image)
                                        .doOnNext(b -> interstitialBitmap = b)
                                        .map(x -> null))
                        .mergeWith(
                                Observable.just(p.market_url)
                                        .map(Uri::parse)
                                        .doOnNext(uri -> {
                                                    // The first download-button touch or icon click
                                                    // opens the store URL. combineLatest then waits for
                                                    // onStop, so finishing and the "click" event happen
                                                    // only after this activity has been stopped.
                                                    Observable.combineLatest(
                                                            RxUtils.viewTouchAsObservable(downloadButton)
                                                                    .takeUntil(onDestroyed)
                                                                    .mergeWith(RxUtils.viewClickAsObservable(findViewById(R.id.icon)))
                                                                    .take(1)
                                                                    .map(x -> new Intent(Intent.ACTION_VIEW, uri))
                                                                    .doOnNext(this::startActivity),
                                                            onStop,
                                                            (intent, x) -> intent)
                                                            .doOnNext(x -> finish())
                                                            .doOnNext(x -> {
                                                                if (rewardedCrossPromo.getValue()) Rx.publish("promo_rewarded_click","inner",  "promo_id",promoId.getValue());
                                                                else Rx.publish("promo_interstitial_click","inner",  "promo_id",promoId.getValue(),"ad_type", ad_type.getValue());
                                                            })
                                                            .subscribe(x -> Logger.d(TAG_LOGGER, "app close after open url "));
                                        })
                                        .map(x -> null))
                        .mergeWith(RxUtils.MediaPlayer.getDuration(this, p.video)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(d -> duration = d)
                                .doOnNext((d) -> Logger.i(TAG_LOGGER, "Duration: " + d))
                                .map(x -> null)))
                .toCompletable()
                .subscribe(() -> {
                }, error -> finish());

                // In rewarded mode the card stays hidden while the video plays; the completion
                // handler below makes it visible again.
                rewardedCrossPromo.filter(val-> val)
                                   .takeUntil(onDestroyed)
                                   .doOnNext(val-> interstitial.setVisibility(View.INVISIBLE))
                                    .subscribe(val-> Logger.i(TAG_LOGGER,"video rewarded is "+val+" : interstitial invisible"));

        // Pausing stores the position only until the video has finished or failed.
        onPaused
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    videoView.pause();
                   seekPosition = videoView.getCurrentPosition();
                });
        // skip(1): the resume that follows the activity's start is ignored
        onResumed
                .skip(1)
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    // Shows the remaining whole seconds before playback resumes, e.g. duration
                    // 30000 and seekPosition 12000 give "18".
                    videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(this.duration - seekPosition)));
                    videoView.seekTo(seekPosition);
                    videoView.start();
                });

        // Once the video has played, each resume seeks to one second before the end and plays from
        // there.
        onResumed
                .withLatestFrom(onVideoPlayed, (a, mp) -> mp)
                .subscribe(mp -> {
                    videoView.seekTo(this.duration - 1000);
                    videoView.start();
                });

        // Completes the instance subjects and publishes the "closed" event, tagged as rewarded or
        // interstitial.
        onDestroyed.subscribe(x -> {
                this.videoView = null;

                mute.onCompleted();
            
                onVideoPlayed.onCompleted();
                onVideoPrepared.onCompleted();
                onVideoCompleted.onCompleted();
                onVideoError.onCompleted();
                if (rewardedCrossPromo.getValue()) Rx.publish("promo_rewarded_closed","inner",  "promo_id",promoId.getValue());
                else Rx.publish("promo_interstitial_closed","inner",  "promo_id",promoId.getValue(),"ad_type", ad_type.getValue());
        });

        videoView.setOnCompletionListener(mp -> {
            onVideoCompleted.onNext(mp);
            onVideoCompleted.onCompleted();
        });
        videoView.setOnPreparedListener(mp -> onVideoPrepared.onNext(mp));
        // Returning true marks the error as handled, so VideoView does not go on to call the
        // completion listener for it.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Logger.e("inner", "MediaPlayer onError what: " + what + ", extra: " + extra);
            onVideoError.onNext(mp);
            onVideoError.onCompleted();
            return true;
        });


        // Completion and error both count as "played". Completing onVideoPlayed ends the
        // pause/resume subscriptions above and enables the resume-to-end one. Rewarded views also
        // publish the "complete" event before the card is shown.
        onVideoCompleted.mergeWith(onVideoError).takeUntil(onDestroyed)
                .doOnNext(onVideoPlayed::onNext)
                .doOnNext(x -> onVideoPlayed.onCompleted())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> {
                    if(rewardedCrossPromo.getValue()) {
                        Rx.publish("promo_rewarded_complete", "inner", "value", 3, "promo_id", promoId.getValue());
                    }
                    changeRepresent();
                    interstitial.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.INVISIBLE);

                });

        // Each prepare captures the player, reapplies mute and adds the counter subscriptions. It
        // then sets diff, e.g. duration 30000 at position 0 gives 30000-0-9000-1000 = 20000. Every
        // 250 ms the ticker emits duration minus the current position, until completion or a pause
        // ends it; the next prepare starts a fresh one.
        onVideoPrepared
                .takeUntil(onDestroyed)
                .doOnNext(m -> this.mediaPlayer = m)
                .doOnNext(m -> mute.onNext(mute.getValue()))
                .doOnNext(x -> reStartIntervals())
                .doOnNext(mp-> diff = this.duration - mp.getCurrentPosition() - skipInterval - 1000)

                .concatMap(mp -> Observable.interval(UPDATE_COUNTER_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .takeUntil(onVideoCompleted)
                        .map(x -> this.duration - mp.getCurrentPosition())
                        .takeUntil(onPaused))
                .doOnError((e) -> Logger.e("inner", e))
                .onErrorResumeNext(Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(x-> icon.setImageBitmap(this.interstitialBitmap))
                .subscribe( p -> skipIntervalBehavior.onNext(Pair.create(videoView.getCurrentPosition(),p)));
        
        // Back finishes the activity only after the video has completed.
        onBack
                .skipUntil(onVideoCompleted)
                .takeUntil(onDestroyed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> finish());
    }

    private void bindViews () {
        close = findViewById(R.id.close);
        videoView = findViewById(R.id.video_view);
        soundButton = findViewById(R.id.sound_button);
        videoCounter = findViewById(R.id.video_downcounter);
        interstitial = findViewById(R.id.interstitial);
        icon = interstitial.findViewById(R.id.icon);
        votes = interstitial.findViewById(R.id.votes);
        gameTitle = interstitial.findViewById(R.id.game_title);
        downloadButton = interstitial.findViewById(R.id.download_button);
        starsContainer  = interstitial.findViewById(R.id.stars_container);
        stars  = new ImageView[5];
        stars[0] = starsContainer.findViewById(R.id.star1);
        stars[1] = starsContainer.findViewById(R.id.star2);
        stars[2] = starsContainer.findViewById(R.id.star3);
        stars[3] = starsContainer.findViewById(R.id.star4);
        stars[4] = starsContainer.findViewById(R.id.star5);
    }

    /**
     * The first subscription swaps to the close button once, when a non-rewarded position passes
     * 9000 ms. The second updates the counter until then, or throughout in rewarded mode.
     * Non-rewarded with 25000 ms left and diff 20000 shows "5"; rewarded with 25000 ms left adds
     * 1500 and shows "26", since toSeconds truncates.
     */
    private void reStartIntervals () {

            skipIntervalBehavior.skip(1)
                    .takeUntil(onDestroyed)
                    .filter(val -> val.first > skipInterval && !rewardedCrossPromo.getValue())
                    .take(1).doOnNext(val-> changeRepresent())
                    .subscribe(val-> Logger.d(TAG_LOGGER,"timer switch close button"));

            // These subscriptions are added again on every prepare, so earlier ones of this
            // activity keep running alongside them until it is destroyed.
            skipIntervalBehavior.skip(1)
                    .takeUntil(onDestroyed)
                    .filter(val -> val.first <= skipInterval || rewardedCrossPromo.getValue())
                    .map(val-> rewardedCrossPromo.getValue() ? val.second+1500: val.second- diff)
                    .subscribe(val -> videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(val))));
    }

    /**
     * Hides the counter and shows a close button that finishes the activity. It restyles the card
     * white, shows the vote count in parentheses when nonzero, pulses the download button and
     * fills the stars. It may run twice for one view, once at the skip point and again on
     * completion.
     */
    private void changeRepresent() {
        videoCounter.setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(view -> finish());
        if (votesVal != 0){
            votes.setText(String.valueOf(votesVal));
            votes.setVisibility(View.VISIBLE);
            votes.setText(String.format("(%d)", votesVal));
            votes.setTextColor(Color.parseColor("#6c6c6c"));
        }
        icon.setBackgroundColor(Color.parseColor("#ffffff"));
        interstitial.setBackgroundColor(Color.parseColor("#ffffff"));
        gameTitle.setTextColor(Color.parseColor("#FF000000"));
        gameTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        downloadButton.setBackgroundResource(R.drawable.rounded_button);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pinghard);
        downloadButton.startAnimation(animation);
        starsContainer.setVisibility(View.VISIBLE);
        setRating();
    }

    /**
     * k is the index of the last full star. For rating 4.5, k is 3: stars 0 to 3 are full and star
     * 4 is half because 4.5 > 4. For 3.0, k is 2: stars 0 to 2 are full and stars 3 and 4 are
     * empty.
     */
    private void setRating() {
        int k = (int)rating-1;
        for (int i = 0; i < 5; i++)
            if(i<=k) stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.full_star));
            else
            if(rating>i)stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.half_star));
            else
            if(rating<i+1)stars[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_star));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any orientation value other than "portrait" gives landscape; the sensor variants still
        // allow flipping within the chosen orientation.
        if(HardPromo.orientation.getValue().equals("portrait")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
