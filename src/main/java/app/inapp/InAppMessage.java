package app.inapp;

import android.os.Bundle;

import androidx.fragment.app.v_2;

/**
 * Shown through a v_2. Actions reach the listener given to setListener.
 */
public interface InAppMessage
{
    void attach(v_2 fragmentManager);
    void restoreState(Bundle savedInstanceState);
    void setListener(InAppMessageView.InAppActionListener listener);
    void dismiss();
}
