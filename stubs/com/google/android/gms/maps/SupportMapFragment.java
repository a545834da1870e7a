// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps): an androidx Fragment showing
// the stand-in map view; getMapAsync hands its GoogleMap to the callback on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private MapSurface surface;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new MapSurface(inflater.getContext());
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) deliver(callback);
        waiting.clear();
    }

    /**
     * Unlike the library, whose getMapAsync throws when called off the main thread, this one makes
     * no thread check.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (surface == null) waiting.add(callback);
        else deliver(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap map = surface.map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
