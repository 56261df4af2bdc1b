/*
 * Shows the large in-app message as a dialog fragment whose data comes back from its arguments.
 * The controller creates it, sets arguments and listener, then calls attach, which shows it under
 * the tag the controller searches for. onCreateView builds a LargeInAppMessageView from the JSON
 * PushData and graphic path. onStart sizes it to 320x480 dp in portrait or 480x320 dp in
 * landscape.
 */
package app.inapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;

import app.collector.BitmapUtils;

/**
 * Hosts a LargeInAppMessageView in a dialog. Actions and dismissals are passed to the listener
 * from setListener, then dismissAllowingStateLoss() is called.
 */
public class InAppDialogFragment extends DialogFragment implements InAppMessageView.InAppActionListener, InAppMessage {

    private LargeInAppMessageView contentView;
    private PushData pushData;
    /**
     * Not saved with the fragment's state; after a restore the controller sets it again.
     */
    private InAppMessageView.InAppActionListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // hide the default dialog border and background
        Window window = requireDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The JSON is parsed only once per instance; later view creations reuse the parsed object.
        if (null == pushData) {
            String pushDataJson = requireArguments().getString("push_data");
            pushData = (PushData) com.ralnoro.mkt.mobile.sdk.SasCollectorBase.getCollector().getJsonHandler().fromJsonString(pushDataJson, PushData.class);
        }
        String graphicPath = requireArguments().getString("bmp_parcel");

        contentView = new LargeInAppMessageView(requireContext(), pushData, graphicPath);
        contentView.setInAppActionListener(this);
        return contentView;
    }

    // custom sizing
    @Override
    public void onStart() {
        super.onStart();
        if (contentView != null) {
            FrameLayout.LayoutParams newLP;
            if (requireContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                newLP = new FrameLayout.LayoutParams(BitmapUtils.dpToPx(requireContext(), 320), BitmapUtils.dpToPx(requireContext(), 480));
            else
                newLP = new FrameLayout.LayoutParams(BitmapUtils.dpToPx(requireContext(), 480), BitmapUtils.dpToPx(requireContext(), 320));
            contentView.setLayoutParams(newLP);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar must be removed before the dialog's content is set, which happens after
        // this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void setListener(InAppMessageView.InAppActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onDismiss() {
        if (null != actionListener)
            actionListener.onDismiss();
        // Dismissing with state loss avoids the exception a normal dismiss throws once the
        // activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        if (null != actionListener)
            actionListener.onDismiss();
        dismissAllowingStateLoss();
    }

    @Override
    public void attach(FragmentManager manager) {
        show(manager, "sas.mobile.message.tag");
    }

    @Override
    public void onAction(InAppMessageView sender, String actionEventId, String actionLink) {
        if (null != actionListener)
            actionListener.onAction(sender, actionEventId, actionLink);
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, from BACK or a touch outside the dialog, is reported as a dismissal;
        // super.onCancel keeps the default handling.
        if (null != actionListener)
            actionListener.onDismiss();
        super.onCancel(dialog);
    }
}
