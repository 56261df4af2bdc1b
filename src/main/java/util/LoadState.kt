package util

/** Where the web app's load stands. */
enum class LoadState {
    Started,
    Finished,
    Failed,
}
