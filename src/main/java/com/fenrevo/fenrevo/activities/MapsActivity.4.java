package com.fenrevo.fenrevo.activities;

import app.styles.ApiClient;

import base.BaseActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.UalabeeUser;

import app.util.AppUtils2;
import java.util.ArrayList;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public static String lastDestinationPrefKey = "pref-last-used-destination";
    //ui
    public TextView statusText2;
    public ExtendedFloatingActionButton locationFab;
    public TextView statusText;

    // data
    public SharedPreferences appPrefs;
    public final ArrayList markers = new ArrayList<>();
    public int retryCount = 0;
    public boolean busy = false;
    public boolean adsLoaded = false;
    public int bottomPaddingDp;

    // Posts the report to the backend, logs the analytics event and completes the task
    // with the parsed response ("{result:429}" when rate limited).
    public static void sendUserReport(JSONObject reportToSend, TaskCompletionSource<JSONObject> tcs){
        try {
            // The coordinates are read before any request, so a report without report_location
            // fails the task before anything is sent.
            double reportLat = reportToSend.getJSONObject("report_location").getDouble("lat");
            double reportLng = reportToSend.getJSONObject("report_location").getDouble("lng");
            OkHttpClient client = new OkHttpClient();

            String url = HttpUrl.r(ApiClient.getBaseUrl() + "userReports/sendReport").p().b().toString();

            MediaType MEDIA_TYPE = MediaType.d("application/json;charset=utf-8");

            JSONObject container = new JSONObject();
            JSONObject userReport = new JSONObject();
            // Required keys are copied with get or getInt, so a missing one throws and fails the
            // task. Optional keys are copied only when present.
            userReport.put("city_id",reportToSend.getInt("city_id"));
            userReport.put("city_name",reportToSend.get("city_name"));
            userReport.put("user_nickname",reportToSend.get("user_nickname"));
            userReport.put("status_id",reportToSend.getInt("status_id"));
            userReport.put("status_name",reportToSend.get("status_name"));
            if (reportToSend.has("duration"))
                userReport.put("duration",reportToSend.get("duration"));
            userReport.put("report_text",reportToSend.get("report_text"));
            userReport.put("icon_url",reportToSend.get("icon_url"));
            userReport.put("address",reportToSend.get("address"));
            userReport.put("report_location", reportToSend.get("report_location"));
            userReport.put("affected_routes", reportToSend.get("affected_routes"));
            if (reportToSend.has("report_picture_url"))
                userReport.put("report_picture_url",reportToSend.get("report_picture_url"));
            userReport.put("report_type", reportToSend.get("report_type"));
            if (reportToSend.has("option_value"))
                userReport.put("option_value",reportToSend.get("option_value"));
            if (reportToSend.has("entity_type_id"))
                userReport.put("entity_type_id",reportToSend.get("entity_type_id"));
            if (reportToSend.has("entity_id"))
                userReport.put("entity_id",reportToSend.get("entity_id"));
            if (reportToSend.has("send_push"))
                userReport.put("send_push",reportToSend.getBoolean("send_push"));
            if (reportToSend.has("transportation_type_id"))
                userReport.put("transport_type_id",reportToSend.getInt("transportation_type_id"));

            container.put("user_report",userReport);

            RequestBody body = RequestBody.c(MEDIA_TYPE, container.toString());
            Request request = new Request.Builder().j(url).h(body).a("Authorization","Bearer "+ UalabeeUser.getInstance().getFirebaseIdToken()).b();
            // FirebasePerfOkHttpClient.execute makes a synchronous call, so this method blocks its
            // thread until the response arrives.
            Response response = FirebasePerfOkHttpClient.execute(client.a(request));
            String responseString;
            if(response.h() == 429){
                responseString = "{result:429}";
            }else{
                responseString = response.c().k();
            }
            Bundle b = new Bundle();
            b.putString("user_id", UalabeeUser.getInstance().getUserId());
            b.putString("os", "android");
            // With no known user location, lat and lng are left out of the event instead of being
            // set to zero.
            if (UalabeeUser.getInstance().getLocation()!=null) {
                b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());

            }
            b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            b.putString("user_gender", UalabeeUser.getInstance().getGender());
            // getString turns numbers into text, so city_id is an int in the request but a string
            // in the event.
            b.putString("city_id", reportToSend.getString("city_id"));
            b.putString("city_name", reportToSend.getString("city_name"));
            if (reportToSend.has("duration"))
                b.putString("duration", reportToSend.getString("duration"));
            b.putString("report_type", reportToSend.getString("report_type"));
            b.putString("address", reportToSend.getString("address"));
            b.putDouble("report_lat", reportLat);
            b.putDouble("report_lng", reportLng);
            b.putString("report_text", reportToSend.getString("report_text"));
            if (reportToSend.has("option_value"))
                b.putString("option_value", reportToSend.getString("option_value"));
            if (reportToSend.has("entity_type_id"))
                b.putString("entity_type_id", reportToSend.getString("entity_type_id"));
            else
                b.putString("entity_type_id","map");
            if (reportToSend.has("entity_id"))
                b.putString("entity_id", reportToSend.getString("entity_id"));
            if (reportToSend.has("send_push"))
                b.putString("send_push", reportToSend.getString("send_push"));
            if (reportToSend.has("transportation_type_id"))
                b.putString("transportation_type_id", reportToSend.getString("transportation_type_id"));
            AppUtils2.logEvent(UalabeeApplication.getAppContext(), "send_user_report", b);

            // org.json accepts the unquoted key in "{result:429}", so on a 429 callers get an int
            // result of 429. Any other body that is not a JSON object throws here, after the
            // analytics event has already been logged, so that report is still counted.
            tcs.trySetResult(new JSONObject(responseString));
        } catch (Exception e) {
            e.printStackTrace();
            // Network, HTTP-body and JSON failures all end here. trySetException leaves a task
            // that is already complete unchanged.
            tcs.trySetException(e);
        }
    }

    public static TextView getStatusText2(MapsActivity owner) {
        return owner.statusText2;
    }

    public static ExtendedFloatingActionButton getReportFab(MapsActivity owner) {
        return owner.locationFab;
    }

    public static int getRetryCount(MapsActivity owner) {
        return owner.retryCount;
    }

    public static ArrayList getMarkers2(MapsActivity owner) {
        return owner.markers;
    }
}
