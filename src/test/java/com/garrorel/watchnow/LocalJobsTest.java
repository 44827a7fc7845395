package com.garrorel.watchnow;

import static com.garrorel.watchnow.AppHost.channelTitle;
import static com.garrorel.watchnow.AppHost.playerUrl;
import static com.garrorel.watchnow.AppHost.programTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.garrorel.watchnow.youtube.YoutubeCategory;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.YouTubeApiServer;

/**
 * Jobs 1 to 8, 14 and 15: the screen, tuning in and zapping with local playback.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    private YouTubeApiServer youTube;
    private Map<String, String> titles;

    @Before
    public void setUp() throws Exception {
        youTube = AppHost.startYouTube();
        titles = AppHost.videoTitles();
        AppHost.sign();
    }

    @After
    public void tearDown() {
        youTube.stop();
    }

    /**
     * Every call launches a new activity in the same application, so preferences saved by an
     * earlier launch in the same test are seen.
     */
    private MainActivity tuneIn() throws InterruptedException {
        MainActivity activity = AppHost.launch().get();
        AppHost.waitUntil(() -> playerUrl(activity) != null);
        return activity;
    }

    @Test
    public void screenOpensWithBothPanelsNavigationAndCastButton() throws Exception {
        MainActivity activity = tuneIn();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.youTubePlayerFragment) instanceof YoutubeControllerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.remoteControllerFragment) instanceof RemoteControllerFragment);
        Menu navigation = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        // Exactly three items, so adding or removing one fails here.
        assertEquals(3, navigation.size());
        assertNotNull(navigation.findItem(R.id.navigation_home));
        assertNotNull(navigation.findItem(R.id.navigation_dashboard));
        assertNotNull(navigation.findItem(R.id.navigation_notifications));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.media_route_menu_item));
    }

    @Test
    public void navigationAcceptsItsThreeItems() throws Exception {
        BottomNavigationView navigation = tuneIn().findViewById(R.id.navigation);
        for (int id : new int[] {R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_home}) {
            // setSelectedItemId leaves the selection unchanged when the item-selected listener
            // rejects the item, so each id must be accepted.
            navigation.setSelectedItemId(id);
            assertEquals(id, navigation.getSelectedItemId());
        }
    }

    @Test
    public void firstStartCachesPlayableCategoriesAndPlaysTheSavedChannel() throws Exception {
        MainActivity activity = tuneIn();
        // On a first start no channel number is saved, so the first cached category, id 1, is the
        // channel shown.
        assertEquals("Film & Animation", channelTitle(activity));
        AppHost.assertPlayingShownProgramme(activity, titles);
        // Categories are cached as JSON in the activity's private preferences under the
        // savedCategories string key.
        String cached = activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.savedCategories), "");
        List<String> ids = new ArrayList<>();
        for (YoutubeCategory category : new Gson().fromJson(cached, YoutubeCategory[].class)) {
            ids.add(category.Id);
        }
        // Only ids 1, 10 and 17, in this order, make it into the cache.
        assertEquals(Arrays.asList("1", "10", "17"), ids);

        // The server log is cleared so the second launch can be shown to read the cache without
        // requesting categories.
        youTube.requests.clear();
        MainActivity again = tuneIn();
        assertEquals("Film & Animation", channelTitle(again));
        assertFalse(youTube.requests.contains("/youtube/v3/videoCategories"));
    }

    @Test
    public void channelUpAndDownWrapAndChangeOnlyTheTitle() throws Exception {
        MainActivity activity = tuneIn();
        String programme = programTitle(activity);
        String playing = playerUrl(activity);
        // With three channels, down from channel 0 wraps to channel 2, Sports; up returns to 0,
        // and three more ups go full circle back to 0.
        click(activity, R.id.channelDown);
        assertEquals("Sports", channelTitle(activity));
        click(activity, R.id.channelUp);
        assertEquals("Film & Animation", channelTitle(activity));
        click(activity, R.id.channelUp);
        click(activity, R.id.channelUp);
        click(activity, R.id.channelUp);
        assertEquals("Film & Animation", channelTitle(activity));
        // Changing channel changes only the title; nothing is tuned until tuneChannel.
        assertEquals(programme, programTitle(activity));
        assertEquals(playing, playerUrl(activity));
    }

    @Test
    public void tuningSavesTheChannelPausesThePlayerAndPlaysTheNewChannel() throws Exception {
        MainActivity activity = tuneIn();
        click(activity, R.id.channelUp);
        // Pause marks are cleared after channelUp, so the check below sees only the pause made by
        // tuning.
        ShadowWebView player = AppHost.freshPlayer(activity);
        click(activity, R.id.tuneChannel);
        // The dialog stays up while the new channel's videos load.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player.wasOnPauseCalled());
        // The number is saved as tuning starts, before the videos arrive; channel 1 is the one
        // after 0.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt(activity.getString(R.string.savedCurrentChannelNumber), 0));
        // Waits until the player loads an id starting with mu0, one of the tuned channel's videos.
        AppHost.waitUntil(() -> playerUrl(activity).contains("/mu0"));
        assertEquals("Music", channelTitle(activity));
        AppHost.assertPlayingShownProgramme(activity, titles);
    }

    @Test
    public void programmeUpAndDownWrapAndPlayPlaysTheShownOne() throws Exception {
        MainActivity activity = tuneIn();
        String first = programTitle(activity);
        String playing = playerUrl(activity);
        // Three programmes: down from the first wraps to the last, up returns to the first, two
        // ups reach the last and one more wraps back.
        click(activity, R.id.programDown);
        String last = programTitle(activity);
        click(activity, R.id.programUp);
        assertEquals(first, programTitle(activity));
        click(activity, R.id.programUp);
        click(activity, R.id.programUp);
        assertEquals(last, programTitle(activity));
        click(activity, R.id.programUp);
        assertEquals(first, programTitle(activity));
        // Stepping programmes changes only the title; the player still plays the first one.
        assertEquals(playing, playerUrl(activity));

        click(activity, R.id.programDown);
        // Play loads the shown programme, here the last, into the player.
        click(activity, R.id.playProgram);
        assertEquals(last, programTitle(activity));
        AppHost.assertPlayingShownProgramme(activity, titles);
    }

    @Test
    public void nextAndPreviousStepWrappingAndPlay() throws Exception {
        MainActivity activity = tuneIn();
        String first = playerUrl(activity);
        // previousVideo from the first video wraps to another one and plays it with its title
        // shown; nextVideo then returns to the first.
        click(activity, R.id.previousVideo);
        assertNotEquals(first, playerUrl(activity));
        AppHost.assertPlayingShownProgramme(activity, titles);
        click(activity, R.id.nextVideo);
        assertEquals(first, playerUrl(activity));
        AppHost.assertPlayingShownProgramme(activity, titles);
    }

    @Test
    public void playerResumesWithTheAppAndGoesFullScreenInLandscape() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.waitUntil(() -> playerUrl(activity) != null);
        ShadowWebView player = AppHost.freshPlayer(activity);
        // Pausing and resuming the app must resume the WebView; the cleared marks keep the
        // launch's own calls out of this check.
        controller.pause().resume();
        assertTrue(player.wasOnResumeCalled());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape makes the player full screen, hiding the action bar, navigation and remote
        // panel; portrait brings them back.
        controller.configurationChange(config);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.remoteControllerFragment).getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remoteControllerFragment).getVisibility());
    }

    @Test
    public void errorsShowToasts() throws Exception {
        // Activity.getPreferences names its file after the activity's class, MainActivity, so this
        // writes the store the app reads.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // An empty cached category list must end in the No results returned. toast.
        preferences.edit().putString("savedCategories", "[]").commit();
        AppHost.launch();
        AppHost.waitUntil(() -> "No results returned.".equals(ShadowToast.getTextOfLatestToast()));

        // A cache holding only category 19 must leave its title marked Channel offline! and show
        // the same words in a toast.
        preferences.edit().putString("savedCategories", "[{\"Id\":\"19\",\"Title\":\"Travel & Events\"}]").commit();
        MainActivity offAir = AppHost.launch().get();
        AppHost.waitUntil(() -> "Channel offline!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Travel & Events : Channel offline!", channelTitle(offAir));

        preferences.edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(offAir.getPackageName()).signatures = new Signature[0];
        AppHost.launch();
        AppHost.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The following error occurred:\n403"));

        youTube.requests.clear();
        // With no active network the toast appears during launch, with no wait, and the cleared
        // log proves no request was sent.
        shadowOf((ConnectivityManager) offAir.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.launch();
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        assertTrue(youTube.requests.isEmpty());
    }

    /**
     * Unlike CastJobsTest's helper, this click does not idle the main looper; tests that need
     * posted work done wait with AppHost.waitUntil.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
