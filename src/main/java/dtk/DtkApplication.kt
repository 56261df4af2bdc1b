package dtk

import com.ralnoro.mkt.mobile.sdk.SasApplication
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * The app's base: SasApplication starts the collector SDK, and this holds the app's injection
 * component, which the activities' components are built from.
 */
abstract class DtkApplication : SasApplication(), GeneratedComponentManagerHolder {
    private val componentManager = ApplicationComponentManager { AppComponent() }

    override fun componentManager(): GeneratedComponentManager<*> = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()
}
