// Stand-in for the AppBrain ad SDK's banner, which no registry serves: hidden until requestAd() shows an "Ad" placeholder.
package com.appbrain;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AppBrainBanner extends TextView {
    public AppBrainBanner(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void requestAd() {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x60, 0x7d, 0x8b));
        setPadding(0, 24, 0, 24);
        setVisibility(VISIBLE);
    }
}
