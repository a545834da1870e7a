/*
 * Shows a discount coupon redeemed by the signed-in user, backed by Firestore. The constructor
 * first queries the user's entries under discount_coupons/{id}/entries, newest first. If the
 * newest entry's valid_to is still in the future, that entry is shown; otherwise loadCoupon reads
 * the coupon document. The redemption then runs as a chain of three listeners: CouponCheckListener
 * compares redeem_count with max_redeem_limit and adds a new entry, RedeemCountListener increments
 * the coupon's redeem_count, and RedeemLogListener logs an analytics event and calls
 * showRedeemedCoupon. The share button renders the coupon layout to a PNG and sends it with
 * ACTION_SEND.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.UalabeeUser;

import app.util.AppUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DiscountCouponDialog extends Dialog {
    public final Context context;
    /**
     * Local copy of the coupon's redeem_count: it is set from the coupon document and raised by
     * one after a new entry is added. The server-side count is kept separately through
     * FieldValue.increment.
     */
    public long redeemCount = 0;

    /**
     * Handles the read of the coupon document, decides whether another redemption is allowed and,
     * if so, starts the write chain. Its fields carry the request context down to the nested
     * listeners, which reach them through their outer references.
     */
    class CouponCheckListener implements OnCompleteListener<DocumentSnapshot> {
        private final String couponId;
        final Ad ad;
        private final String from;
        final DiscountCouponDialog dialog;
        private final String cityId;

        CouponCheckListener(DiscountCouponDialog dialog, String couponId, Ad ad, String cityId, String from) {
            this.dialog = dialog;
            this.couponId = couponId;
            this.ad = ad;
            this.cityId = cityId;
            this.from = from;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
            if (task.isSuccessful()) {
                if (task.getResult() != null && task.getResult().exists()) {
                    DocumentSnapshot result = task.getResult();
                    // -1 means no limit and is kept when max_redeem_limit is absent.
                    double maxRedeem = -1;
                    if (result.contains("max_redeem_limit")) {
                        maxRedeem = result.getDouble("max_redeem_limit");
                    }
                    if (result.contains("redeem_count")) {
                        dialog.redeemCount = result.getLong("redeem_count");
                    }
                    // When validity_ms is absent this stays 0, so valid_to equals the redemption
                    // moment and the constructor's strictly-later check will not reuse that entry
                    // next time.
                    long validityPeriod = 0;
                    if (result.contains("validity_ms")) {
                        validityPeriod = result.getLong("validity_ms");
                    }

                    // validityPeriod is in miliseconds.

                    // Check if the coupon is redeemable.
                    if (maxRedeem != -1 && !(dialog.redeemCount < maxRedeem)) {
                        // Example: max_redeem_limit 5 with redeem_count 5 gives 5 < 5 false, so
                        // the coupon is refused; with redeem_count 4 the redemption goes ahead.
                        Toast.makeText(dialog.context, R.string.toast_error_coupon_expired, Toast.LENGTH_SHORT).show();
                    } else {
                        // Proceed to redeem the coupon...
                        HashMap<String, Object> couponData = new HashMap<>();
                        // Filled in by the server on write; the constructor orders entries by this
                        // field, which is how it finds the newest entry first.
                        couponData.put("timestamp", FieldValue.serverTimestamp());
                        couponData.put("user_id", UalabeeUser.getInstance().getUserId());
                        couponData.put("birthday", UalabeeUser.getInstance().getBirthdayTimestamp());
                        couponData.put("gender", UalabeeUser.getInstance().getGender());
                        couponData.put("username", UalabeeUser.getInstance().getNickname());
                        couponData.put("display_name", UalabeeUser.getInstance().getDisplayName());
                        couponData.put("email", UalabeeUser.getInstance().getEmail());
                        // Expiry uses the device clock: a current time of 1,000,000 ms and a
                        // validity_ms of 86,400,000 give a valid_to of 87,400,000 ms, one day
                        // later.
                        couponData.put("valid_to", new Timestamp(new Date(System.currentTimeMillis() + validityPeriod)));
                        // Add a redeem entry for this user under the coupon.
                        AppUtils2.getFirestore().collection("discount_coupons/" + couponId + "/entries").add(couponData)
                                .addOnCompleteListener(new RedeemCountListener(this, result, couponData));
                    }
                } else {
                    // Cannot find coupon. Automatically close the dialog.
                    Toast.makeText(dialog.context, R.string.toast_error_coupon_not_exists, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            } else {
                // A failed read is logged to Logcat and Crashlytics, shown to the user as a
                // missing coupon, and closes the dialog.
                Log.e("DiscountCouponDialog", task.getException().toString(), task.getException());
                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "DiscountCouponDialog.onComplete:Route: " + AppUtils2.getRoute());
                FirebaseCrashlytics.getInstance().recordException(task.getException());
                Toast.makeText(dialog.context, R.string.toast_error_coupon_not_exists, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }

        /**
         * Runs after the entry is added. On success it increments the coupon's redeem_count and
         * passes the add task on, so the new entry's id can be shown later.
         */
        class RedeemCountListener implements OnCompleteListener<DocumentReference> {
            private final DocumentSnapshot snapshot;
            private final HashMap couponData;
            private final CouponCheckListener checkListener;

            RedeemCountListener(CouponCheckListener checkListener, DocumentSnapshot snapshot, HashMap couponData) {
                this.checkListener = checkListener;
                this.snapshot = snapshot;
                this.couponData = couponData;
            }

            @SuppressLint("LongLogTag")
            @Override
            public void onComplete(@NonNull Task<DocumentReference> setTask) {
                if (setTask.isSuccessful()) {
                    HashMap<String, Object> data = new HashMap<>();
                    // The local count rises as soon as the entry exists, whatever the outcome of
                    // the increment write below.
                    checkListener.dialog.redeemCount++;
                    data.put("redeem_count", FieldValue.increment(1));
                    // FieldValue.increment is applied on the server, so concurrent redemptions
                    // each add 1 instead of writing a count computed on the device; merge keeps
                    // the coupon's other fields.
                    snapshot.getReference().set(data, SetOptions.merge()).addOnCompleteListener(new RedeemLogListener(this, setTask));
                } else {
                    Log.e("DiscountCouponDialog", setTask.getException().toString(), setTask.getException());
                    FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "DiscountCouponDialog.onComplete:Route: " + AppUtils2.getRoute());
                    FirebaseCrashlytics.getInstance().recordException(setTask.getException());
                    Toast.makeText(checkListener.dialog.context, R.string.toast_error_coupon_not_exists, Toast.LENGTH_SHORT).show();
                    checkListener.dialog.dismiss();
                }
            }

            /**
             * Runs after the increment write and carries on whether or not that write succeeded,
             * only logging a failure.
             */
            class RedeemLogListener implements OnCompleteListener<Void> {
                /**
                 * The add task from RedeemCountListener; its result is the new entry's
                 * DocumentReference, whose id becomes the coupon code on screen.
                 */
                private final Task setTask;
                private final CouponCheckListener.RedeemCountListener countListener;

                RedeemLogListener(CouponCheckListener.RedeemCountListener countListener, Task setTask) {
                    this.setTask = setTask;
                    this.countListener = countListener;
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Log.e("DiscountCouponDialog", task.getException().toString(), task.getException());
                        FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "DiscountCouponDialog.onComplete:Route: " + AppUtils2.getRoute());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                    }
                    // Analytics payload for the redemption; lat and lng are added only when the
                    // user has a known location.
                    Bundle b = new Bundle();
                    b.putInt("ad_id", countListener.checkListener.ad.getAd_id());
                    b.putString("coupon_id", countListener.checkListener.couponId);
                    b.putString("ad_category", countListener.checkListener.ad.getCategories_key());
                    b.putString("ad_subcategory", countListener.checkListener.ad.getSubcategories_key());
                    b.putString("city_id", countListener.checkListener.cityId);
                    b.putString("from", countListener.checkListener.from);
                    b.putString("user_id", UalabeeUser.getInstance().getUserId());
                    b.putString("os", "android");
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    b.putString("user_gender", UalabeeUser.getInstance().getGender());
                    AppUtils2.logEvent(countListener.checkListener.dialog.context, "discount_coupon_redeemed", b);

                    // Proceed to show the coupon details.
                    countListener.checkListener.dialog.showRedeemedCoupon(couponData, ((DocumentReference) setTask.getResult()).getId(), countListener.checkListener.couponId, countListener.checkListener.ad, countListener.checkListener.cityId);
                    // showRedeemedCoupon logs its own discount_coupon_redeemed event, which
                    // carries coupon_redeem_id; the event built above carries from instead.
                    Toast.makeText(countListener.checkListener.dialog.context, R.string.toast_coupon_redeem_success, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds the dialog and starts the entry lookup; the user must be signed in, because
     * getCurrentUser() is dereferenced. The views are set up before any result arrives, and the
     * lookup may dismiss the dialog.
     */
    @SuppressLint("LongLogTag")
    public DiscountCouponDialog(@NonNull Context context, String couponId, Ad ad, String from, String cityId) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_coupon_detail);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Look up the user's latest entry for this coupon and check whether it is still valid.
        AppUtils2.getFirestore().collection("discount_coupons/" + couponId + "/entries")
                .whereEqualTo("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // A non-empty result goes on to the expiry check; only the newest
                            // entry, index 0 after the descending order, is considered.
                            if (task.getResult() == null || !task.getResult().isEmpty()) {
                                // The stored entry is reused only when its valid_to is strictly
                                // after now; an expired entry falls through to loadCoupon, which
                                // redeems a fresh one.
                                if (task.getResult().getDocuments().get(0).getTimestamp("valid_to").compareTo(new Timestamp(new Date(System.currentTimeMillis()))) > 0) {
                                    DiscountCouponDialog.this.showRedeemedCoupon(task.getResult().getDocuments().get(0).getData(), task.getResult().getDocuments().get(0).getId(), couponId, ad, cityId);
                                    return;
                                }
                            }
                            // Reached when the user has no entry yet or the newest one has
                            // expired.
                            loadCoupon(couponId, ad, from, cityId);
                        } else {
                            Log.e("DiscountCouponDialog", task.getException().toString(), task.getException());
                            FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "DiscountCouponDialog.onComplete:Route: " + AppUtils2.getRoute());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                            Toast.makeText(context, R.string.toast_error_coupon_not_exists, Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                });


        // Share the coupon.
        MaterialButton shareCoupon = findViewById(R.id.button_share_coupon);
        // Renders the coupon layout to coupon.png in the cache's images folder, overwriting it on
        // each tap, and shares it through the FileProvider authority.
        shareCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = captureView(findViewById(R.id.layout_coupon_container));
                File imagePath = new File(context.getCacheDir(), "images");
                File newFile = new File(imagePath, "coupon.png");
                // The URI is derived from the path alone, so it can be built before the file
                // exists; the authority must match a provider declared for the app.
                Uri contentUri = FileProvider.getUriForFile(context, "com.fenrevo.fenrevo.fileprovider", newFile);

                try {
                    if (!imagePath.exists()) {
                        imagePath.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(newFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the image cannot be written, nothing is shared.
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // Lets the receiving app read the content URI without any storage permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
                // setType clears the data URI set by setDataAndType, so the image reaches the
                // receiver only through EXTRA_STREAM, typed image/png.
                shareIntent.setType("image/png");
                context.startActivity(shareIntent);
            }
        });
    }

    /**
     * Reads the coupon document and lets CouponCheckListener continue from the result; in the code
     * shown it is called only from the constructor's lookup.
     */
    public final void loadCoupon(String couponId, Ad ad, String from, String cityId) {
        // Now read the coupon.
        AppUtils2.getFirestore().document("discount_coupons/" + couponId).get().addOnCompleteListener(new CouponCheckListener(this, couponId, ad, cityId, from));
    }

    /**
     * Fills the validity and code views from an entry's data and logs an analytics event.
     * couponData is either the map just written or a stored entry's fields, and its valid_to must
     * be a Timestamp. The code shown is the last six characters of the entry id, so the id must be
     * at least six characters long.
     */
    public final void showRedeemedCoupon(Map couponData, String couponRedeemId, String couponId, Ad ad, String cityId) {
        // Formats the expiry as day, month and four-digit year using the device's default locale.
        DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        if (couponData.containsKey("valid_to")) {
            Timestamp validTo = (Timestamp) couponData.get("valid_to");
            ((TextView) findViewById(R.id.textview_coupon_valid_to)).setText(context.getString(R.string.dialog_coupon_validity, fmt.format(validTo.toDate())));
        }

        // Show coupon redeem ID.
        String couponCode = couponRedeemId.substring(couponRedeemId.length() - 6);
        ((TextView) findViewById(R.id.textview_coupon_number)).setText(couponCode);

        // Log.
        Bundle b = new Bundle();
        b.putInt("ad_id", ad.getAd_id());
        b.putString("ad_category", ad.getCategories_key());
        b.putString("ad_subcategory", ad.getSubcategories_key());
        b.putString("coupon_redeem_id", couponRedeemId);
        b.putString("coupon_id", couponId);
        b.putString("user_id", UalabeeUser.getInstance().getUserId());
        b.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        b.putString("user_gender", UalabeeUser.getInstance().getGender());
        b.putString("city_id", cityId);
        AppUtils2.logEvent(context, "discount_coupon_redeemed", b);
    }

    /**
     * Draws the view at its current laid-out size into a new ARGB_8888 bitmap; the view must
     * already be laid out, since createBitmap rejects a width or height of zero.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


}
