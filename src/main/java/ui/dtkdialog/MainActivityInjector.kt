package ui.dtkdialog

import no.evvitix.apps.trumf.MainActivity

/** Injects MainActivity; the activity component implements it. */
interface MainActivityInjector {
    fun injectMainActivity(activity: MainActivity)
}
