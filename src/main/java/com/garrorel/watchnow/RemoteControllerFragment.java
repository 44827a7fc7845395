/*
 * Shows the current channel and programme titles and turns each of six button taps into one call
 * on the hosting activity, which must implement OnFragmentInteractionListener. onAttach stores the
 * activity as the listener before onCreateView wires the buttons, so every tap reaches it. The
 * buttons only report taps: the listener keeps the channel and programme numbers, decides what to
 * load, and pushes the resulting titles back through setChannelTitle and setProgramTitle, which
 * need the views that onCreateView found.
 */
package com.garrorel.watchnow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The remote-controller panel: the channel and programme titles, and buttons to step through
 * channels and programmes, tune the shown channel and play the shown programme.
 */
public class RemoteControllerFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private TextView mChannelTitle;
    private TextView mProgramTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_controller, container, false);
        mChannelTitle = view.findViewById(R.id.channelTitle);
        mProgramTitle = view.findViewById(R.id.programTitle);
        // Each lambda reads mListener when tapped, not when wired, so it uses whatever onAttach
        // stored last.
        view.findViewById(R.id.channelUp).setOnClickListener(v -> mListener.onIncrementChannelNumber());
        view.findViewById(R.id.channelDown).setOnClickListener(v -> mListener.onDecrementChannelNumber());
        // Tune and play go to the two fetch calls; stepping up or down only changes numbers on the
        // listener's side.
        view.findViewById(R.id.tuneChannel).setOnClickListener(v -> mListener.onFetchYoutubeCategory());
        view.findViewById(R.id.programUp).setOnClickListener(v -> mListener.onIncrementProgramNumber());
        view.findViewById(R.id.programDown).setOnClickListener(v -> mListener.onDecrementProgramNumber());
        view.findViewById(R.id.playProgram).setOnClickListener(v -> mListener.onFetchYoutubeVideo());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements the listener, so
        // this fragment can live only in such an activity.
        mListener = (OnFragmentInteractionListener) context;
    }

    /**
     * Call only after onCreateView; before it mChannelTitle and mProgramTitle are null.
     */
    public void setChannelTitle(String title) {
        mChannelTitle.setText(title);
    }

    public void setProgramTitle(String title) {
        mProgramTitle.setText(title);
    }

    public interface OnFragmentInteractionListener {
        void onSetProgramTitle(String newTitle);

        void onSetChannelTitle(String newTitle);

        void onIncrementChannelNumber();

        void onDecrementChannelNumber();

        void onIncrementProgramNumber();

        void onDecrementProgramNumber();

        void onFetchYoutubeCategory();

        void onFetchYoutubeVideo();
    }
}
