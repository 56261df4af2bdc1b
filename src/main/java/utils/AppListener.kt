package utils

/** A listener SecurePrefs holds for the app. */
interface AppListener
