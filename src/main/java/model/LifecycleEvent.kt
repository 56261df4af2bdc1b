package model

/** App lifecycle events sent to the web app. */
enum class LifecycleEvent {
    START,
    RELOAD,
    FOREGROUND,
    BACKGROUND,
}
