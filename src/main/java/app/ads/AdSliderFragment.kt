/*
 * Shows one slider ad as a fragment and routes taps on it by the prefix of the ad's action URI.
 * onCreateView picks one of two layouts from the ad type and hands it to bindAdView, which fills
 * in images and text and makes the card call handleAdClick when tapped. handleAdClick either
 * checks Firestore for an existing contest entry, opens a coupon dialog or login invite, dials a
 * number, opens an app, or opens a URL, and then records the click. EntryCheckListener gets the
 * Firestore result and reads this fragment's ad, source and cityId, so these must be set before
 * the view is created.
 */
package app.ads

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.dialog.DiscountCouponDialog
import app.geo.AdClickRequest
import app.util.AppUtils2
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.LoginActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.Ad
import com.fenrevo.fenrevo.objects.UalabeeUser

/**
 * Fragment showing a single ad of the ad slider.
 */
class AdSliderFragment : Fragment() {
    /**
     * Must be assigned before onCreateView; binding skips the view when it is unset, and click
     * handling and EntryCheckListener read it directly.
     */
    lateinit var ad: Ad
    /**
     * Passed through to the coupon and contest dialogs; stays "unspecified" unless a caller sets
     * it.
     */
    var source = "unspecified"
    /**
     * Sent to the web view, both dialogs and the click record.
     */
    var cityId = "unspecified"

    // Handle clicks on the ad
    private fun handleAdClick(view: View) {
        try {
            // Prefix checks run in order, so the first matching scheme wins; a null action URI
            // fails every check and falls through to the web-view branch.
            if (ad.action_uri?.startsWith("contest:") == true) {
                // Takes the text after the first colon, up to any further colon: "contest:42"
                // gives "42"; a URI with no second part makes get(1) throw, and the catch below
                // absorbs it.
                val contestId = ad.action_uri?.split(":")?.get(1)
                // Blocks the screen while Firestore is queried; EntryCheckListener dismisses it
                // when the lookup completes.
                val dialog = ProgressDialog(activity)
                dialog.setCancelable(false)
                dialog.setMessage(getText(R.string.loading))
                dialog.show()

                //Check whether the user already has an entry for this contest
                AppUtils2.getFirestore()
                    .document("/contests/" + contestId + "/entries/" + UalabeeUser.getInstance().userId)
                    .get()
                    .addOnCompleteListener(
                        EntryCheckListener(
                            dialog,
                            this@AdSliderFragment,
                            contestId,
                        )
                    )
            } else if (ad.action_uri?.startsWith("discount_coupon:") == true) {
                val clickedCouponId = ad.action_uri?.split(":")?.get(1)

                // Coupons need a signed-in user; otherwise the user gets a toast and an invite
                // whose accept button opens login.
                if (!AppUtils2.isUserLoggedIn(activity)) {
                    Toast.makeText(
                        activity,
                        R.string.login_required_to_generate_a_coupon,
                        Toast.LENGTH_SHORT
                    ).show()

                    showLoginInviteDialog {
                        startLoginActivity()
                    }
                } else {
                    DiscountCouponDialog(
                        requireActivity(),
                        clickedCouponId,
                        ad,
                        source,
                        cityId
                    ).show()
                }
            } else if (ad.action_uri?.startsWith("tel:") == true) {
                val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(ad.action_uri))
                startActivity(callIntent)

            } else if(ad.action_uri?.startsWith("package:") == true) {
                // Drops the 8-character "package:" prefix, so "package:com.example.app" gives
                // "com.example.app".
                val packageName = ad.action_uri!!.substring(8)
                AppUtils2.openAppByPackage(packageName, activity)

            } else {
                var intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("city-id", cityId)
                intent.putExtra("url", ad.action_uri)

                // A URL containing any listed domain is sent to an outside handler through
                // ACTION_VIEW instead of the in-app WebViewActivity; the first match ends the
                // scan.
                for (domain in AppUtils2.deeplinksBlacklist) {
                    if (ad.action_uri?.contains(domain) == true) {
                        intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(ad.action_uri))
                        break
                    }
                }

                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                startActivity(intent)
            }

