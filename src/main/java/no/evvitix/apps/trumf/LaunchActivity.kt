/*
 * Entry activity that forwards each launch to MainActivity and then closes itself. On start it
 * reads the launch extras, hands any "navigateTo" value to the shared Logger's handleNavigateTo,
 * and reads the show-QR flag. It then starts MainActivity with the launch intent's data URI and
 * that flag.
 */
package no.evvitix.apps.trumf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import constants.SavedDataKey
import util.Logger

class LaunchActivity : Activity() {

    /**
     * The launch intent's data URI is copied only when present, so a deep link reaches
     * MainActivity unchanged. finish() right after starting MainActivity takes this activity off
     * the back stack.
     */
    private fun startMainActivity(showQrPage: Boolean) {
        val intentLink = intent.data
        val i = Intent(this, MainActivity::class.java)
        i.apply {
            if (intentLink != null) {
                data = intentLink
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            putExtra(SavedDataKey.ShowQrOnStart.key, showQrPage)
        }
        startActivityForResult(i, 100)
        finish()
    }

    companion object {
        private val TAG = LaunchActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to be called before super.onCreate for the splash screen library
        // to take over the starting window.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        splashScreen.setKeepOnScreenCondition { isReady() }
    }

    override fun onStart() {
        super.onStart()

        // Get arguments
        var showQrPage = false
        // With no extras, nothing is read and MainActivity gets a QR flag of false.
        intent.extras?.let { extras ->
            Logger.log(TAG, "Received Launch Intent Bundle")
            try {
                val intentLink = extras.getString("navigateTo")
                Logger.log(TAG, "Received Link type: $intentLink")

                if (intentLink != null) {
                    Logger.instance.handleNavigateTo(intentLink)
                }
            } catch (e: Exception) {
                Logger.log(TAG, "Unable to get intentLink from bundle.")
            }
            try {
                // getBoolean yields false when the key is absent, so a launch without the flag
                // opens the normal page.
                showQrPage = extras.getBoolean(SavedDataKey.ShowQrOnStart.key)
                extras.remove(SavedDataKey.ShowQrOnStart.key)
            } catch (e: Exception) {}
        }

        startMainActivity(showQrPage)
    }

    private fun isReady(): Boolean {
        return true
    }
}
