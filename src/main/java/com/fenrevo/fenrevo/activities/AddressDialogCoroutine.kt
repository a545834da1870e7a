/*
 * Turns a map point into address text and shows it in a dialog whose buttons make that point the
 * origin or the destination in SearchPreviewActivity. invoke looks up the address and then hands
 * off to showAddressDialog on the UI thread. Each button handler then refits the camera around the
 * markers and dismisses the dialog.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.gms.maps.model.LatLng
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import app.util.AddressResolver

class AddressDialogCoroutine(
	private val point: LatLng,
	private val activity: SearchPreviewActivity
) {

	suspend operator fun invoke() {
		// Without a city config no address lookup is made and no dialog appears; the call just
		// returns.
		val config = CityData.getInstance().config ?: return
		val addressText = AddressResolver.resolveAddress(point, config, activity)
		// The dialog creates and changes views, so it is built inside runOnUiThread rather than on
		// the thread the suspend call resumed on.
		activity.runOnUiThread {
			showAddressDialog(activity, addressText, point)
		}
	}

	companion object {
		fun showAddressDialog(activity: SearchPreviewActivity, address: String, point : LatLng) {
			val addressDialog = Dialog(activity)
			addressDialog.setContentView(R.layout.dialog_address)

			val addressText = addressDialog.findViewById<TextView>(R.id.address_text_view)
			addressText.text = address

			val dialogClose = addressDialog.findViewById<TextView>(R.id.address_close)
			dialogClose.setOnClickListener { view -> dismissDialog(addressDialog, view) }

			val window = addressDialog.window
			// Clears the default window background so that only the inflated layout is drawn.
			window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

			val confirmButton = addressDialog.findViewById<AppCompatButton>(R.id.address_confirm_button)
			confirmButton.setOnClickListener { view -> confirmLocation(activity, point, addressDialog, view) }
			val saveButton = addressDialog.findViewById<AppCompatButton>(R.id.favorite_save)
			saveButton.setOnClickListener { view -> saveFavoriteLocation(activity, point, addressDialog, view) }
			// The overlay is hidden before the dialog shows, and it stays hidden whichever button
			// closes the dialog.
			activity.binding.overlayView.visibility = View.GONE

			addressDialog.show()
		}

		fun dismissDialog(dialog: Dialog, view : View) {
			dialog.dismiss()
		}

		fun confirmLocation(activity: SearchPreviewActivity, point: LatLng, dialog: Dialog, view: View) {
			// Passes a null address and false, whereas the location listener passes the geocoded
			// text and true.
			activity.setOriginAddressAndPoint(null, point, false)
			activity.fitCameraToMarkers()
			dialog.dismiss()
		}

		fun saveFavoriteLocation(activity: SearchPreviewActivity, point: LatLng, dialog: Dialog, view: View) {
			// Sets the point as the destination, then refits the camera so both markers are in
			// view.
			activity.setDestinationAddressAndPoint(point)
			activity.fitCameraToMarkers()
			dialog.dismiss()
		}
	}
}
