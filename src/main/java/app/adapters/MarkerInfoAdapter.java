package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrevo.fenrevo.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of the main map's markers: the marker's title and, when it has one, its snippet,
 * inside the default window frame. A marker without a title gets no window.
 */
public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context context;

    public MarkerInfoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (marker.getTitle() == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.marker_info_window, null);
        ((TextView) view.findViewById(R.id.marker_info_title)).setText(marker.getTitle());
        TextView snippet = view.findViewById(R.id.marker_info_snippet);
        snippet.setText(marker.getSnippet());
        snippet.setVisibility(marker.getSnippet() == null ? View.GONE : View.VISIBLE);
        return view;
    }
}
