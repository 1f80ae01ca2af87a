// Stand-in for the StartApp ad SDK's banner, which no registry serves: an "Ad" placeholder on a coloured background.
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class Banner extends TextView {
    public Banner(Activity activity) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0xff, 0x98, 0x00));
        setPadding(0, 24, 0, 24);
    }
}
