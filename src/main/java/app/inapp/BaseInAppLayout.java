/*
 * Base layout for in-app messages that is clickable and focusable, so it takes touches and key
 * events, over a translucent black backdrop.
 */
package app.inapp;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class BaseInAppLayout extends RelativeLayout {

    private final String className = BaseInAppLayout.class.getSimpleName();

    public BaseInAppLayout(final Context c) {

        super(c);

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.argb(50, 0, 0, 0));
    }
}
