/*
 * Shows a bottom sheet with a title and two counts, each on a card colored by its size, plus one
 * button for a given app package. The button opens the app when it is installed, or its store page
 * otherwise, and logs an open_app_bike event either way. Callers fill the fields through setters
 * before showing. onSaveInstanceState and onCreateView save and restore all five fields, so a
 * recreated sheet shows the same data. onCreateDialog expands the sheet when it appears, and
 * onActivityCreated makes it ignore the bottom gesture inset.
 */
package app.dialog;

import app.util.AppUtils2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.UalabeeUser;

public class OpenAppDialog extends BottomSheetDialogFragment {
    /**
     * Package name used both for the launch lookup and for the store link.
     */
    public String appName;
    public int cityId;
    /**
     * Filled by setBikesAvailable; secondScore is filled by setDocksAvailable.
     */
    public int firstScore;
    public int secondScore;
    public String title;

    /**
     * Static accessors that take the instance as an argument instead of reading this.
     */
    public static int getCityId(OpenAppDialog openAppDialog) {
        return openAppDialog.cityId;
    }

    public static String getAppName(OpenAppDialog openAppDialog) {
        return openAppDialog.appName;
    }
    public static OpenAppDialog newInstance() {
        return new OpenAppDialog();
    }

    /**
     * Stored as the title shown in title_text.
     */
    public void setAddress(String title) {
        this.title = title;
    }

    public void setBikesAvailable(int score) {
        this.firstScore = score;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setDocksAvailable(int score) {
        this.secondScore = score;
    }

    public void setBikePackageName(String appName) {
        this.appName = appName;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each field is saved under its own name so onCreateView can restore it.
        outState.putString("appName", appName);
        outState.putInt("cityId", cityId);
        outState.putInt("firstScore", firstScore);
        outState.putInt("secondScore", secondScore);
        outState.putString("title", title);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View bottomSheet = (View) getView().getParent();
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
        Dialog bottomSheetDialog = getDialog();
        // design_bottom_sheet is the Material library's sheet container id; gesture-inset handling
        // is set here and again in onShow.
        FrameLayout sheetContainer =  bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetContainer);
        behavior.setGestureInsetBottomIgnored(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(
                new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

                        FrameLayout bottomSheet =  bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);


                        behavior.setGestureInsetBottomIgnored(true);
                        // Opens the sheet fully on show instead of at its peek height, so every
                        // card and the button are visible without dragging.
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores only on recreation; on a fresh creation the setter values are used.
        if (savedInstanceState != null) {
            appName = savedInstanceState.getString("appName");
            cityId = savedInstanceState.getInt("cityId");
            firstScore = savedInstanceState.getInt("firstScore");
            secondScore = savedInstanceState.getInt("secondScore");
            title = savedInstanceState.getString("title");
        }
        View view = inflater.inflate(R.layout.open_app_dialog, container, false);
        TextView titleTextView = view.findViewById(R.id.title_text);
        TextView firstScoreTextView = view.findViewById(R.id.first_score);
        TextView secondScoreTextView = view.findViewById(R.id.second_score);
        MaterialButton materialButton = view.findViewById(R.id.start_button);
        CardView secondCard = view.findViewById(R.id.secondCard);
        CardView firstCard = view.findViewById(R.id.firstCard);

        FloatingActionButton fab = view.findViewById(R.id.close_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleTextView.setText(title);
        firstScoreTextView.setText(String.valueOf(firstScore));
        secondScoreTextView.setText(String.valueOf(secondScore));

        // Color rules: 0 is green, 1 to 15 is yellow, 16 and above is red. For example, 7 gives
        // yellow and 16 gives red; a negative value also gives yellow.
        if(firstScore == 0){
            firstCard.setCardBackgroundColor(getResources().getColor(R.color.green));
        }
        else if(firstScore < 16){
            firstCard.setCardBackgroundColor(getResources().getColor(R.color.yellow));
        }
        else{
            firstCard.setCardBackgroundColor(getResources().getColor(R.color.red));
        }
        // Same thresholds applied to the second count.
        if(secondScore == 0){
            secondCard.setCardBackgroundColor(getResources().getColor(R.color.green));
        }
        else if(secondScore < 16){
            secondCard.setCardBackgroundColor(getResources().getColor(R.color.yellow));
        }
        else{
            secondCard.setCardBackgroundColor(getResources().getColor(R.color.red));
        }

        // A null launch intent means the package is not installed or has no launcher activity, so
        // the button offers Install.
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(appName);
        if (launchIntent == null) {
            materialButton.setText(R.string.install);
        } else {
            materialButton.setText(R.string.open);
        }

        materialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                if(UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                // The city id is logged as a string, not an int.
                bundle.putString("city_id", String.valueOf(cityId));
                bundle.putString("app_name", appName);
                // Looked up again at tap time, so an app installed while the sheet is open gets
                // launched even though the label still reads Install.
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(appName);
                if (launchIntent == null) {
                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse("market://details?id=" + appName));
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewIntent);
                    // app_installed records which branch ran, so the logged event tells store
                    // visits apart from launches.
                    bundle.putBoolean("app_installed", false);
                } else {//this will open any application you passed in appName String.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    bundle.putBoolean("app_installed", true);
                }

                // The event is logged after the activity has been started.
                AppUtils2.logEvent(OpenAppDialog.this.getActivity(), "open_app_bike", bundle);

            }
        });

        return view;
    }
}
