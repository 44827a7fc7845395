package com.garrorel.watchnow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.YouTubeApiServer;

/**
 * Starts WatchNow as Android does, with Robolectric as the host, against the YouTube stand-in.
 */
final class AppHost {

    private AppHost() {
    }

    /** Starts the YouTube stand-in on a free loopback port and points the app at it. */
    static YouTubeApiServer startYouTube() throws IOException {
        // Port 0 lets the system pick a free port, which rootUrl then reports.
        YouTubeApiServer server = new YouTubeApiServer(0);
        // A system property is process-wide, so it stays set for later tests in the same JVM until
        // the next startYouTube overwrites it.
        System.setProperty("youtube.rootUrl", server.rootUrl());
        return server;
    }

    /** An installed app is signed; Robolectric leaves the certificate out, so the host gives one. */
    static void sign() {
        Application application = RuntimeEnvironment.getApplication();
        // The package info returned here is the one the package manager serves, so the fake
        // signature is what the app sees when it reads its own signatures.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[] {new Signature("WatchNow test certificate".getBytes())};
    }

    /** Create, start, resume and visible, as Android launches the activity. */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the background requests have delivered what is awaited. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A 20 second budget; done is tested before the deadline, so a condition that is already
        // true still returns even when time has run out.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs the work posted to the main thread, such as results the background
            // requests posted back, before done is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives the background threads time to progress between idles instead of
            // spinning.
            Thread.sleep(10);
        }
    }

    static String channelTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.channelTitle)).getText().toString();
    }

    static String programTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.programTitle)).getText().toString();
    }

    static String playerUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.player)).getLastLoadedUrl();
    }

    /** The player's shadow, with its pause and resume marks cleared. */
    static ShadowWebView freshPlayer(Activity activity) {
        ShadowWebView player = shadowOf((WebView) activity.findViewById(R.id.player));
        // The shadow keeps these flags set once a call happened, so clearing them lets a test see
        // only the calls made after this point.
        ReflectionHelpers.setField(player, "onPauseCalled", false);
        ReflectionHelpers.setField(player, "onResumeCalled", false);
        return player;
    }

    static String embedUrl(String videoId) {
        return "https://www.youtube.com/embed/" + videoId + "?autoplay=1";
    }

    /** Fails unless the player plays the video whose title the remote controller shows. */
    static void assertPlayingShownProgramme(Activity activity, Map<String, String> titles) {
        String url = playerUrl(activity);
        // The start index is where '?' sits in the embed URL for an empty id, which is the prefix
        // length; for .../embed/abc?autoplay=1 the substring is abc.
        String id = url.substring(embedUrl("").indexOf('?'), url.indexOf('?'));
        // Rebuilding the URL from the cut id checks the whole URL has the embed form, not just a
        // prefix of the right length.
        assertEquals(embedUrl(id), url);
        // An id that is not in the map gives null, which fails against any shown title.
        assertEquals(titles.get(id), programTitle(activity));
    }

    /** The stand-in's video titles by id. */
    static Map<String, String> videoTitles() throws IOException {
        Map<String, String> titles = new HashMap<>();
        // A relative path, so the tests must run with the project root as working directory.
        try (Reader reader = new FileReader("stubs/youtube/data.json")) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement category : data.getAsJsonArray("categories")) {
                for (JsonElement video : category.getAsJsonObject().getAsJsonArray("videos")) {
                    // Ids from all categories share one map; a repeated id keeps the later title.
                    titles.put(video.getAsJsonObject().get("id").getAsString(),
                            video.getAsJsonObject().get("title").getAsString());
                }
            }
        }
        return titles;
    }
}
