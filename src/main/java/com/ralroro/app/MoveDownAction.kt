/*
 * Moves the selected item at index one place later, then persists the selection and calls
 * compose(); an item already at the last position is left unchanged.
 */
package com.ralroro.app

class MoveDownAction(
    private val index: Int,
    private val activity: PhoneActivity
) : () -> Unit {
    override fun invoke() {
        if (index < activity.selected.lastIndex) {
            val item = activity.selected.removeAt(index)
            activity.selected.add(index + 1, item)
            activity.persistSelection()
            activity.compose()
        }
    }
}
