/*
 * Inflates the fr_roses_daily_counting layout and adds no behaviour of its own.
 */
package com.dalvevio.keepingquran.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevio.keepingquran.R;

public class RosesCountingFragment extends Fragment {

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public RosesCountingFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fr_roses_daily_counting, container, false);
    }



}
