package logging

import com.pridavo.lormerex.runtime.api.StdConsole

/**
 * Holds the app-wide console that engine consoles and native messages print to.
 */
class GlobalConsoleHolder private constructor() {
    val console = StdConsole()

    companion object {
        @JvmStatic
        val instance = GlobalConsoleHolder()
    }
}
