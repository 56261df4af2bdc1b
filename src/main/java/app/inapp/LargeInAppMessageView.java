/*
 * Builds the whole large in-app message layout in the constructor from PushData: a graphic,
 * optionally framed, beside or above a column holding the title, the body and up to three action
 * buttons. Colors, fonts, borders and button shapes come from data.content and from each action,
 * with fixed defaults when a field is absent or a guarded color fails to parse. Portrait stacks
 * the graphic over the text, and landscape sets them side by side with narrower widths. Each child
 * gets a static tag for lookup. A button click passes its action's event and link to the listener
 * inherited from InAppMessageView.
 */
package app.inapp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.domain.PushData.Action;

import app.collector.BitmapUtils;
import app.collector.SasLog;

import java.util.ArrayList;

/**
 * Display for large mobile in-app messages.
 */
public class LargeInAppMessageView extends InAppMessageView
{
    private static final String LOG_TAG = "LargeInAppMessageView";

    /**
     * Caps the number of action buttons and sets the size of buttonTags; actions at or past this
     * index are not rendered.
     */
    private static final int MAX_BUTTONS = 3;

    /**
     * Tags are Strings built from the class name, so View.findViewWithTag, which compares tags
     * with equals, can find these children from outside the class.
     */
    public static final Object rootTag = LargeInAppMessageView.class.getName() + ".TAG_ROOT_LAYOUT";
    public static final Object titleTag = LargeInAppMessageView.class.getName() + ".TAG_TITLE";
    public static final Object bodyTag = LargeInAppMessageView.class.getName() + ".TAG_BODY";
    public static final Object graphicTag = LargeInAppMessageView.class.getName() + ".TAG_GRAPHIC";
    public static final Object[] buttonTags = new Object[MAX_BUTTONS];

    /**
     * Fills buttonTags once at class load, numbering from 1: index 0 gets the TAG_BUTTON_1 suffix
     * and index 2 gets TAG_BUTTON_3.
     */
    static
    {
        for (int i = 0; i < MAX_BUTTONS; i++)
        {
            buttonTags[i] = LargeInAppMessageView.class.getName() + ".TAG_BUTTON_" + (i + 1);
        }
    }

    /**
     * Only the constructor sets these fields; graphicContainer stays null unless the graphic has a
     * border.
     */
    private ImageView graphicView;
    private LinearLayout graphicContainer;
    private TextView titleView;
    private TextView bodyView;
    private LinearLayout textContainer;
    private LinearLayout buttonContainer;

