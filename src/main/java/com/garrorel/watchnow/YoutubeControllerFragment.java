/*
 * Hosts the local player, a WebView that loads YouTube's embed page, with previous and next
 * buttons whose taps go to the activity as OnFragmentInteractionListener. The activity drives it:
 * playVideo loads a video's embed URL with autoplay, pauseYoutubeVideo and resumeVideo pause and
 * resume the WebView, and setMediaPlayerFullScreen hides or shows views that belong to the
 * activity. All of these use mPlayer, so onCreateView must have run first.
 */
package com.garrorel.watchnow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garrorel.watchnow.youtube.YoutubeVideo;

/**
 * The local player panel: YouTube's embedded player in a WebView, with previous and next buttons.
 */
public class YoutubeControllerFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private WebView mPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_controller, container, false);
        mPlayer = view.findViewById(R.id.player);
        // The embed page plays through JavaScript, so the player needs it turned on.
        mPlayer.getSettings().setJavaScriptEnabled(true);
        view.findViewById(R.id.previousVideo).setOnClickListener(v -> mListener.onPreviousVideo());
        view.findViewById(R.id.nextVideo).setOnClickListener(v -> mListener.onNextVideo());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException unless the activity implements this fragment's
        // listener.
        mListener = (OnFragmentInteractionListener) context;
    }

    public void playVideo(YoutubeVideo video) {
        mPlayer.loadUrl("https://www.youtube.com/embed/" + video.Id + "?autoplay=1");
    }

    public void pauseYoutubeVideo() {
        // WebView.onPause pauses the page, such as its playback, without unloading it, so
        // resumeVideo can carry on from the same page.
        mPlayer.onPause();
    }

    public void resumeVideo() {
        mPlayer.onResume();
    }

    /**
     * Full screen hides the action bar, the remote-controller panel and the navigation, so the
     * player fills the screen.
     */
    public void setMediaPlayerFullScreen(Boolean isFull) {
        // requireActivity throws if the fragment is not attached; the code expects the activity to
        // have a support action bar.
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (isFull) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        // GONE rather than INVISIBLE, so the hidden views give their space to the player.
        int visibility = isFull ? View.GONE : View.VISIBLE;
        activity.findViewById(R.id.remoteControllerFragment).setVisibility(visibility);
        activity.findViewById(R.id.navigation).setVisibility(visibility);
    }

    public interface OnFragmentInteractionListener {
        void onSetMediaPlayerFullScreen(Boolean isFull);

        void onPlayVideo(YoutubeVideo video);

        void onNextVideo();

        void onPreviousVideo();

        void onPauseVideo();

        void onResumeVideo();
    }
}
