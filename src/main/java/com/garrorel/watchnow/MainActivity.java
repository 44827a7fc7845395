/*
 * Fetches YouTube video categories and the most popular videos of a chosen category through the
 * YouTube Data API, and plays them either in a local player fragment or on a Cast receiver. On
 * first resume a request task loads the categories, from the network or from a JSON copy cached in
 * shared preferences. Its result selects the saved category, a second task fetches and shuffles
 * that category's videos, and the first video then starts. currentChannelId and currentProgramId
 * are indexes into youtubeCategories and youtubeVideos that the controller fragments move around,
 * wrapping at both ends. The Cast session listener switches mLocation between LOCAL and REMOTE. In
 * REMOTE mode, commands travel as small JSON strings over a custom message channel, and the
 * receiver's status replies update mPlaybackState and currentProgramId.
 */
package com.garrorel.watchnow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrorel.watchnow.youtube.FetchYouTubeData;
import com.garrorel.watchnow.youtube.YoutubeCategory;
import com.garrorel.watchnow.youtube.YoutubeVideo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the callbacks of both controller fragments, so the fragments drive navigation and
 * fetching, and the activity answers by finding each fragment by its view id and calling it
 * directly.
 */
public class MainActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks, YoutubeControllerFragment.OnFragmentInteractionListener, RemoteControllerFragment.OnFragmentInteractionListener {

    /**
     * Used both as the log tag and as the prefix of printed receiver messages.
     */
    public static final String TAG = "Developer: ";
    /**
     * LOCAL plays videos in the player fragment; REMOTE sends commands to the receiver instead. It
     * starts as LOCAL in onCreate, and only the session listener changes it afterwards.
     */
    PlaybackLocation mLocation;
    private MenuItem mediaRouteMenuItem;
    /**
     * The session being controlled, or null. It is set when a session starts or resumes, and
     * cleared on end only when the ending session is this one.
     */
    private CastSession mCastSession;
    private CastContext mCastContext;
    private SessionManagerListener<CastSession> mSessionManagerListener;

    /* YouTube Api */
    private List<YoutubeCategory> youtubeCategories;
    /**
     * Null until the first video fetch completes; each fetch replaces the whole list, so any
     * stored index may no longer fit it.
     */
    private List<YoutubeVideo> youtubeVideos;
    /**
     * Tells getDataFromApi which request to start.
     */
    private FetchYouTubeData fetchNow;

    /* Progress Dialog */
    private ProgressDialog mProgress;

    /* Playback current Ids */
    private int currentChannelId;
    /**
     * Index of the selected video in youtubeVideos. startFirstVideo resets it to 0 and the wrap
     * helpers move it. A PLAYING status from the receiver also overwrites it, and it is sent as
     * the index field of every custom command.
     */
    private int currentProgramId;

    /**
     * Written only from receiver status messages; local player state is not tracked here.
     */
    private PlaybackState mPlaybackState;