            // Reached only when no branch threw, and only while the fragment has a context; for
            // contests it runs once the lookup has started, not when it finishes.
            context?.let { AdClickRequest(it, cityId, ad) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startLoginActivity() {
        val loginActivityIntent = Intent(activity, LoginActivity::class.java)
        startActivityForResult(loginActivityIntent, 3)
    }

    fun bindAdView(v: View) {
        // With no ad assigned the view is left as inflated, with no data and no click handler.
        if (this::ad.isInitialized) {
            var bgCardView: View
            // The two image type ids use the full-background card; every other type id uses the
            // coloured top card in the else branch.
            if (ad.ad_type_id == resources.getInteger(R.integer.ad_type_image) ||
                ad.ad_type_id == resources.getInteger(R.integer.ad_type_image_top_title)) {
                val markerIcon = v.findViewById<SimpleDraweeView>(R.id.imgTiloSliderItemIcon)
                val bgView = v.findViewById<SimpleDraweeView>(R.id.imgBackground)
                val ualaSlideTitle = v.findViewById<TextView>(R.id.tvUalaslideTitle)
                val ualaSlideInfo = v.findViewById<TextView>(R.id.tvUallaslideInfo)
                val ualaSliderHighlightTile = v.findViewById<TextView>(R.id.tvIconHoverUalaslide)
                bgCardView = v.findViewById(R.id.cardViewUalaslide)
                try {
                    bgCardView.visibility = View.VISIBLE
                    bgView.setImageURI(ad.background_picture_uri)
                    markerIcon.setImageURI(ad.marker_icon_uri)
                    ualaSliderHighlightTile.visibility = if (ad.isHighlighted) View.VISIBLE else View.GONE
                    // Sets a controller on bgView for the same URI that was set just above, so
                    // that animated images play automatically.
                    val controller: AbstractDraweeController<*, *> =
                        Fresco.newDraweeControllerBuilder()
                            .setUri(ad.background_picture_uri)
                            .setAutoPlayAnimations(true)
                            .build()
                    bgView.controller = controller
                    ualaSlideTitle.text = ad.name
                    ualaSlideInfo.text = ad.description

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // For other ad type ids
            } else {
                bgCardView = v.findViewById(R.id.cardViewTop)
                val markerIcon = v.findViewById<SimpleDraweeView>(R.id.imgUalaslideIcon)
                val ualaSlideTitle = v.findViewById<TextView>(R.id.tvUalaslideTitle)
                val ualaSlideInfo = v.findViewById<TextView>(R.id.tvUalaslideDescription)
                try {
                    // parseColor throws on an unrecognised colour string; the catch then skips the
                    // icon and the texts that follow.
                    if (ad.color != null) {
                        val bgcolor = Color.parseColor(ad.color)
                        (bgCardView as CardView).setCardBackgroundColor(bgcolor)
                    }
                    markerIcon.setImageURI(ad.marker_icon_uri)
                    ualaSlideTitle.text = ad.name
                    ualaSlideInfo.text = ad.description

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            try {
                // Whichever card the branch above chose becomes the tap target for the whole ad.
                bgCardView.setOnClickListener { clickedView: View -> handleAdClick(clickedView) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The image layout is inflated first and returned as it is when no ad is set.
        var v = inflater.inflate(R.layout.adhoc_ualaslide_ua, container, false)

        if (this::ad.isInitialized) {
            if (ad.ad_type_id == resources.getInteger(R.integer.ad_type_image) ||
                ad.ad_type_id == resources.getInteger(R.integer.ad_type_image_top_title)) {
                bindAdView(v)
            } else {
                // Non-image types need the other layout, so the first inflation is discarded and
                // the new view is bound instead.
                v = inflater.inflate(R.layout.adhoc_ualaslider_ua, container, false)
                bindAdView(v)
            }
        }
        return v
    }

    fun showLoginInviteDialog(listener: AppUtils2.ButtonClickListener) {
        val dialogLoginInvite = Dialog(requireActivity())
        dialogLoginInvite.setContentView(R.layout.dialog_login_invite)
        dialogLoginInvite.window!!.setBackgroundDrawable(
            ColorDrawable(resources.getColor(R.color.dialog_background))
        )
        dialogLoginInvite.show()

        // Accept closes the dialog before running the caller's action; the dismiss button only
        // closes it.
        dialogLoginInvite.findViewById<View>(R.id.btnLoginInviteAccept).setOnClickListener {
            dialogLoginInvite.dismiss()
            listener.onButtonClick()
        }
        dialogLoginInvite.findViewById<View>(R.id.btnLoginInviteDismiss).setOnClickListener {
            dialogLoginInvite.dismiss()
        }
    }
}
