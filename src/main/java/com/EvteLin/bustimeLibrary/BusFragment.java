package com.EvteLin.bustimeLibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the selected bus's name and distance, taken from the host activity, with Track and
 * Refresh buttons that call back to it.
 */
public class BusFragment extends Fragment implements View.OnClickListener {

    private OnTrackSelectedListener mTrackCallback;
    private OnRefreshListener mRefreshCallback;
    private DataPullingInterface mHostInterface;

    public interface OnTrackSelectedListener {
        public void onTrackSelected();
    }

    public interface OnRefreshListener {
        public void onRefreshSelected();
    }

    public interface DataPullingInterface {
        String getData();

        String getArrivalTime();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTrackCallback = (OnTrackSelectedListener) activity;
        mRefreshCallback = (OnRefreshListener) activity;
        mHostInterface = (DataPullingInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bus, container, false);
        ((TextView) rootView.findViewById(R.id.busName)).setText(mHostInterface.getData());
        ((TextView) rootView.findViewById(R.id.arrival)).setText(mHostInterface.getArrivalTime());
        rootView.findViewById(R.id.track).setOnClickListener(this);
        rootView.findViewById(R.id.refresh).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.track) {
            mTrackCallback.onTrackSelected();
        } else {
            mRefreshCallback.onRefreshSelected();
        }
    }
}
