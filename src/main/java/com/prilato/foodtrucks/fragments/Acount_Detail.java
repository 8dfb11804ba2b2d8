/*
 * Inflates a fixed account detail layout as a fragment; it loads no data and adds no behaviour of
 * its own.
 */
package com.prilato.foodtrucks.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilato.foodtrucks.R;

public class Acount_Detail extends Fragment {


    public Acount_Detail() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_acount__detail, container, false);
    }

}
