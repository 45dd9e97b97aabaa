/*
 * Wraps Android callbacks, random numbers, video metadata, HTTP calls and asset reads as RxJava 1
 * Observables and Completables, mostly shifting blocking work onto the io or computation
 * schedulers. Each public entry point builds a short chain from small static helpers, so a value
 * passes from one helper to the next inside a map, doOnNext or concatMap. The video helpers turn a
 * file name such as "intro.mp4" into a raw resource URI or resource id before querying it. The
 * network helpers defer URL parsing into the stream, so a malformed address arrives as onError
 * rather than as an exception at call time.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import rx.Completable;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RxUtils {

    /**
     * Each subscription replaces whatever touch listener the view already has, and the stream
     * never completes on its own.
     */
    public static Observable<Void> viewTouchAsObservable(Activity activity, int id) {
        return Observable.create(subscriber -> {
            subscribeActivityTouch(activity, id, subscriber);
        });
    }

    static void subscribeActivityTouch(Activity activity, int id, Subscriber<? super Void> subscriber) {
        // Returning true consumes the touch, so the view's own touch handling does not run.
        activity.findViewById(id).setOnTouchListener((view, motionEvent) -> {
            subscriber.onNext(null);
            return true;
        });
    }

    public static Observable<View> viewTouchAsObservable(View view) {
        // The subject is created once, when this method is called, so every subscriber to the
        // returned Observable shares it; each subscription sets the listener again on the main
        // thread, as Android views require.
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> setViewTouchListener(view, subject))
                .concatMap(RxUtils::returnSubject)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    static void setViewTouchListener(View view, PublishSubject<View> subject) {
        view.setOnTouchListener((v, motionEvent) -> {
            subject.onNext(v);
            return true;
        });
    }

    /**
     * Returns the subject as a plain Observable, so the concatMap stage above can flatten the
     * single emitted subject into its stream of views.
     */
    static Observable<View> returnSubject(PublishSubject<View> subject) {
        return subject;
    }

    public static Observable<Integer> randomIntObservable(int range) {
        // One Random is created per call and shared by all subscribers; the stream runs on the
        // computation scheduler.
        return Observable.just(new Random())
                .subscribeOn(Schedulers.computation())
                .concatMap(r -> randomRange(range, r))
                ;
    }

    static Observable<Integer> randomRange(int maxRange, Random random) {
        // Emits up to Integer.MAX_VALUE values, so callers bound it with an operator such as take.
        return Observable.range(0, Integer.MAX_VALUE).map(i -> nextRandom(random, maxRange, i));
    }

    /**
     * The index from range is unused, so each value depends only on the generator; maxRange must
     * be positive or nextInt throws and the stream errors.
     */
    static Integer nextRandom(Random r, int maxRange, Integer index) {
        return r.nextInt(maxRange);
    }

    public static Observable<View> viewClickAsObservable(View view) {
        // Works like the touch version, but the click listener passes the clicked view into the
        // shared subject.
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> setViewClickListener(view, subject))
                .concatMap(RxUtils::returnClickSubject)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    static void setViewClickListener(View v, PublishSubject<View> subject) {
        v.setOnClickListener(subject::onNext);
    }

    static Observable<View> returnClickSubject(PublishSubject<View> subject) {
        return subject;
    }

    public static class Debug {
        private static final String TAG = "Rx";

        /**
         * Logs the current thread name at warning level, which shows where a stage of a chain
         * runs.
         */
        public static void logThread() {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "]");
        }

        static void logThread(Object o) {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "]" + " " + o);
        }
    }

    static class Bitmap {
        static Observable<Float> getRatio(android.graphics.Bitmap bitmap) {
            return Observable.fromCallable(() -> ratioOf(bitmap));
        }

        static Float ratioOf(android.graphics.Bitmap bitmap) throws Exception {
            // Casts the width to float before dividing, so 1920x1080 gives about 1.78; a height of
            // zero yields Infinity or NaN rather than an exception.
            return (float) bitmap.getWidth() / bitmap.getHeight();
        }
    }

    public static class MediaPlayer {
        static Observable<String> extractMetaData(Activity activity, String videoKey, int metaDataKey) {
            // The URI is built first, and the metadata query then runs on the io scheduler.
            return getRawURI(activity, videoKey)
                    .concatMap(uri -> retrieveMetadata(activity, metaDataKey, uri))
                    .subscribeOn(Schedulers.io());
        }

        static Observable<String> retrieveMetadata(Activity activity, int key, Uri uri) {
            // A new retriever is made for each query and its source is set before the key is read;
            // extractMetadata gives a string, or null when the key is absent.
            return Observable.just(new MediaMetadataRetriever())
                    .doOnNext(mediaMetadataRetriever -> setSource(activity, uri, mediaMetadataRetriever))
                    .map(mediaMetadataRetriever -> extractKey(key, mediaMetadataRetriever));
        }

        static void setSource(Activity activity, Uri uri, MediaMetadataRetriever mediaMetadataRetriever) {
            mediaMetadataRetriever.setDataSource(activity, uri);
        }

        static String extractKey(int key, MediaMetadataRetriever mediaMetadataRetriever) {
            return mediaMetadataRetriever.extractMetadata(key);
        }

        static Observable<Float> getRatio(Activity activity, String fileName) {
            // Width and height are read by two separate retrievals and paired by zip, so the ratio
            // is emitted only after both have emitted.
            return Observable.zip(getWidth(activity, fileName), getHeight(activity, fileName), MediaPlayer::divide);
        }

        static Float divide(Integer dividend, Integer divisor) {
            // Float division, for example 1280 and 720 give about 1.78; a divisor of zero gives
            // Infinity or NaN.
            return (float) dividend / divisor;
        }

        public static Observable<Integer> getDuration(Activity activity, String videoKey) {
            // The duration comes back as text in milliseconds; if it is null or not numeric,
            // parseInt throws NumberFormatException and the stream errors.
            return extractMetaData(activity, videoKey, MediaMetadataRetriever.METADATA_KEY_DURATION)
                    .map(Integer::parseInt);
        }

        static Observable<Integer> getWidth(Activity activity, String key) {
            return extractMetaData(activity, key, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    .map(Integer::parseInt);
        }

        static Observable<Integer> getHeight(Activity activity, String key) {
            return extractMetaData(activity, key, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    .map(Integer::parseInt);
        }

        public static Observable<Uri> getRawURI(Activity activity, String fileName) {
            return Observable.just(fileName)
                    .map(MediaPlayer::stripMp4)
                    .map(name -> rawUri(activity, name))
                    .map(Uri::parse);
        }

        static String stripMp4(String key) {
            // String.replace removes every ".mp4" in the name, not only a trailing one.
            return key.replace(".mp4", "");
        }

        static String rawUri(Activity activity, String name) {
            return "android.resource://" + activity.getPackageName() + "/raw/" + name;
        }

        public static Observable<Boolean> videoExist(Activity activity, String fileName) {
            // Maps the name to a raw resource id and emits true only when one exists.
            return Observable.just(fileName)
                    .map(MediaPlayer::stripMp4Suffix)
                    .map(s -> resourceId(activity, s))
                    .map(MediaPlayer::isPresent);
        }

        static String stripMp4Suffix(String fileName) {
            return fileName.replace(".mp4", "");
        }

        static Integer resourceId(Activity activity, String name) {
            // getIdentifier returns 0 when no raw resource has that name, which isPresent maps to
            // false.
            return activity.getResources().getIdentifier(name.replace(".mp4", ""), "raw", activity.getPackageName());
        }

        static Boolean isPresent(Integer resId) {
            return resId != 0;
        }
    }

    static class Network {
        /**
         * Downloads the given url into a file, retrying on failure.
         */
        public static Completable download(final String url, final File path) {
            // retry(3) resubscribes after up to three failures, giving at most four attempts; each
            // failed attempt deletes its partial file before the next one starts.
            return Completable.fromCallable(() -> downloadFile(url, path))
                    .retry(3)
                    .doOnError(x -> Logger.e("crosspromo", "error load " + path + "\t" + x.getMessage()))
                    .subscribeOn(Schedulers.io())
                    .doOnEach(x -> Logger.e("crosspromo", "dooneach " + x.getKind() + "\t" + path));
        }

        /**
         * The returned 1 is only there to satisfy the Callable; Completable discards it.
         */
        static Object downloadFile(String url, File path) throws Exception {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // A 60 second read timeout; no connect timeout is set.
                connection.setReadTimeout(60000);
                connection.connect();

                input = connection.getInputStream();
                // getContentLength gives -1 when the server sends no length, in which case the
                // size check below can never fail.
                int fileLength = connection.getContentLength();
                output = new FileOutputStream(path);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096 byte chunks and counts the total bytes written.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
                connection.disconnect();
                // A body shorter than the declared length counts as a failed download and falls
                // into the catch block, which deletes the file.
                if (total < fileLength) {
                    throw new RuntimeException("download size < total size" + total + "\t" + fileLength);
                }
            } catch (Exception e) {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                Logger.e("cross-q", path.toString() + "\n" + e.getMessage());
                // Deletion is tried in turn through the path, the canonical path and the
                // application context's deleteFile with the bare name, stopping once the file is
                // gone.
                File file = new File(path.getPath());
                file.delete();
                if (file.exists()) {
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException ex) {
                        Logger.e("crosspromo", "error delete file " + path + "\t" + ex.getMessage());
                        ex.printStackTrace();
                    }
                    if (file.exists()) {
                        CacheCrossPromo.lastActivity.getValue()
                                .getApplicationContext().deleteFile(file.getName());
                    }
                    if (file.exists()) {
                        Logger.e("crosspromo", "error delete file " + path + "\t");
                    }
                }
                // Rethrowing wraps the cause so Completable sees an error and retry can run again.
                throw new RuntimeException(e);
            }
            return 1;
        }

        public static void get(String urlString) {
            // Fire and forget: the result is ignored, and any error only has its stack trace
            // printed.
            GET(urlString)
                    .subscribe(
                            () -> {
                            },
                            throwable -> {
                                throwable.printStackTrace();
                            });
        }

        public static Completable GET(final URL url) {
            return Completable.fromCallable(() -> {
                // The response code is read only to complete the request; Completable discards the
                // returned value.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                conn.disconnect();
                return response;
            }).subscribeOn(Schedulers.io());
        }

        public static Completable GET(String urlString) {
            // Parses the URL inside the stream, then runs the GET on the io scheduler.
            return Utils.string2URL(urlString)
                    .flatMapCompletable(Network::GET)
                    .toCompletable();
        }

        public static Observable<String> POST(final URL url, final String postParameters) {
            return Observable.fromCallable(() -> {
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(15000 /* milliseconds */);
                connection.setReadTimeout(15000 /* milliseconds */);

                // With a null body no output is opened and the request goes out with an empty
                // body.
                if (postParameters != null) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Writing the body connects the request, so the following connect call adds
                    // nothing.
                    OutputStream os = connection.getOutputStream();
                    os.write(postParameters.getBytes("UTF-8"));
                    os.close();
                }
                connection.connect();
                final int responseCode = connection.getResponseCode();
                Log.i("HTTP Client", "HTTP status code : " + responseCode);

                StringBuilder sb = new StringBuilder();
                // Only 200 and 201 have their body read; any other status yields an empty string
                // rather than an error.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        String line;
                        // The reader uses the platform default charset, and each line gets a
                        // newline appended, so non-empty text ends with one.
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        Log.i("HTTP Client", "Received String : " + sb.toString());
                        break;
                }

                return sb.toString();
            }).subscribeOn(Schedulers.io());
        }

        public static Observable<String> POST(String urlString, final String postParameters) {
            // URL parsing happens in the stream, so an invalid address reaches the subscriber as
            // onError.
            return Utils.string2URL(urlString).flatMap(url -> POST(url, postParameters));
        }

        static class Utils {
            private Utils() {
            }

            static URL toUrl(String urlString) throws Exception {
                return new URL(urlString);
            }

            static Observable<URL> string2URL(String urlString) {
                return Observable.fromCallable(() -> toUrl(urlString));
            }
        }
    }

    public static class Assets {
        public static Observable<String> getFileContent(Activity a, String fileName) {
            // The read runs on the io scheduler, and an exception from AssetsUtils becomes
            // onError.
            return Observable.fromCallable(() -> readFileContent(a, fileName))
                    .subscribeOn(Schedulers.io());
        }

        static String readFileContent(Activity a, String fileName) throws Exception {
            return AssetsUtils.getAllFileData(a, fileName);
        }

        public static Observable<android.graphics.Bitmap> getBitmap(Activity a, String fileName) {
            // The asset stream is opened and decoded on the io scheduler; the stream opened here
            // is not closed in this chain.
            return Observable.fromCallable(() -> openFileStream(a, fileName))
                    .map(BitmapFactory::decodeStream)
                    .subscribeOn(Schedulers.io());
        }

        static InputStream openFileStream(Activity a, String fileName) throws Exception {
            return AssetsUtils.getFileInputStream(a, fileName);
        }
    }
}
