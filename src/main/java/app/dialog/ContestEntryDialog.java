/*
 * Shows a contest sign-up form as a plain dialog and saves the entry when the sign-in button is
 * tapped. The click handler reads name, email and DNI, requires all three, and writes them to
 * Firestore with the current user's id and a server timestamp. The write's completion listener
 * then logs a contest_entry analytics event, shows a saved toast and closes the dialog. Contest
 * id, ad, from and city id come from the constructor and are used inside these nested listeners.
 * On a failed write the dialog stays open.
 */
package app.dialog;

import app.util.AppUtils2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FieldValue;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.UalabeeUser;

import java.util.HashMap;
import java.util.Map;

public class ContestEntryDialog extends Dialog {

    public ContestEntryDialog(@NonNull Context context, String contestId, Ad ad, String from, String cityId) {
        super(context);
        setContentView(R.layout.contest_dialog);

        // Swaps the window's default background for a transparent one, so the visible frame comes
        // only from the contest_dialog layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        MaterialButton materialButton = findViewById(R.id.signInButton);
        materialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up on every click, so the values are whatever is typed at
                // the moment of the tap.
                EditText nameEditText = findViewById(R.id.editTextUserName);
                EditText emailEditText = findViewById(R.id.editTextEmail);
                EditText dniEditText = findViewById(R.id.editTextDNI);

                String name = nameEditText.getText().toString().trim();
                String email = emailEditText.getText().toString().trim();
                String dni = dniEditText.getText().toString().trim();

                // Each value is checked after trimming, so a name of "   " becomes "" and takes
                // the toast branch instead of writing.
                if(!name.isEmpty() && !dni.isEmpty() && !email.isEmpty()){
                    Map<String, Object> data = new HashMap<>();
                    data.put("email", email);
                    data.put("name", name);
                    data.put("dni", dni);
                    data.put("user_id", UalabeeUser.getInstance().getUserId());
                    // The server-timestamp sentinel is resolved by Firestore on write, so the
                    // stored time is the server's, not the device clock.
                    data.put("timestamp", FieldValue.serverTimestamp());
                    // The document id is the user id, so set() on the same path replaces an
                    // earlier entry by the same user in the same contest instead of adding a
                    // second one.
                    AppUtils2.getFirestore().document("/contests/" + contestId + "/entries/" + UalabeeUser.getInstance().getUserId())
                            .set(data)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Failures are logged and sent to Crashlytics, and the code
                                    // below is skipped. The event, the saved toast and dismiss only
                                    // happen once the entry is stored.
                                    if (!task.isSuccessful()) {
                                        String errorMessage = task.getException().toString();
                                        Log.e("ContestDialog", errorMessage, task.getException());
                                        // Inside the anonymous listener, getClass() names the
                                        // listener class, and the breadcrumb appends the current
                                        // route.
                                        FirebaseCrashlytics.getInstance().log("E/" +
                                                this.getClass().getName() + "ContestDialog.onComplete:Route: " +
                                                AppUtils2.getCurrentRoute());
                                        FirebaseCrashlytics.getInstance().recordException(task
                                                .getException());
                                        return;

                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("ad_id", ad.getAd_id());
                                    bundle.putString("contest_id", contestId);
                                    bundle.putString("ad_category", ad.getCategories_key());
                                    bundle.putString("ad_subcategory", ad.getSubcategories_key());
                                    bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                                    bundle.putString("os", "android");
                                    // The lat and lng keys are only present when the user has a
                                    // known location.
                                    if(UalabeeUser.getInstance().getLocation() != null) {
                                        bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                        bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                    }
                                    bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                    bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                                    // City id and from are copied into the event exactly as the
                                    // constructor received them.
                                    bundle.putString("city_id", cityId);
                                    bundle.putString("from", from);
                                    AppUtils2.logEvent(context, "contest_entry", bundle);
                                    Toast.makeText(context, R.string.saved, Toast.LENGTH_LONG).show();
                                    dismiss();
                                }
                            });

                }
                else{
                    // Shown when any field is blank; the dialog stays open with the typed values
                    // kept.
                    Toast.makeText(context, R.string.complete_camps, Toast.LENGTH_SHORT).show();

                }
            }
        });

    }
}
