package ui.dtkdialog

/** The log-out the web app asks for. */
interface LogoutInterface {
    fun openLogoutActivity()
}
