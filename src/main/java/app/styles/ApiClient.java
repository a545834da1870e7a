package app.styles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** JSON client of the app's backend (base URL from the url_base setting) and of plain web resources. */
public final class ApiClient {

    /** When the cached Firebase ID token stops being used (ms since the epoch); set by UalabeeUser. */
    public static long tokenExpirationTime = 0L;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ApiClient() {
    }

    public static String getBaseUrl() {
        // url_base is the backend's host (and port)
        return "https://" + UalabeeApplication.getContext().getString(R.string.url_base) + "/";
    }

    public static String baseUrl() {
        return getBaseUrl();
    }

    /**
     * The refresh of the Firebase ID token once {@link #tokenExpirationTime} has passed; null while the token is
     * still good or nobody is signed in.
     */
    public static Task<GetTokenResult> getFirebaseIdTokenTask() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || System.currentTimeMillis() < tokenExpirationTime) {
            return null;
        }
        return user.getIdToken(true).addOnSuccessListener(result ->
                tokenExpirationTime = result.getExpirationTimestamp() * 1000L - TimeUnit.MINUTES.toMillis(15));
    }

    /**
     * Sends {@code body} as JSON with the given method and the signed-in user's Firebase ID token as Bearer.
     * {@code versionCode} -1 sends no version; {@code userId} names the user the call is about. A 403 comes back
     * as {"result": 403}.
     */
    public static JSONObject request(String url, JSONObject body, String method, int versionCode, String userId)
            throws IOException, JSONException {
        Request.Builder builder = new Request.Builder().url(url);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Task<GetTokenResult> token = user.getIdToken(false);
            // Tasks.await throws on the main thread, so only a pending refresh off it is waited for.
            if (!token.isComplete() && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Tasks.await(token);
                } catch (ExecutionException ignored) {
                    // a token that cannot be had leaves the request without the header
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (token.isComplete() && token.isSuccessful()) {
                builder.header("Authorization", "Bearer " + token.getResult().getToken());
            }
        }
        if (versionCode != -1) {
            builder.header("version-code", String.valueOf(versionCode));
        }
        if (userId != null) {
            builder.header("user-id", userId);
        }
        builder.method(method, "GET".equals(method) ? null : RequestBody.create(body.toString(), JSON));
        return toJson(execute(builder.build()));
    }

    public static JSONObject sendRequest(String url, JSONObject body, String method, int versionCode, String userId)
            throws IOException, JSONException {
        return request(url, body, method, versionCode, userId);
    }

    public static JSONObject requestJson(String url, JSONObject body, String method, int versionCode, String userId)
            throws IOException, JSONException {
        return request(url, body, method, versionCode, userId);
    }

    /** Sends a form-encoded body. */
    public static JSONObject request(String url, String formBody, String method) throws IOException, JSONException {
        return toJson(execute(new Request.Builder().url(url).method(method, RequestBody.create(formBody, FORM)).build()));
    }

    public static JSONObject postJson(String url, JSONObject body) throws IOException, JSONException {
        return request(url, body, "POST", BuildConfig.VERSION_CODE, null);
    }

    /** Posts {@code body} (a JSONObject or a JSON string) off the calling thread. */
    public static Task<JSONObject> post(String url, Object body) {
        TaskCompletionSource<JSONObject> tcs = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                tcs.setResult(request(url, body instanceof JSONObject ? (JSONObject) body : new JSONObject(body.toString()),
                        "POST", BuildConfig.VERSION_CODE, null));
            } catch (Exception e) {
                tcs.setException(e);
            }
        });
        return tcs.getTask();
    }

    public static JSONObject get(String url) throws IOException, JSONException {
        return toJson(execute(new Request.Builder().url(url).build()));
    }

    /** The body of a GET as text ("403" when refused). */
    public static String getJson(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    /** The body of a GET, or null when it fails. */
    public static String fetchString(String url) {
        try {
            return execute(new Request.Builder().url(url).build());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String fetchUrl(String url) {
        return fetchString(url);
    }

    /** The image at {@code url}, or null (also when {@code url} is no address it can fetch, such as "#"). */
    public static Bitmap getBitmap(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? BitmapFactory.decodeStream(body.byteStream()) : null;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getBitmapFromUrl(String url) {
        return getBitmap(url);
    }

    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 403) {
                return "403";
            }
            ResponseBody body = response.body();
            return body != null ? body.string() : null;
        }
    }

    private static JSONObject toJson(String text) throws JSONException {
        if (text == null) {
            return null;
        }
        if ("403".equals(text)) {
            return new JSONObject().put("result", 403);
        }
        String trimmed = text.trim();
        return trimmed.startsWith("[") ? new JSONObject().put("result", new JSONArray(trimmed)) : new JSONObject(trimmed);
    }
}