    public LargeInAppMessageView(Context context, PushData data, String graphicPath)
    {
        super(context, data, graphicPath);

        try
        {
            // Defaults used when the push data has no font or background entry, or when parsing
            // stops partway.
            int messageTextColor = Color.parseColor("#4e4e4e");
            int messageBodyColor = Color.parseColor("#4e4e4e");
            int backgroundColor = Color.parseColor("#efefef");
            boolean showBorder = false;
            int borderColor = 0;

            // The assignments run in order, so a failure keeps earlier results: if
            // background.color parses but borderColor does not, backgroundColor and showBorder are
            // already updated while borderColor stays 0.
            try
            {
                if (data.content.titleFont != null)
                    messageTextColor = Color.parseColor(data.content.titleFont.color);
                if (data.content.bodyFont != null)
                    messageBodyColor = Color.parseColor(data.content.bodyFont.color);
                if (data.content.background != null)
                {
                    backgroundColor = Color.parseColor(data.content.background.color);
                    showBorder = data.content.background.border;
                    borderColor = Color.parseColor(data.content.background.borderColor);
                }
            }
            catch (Exception e)
            {
                // If we were given a bogus color specification ignore it
                SasLog.logWarning(LOG_TAG, "Unable to parse color specification: " + e.getMessage());
            }

            // Plain rectangle background, used only when no border is shown.
            ShapeDrawable d = new ShapeDrawable();
            d.setShape(new RectShape());
            d.getPaint().setColor(backgroundColor);

            if (showBorder)
            {
                // Border path: a GradientDrawable draws the fill and a 6 pixel stroke, and the 8
                // pixel padding keeps children off the stroke. Both values are raw pixels, not dp.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(backgroundColor);
                drawable.setStroke(6, borderColor);
                setPadding(8, 8, 8, 8);
                setBackground(drawable);
            }
            else
            {
                setBackground(d);
            }

            // Large format shows a bitmap image in a fixed size container.  The image will be scaled to fit
            // (FIT_CENTER)
            graphicView = new ImageView(getContext());
            graphicView.setTag(graphicTag);
            graphicContainer = null;
            graphicView.setPadding(0, 0, 0, 0);
            graphicView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // If we are including a border around the image we need to crop the image to account for the padding.  If
            // not cropped, the image will grow on top of the border.
            if (data.content.graphicBorder != null && data.content.graphicBorder.border)
            {
                graphicView.setCropToPadding(true);
                GradientDrawable drawable = new GradientDrawable();
                int graphicBorderColor = Color.BLACK;

                try
                {
                    graphicBorderColor = Color.parseColor(data.content.graphicBorder.borderColor);
                }
                catch (Exception e)
                {
                    // If we were given a bogus color specification just use black
                    SasLog.logWarning(LOG_TAG, "Error parsing push data: " + e.getMessage());
                }
                drawable.setStroke(6, graphicBorderColor);

                // The framed graphic sits in its own container; the layout step below adds this
                // container instead of graphicView when it is non-null.
                graphicContainer = new LinearLayout(getContext());
                graphicContainer.setPadding(8, 8, 8, 8);
                graphicContainer.addView(graphicView);
                graphicContainer.setBackground(drawable);
            }

            // A null bitmap leaves the image view empty, but the view is still added and sized
            // below.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(context, graphicPath, 320, 227);

            if (bitmap != null)
                graphicView.setImageBitmap(bitmap);

            // The title is limited to two lines, defaults to 16sp, and shows an empty string when
            // data has no title.
            titleView = new TextView(getContext());
            titleView.setTag(titleTag);
            titleView.setMaxLines(2);
            titleView.setText(data.content.title != null ? data.content.title : "");
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // A font entry overrides the size; any style other than normal, bold or italic keeps
            // the current typeface.
            if (data.content.titleFont != null)
            {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, data.content.titleFont.size);
                if ("normal".equals(data.content.titleFont.style))
                    titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
                else if ("bold".equals(data.content.titleFont.style))
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                else if ("italic".equals(data.content.titleFont.style))
                    titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
            }

            titleView.setLetterSpacing(0.1f);
            titleView.setTextColor(messageTextColor);
            titleView.setPadding(27, 12, 27, 12);
            LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(headerLayout);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            bodyView = new TextView(getContext());
            bodyView.setTag(bodyTag);
            // Body lines shrink as the action count grows but never drop below two: no actions
            // gives 5, two actions give 3, and four or more give 2.
            int maxBodyLines = data.actions == null
                    ? 5
                    : Math.max(2, 5 - data.actions.length);
            bodyView.setMaxLines(maxBodyLines);
            bodyView.setText(data.content.body != null ? data.content.body : "");
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            if (data.content.bodyFont != null)
            {
                bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, data.content.bodyFont.size);
                if ("normal".equals(data.content.bodyFont.style))
                    bodyView.setTypeface(bodyView.getTypeface(), Typeface.NORMAL);
                else if ("bold".equals(data.content.bodyFont.style))
                    bodyView.setTypeface(bodyView.getTypeface(), Typeface.BOLD);
                else if ("italic".equals(data.content.bodyFont.style))
                    bodyView.setTypeface(bodyView.getTypeface(), Typeface.ITALIC);
            }

            bodyView.setTextColor(messageBodyColor);
            bodyView.setGravity(Gravity.CENTER_HORIZONTAL);
            bodyView.setPadding(27, 12, 27, 12);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyView.setLayoutParams(textParams);

            // The text column holds the title, the body and later the button column, painted with
            // the same background color as the root.
            textContainer = new LinearLayout(getContext());
            textContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setBackgroundColor(backgroundColor);
            textContainer.addView(titleView);
            textContainer.addView(bodyView);

            buttonContainer = new LinearLayout(getContext());
            buttonContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams buttonContainerParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            buttonContainer.setLayoutParams(buttonContainerParams);
            buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            // Counts the buttons created and also indexes buttonTags, so the loop must stop at
            // MAX_BUTTONS.
            int iButton = 0;

