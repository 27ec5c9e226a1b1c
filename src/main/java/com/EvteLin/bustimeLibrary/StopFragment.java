/*
 * Shows the stop name and arrival text supplied by the hosting activity, and reports a screen view
 * to the analytics tracker. onAttach pulls both strings from the host through
 * StopFragmentInterface. onCreateView, which the fragment lifecycle runs afterwards, writes them
 * into the layout and the tracker's screen name.
 */
package com.EvteLin.bustimeLibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class StopFragment extends Fragment {

    private StopFragmentInterface mHostInterface;
    private String stopNameTitle;
    private String directionTitle;
    OnTrackSelectedListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stop, container, false);
        final TextView stopName = (TextView) rootView.findViewById(R.id.stopName);
        final TextView direction = (TextView) rootView.findViewById(R.id.direction);

        // Raising the save button puts it above overlapping sibling views in its parent.
        com.getbase.floatingactionbutton.FloatingActionButton saveButton = (com.getbase.floatingactionbutton.FloatingActionButton) rootView.findViewById(R.id.save);
        saveButton.bringToFront();
        // Get tracker.
        Tracker tracker = ((AnalyticsApp) getActivity().getApplication()).getDefaultTracker();

        // Set screen name.
        tracker.setScreenName("Stop: "+stopNameTitle);

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        stopName.setText(stopNameTitle);
        direction.setText(directionTitle);


        return rootView;


    }


    public interface  StopFragmentInterface {
        String getStop();
        String getArrivalTime();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement StopFragmentInterface; otherwise attaching throws a new
        // ClassCastException naming the activity.
        try {
            mHostInterface = (StopFragmentInterface)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement DataPullingInterface");
            }

        stopNameTitle = mHostInterface.getStop();
        directionTitle=mHostInterface.getArrivalTime();

    }

    /**
     * Valid only after onCreateView, since getView returns null before the view exists, and the
     * inflated layout must contain a busName view.
     */
    public void setBusName (String busName){

        TextView name = (TextView) getView().findViewById(R.id.busName);
        name.setText(busName);

    }

    // Container Activity must implement this interface
    public interface OnTrackSelectedListener {
        public void onTrackSelected();
    }

    public void onTrackButtonClick(View view) {
        mCallback.onTrackSelected();
    }

}
