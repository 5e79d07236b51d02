/*
 * Dismisses the bottom-sheet dialog when the item with id action_open_by_other_apps is clicked.
 */
package com.pridavo.lormerex.extension

import android.view.MenuItem
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pridavo.lormerex.R

class DismissMenuItemListener(private val dialog: BottomSheetDialog): MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_open_by_other_apps) {
            dialog.dismiss()
        }
        // Returning false leaves the click unconsumed, so the menu's normal handling still runs
        // after the dismiss.
        return false
    }

}
