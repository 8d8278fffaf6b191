/*
 * Moves the selected item at index one place earlier, e.g. from 2 to 1, then persists the
 * selection and calls compose(); index 0 stays put.
 */
package com.ralroro.app

class MoveUpAction(
    private val index: Int,
    private val activity: PhoneActivity
) : () -> Unit {
    override fun invoke() {
        if (index > 0) {
            val item = activity.selected.removeAt(index)
            activity.selected.add(index - 1, item)
            activity.persistSelection()
            activity.compose()
        }
    }
}
