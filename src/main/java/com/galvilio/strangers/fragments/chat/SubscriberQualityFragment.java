/*
 * Shows a congestion indicator button inside a fragment whose root FrameLayout is inflated in
 * onCreateView, and fades that whole root in or out on request. setIndicatorVisible does nothing
 * until onCreateView has stored the root. The fade is posted to the host activity's UI thread, so
 * the method can be called from other threads.
 */
package com.galvilio.strangers.fragments.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galvilio.strangers.R;

import util.log.AppLog;

public class SubscriberQualityFragment extends Fragment {

    private FrameLayout rootLayout;

    public ImageButton congestionIndicator;
    private boolean indicatorShown = false;

    /**
     * Each level holds an int in value: High 2, Mid 1, Low 0.
     */
    public enum CongestionLevel {
        High(2), Mid(1), Low(0);

        private int value;
        CongestionLevel(int value) {
            this.value = value;
        }
    }
    public CongestionLevel congestionLevel = CongestionLevel.Low;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug("On attach");

        // A host without the listener is only logged; attaching still goes ahead.
        if (!(context instanceof PublisherControlFragment.PublisherControlListener))
            AppLog.error("Activity must implement fragment's callback");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootLayout = (FrameLayout) inflater.inflate(R.layout.chat_fragment_sub_quality,
                container,
                false);

        congestionIndicator = (ImageButton) rootLayout.findViewById(R.id.congestionIndicator);

        return rootLayout;
    }

    // Detach callback
    @Override
    public final void onDetach() {
        super.onDetach();
        AppLog.debug("On detach");
    }

    public final void setIndicatorVisible(final boolean isVisible,
                                          final boolean animate) {
        if (rootLayout != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Stops any fade still running, so the new one starts from its own start
                    // alpha.
                    rootLayout.clearAnimation();
                    indicatorShown = isVisible;
                    float newAlpha = isVisible ? 1 : 0;
                    // Example: isVisible true gives newAlpha 1, so the fade runs from 0 to 1;
                    // false runs from 1 to 0.
                    AlphaAnimation _a = new AlphaAnimation(1f - newAlpha, newAlpha);

                    // Without animate the fade lasts 1 ms, which is in effect an instant switch.
                    // setFillAfter keeps the end alpha after the fade finishes.
                    _a.setDuration(animate ? 500 : 1);
                    _a.setFillAfter(true);
                    rootLayout.startAnimation(_a);

                    // GONE also takes the root out of layout, not just out of sight.
                    rootLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
