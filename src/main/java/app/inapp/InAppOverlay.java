/*
 * Full-screen overlay holding one in-app message view: a large view centred at 320x480 dp (480x320
 * in landscape) or a 360x76 dp small view at the bottom. The controller adds it to the activity
 * content and keeps its generated ID. BACK, a tap on the backdrop, or the message's own dismiss or
 * action removes the overlay from its parent and passes the event on to its listener, the
 * controller.
 */
package app.inapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;

import app.collector.BitmapUtils;

public class InAppOverlay extends BaseInAppLayout implements InAppMessageView.InAppActionListener {

    // tag marking the non-fragment wrapper view
    public static final Object wrapperTag = InAppOverlay.class.getName() + ".TAG_NON_FRAGMENT_WRAPPER";
    private String graphicPath;
    private PushData pushData;
    private InAppMessageView.InAppActionListener actionListener;

    public InAppOverlay(Activity activity, PushData pushData, String graphicPath) {

        super(activity);

        // BACK closes the message and is consumed; the listener only gets keys while the overlay
        // has focus, which the controller requests after adding it.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                    return true;
                }
                return false;
            }
        });

        // create unique id
        setId(View.generateViewId());

        // The tag marks this view as the non-fragment wrapper.
        setTag(wrapperTag);

        this.pushData = pushData;
        this.graphicPath = graphicPath;

        // An unknown template leaves no message view, so only the backdrop is shown and a tap or
        // BACK closes it.
        InAppMessageView messageView = null;
        if ("creative.mobileInAppMessage.large".equals(pushData.template)) {
            messageView = new LargeInAppMessageView(activity, pushData, graphicPath);
            RelativeLayout.LayoutParams newLP;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                newLP = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(activity, 320), BitmapUtils.dpToPx(activity, 480));
            else
                newLP = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(activity, 480), BitmapUtils.dpToPx(activity, 320));
            // The three centring rules together place the large view in the middle of the overlay.
            newLP.addRule(RelativeLayout.CENTER_VERTICAL);
            newLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            newLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            messageView.setLayoutParams(newLP);

        } else if ("creative.mobileInAppMessage.small".equals(pushData.template)) {
            messageView = new SmallInAppView(activity, pushData, graphicPath);
            RelativeLayout.LayoutParams newLP = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(activity, 360), BitmapUtils.dpToPx(activity, 76));
            // The small view sits along the bottom edge of the overlay.
            newLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            messageView.setLayoutParams(newLP);
        }

        // tapping outside the message closes it
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        if (null != messageView) {
            // consume events within the base view
            messageView.setInAppActionListener(this);
            addView(messageView);
        }
    }

    /**
     * Detaching is skipped when there is no ViewGroup parent, e.g. after an earlier close; the
     * listener is still notified on every call.
     */
    private void removeFromParent() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /**
     * Also called by the controller's removeInApp; the view is removed before the listener runs,
     * so the controller resets its state after the overlay is gone.
     */
    public void close() {
        removeFromParent();
        if (null != actionListener)
            actionListener.onDismiss();
    }

    @Override
    public void onDismiss() {
        // A dismissal from the message view is handled like close: detach first, then notify.
        removeFromParent();
        if (null != actionListener)
            actionListener.onDismiss();
    }

    @Override
    public void onAction(InAppMessageView sender, String actionEventId, String actionLink) {
        // An action also removes the overlay before the controller records the action event.
        removeFromParent();
        if (null != actionListener)
            actionListener.onAction(sender, actionEventId, actionLink); // bubble up
    }

    public void setInAppActionListener(InAppMessageView.InAppActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
