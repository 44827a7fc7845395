package com.garrorel.watchnow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app against the YouTube and Cast stand-ins and prints what the screen shows. Run it
 * alone: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startYouTube();
        AppHost.sign();
        MainActivity activity = AppHost.launch().get();
        AppHost.waitUntil(() -> AppHost.playerUrl(activity) != null);
        System.out.println("Channel:   " + AppHost.channelTitle(activity));
        System.out.println("Programme: " + AppHost.programTitle(activity));
        System.out.println("Player:    " + AppHost.playerUrl(activity));
    }
}
