/*
 * Builds a horizontal bar in code. It holds a 76 dp square image, a column with a one-line title
 * and a two-line body, and a 48 dp close button. Colors come from the push data's background and
 * title font, falling back to fixed grays. Clicks go to the listener inherited from
 * InAppMessageView; when no listener is set, they do nothing.
 */
package app.inapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;

import app.collector.BitmapUtils;
import app.collector.SasLog;

/**
 * Display for small mobile in-app messages: a bar with the image, title and body, and a close
 * button. A tap on the bar takes the first action; the close button dismisses it.
 */
public class SmallInAppView extends InAppMessageView {
    private static final String LOG_TAG = "SmallInAppView";

    public static final Object closeTag = SmallInAppView.class.getName() + ".TAG_CLOSE";

    public SmallInAppView(Context context, final PushData data, String graphicPath) {
        super(context, data, graphicPath);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int backgroundColor = Color.parseColor("#efefef");
        int textColor = Color.parseColor("#4e4e4e");
        // Both colors are parsed in one try. A bad background color therefore also leaves the text
        // color at its default, while a bad title color after a good background keeps the parsed
        // background.
        try {
            if (data.content.background != null)
                backgroundColor = Color.parseColor(data.content.background.color);
            if (data.content.titleFont != null)
                textColor = Color.parseColor(data.content.titleFont.color);
        } catch (Exception e) {
            SasLog.logWarning(LOG_TAG, "Unable to parse color specification: " + e.getMessage());
        }
        setBackgroundColor(backgroundColor);

        ImageView graphicView = new ImageView(context);
        graphicView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // When the bitmap is null, the image view stays empty but still takes its 76 dp slot.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, graphicPath, 76, 76);
        if (bitmap != null)
            graphicView.setImageBitmap(bitmap);
        addView(graphicView, new LayoutParams(BitmapUtils.dpToPx(context, 76), BitmapUtils.dpToPx(context, 76)));

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(VERTICAL);
        textContainer.setPadding(BitmapUtils.dpToPx(context, 8), 0, BitmapUtils.dpToPx(context, 8), 0);
        TextView titleView = new TextView(context);
        titleView.setMaxLines(1);
        titleView.setText(data.content.title != null ? data.content.title : "");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(textColor);
        textContainer.addView(titleView);
        TextView bodyView = new TextView(context);
        bodyView.setMaxLines(2);
        bodyView.setText(data.content.body != null ? data.content.body : "");
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bodyView.setTextColor(textColor);
        textContainer.addView(bodyView);
        // A width of 0 with weight 1 gives the text column all the width the image and button
        // leave.
        addView(textContainer, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button closeButton = new Button(context);
        // Because the tag is a public constant, the close button can be found with
        // findViewWithTag.
        closeButton.setTag(closeTag);
        closeButton.setText("\u2715");
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setTextColor(textColor);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDismiss();
            }
        });
        addView(closeButton, new LayoutParams(BitmapUtils.dpToPx(context, 48), BitmapUtils.dpToPx(context, 48)));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null)
                    return;
                // Only the first action is used. A null or empty actions array, or a null first
                // entry, turns a tap on the bar into a dismissal.
                if (data.actions != null && data.actions.length > 0 && data.actions[0] != null)
                    listener.onAction(SmallInAppView.this, data.actions[0].event, data.actions[0].link);
                else
                    listener.onDismiss();
            }
        });
    }
}
