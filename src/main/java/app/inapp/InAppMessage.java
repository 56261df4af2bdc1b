package app.inapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * Shown through a FragmentManager. Actions reach the listener given to setListener.
 */
public interface InAppMessage
{
    void attach(FragmentManager fragmentManager);
    void setArguments(Bundle args);
    void setListener(InAppMessageView.InAppActionListener listener);
    void dismiss();
}
