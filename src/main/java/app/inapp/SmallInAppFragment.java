/*
 * Wraps a SmallInAppView in a fragment. onCreateView rebuilds the message from the JSON push data
 * and the image path stored in the arguments. attach adds the fragment over the activity's content
 * view. The fragment listens to its own view, forwards each action or dismissal to the listener
 * from setListener, then removes itself, and dismiss closes it the same way a close tap does.
 */
package app.inapp;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;

import app.collector.BitmapUtils;

/**
 * Shows a SmallInAppView as a 360x76 dp bar at the bottom of the activity's content, leaving the
 * rest of the screen usable. Actions and dismissals go to the listener, then the fragment is
 * removed.
 */
public class SmallInAppFragment extends Fragment implements InAppMessageView.InAppActionListener, InAppMessage {

    private InAppMessageView.InAppActionListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are the ones InAppController.renderInApp writes.
        PushData pushData = (PushData) SasCollectorBase.getCollector().getJsonHandler().fromJsonString(requireArguments().getString("push_data"), PushData.class);
        SmallInAppView messageView = new SmallInAppView(requireContext(), pushData, requireArguments().getString("bmp_parcel"));
        messageView.setInAppActionListener(this);
        FrameLayout frame = new FrameLayout(requireContext());
        // Layout sizes are in pixels, so dpToPx converts the fixed dp size for the device's
        // density. The wrapping FrameLayout is what lets the bar sit at the bottom.
        frame.addView(messageView, new FrameLayout.LayoutParams(BitmapUtils.dpToPx(requireContext(), 360),
                BitmapUtils.dpToPx(requireContext(), 76), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return frame;
    }

    @Override
    public void attach(FragmentManager manager) {
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state; if that state is later restored, the fragment can be lost.
        manager.beginTransaction().add(android.R.id.content, this, "sas.mobile.message.tag").commitAllowingStateLoss();
    }

    @Override
    public void setListener(InAppMessageView.InAppActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void dismiss() {
        onDismiss();
    }

    @Override
    public void onDismiss() {
        if (null != actionListener)
            actionListener.onDismiss();
        remove();
    }

    @Override
    public void onAction(InAppMessageView sender, String actionEventId, String actionLink) {
        if (null != actionListener)
            actionListener.onAction(sender, actionEventId, actionLink);
        remove();
    }

    private void remove() {
        // The isAdded check keeps a second dismissal or action after removal from touching a
        // fragment manager the fragment no longer belongs to.
        if (isAdded())
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
