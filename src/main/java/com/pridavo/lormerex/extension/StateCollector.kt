/*
 * Forwards each RunState emitted by the controller's state flow to the view, which changes its
 * run/stop icon to match.
 */
package com.pridavo.lormerex.extension

import floating.RunState
import kotlinx.coroutines.flow.FlowCollector

class StateCollector(private val view: FloatingControllerView) : FlowCollector<RunState> {

    override suspend fun emit(value: RunState) {
        view.updateRunOrStopIcon(value)
    }

}
