/*
 * Shows the bookmarker_fragment layout and nothing else; it is inflated against the container
 * without being attached to it.
 */
package com.tormevex.rtool.localbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormevex.rtool.R;

public class BookMarkerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookmarker_fragment, container, false);
    }
}