    /* current shared preferences */
    private SharedPreferences sharedPref;
    /**
     * One instance serves every session: it is registered as the message callback on each started
     * or resumed session and is also used to send.
     */
    private final CustomCastChannel mCustomCastChannel = new CustomCastChannel();

    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Set when a category is fetched while casting, or a session starts before the videos have
     * arrived, consumed by startFirstVideo to send NEW_QUEUE, and cleared on disconnect so a
     * pending queue is not sent to a later session.
     */
    private boolean sendQueueList = false;

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }


    /**
     * setupCastListener must run before the existing-session check below, because that check calls
     * the listener directly to replay a resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // An activity-private preferences file that holds the cached category JSON and the last
        // chosen channel number.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        mPlaybackState = PlaybackState.IDLE;
        mLocation = PlaybackLocation.LOCAL;
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // A session left connected by an earlier instance of this activity is joined as resumed.
        if (mCastSession != null && mCastSession.isConnected()) {
            mSessionManagerListener.onSessionResumed(mCastSession, false);
        }
        // The task creates no dialog of its own and reuses this single one for every request.
        mProgress = new ProgressDialog(this);
    }

    //add chromecast button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_menu, menu);
        // Places the Cast route button into the inflated menu item, so the user can pick a device
        // and start a session.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        return true;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Also receives the result of the Play Services error dialog, which is only forwarded to
        // the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so session events that
        // happen while the activity is paused are not delivered.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        if (mCastSession == null) {
            mCastSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        }

        // The first resume starts the category fetch, which in turn leads to video playback. Later
        // resumes only continue the local player; in REMOTE mode nothing is restarted locally.
        if (youtubeCategories == null) {
            fetchYoutubeCategories();
        } else if (mLocation == PlaybackLocation.LOCAL) {
            onResumeVideo();
        }
    }

    @Override
    protected void onPause() {
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        super.onPause();
    }

    /**
     * Chromecast Callbacks
     */
    private void setupCastListener() {
        // Only started, resumed, ended and the two failure events act; the other callbacks are
        // empty.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                // An end event for some other session leaves the current reference in place, but
                // the activity still falls back to LOCAL.
                if (session == mCastSession) {
                    mCastSession = null;
                }
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onSessionResumed(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                // A failed resume matters only while REMOTE; in LOCAL mode nothing has to be
                // undone.
                if (mLocation == PlaybackLocation.REMOTE) {
                    onApplicationDisconnected();
                }
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                if (mLocation == PlaybackLocation.REMOTE) {
                    onApplicationDisconnected();
                }
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            // The switch to REMOTE pauses the local player before the queue is loaded.
            // playRemoteMedia either loads every video now or sets sendQueueList for when the
            // videos arrive.
            private void onApplicationConnected(CastSession session) {
                mCastSession = session;

                if (mCastSession == null)
                    return;
                addMessageCallback();
                updatePlaybackLocation(PlaybackLocation.REMOTE);
                // send the queue to the receiver, then handle UI
                playRemoteMedia(true);
                invalidateOptionsMenu();
            }

            // Unlike a fresh start, no queue is loaded here. The receiver's state reply carries
            // its current index, which replaces currentProgramId, so the phone follows the
            // receiver rather than resetting it.
            private void onSessionResumed(CastSession session) {
                mCastSession = session;

                if (mCastSession == null)
                    return;
                addMessageCallback();

                // ask the receiver for its state and handle UI
                mLocation = PlaybackLocation.REMOTE;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
                sendCustomCastCommand(CastCommand.GET_CURRENT_STATE);


                invalidateOptionsMenu();

            }


            // Returning to LOCAL plays the current video in the fragment. The options menu is
            // invalidated so that it is built again.
            private void onApplicationDisconnected() {
                sendQueueList = false;
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                supportInvalidateOptionsMenu();
            }

            // Registers mCustomCastChannel on this session's namespace so receiver messages reach
            // onMessageReceived. It runs on every start and resume because the callback is set on
            // the session object itself.
            private void addMessageCallback() {
                try {
                    mCastSession.setMessageReceivedCallbacks(
                            mCustomCastChannel.getNamespace(),
                            mCustomCastChannel);
                } catch (IOException e) {
                    // callbacks stay unregistered
                }
            }
        };
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Volume keys go to the Cast context first; only when it does not consume the event does
        // normal dispatch happen.
        return mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event)
                || super.dispatchKeyEvent(event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation drives full screen only in LOCAL mode. An undefined orientation is treated
        // as portrait.
        if (mLocation == PlaybackLocation.LOCAL) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    onSetMediaPlayerFullScreen(true);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                case Configuration.ORIENTATION_UNDEFINED:
                default:
                    onSetMediaPlayerFullScreen(false);
                    break;
            }
        }
    }

    private void fetchYoutubeCategories() {
        // Category fetch is the first stage; its success chains into startFirstCategory.
        fetchNow = FetchYouTubeData.Category;
        getDataFromApi();
    }

    private YoutubeCategory getCurrentCategory() {
        // Requires currentChannelId to lie within youtubeCategories, or List.get throws.
        return youtubeCategories.get(currentChannelId);
    }

    private YoutubeVideo getCurrentYoutubeVideo() {
        // Requires youtubeVideos to be fetched and currentProgramId to lie within it.
        return youtubeVideos.get(currentProgramId);
    }

    private void startFirstCategory() {
        // The index saved by onFetchYoutubeCategory, or 0 on first launch, selects the category
        // whose videos are fetched next.
        currentChannelId = sharedPref.getInt(getString(R.string.savedCurrentChannelNumber), 0); // read saved category
        setCategoryTitle(getCurrentCategory().Title); // send category

        fetchYoutubeVideoFromCategory();
    }

    private void fetchYoutubeVideoFromCategory() {
        // The old title is cleared and the local player paused while the new list loads, so
        // nothing from the previous category stays visible or playing.
        setProgramTitle(""); // send video title
        onPauseVideo();
        fetchNow = FetchYouTubeData.Video;
        getDataFromApi(); // fetch youtube data from category
    }

    /**
     * Runs after a video fetch. In REMOTE mode the new list is sent as NEW_QUEUE only when a
     * session start or a category change asked for it; otherwise only the title is refreshed. In
     * LOCAL mode playback starts from index 0, which is a random video because the list was
     * shuffled.
     */
    private void startFirstVideo() {
        if (mLocation == PlaybackLocation.REMOTE) {
            if (sendQueueList) {
                currentProgramId = 0;
                sendQueueList = false;
                sendCustomCastCommand(CastCommand.NEW_QUEUE);
            }
            setProgramTitle(getProgramTitle());
            return;
        }

        currentProgramId = 0;
        if (youtubeVideos == null || youtubeCategories == null)
            return;
        // An empty list means the category returned no videos, so the user is told instead of
        // playing.
        if (youtubeVideos.size() > 0) {
            startYoutubeVideo();
        } else {
            showToastNotification("Channel offline!");
            setCategoryTitle(youtubeCategories.get(currentChannelId).Title + " : Channel offline!");
        }
    }

    private void startYoutubeVideo() {
        // Shared by first play, next, previous and explicit play requests; the destination depends
        // only on mLocation.
        YoutubeVideo current = getCurrentYoutubeVideo(); // read video to play
        setProgramTitle(current.Title); // send video title
        if (mLocation == PlaybackLocation.LOCAL) {
            onPlayVideo(current);
        } else {
            sendCustomCastCommand(CastCommand.PLAY);

        }
    }


    /**
     * Commands of the custom cast channel
     */
    public enum CastCommand {
        /**
         * Each constant carries the integer sent as the command field of a custom message.
         */
        NONE(-1),
        STOP(0),
        PLAY(1),
        PAUSE(2),
        NEXT(3),
        PREVIOUS(4),
        GET_CURRENT_STATE(5),
        NEW_QUEUE(6);

        private int value;

        CastCommand(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear lookup from wire value to constant; a value that no constant has returns null,
         * and -1 returns NONE.
         */
        public static CastCommand fromInt(int value) {
            for (CastCommand commandType : CastCommand.values()) {
                if (commandType.getValue() == value) {
                    return commandType;
                }
            }
            return null;
        }

    }

    /**
     * Builds the JSON by concatenation. For PLAY with currentProgramId 3 the text is {"command" :
     * 1 , "index" : 3}. For NEW_QUEUE with ids a, b and c, the loop adds "a", and "b", with
     * trailing commas and the last id is appended without one, giving {"command" : 6 , "queue" :
     * ["a","b","c"]}. NEW_QUEUE needs a non-empty youtubeVideos, since size 0 makes the last get
     * use index -1.
     */
    private void sendCustomCastCommand(CastCommand command) {
        String message = "{\"command\" : " + command.getValue() + " , \"index\" : " + currentProgramId + "}";
        if (command == CastCommand.NEW_QUEUE) {
            String messageQueue = "{\"command\" : " + command.getValue() + " , \"queue\" : [";
            for (int i = 0; i < youtubeVideos.size() - 1; i++) {
                messageQueue += "\"" + youtubeVideos.get(i).Id + "\",";
            }
            message = messageQueue + "\"" + youtubeVideos.get(youtubeVideos.size() - 1).Id + "\"]}";

        }
        mCustomCastChannel.sendMessage(message);
    }

    private void incrementProgramNumber() {
        // Wraps to 0 after the last video: with 5 videos, index 4 becomes 0. With an empty list, 0
        // < -1 is false, so the index stays 0.
        if (currentProgramId < youtubeVideos.size() - 1) {
            currentProgramId++;
        } else {
            currentProgramId = 0;
        }
    }

    private void decrementProgramNumber() {
        // Wraps to the last video: with 5 videos, index 0 becomes 4. With an empty list it becomes
        // -1.
        if (currentProgramId > 0) {
            currentProgramId--;
        } else {
            currentProgramId = youtubeVideos.size() - 1;
        }
    }

    private void incrementChannelNumber() {
        // Same wrap rule as programs, applied to categories: with 8 categories, index 7 becomes 0.
        if (currentChannelId < youtubeCategories.size() - 1) {
            currentChannelId++;
        } else {
            currentChannelId = 0;
        }
    }

    private void decrementChannelNumber() {
        // With 8 categories, index 0 becomes 7.
        if (currentChannelId > 0) {
            currentChannelId--;
        } else {
            currentChannelId = youtubeCategories.size() - 1;
        }
    }

    /**
     * Switching to LOCAL restarts the current video locally, once youtubeVideos has been fetched;
     * it must then hold an entry at currentProgramId.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
        if (location == PlaybackLocation.LOCAL) {
            if (youtubeVideos != null)
                onPlayVideo(getCurrentYoutubeVideo());
        } else {
            // Pausing local playback on REMOTE keeps the fragment and the receiver from playing at
            // the same time.
            onPauseVideo();
        }
    }

    /**
     * Returns silently when there is no connected session or no media client, and leaves the
     * queue to startFirstVideo while the videos are not fetched yet. Otherwise every
     * video is loaded as a queue item with autoplay and a 30-second preload, starting at
     * currentProgramId from position 0 with repeat off.
     */
    private void playRemoteMedia(boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        if (!mCastSession.isConnected()) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        if (youtubeVideos == null) {
            // the videos are still being fetched: startFirstVideo sends them as NEW_QUEUE
            sendQueueList = true;
            return;
        }
        // One queue item per video, in list order, so a receiver item index equals the same
        // video's index in youtubeVideos. That is why currentProgramId can serve as the start
        // index here and be copied back from status messages.
        MediaQueueItem[] mediaQueueItems = new MediaQueueItem[youtubeVideos.size()];
        for (int i = 0; i < youtubeVideos.size(); i++) {
            mediaQueueItems[i] = new MediaQueueItem.Builder(youtubeVideos.get(i).getMediaInfo()).setAutoplay(true)
                    .setPreloadTime(30).build();
        }
        // The load result is only inspected for custom data, which is printed when present.
        remoteMediaClient.queueLoad(mediaQueueItems, currentProgramId, MediaStatus.REPEAT_MODE_REPEAT_OFF, null).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                JSONObject customData = result.getCustomData();
                if (customData != null) {
                    System.out.println(customData.toString());
                }
            }
        });
    }

    private boolean isNetworkAvailable() {
        // Uses the active network only; no active network, or one that is not connected, counts as
        // offline.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Starts the YouTube Data API request for the data in fetchNow,
     * or shows a toast when the device is offline.
     */
    private void getDataFromApi() {
        if (!isNetworkAvailable()) {
            showToastNotification("No internet connection!");
            return;
        }

        // The Video case reads the current category id, so youtubeCategories must already be
        // loaded and currentChannelId must be valid.
        switch (fetchNow) {
            case Category:
                // The region is fixed to US for both requests, and the message text appears in the
                // shared progress dialog.
                new MakeYouTubeDataApiRequestTask("Fetch Data ...", "US", FetchYouTubeData.Category).execute();
                break;
            case Video:
                new MakeYouTubeDataApiRequestTask("Fetch Data ...", "US", getCurrentCategory().Id, FetchYouTubeData.Video).execute();
                break;
            default:
                break;
        }

    }

    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Only errors the user can resolve get a dialog; for the others nothing is shown.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * A single-use AsyncTask: doInBackground runs the request chosen by fetchYouTubeData off the
     * UI thread and writes its result into the activity's list fields. onPostExecute then chains
     * to the next stage on the UI thread, and a failure goes to onCancelled instead.
     */
    private class MakeYouTubeDataApiRequestTask extends AsyncTask<Void, Void, String> {
        private YouTube mService = null;
        private Exception mLastError = null;
        private String progressDialogMessage;
        private String regionCode;
        private String categoryId;
        private FetchYouTubeData fetchYouTubeData;

        /**
         * Used for video fetches, which need a category id; the other constructor leaves
         * categoryId null.
         */
        MakeYouTubeDataApiRequestTask(String message, String regionCode, String catId, FetchYouTubeData fetch) {
            this(message, regionCode, fetch);
            categoryId = catId;
        }

        MakeYouTubeDataApiRequestTask(String message, String regionCode, FetchYouTubeData fetch) {
            NetHttpTransport transport = new NetHttpTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // Every request gets headers that name the calling Android app by package name and the
            // SHA-1 of its signing certificate, the identification that Android-restricted API
            // keys expect. The root URL can be overridden through the youtube.rootUrl system
            // property.
            mService = new YouTube.Builder(
                    transport, jsonFactory, request -> {
                String packageName = getPackageName();
                String sha1 = getSHA1(packageName);

                request.getHeaders().set("X-Android-Package", packageName);
                request.getHeaders().set("X-Android-Cert", sha1);
            }).setApplicationName("Youtube TV")
                    .setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                    .build();

            this.regionCode = regionCode;
            progressDialogMessage = message;
            fetchYouTubeData = fetch;

        }

        /**
         * Background task to call YouTube Data API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected String doInBackground(Void... params) {
            // Any exception is kept in mLastError and the task is cancelled, so onCancelled,
            // rather than onPostExecute, reports the error message.
            try {
                switch (fetchYouTubeData) {
                    case Video:
                        return getVideoFromCategoryFromApi();
                    case Category:
                        return getCategoriesFromApi();
                    default:
                        break;
                }
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
            }
            return null;
        }


        /**
         * An empty cached string triggers the network path. There, each assignable category costs
         * one extra video request, and only categories that return at least one video are kept, so
         * N assignable categories mean N + 1 requests. Once stored, the cached list is reused as
         * is on later launches.
         */
        private String getCategoriesFromApi()
                throws IOException {
            String savedCategoriesJson = sharedPref.getString(getString(R.string.savedCategories), "");
            if (savedCategoriesJson == null || savedCategoriesJson.isEmpty()) {
                YouTube.VideoCategories.List list = mService.videoCategories().list("snippet");
                list.setKey("YOUR_API_KEY");
                list.setRegionCode(regionCode);
                // The partial response is limited to ids plus the assignable flag and title, the
                // only snippet fields read below.
                list.setFields("items(id,snippet(assignable,title))");

                VideoCategoryListResponse categoriesResponse = list.execute();
                List<VideoCategory> categories = categoriesResponse.getItems();

                if (categories != null) {

                    youtubeCategories = new ArrayList<>();

                    // keep only assignable categories that have videos
                    for (VideoCategory category : categories) {
                        if (category.getSnippet().getAssignable()) {
                            YoutubeCategory ytc = new YoutubeCategory();
                            ytc.Id = category.getId();
                            ytc.Title = category.getSnippet().getTitle();
                            List<Video> videoList = getVideosFromYoutubeApi(ytc.Id);
                            // A null or empty video list drops the category, so every listed
                            // category had videos at fetch time.
                            if (videoList != null)
                                if (videoList.size() > 0) {
                                    youtubeCategories.add(ytc);
                                }
                        }
                    }
                    Gson gson = new Gson();
                    // The filtered list is cached as JSON under savedCategories, which is what the
                    // else branch reads back.
                    String newList = gson.toJson(youtubeCategories);
                    writeStringInToSharedPreferences(getString(R.string.savedCategories), newList);
                    return "done";
                } else {
                    return "error";
                }
            } else {
                youtubeCategories = new ArrayList<>();
                Type listType = new TypeToken<List<YoutubeCategory>>() {
                }.getType();
                Gson gson = new Gson();
                // Gson rebuilds the YoutubeCategory list from the cached JSON; an empty array
                // yields "error".
                youtubeCategories = gson.fromJson(savedCategoriesJson, listType);
                if (youtubeCategories.size() > 0)
                    return "done";
                else
                    return "error";

            }
        }

        /**
         * Returns up to 50 videos from the mostPopular chart for the given category and region,
         * with only id, title and the high thumbnail URL requested.
         */
        private List<Video> getVideosFromYoutubeApi(String videoCategoryId) throws IOException {
            YouTube.Videos.List videoRequest = mService.videos().list("id,snippet");
            videoRequest.setKey("YOUR_API_KEY");
            videoRequest.setChart("mostPopular");
            videoRequest.setMaxResults(50L);
            videoRequest.setRegionCode(regionCode);
            videoRequest.setVideoCategoryId(videoCategoryId);
            videoRequest.setFields("items(id,snippet(thumbnails/high/url,title))");
            return videoRequest.execute().getItems();
        }

        /**
         * Each API video becomes a YoutubeVideo with id, title and high thumbnail URL. A null item
         * list returns "error" and leaves the previous youtubeVideos in place.
         */
        private String getVideoFromCategoryFromApi() throws IOException {
            List<Video> videos = getVideosFromYoutubeApi(categoryId);

            if (videos != null) {
                youtubeVideos = new ArrayList<>();

                for (Video video : videos) {
                    YoutubeVideo yt = new YoutubeVideo();
                    yt.Id = video.getId();
                    yt.Title = video.getSnippet().getTitle();
                    yt.Thumbnail = video.getSnippet().getThumbnails().getHigh().getUrl();
                    youtubeVideos.add(yt);
                }
                // Shuffling gives a different order on each fetch, so index 0 is a random pick.
                Collections.shuffle(youtubeVideos);
                return "done";
            } else {
                return "error";
            }
        }


        /**
         * A search-based alternative: up to 25 embeddable, syndicated videos of categoryId under
         * moderate safe search, replacing youtubeVideos in result order without shuffling.
         */
        private String getSearchVideosFromCategoriesFromApi()
                throws IOException {
            YouTube.Search.List searchListVideosRequest = mService.search().list("id,snippet");
            searchListVideosRequest.setKey("YOUR_API_KEY");
            searchListVideosRequest.setVideoCategoryId(categoryId);
            searchListVideosRequest.setType("video");
            searchListVideosRequest.setSafeSearch("moderate");
            searchListVideosRequest.setRegionCode(regionCode);
            searchListVideosRequest.setVideoEmbeddable("true");
            searchListVideosRequest.setVideoSyndicated("true");
            searchListVideosRequest.setFields("items(id/videoId,snippet(publishedAt,thumbnails/high/url,title))");
            searchListVideosRequest.setMaxResults(25L);

            SearchListResponse searchResponse = searchListVideosRequest.execute();

            List<SearchResult> searchResultList = searchResponse.getItems();

            if (searchResultList != null) {

                youtubeVideos = new ArrayList<>();

                for (SearchResult searchResult : searchResultList) {
                    YoutubeVideo yt = new YoutubeVideo();
                    yt.Id = searchResult.getId().getVideoId();
                    yt.Title = searchResult.getSnippet().getTitle();
                    yt.Thumbnail = searchResult.getSnippet().getThumbnails().getHigh().getUrl();
                    youtubeVideos.add(yt);
                }
                return "done";
            } else {
                return "error";
            }
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the dialog is visible for the
            // whole request.
            mProgress.setMessage(progressDialogMessage);
            mProgress.show();
        }

        @Override
        protected void onPostExecute(String output) {
            mProgress.hide();
            if (output == "done") {
                // The Category stage leads to startFirstCategory, which starts a second task for
                // videos; that task's success reaches startFirstVideo.
                switch (fetchYouTubeData) {
                    case Video:
                        startFirstVideo();
                        break;
                    case Category:
                        startFirstCategory();
                        break;
                    default:
                        break;
                }
            } else {
                // Both "error" and a null result end up here, and the chain stops.
                showToastNotification("No results returned.");
            }
        }


        @Override
        protected void onCancelled() {
            // Reached when doInBackground cancelled itself after an exception; the exception
            // message is shown.
            mProgress.hide();
            if (mLastError != null) {
                showToastNotification("The following error occurred:\n"
                        + mLastError.getMessage());
            } else {
                showToastNotification("Request cancelled.");
            }
        }


    }

    private void showToastNotification(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The error dialog is created for the given status code; its request code is what
        // onActivityResult would receive.
        Dialog dialog = apiAvailability.getErrorDialog(
                MainActivity.this,
                connectionStatusCode,
                1002);
        dialog.show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        //do nothing :)
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        //do nothing :)
    }

    @Override
    public void onSetMediaPlayerFullScreen(Boolean isFull) {
        // The player fragment is looked up by view id each time; if it is absent, the call does
        // nothing. The same lookup pattern holds for the play, pause and resume callbacks below.
        YoutubeControllerFragment fragment = (YoutubeControllerFragment) getSupportFragmentManager().findFragmentById(R.id.youTubePlayerFragment);
        if (fragment != null)
            fragment.setMediaPlayerFullScreen(isFull);
    }


    @Override
    public void onPlayVideo(YoutubeVideo video) {
        YoutubeControllerFragment fragment = (YoutubeControllerFragment) getSupportFragmentManager().findFragmentById(R.id.youTubePlayerFragment);
        if (fragment != null)
            fragment.playVideo(video);
    }

    @Override
    public void onNextVideo() {
        // In REMOTE mode this sends PLAY with the new index instead of playing locally.
        incrementProgramNumber();
        startYoutubeVideo();
    }

    @Override
    public void onPreviousVideo() {
        decrementProgramNumber();
        startYoutubeVideo();
    }

    @Override
    public void onPauseVideo() {
        YoutubeControllerFragment fragment = (YoutubeControllerFragment) getSupportFragmentManager().findFragmentById(R.id.youTubePlayerFragment);
        if (fragment != null)
            fragment.pauseYoutubeVideo();
    }

    @Override
    public void onResumeVideo() {
        YoutubeControllerFragment fragment = (YoutubeControllerFragment) getSupportFragmentManager().findFragmentById(R.id.youTubePlayerFragment);
        if (fragment != null)
            fragment.resumeVideo();
    }

    /**
     * Carries a title to the UI thread so the fragment is always updated there, whichever thread
     * calls setProgramTitle.
     */
    private class UpdateProgramTitle implements Runnable {
        String title;

        public UpdateProgramTitle(String title) {
            this.title = title;
        }

        public void run() {
            onSetProgramTitle(title);
        }
    }

    /**
     * The category counterpart of UpdateProgramTitle.
     */
    private class UpdateCategoryTitle implements Runnable {
        String title;

        public UpdateCategoryTitle(String title) {
            this.title = title;
        }

        public void run() {
            onSetChannelTitle(title);
        }
    }

    @Override
    public void onSetProgramTitle(String newTitle) {
        // The remote controller fragment is looked up by view id; if it is absent, the title is
        // dropped.
        RemoteControllerFragment fragment = (RemoteControllerFragment) getSupportFragmentManager().findFragmentById(R.id.remoteControllerFragment);
        if (fragment != null)
            fragment.setProgramTitle(newTitle);
    }

    @Override
    public void onSetChannelTitle(String newTitle) {
        RemoteControllerFragment fragment = (RemoteControllerFragment) getSupportFragmentManager().findFragmentById(R.id.remoteControllerFragment);
        if (fragment != null)
            fragment.setChannelTitle(newTitle);
    }

    @Override
    public void onIncrementChannelNumber() {
        // Only the index and the displayed title change; no videos are fetched until
        // onFetchYoutubeCategory.
        incrementChannelNumber();
        setCategoryTitle(getCurrentCategoryTitle());
    }

    @Override
    public void onDecrementChannelNumber() {
        decrementChannelNumber();
        setCategoryTitle(getCurrentCategoryTitle());
    }

    private String getCurrentCategoryTitle() {
        return getCurrentCategory().Title;
    }

    @Override
    public void onIncrementProgramNumber() {
        // Only selects and shows the title; onFetchYoutubeVideo actually starts the selected
        // video.
        incrementProgramNumber();
        setProgramTitle(getProgramTitle());
    }

    @Override
    public void onDecrementProgramNumber() {
        decrementProgramNumber();
        setProgramTitle(getProgramTitle());
    }

    private String getProgramTitle() {
        return getCurrentYoutubeVideo().Title;
    }


    @Override
    public void onFetchYoutubeCategory() {
        // The chosen channel is saved so that startFirstCategory restores it on the next launch.
        // The flag is set after the task starts, but onPostExecute runs later on this same UI
        // thread, so startFirstVideo still sees it.
        writeIntInToSharedPreferences(getString(R.string.savedCurrentChannelNumber), currentChannelId);
        fetchYoutubeVideoFromCategory();
        if (mLocation == PlaybackLocation.REMOTE)
            sendQueueList = true;

    }

    private void setCategoryTitle(String title) {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new UpdateCategoryTitle(title));
    }

    private void setProgramTitle(String title) {
        runOnUiThread(new UpdateProgramTitle(title));
    }

    @Override
    public void onFetchYoutubeVideo() {
        startYoutubeVideo();
    }


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // All three items are accepted, so the selection is shown, with no further action; any
            // other id is rejected.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    return true;
                case R.id.navigation_dashboard:
                    return true;
                case R.id.navigation_notifications:
                    return true;
            }
            return false;
        }
    };

    private void writeIntInToSharedPreferences(String key, int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        // apply commits in memory at once and writes to disk asynchronously.
        editor.apply();
    }

    private void writeStringInToSharedPreferences(String key, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns the SHA-1 of the first signing certificate as base16 text. It returns null when the
     * package is not found, there are no signatures, or SHA-1 is unavailable.
     */
    private String getSHA1(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(signature.toByteArray());
                return BaseEncoding.base16().encode(messageDigest.digest());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Cast implementation
     * with Custom Channel
     */
    class CustomCastChannel implements Cast.MessageReceivedCallback {

        /**
         * The namespace used both to register the receive callback and to send, so the receiver
         * must use the same one.
         */
        public static final String CUSTOM_NAMESPACE = "urn:x-cast:garrorel.watch";

        /**
         * Messages without "status" are ignored. Otherwise status, currentItemIndex and videoId
         * must all be present, or the JSONException is logged and the state is left as it was. For
         * example, {"status":2,"currentItemIndex":4,"videoId":"x"} sets PAUSED. -1 keeps the
         * state, 0 and every unlisted value set IDLE, 1 sets PLAYING, and 3 sets BUFFERING.
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            System.out.println(TAG + message);

            try {
                JSONObject json = new JSONObject(message);
                if (!json.has("status"))
                    return;

                int status = json.getInt("status"); // status
                int index = json.getInt("currentItemIndex"); // index
                json.getString("videoId"); // video id must be present

                switch (status) {
                    case -1: // unstarted: state unchanged
                        break;
                    case 0:
                        mPlaybackState = PlaybackState.IDLE;
                        break;
                    case 1:
                        mPlaybackState = PlaybackState.PLAYING;
                        // The receiver's index becomes the local index, so next and previous
                        // continue from what the receiver is actually playing. An index that the
                        // current youtubeVideos list doesn't hold (not fetched yet, or replaced by
                        // a re-fetch) is ignored.
                        if (youtubeVideos != null && index >= 0 && index < youtubeVideos.size()) {
                            currentProgramId = index;
                            setProgramTitle(getProgramTitle()); // set the current youtube video title
                        }
                        break;
                    case 2:
                        mPlaybackState = PlaybackState.PAUSED;
                        break;
                    case 3:
                        mPlaybackState = PlaybackState.BUFFERING;
                        break;
                    case 5:
                        mPlaybackState = PlaybackState.IDLE;
                        break;
                    default:
                        mPlaybackState = PlaybackState.IDLE;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Send a text message to the receiver
         *
         * @param message JSON text to send
         */
        private void sendMessage(String message) {
            // Any exception while sending is logged and swallowed, including the one raised when
            // there is no session. A delivery that reports failure is logged through the result
            // callback.
            if (mCustomCastChannel != null) {
                try {
                    mCastSession.sendMessage(mCustomCastChannel.getNamespace(), message).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status result) {
                                    if (!result.isSuccess()) {
                                        Log.e(TAG, "Sending message failed");
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, "Exception while sending message", e);
                }
            }
        }

        /**
         * Returns the fixed namespace for both registration and sending.
         */
        public String getNamespace() {
            return CUSTOM_NAMESPACE;
        }


    }


}
