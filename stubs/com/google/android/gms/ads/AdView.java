// Stand-in for Google Mobile Ads' AdView (banner view). It loads nothing: loadAd finds no
// ad, so the view stays an empty area. The unit id and size come from the layout's adUnitId/adSize
// attributes or from the setters.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("adUnitId".equals(attrs.getAttributeName(i))) {
                adUnitId = attrs.getAttributeValue(i);
            } else if ("adSize".equals(attrs.getAttributeName(i))) {
                adSize = AdSize.SMART_BANNER;
            }
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** There is no ad to load, so the view stays empty. */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "No ad for " + adUnitId + " (" + adSize + ")");
    }
}
