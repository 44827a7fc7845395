package com.garrorel.watchnow;

import static com.garrorel.watchnow.AppHost.embedUrl;
import static com.garrorel.watchnow.AppHost.playerUrl;
import static com.garrorel.watchnow.AppHost.programTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastReceiver;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stub.YouTubeApiServer;

/**
 * Jobs 9 to 13: casting to the stand-in receiver from the Cast button.
 */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {

    /**
     * Taken from the app, so test messages use the same channel as the app.
     */
    private static final String NAMESPACE = MainActivity.CustomCastChannel.CUSTOM_NAMESPACE;
    private YouTubeApiServer youTube;
    private Map<String, String> titles;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SessionManager sessions;
    private CastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        youTube = AppHost.startYouTube();
        titles = AppHost.videoTitles();
        AppHost.sign();
        controller = AppHost.launch();
        activity = controller.get();
        // Waiting for the first player URL makes every test start from a tuned-in channel whose
        // videos are loaded.
        AppHost.waitUntil(() -> playerUrl(activity) != null);
        sessions = CastContext.getSharedInstance(activity).getSessionManager();
        receiver = sessions.receiver;
    }

    @After
    public void tearDown() {
        youTube.stop();
    }

    private void clickCastButton() {
        // Runs the Cast menu item's action, which in the stub factory starts a session when none
        // is current and ends the current one otherwise.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, so the assertions see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void castButtonLoadsTheChannelOnTheReceiverAndListensToIt() {
        // Stepping to the second video first shows that casting takes over the programme being
        // played, index 1, not the first one.
        click(R.id.nextVideo);
        String playing = playerUrl(activity);
        ShadowWebView player = AppHost.freshPlayer(activity);
        clickCastButton();
        assertTrue(player.wasOnPauseCalled());
        // Compared as sets, so this checks only which three videos were sent; the order is checked
        // through index 1 matching the URL that was playing.
        assertEquals(new HashSet<>(Arrays.asList("fa0Trailer1", "fa0ShortAn2", "fa0Review03")), new HashSet<>(receiver.queue));
        assertEquals(1, receiver.currentIndex);
        assertEquals(playing, embedUrl(receiver.queue.get(1)));
        assertEquals(CastReceiver.PLAYING, receiver.status);

        // After this message the test expects the title of queue entry 2, one past the receiver's
        // current index.
        sessions.getCurrentCastSession().sendMessage(NAMESPACE, "{\"command\" : 3}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles.get(receiver.queue.get(2)), programTitle(activity));
    }

    @Test
    public void castStartedBeforeTheVideosArriveGetsThemAsTheyCome() {
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is captured in the list instead of run, so the test decides when
        // categories and videos arrive.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        controller.pause();
        activity = AppHost.launch().get();
        clickCastButton();
        clickCastButton();
        // Three clicks start, end and start a session again before any video list has arrived, so
        // casting is on when the videos come.
        clickCastButton();
        // Runs the captured fetches first-in first-out, idling after each; a fetch may queue the
        // next one, so the loop runs until none is left.
        while (!fetches.isEmpty()) {
            fetches.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nothing was loaded locally: the videos went to the receiver because a session was
        // current when they arrived.
        assertNull(playerUrl(activity));
        assertEquals(3, receiver.queue.size());
        assertEquals(titles.get(receiver.queue.get(0)), programTitle(activity));
    }

    @Test
    public void reopenedWhileCastingStaysRemote() throws Exception {
        clickCastButton();
        // The activity is torn down while the session stays current in the shared CastContext,
        // which outlives the activity.
        controller.pause().stop().destroy();
        activity = AppHost.launch().get();
        // A programme title appears only once the new activity's video fetch has finished.
        AppHost.waitUntil(() -> !programTitle(activity).isEmpty());
        click(R.id.channelUp);
        click(R.id.tuneChannel);
        // Waits until the tuned channel's videos, whose ids start with mu0, replace the receiver's
        // queue.
        AppHost.waitUntil(() -> receiver.queue.get(0).startsWith("mu0"));
        sessions.getCurrentCastSession().sendMessage(NAMESPACE, "{\"command\" : 3}");
        shadowOf(Looper.getMainLooper()).idle();
        // The reopened activity loaded nothing locally; it picked up the current session and sent
        // everything to the receiver.
        assertNull(playerUrl(activity));
        assertEquals(titles.get(receiver.queue.get(1)), programTitle(activity));
    }

    @Test
    public void resumedSessionAsksTheReceiverForItsState() {
        clickCastButton();
        controller.pause();
        // Moving the receiver's index while the app is paused means the app can only learn the new
        // position by asking after the session resumes.
        receiver.currentIndex = 2;
        controller.resume();
        sessions.resumeSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles.get(receiver.queue.get(2)), programTitle(activity));
    }

    @Test
    public void whileCastingPlayAndTuneGoToTheReceiver() throws Exception {
        clickCastButton();
        // programDown from the first of three programmes wraps to the last, index 2, and play
        // sends that index to the receiver.
        click(R.id.programDown);
        click(R.id.playProgram);
        assertEquals(2, receiver.currentIndex);
        assertEquals(titles.get(receiver.queue.get(2)), programTitle(activity));

        // Recorded to show that tuning while casting leaves the local player alone.
        String playing = playerUrl(activity);
        click(R.id.channelUp);
        click(R.id.tuneChannel);
        AppHost.waitUntil(() -> receiver.queue.get(0).startsWith("mu0"));
        // The new channel has four videos; a size of 4 rather than 7 shows the queue was replaced,
        // and it starts at index 0.
        assertEquals(4, receiver.queue.size());
        assertEquals(0, receiver.currentIndex);
        assertEquals(titles.get(receiver.queue.get(0)), programTitle(activity));
        assertEquals(playing, playerUrl(activity));
    }

    @Test
    public void receiverMessagesFollowStatusAndMalformedOnesAreDropped() {
        clickCastButton();
        // A CustomCastChannel built on the activity feeds messages straight to the app without
        // going through the session.
        MainActivity.CustomCastChannel channel = activity.new CustomCastChannel();
        String shown = programTitle(activity);
        // These four messages each lack status or currentItemIndex, carry status 2 rather than 1,
        // or name index 9 past the three-item queue; none of them may change the shown title.
        channel.onMessageReceived(null, NAMESPACE, "{\"currentItemIndex\" : 1, \"videoId\" : \"x\"}");
        channel.onMessageReceived(null, NAMESPACE, "{\"status\" : 1, \"videoId\" : \"x\"}");
        channel.onMessageReceived(null, NAMESPACE, "{\"status\" : 2, \"currentItemIndex\" : 1, \"videoId\" : \"x\"}");
        channel.onMessageReceived(null, NAMESPACE, "{\"status\" : 1, \"currentItemIndex\" : 9, \"videoId\" : \"x\"}");
        assertEquals(shown, programTitle(activity));
        // Status 1 with an index inside the queue moves the shown programme, here to queue entry
        // 1.
        channel.onMessageReceived(null, NAMESPACE, "{\"status\" : 1, \"currentItemIndex\" : 1, \"videoId\" : \"x\"}");
        assertEquals(titles.get(receiver.queue.get(1)), programTitle(activity));
    }

    @Test
    public void endedOrFailedSessionPlaysLocallyAndDropsThePendingQueue() throws Exception {
        // Start casting, step to programme 1, then end the session: local playback must pick up
        // the shown programme, the receiver's entry 1.
        clickCastButton();
        click(R.id.programUp);
        clickCastButton();
        assertEquals(embedUrl(receiver.queue.get(1)), playerUrl(activity));

        // Casting again, the test tunes to the next channel without idling and ends the session
        // before the new videos arrive.
        clickCastButton();
        click(R.id.channelUp);
        activity.findViewById(R.id.tuneChannel).performClick();
        clickCastButton();
        sessions.resumeSession();
        // Tuning shows a progress dialog, so waiting for it to close waits for the pending video
        // fetch.
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The receiver still has the first channel's fa0 ids: the list fetched after the session
        // ended was not sent when the session resumed.
        assertTrue(receiver.queue.get(0).startsWith("fa0"));

        click(R.id.programUp);
        // With the receiver unreachable the resumed session fails, and the player must fall back
        // to the shown programme.
        receiver.reachable = false;
        sessions.resumeSession();
        AppHost.assertPlayingShownProgramme(activity, titles);
    }

    @Test
    public void volumeKeysGoToTheReceiverOnlyWhileCasting() {
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Without a session the key is not taken by the Cast context and leaves the receiver at
        // 0.5.
        activity.dispatchKeyEvent(volumeUp);
        assertEquals(0.5, receiver.volume, 0);
        clickCastButton();
        assertTrue(activity.dispatchKeyEvent(volumeUp));
        // One key-down steps the volume by 0.05, from 0.5 to 0.55; the tolerance covers
        // floating-point rounding.
        assertEquals(0.55, receiver.volume, 1e-9);
    }
}
