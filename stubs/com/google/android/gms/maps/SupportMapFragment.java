// Stand-in for Google Maps' SupportMapFragment, usable from a layout <fragment> tag or code. Its
// view is a plain grey area (no map tiles). Field a is the lifecycle holder the app's inlined
// getMapAsync uses: a.a is the map once the view exists, a.d_4 the callbacks waiting for it.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends android.support.v4.app.Fragment {
    public final b_2 a = new b_2();

    public static final class b_2 {
        public GoogleMap a;
        public final List<OnMapReadyCallback> d_4 = new ArrayList<>();
    }

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        a.a = new GoogleMap();
        for (OnMapReadyCallback callback : a.d_4) {
            a.a.a(callback);
        }
        a.d_4.clear();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        a.a = null;
        super.onDestroyView();
    }
}
