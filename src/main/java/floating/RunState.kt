package floating

/**
 * Life cycle of the script a floating controller runs.
 */
enum class RunState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING
}
