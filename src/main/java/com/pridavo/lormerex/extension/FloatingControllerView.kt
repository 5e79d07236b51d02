/*
 * Builds a small floating control panel for one script controller, with a title taken from the
 * script's file path, a run/stop button, an edit button shown only while onEditClick is set, a log
 * button and an exit button. The run/stop icon follows the controller's state flow through a
 * StateCollector launched in the given scope. collapse and expand animate the panel between the
 * bare action icon and the full row. toggle picks between them by the button row's visibility, and
 * rotate remembers its last angle so each turn continues from where the previous one aimed.
 */
package com.pridavo.lormerex.extension

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pridavo.lormerex.R
import com.pridavo.lormerex.core.console.LogView
import com.pridavo.pio.PFiles
import floating.FloatingWindowController
import floating.RunState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import overlay.WindowTypes

class FloatingControllerView(
    context: Context,
    val controller: FloatingWindowController,
    private val scope: CoroutineScope
) : FrameLayout(context) {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    /**
     * Assigning a handler shows the edit button and assigning null hides it with GONE, so the
     * button then takes no space in the row.
     */
    var onEditClick: (() -> Unit)? = null
        set(value) {
            field = value
            findViewById<ImageView>(R.id.edit).visibility = if (value != null) View.VISIBLE else View.GONE
        }

    /**
     * Invoked by the exit button; while null, the click does nothing.
     */
    var onExitClick: (() -> Unit)? = null

    // The angle the last rotation ended at; a RotateAnimation leaves view.rotation unchanged.
    private var rotatedTo = 0f

    init {
        // Inflation has to come first, because every findViewById below and in the property
        // setters looks up views from this layout.
        inflate(context, R.layout.floating_controller, this)
        setBackgroundColor(Color.TRANSPARENT)
        // Sets the icon from the current state right away, so it is correct before the collector's
        // first emission arrives.
        updateRunOrStopIcon(controller.state.value)

        // The collector runs until scope is cancelled. Because updateRunOrStopIcon touches views,
        // scope has to run its work on the main thread.
        scope.launch {
            controller.state.collect(StateCollector(this@FloatingControllerView))
        }
        findViewById<TextView>(R.id.title).text = PFiles.getName(controller.file.toString())
        findViewById<ImageView>(R.id.runOrStop).setOnClickListener { runOrStop() }
        findViewById<ImageView>(R.id.edit).setOnClickListener { onEditClick?.invoke() }
        findViewById<ImageView>(R.id.log).setOnClickListener { showLog() }
        findViewById<ImageView>(R.id.exit).setOnClickListener { onExitClick?.invoke() }
    }

    /**
     * While RUNNING, this asks the current execution's engine to force-stop inside a coroutine
     * launched on the controller, and does nothing if there is no execution or no engine. In every
     * other state, STOPPING included, it calls start.
     */
    fun runOrStop() {
        if (controller.state.value == RunState.RUNNING) {
            if (controller.state.value == RunState.RUNNING) {
                controller.execution?.let { execution ->
                    controller.launch {
                        execution.engine?.forceStop()
                    }
                }
            }
        } else {
            controller.start()
        }
    }

    /**
     * STOPPED and STOPPING both show the play icon and RUNNING shows the stop icon; any other
     * state leaves the current icon as it is.
     */
    fun updateRunOrStopIcon(state: RunState) {
        when (state) {
            RunState.STOPPED -> findViewById<ImageView>(R.id.runOrStop).setImageResource(R.drawable.round_play_arrow_20)
            RunState.STOPPING -> findViewById<ImageView>(R.id.runOrStop).setImageResource(R.drawable.round_play_arrow_20)
            RunState.RUNNING -> findViewById<ImageView>(R.id.runOrStop).setImageResource(R.drawable.round_stop_20)
            else -> {}
        }
    }

    fun rotate(view: View, degrees: Float) {
        // Cancels any turn still in progress; the new turn then starts from the previous target
        // angle, not from the point the interrupted turn had reached.
        view.clearAnimation()
        // Starts from the angle the last rotation ended at and pivots on the centre, e.g. 48 px
        // wide gives pivot x 24. fillAfter keeps the final angle once the 300 ms ends.
        val anim = RotateAnimation(rotatedTo, degrees, (view.width / 2).toFloat(), (view.height / 2).toFloat())
        // Recorded as soon as the animation is built, so the next call starts from this target.
        rotatedTo = degrees
        anim.duration = 300
        anim.fillAfter = true
        view.startAnimation(anim)
    }

    fun collapse() {
        val ac = findViewById<ImageView>(R.id.action)
        // Turns the action icon 180 degrees to mark the collapsed state; expand turns it back to
        // 0.
        rotate(ac, 180f)
        with(findViewById<LinearLayout>(R.id.container)) {
            // beginDelayedTransition captures the container's current layout, so it must run
            // before the visibility changes below. The fade and the bounds change run together
            // over 300 ms.
            TransitionManager.beginDelayedTransition(this, TransitionSet().apply {
                ordering = TransitionSet.ORDERING_TOGETHER
                addTransition(Fade(Fade.OUT))
                addTransition(ChangeBounds())
                duration = 300
            })
        }
        // GONE removes the buttons and title from layout, which lets ChangeBounds shrink the
        // container around the action icon.
        findViewById<LinearLayout>(R.id.buttonContainer).visibility = View.GONE
        findViewById<TextView>(R.id.title).visibility = View.GONE
    }

    fun expand() {
        val ac = findViewById<ImageView>(R.id.action)
        rotate(ac, 0f)
        with(findViewById<LinearLayout>(R.id.container)) {
            TransitionManager.beginDelayedTransition(this, TransitionSet().apply {
                ordering = TransitionSet.ORDERING_TOGETHER
                addTransition(Fade(Fade.IN))
                addTransition(ChangeBounds())
                duration = 300
            })
        }
        // Becoming VISIBLE after the transition has begun lets it fade them in and grow the
        // container.
        findViewById<LinearLayout>(R.id.buttonContainer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).visibility = View.VISIBLE
    }

    /**
     * Returns the action icon, which stays visible while the panel is collapsed.
     */
    fun getActionView(): View = findViewById<ImageView>(R.id.action)

    fun showLog() {
        // The window gets the type from WindowTypes.getWindowType() before it is shown. Dragging
        // is turned off, and the sheet opens fully expanded.
        val dialog = BottomSheetDialog(context).apply {
            window?.setType(WindowTypes.getWindowType())
            behavior.isDraggable = false
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val logView = LogView(dialog.context).apply {
            // Height is three quarters of the screen, e.g. 2400 / 4 * 3 = 1800 px.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.resources.displayMetrics.heightPixels / 4 * 3)
            // Dismisses the sheet when its action_open_by_other_apps menu item is picked.
            setMenuOnClickListener(DismissMenuItemListener(dialog))
        }
        dialog.setContentView(logView)
        dialog.show()
    }

    fun toggle() {
        // The button row's visibility serves as the collapsed or expanded state; the view keeps no
        // separate flag for it.
        if (findViewById<LinearLayout>(R.id.buttonContainer).visibility == View.VISIBLE) {
            collapse()
        } else {
            expand()
        }
    }

}