            for (Action action : data.actions != null ? data.actions : new Action[0])
            {
                // Actions past MAX_BUTTONS have no tag and are not shown.
                if (iButton == MAX_BUTTONS)
                    break;
                // The button is tagged before the null check, so a null action still uses up a tag
                // slot and a button position even though no button is added.
                Button b = new Button(getContext());
                b.setTag(buttonTags[iButton++]);

                LinearLayout.MarginLayoutParams lp;
                // constrainWidths stretches buttons to the column width; otherwise each button
                // wraps its label. The height is 38dp either way.
                if (data.constrainWidths)
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(context, 38));
                else
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, BitmapUtils.dpToPx(context, 38));
                lp.setMargins(0, 12, 0, 12);

                b.setLayoutParams(lp);
                b.setPadding(BitmapUtils.dpToPx(context, 5), 0, BitmapUtils.dpToPx(context, 5), 0);

                if (action != null)
                {
                    // Labels are cut to 18 characters, so a 25 character label keeps only its
                    // first 18.
                    String label = (action.label != null) ? action.label : "";
                    if (label.length() > 18)
                        label = label.substring(0, 18);

                    b.setText(label);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // Resets to the default typeface so the style set below applies to a known
                    // base rather than to the theme's button font.
                    b.setTypeface(Typeface.DEFAULT);

                    if (action.font != null)
                    {
                        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, action.font.size);
                        if ("normal".equals(action.font.style))
                            b.setTypeface(b.getTypeface(), Typeface.NORMAL);
                        else if ("bold".equals(action.font.style))
                            b.setTypeface(b.getTypeface(), Typeface.BOLD);
                        else if ("italic".equals(action.font.style))
                            b.setTypeface(b.getTypeface(), Typeface.ITALIC);
                    }

                    // Without action.background the button takes the message background and border
                    // stays true, so it gets a black stroke by default.
                    int actBackgroundColor = backgroundColor;
                    boolean border = true;

                    if (action.background != null)
                    {
                        border = action.background.border;
                        if (action.background.color != null)
                        {
                            // Unlike the guarded parsing above, a bad color here or at the later
                            // parseColor calls throws to the outer catch, which logs it and
                            // returns with the view only partly built.
                            actBackgroundColor = Color.parseColor(action.background.color);
                        }
                    }

                    final int MIN_BUTTON_WIDTH = 90;
                    b.setMinWidth(MIN_BUTTON_WIDTH);
                    // Buttons default to the title color, and action.font.color overrides it
                    // below.
                    b.setTextColor(messageTextColor);

                    if (action.font != null)
                    {
                        if (action.font.color != null)
                        {
                            b.setTextColor(Color.parseColor(action.font.color));
                        }
                    }

                    // This flat color remains the background only when neither a stroke drawable
                    // nor a fill drawable is built below.
                    b.setBackgroundColor(actBackgroundColor);
                    b.setGravity(Gravity.CENTER);

                    // Removes the default pressed elevation animation; setAllCaps(false) then
                    // keeps the label's own casing.
                    b.setStateListAnimator(null);

                    b.setAllCaps(false);

                    // Display selected button background with rounded corners and a border or a
                    // solid color background.  If no rounded corners then these drawables are
                    // rectangles.
                    float r = action.cornerRadius > 0
                            ? BitmapUtils.dpToPx(context, action.cornerRadius)
                            : 0;

                    // All eight radii equal r, so all four corners round alike; when cornerRadius
                    // is 0 or less, r is 0 and the plain RectShape is kept.
                    float[] outerR = new float[]{r, r, r, r, r, r, r, r};

                    ShapeDrawable strokeDrawable = null;
                    // The stroke layer paints only an outline 4 pixels wide, black unless the
                    // action gives borderColor.
                    if (border)
                    {
                        strokeDrawable = new ShapeDrawable();
                        strokeDrawable.setShape(new RectShape());

                        if (action.cornerRadius > 0)
                        {
                            strokeDrawable.setShape(new RoundRectShape(outerR, null, null));
                        }

                        strokeDrawable.getPaint().setColor(Color.BLACK);

                        if (action.background != null && action.background.borderColor != null)
                        {
                            strokeDrawable.getPaint().setColor(Color.parseColor(action.background.borderColor));
                        }

                        strokeDrawable.getPaint().setStrokeWidth(4f);
                        strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                    }

                    ShapeDrawable fillDrawable = null;

                    // A fill layer exists only when the action names its own background color.
                    if ((action.background != null && action.background.color != null))
                    {
                        fillDrawable = new ShapeDrawable();
                        fillDrawable.setShape(new RectShape());

                        if (action.cornerRadius > 0)
                            fillDrawable.setShape(new RoundRectShape(outerR, null, null));

                        fillDrawable.getPaint().setColor(Color.parseColor(action.background.color));
                    }

                    LayerDrawable ld = null;

                    if (strokeDrawable != null || fillDrawable != null)
                    {
                        ArrayList<Drawable> drawables = new ArrayList();
                        // iFill is the index the fill layer lands on: 1 when a stroke layer comes
                        // before it, otherwise 0.
                        int iFill = 0;
                        if (strokeDrawable != null)
                        {
                            drawables.add(strokeDrawable);
                            iFill++;
                        }
                        drawables.add(fillDrawable);

                        ld = new LayerDrawable(drawables.toArray(
                                new Drawable[drawables.size()]));
                        // A 3 pixel inset for the fill and a 2 pixel inset for the stroke place
                        // the fill just inside the outline.
                        if (fillDrawable != null)
                        {
                            ld.setLayerInset(iFill, 3, 3, 3, 3);
                        }
                        if (strokeDrawable != null)
                        {
                            ld.setLayerInset(0, 2, 2, 2, 2);
                        }
                        b.setBackground(ld);
                    }

                    // Each button gets its own listener bound to its own action.
                    b.setOnClickListener(new ActionClickListener(action));

                    buttonContainer.addView(b);

                }
            }

            // The buttons go inside the text column, so they follow that column's width.
            textContainer.addView(buttonContainer);

            // Use the configuration to determine if we are in portrait or landscape and adjust the view widths appropriately
            int orientation = context.getResources().getConfiguration().orientation;
            LinearLayout.LayoutParams tcParms;

            // Portrait gives the text column a width of 320dp and fills the height with weight 1;
            // any other orientation uses 245dp and wraps the height.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                tcParms = new LinearLayout.LayoutParams(BitmapUtils.dpToPx(context, 320), ViewGroup.LayoutParams.MATCH_PARENT);
                tcParms.weight = 1;
            }
            else // Configuration.ORIENTATION_LANDSCAPE
            {
                tcParms = new LinearLayout.LayoutParams(BitmapUtils.dpToPx(context, 245), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            textContainer.setLayoutParams(tcParms);

            setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? HORIZONTAL : VERTICAL);

            // The graphic is added first, so it sits above the text in portrait and to its left in
            // landscape.
            if (graphicContainer == null)
                addView(graphicView);
            else
                addView(graphicContainer);

            addView(textContainer);
            setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams gParms;

            // The graphic box is 227dp tall, and its width matches the text column in portrait
            // (320dp) but is 235dp otherwise. FIT_CENTER scales the bitmap into this box.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                gParms = new LinearLayout.LayoutParams(BitmapUtils.dpToPx(context, 320), BitmapUtils.dpToPx(context, 227));
            else
                gParms = new LinearLayout.LayoutParams(BitmapUtils.dpToPx(context, 235), BitmapUtils.dpToPx(context, 227));

            gParms.gravity = Gravity.CENTER;

            if (graphicView != null)
                graphicView.setLayoutParams(gParms);

            // Set last, so if any step above throws, the root carries no tag.
            setTag(rootTag);
        }
        catch (Exception e)
        {
            // Falls back from the localized message to getMessage and then to a fixed text, so the
            // log line has some message; the exception is not rethrown.
            String message = e.getLocalizedMessage();
            if (message == null)
                message = e.getMessage();

            if (message == null)
            {
                message = "An unknown exception occurred when parsing push data for large in-app message.";
            }
            SasLog.logError(LOG_TAG, message);
        }
    }

    /**
     * Forwards a button click to the shared listener with the action's event and link.
     */
    private class ActionClickListener implements OnClickListener
    {
        private Action action;

        public ActionClickListener(Action action)
        {
            this.action = action;
        }

        @Override
        public void onClick(View v)
        {
            SasLog.logDebug(LOG_TAG, "IAM Action: %s %s %s", action.label, action.link, action.event);

            // The listener may be unset, in which case a click is only logged.
            if (listener != null)
            {
                listener.onAction(LargeInAppMessageView.this, action.event, action.link);
            }
        }
    }
}
