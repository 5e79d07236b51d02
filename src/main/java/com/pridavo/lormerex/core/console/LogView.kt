/*
 * A vertical layout with a toolbar above a scrolling monospace text of the global console's log.
 * On attach it fills the text with the whole log, registers a line listener and scrolls to the
 * end. Each new line is then posted to the view's thread, appended and scrolled into view. On
 * detach the listener is removed, so lines logged while detached appear only through the full
 * reload on the next attach.
 */
package com.pridavo.lormerex.core.console

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pridavo.lormerex.R
import logging.GlobalConsoleHolder

/**
 * Shows the global console's log and follows new lines while attached. Its menu offers
 * "Open by other apps", which sends the log as text to an app the user picks.
 */
class LogView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val console = GlobalConsoleHolder.instance.console
    private val toolbar = Toolbar(context)
    private val scrollView = ScrollView(context)
    private val textView = TextView(context)
    /**
     * Lines may come from any thread, so append is posted to the view. Holding one listener
     * instance lets removeListener receive the same object that was added.
     */
    private val lineListener: (Int, String) -> Unit = { _, line -> post { append(line) } }

    init {
        orientation = VERTICAL
        toolbar.setTitle(R.string.text_log)
        toolbar.inflateMenu(R.menu.menu_log)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_open_by_other_apps) {
                openByOtherApps()
                true
            } else false
        }
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        textView.typeface = Typeface.MONOSPACE
        textView.setTextIsSelectable(true)
        // 8 dp in pixels, e.g. 16 px at density 2.0.
        val padding = (8 * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        scrollView.addView(textView)
        // A height of 0 with weight 1 lets the scroll view take all the height left under the
        // toolbar.
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** Listens to every item of the menu; it runs before the item's own action (if it returns false). */
    fun setMenuOnClickListener(listener: MenuItem.OnMenuItemClickListener?) {
        // Covers only the items in the menu now; passing null clears the listeners of these items.
        val menu = toolbar.menu
        for (i in 0 until menu.size()) {
            menu.getItem(i).setOnMenuItemClickListener(listener)
        }
    }

    fun getLogText(): String = console.getLog().joinToString("\n")

    private fun append(line: String) {
        // A newline goes before every line except into an empty view, so the text never ends with
        // a blank line.
        if (textView.length() > 0) textView.append("\n")
        textView.append(line)
        // The scroll is posted so it runs after the new text has been laid out.
        scrollView.post { scrollView.fullScroll(FOCUS_DOWN) }
    }

    private fun openByOtherApps() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getLogText())
        // NEW_TASK lets the chooser start even when context is not an activity.
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.action_open_by_other_apps))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The text is replaced with the whole log, not appended to.
        textView.text = getLogText()
        console.addListener(lineListener)
        scrollView.post { scrollView.fullScroll(FOCUS_DOWN) }
    }

    override fun onDetachedFromWindow() {
        console.removeListener(lineListener)
        super.onDetachedFromWindow()
    }
}
