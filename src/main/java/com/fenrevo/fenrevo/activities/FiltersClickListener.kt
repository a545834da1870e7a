/*
 * When filters are applied, records that the search came from the filters button, then reruns the
 * search by clicking the search button.
 */
package com.fenrevo.fenrevo.activities

import app.dialog.TransportFilterDialogFragment

class FiltersClickListener(private val activity: SearchPreviewActivity) : TransportFilterDialogFragment.OnApplyListener {
    override fun onApply() {
        activity.openFrom = SearchPreviewActivity.OpenFromType.FILTERS_BUTTON
        activity.binding.searchButton.performClick()
    }
}
