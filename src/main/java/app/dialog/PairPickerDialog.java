/*
 * Shows a bottom sheet of named pairs and reports the picked one. onCreateView builds one key/name
 * map per entry from two parallel string-array resources. It hands them to a MapItemAdapter with
 * the zoom level and primary color. A pick passes that map to the listener and closes the sheet.
 * Neither the zoom level nor the listener is saved across recreation.
 */
package app.dialog;

import app.adapters.MapItemAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenrevo.fenrevo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PairPickerDialog extends BottomSheetDialogFragment {
    public MapItemAdapter adapter;
    public OnPairSelectedListener listener;
    /**
     * Defaults to 0f and is only passed to the adapter, so it must be set before the view is
     * created.
     */
    public float zoomLevel;

    public static PairPickerDialog newInstance(){
        return new PairPickerDialog();
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setListener(OnPairSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View bottomSheet = (View) getView().getParent();
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_dialog, container, false);
        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_map_black_24dp);
        TextView text = view.findViewById(R.id.title);
        text.setText(R.string.pair_tile);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        String[] titleArray =
                getResources().getStringArray(R.array.pair_array);
        String[] keysArray =
                getResources().getStringArray(R.array.key_pair_array);
        // The loop is bound by titleArray, so key_pair_array must have at least as many entries.
        // Index i pairs pair_array[i] with key_pair_array[i].
        for(int i = 0; i < titleArray.length; i++) {
            // For example, entry 0 becomes a map of "key" to keysArray[0] and "name" to
            // titleArray[0].
            HashMap<String, String> map = new HashMap<>();
            map.put("key", keysArray[i]);
            map.put("name", titleArray[i]);
            items.add(map);
        }
        adapter = new MapItemAdapter(items, getZoomLevel(), getResources().getColor(R.color.colorPrimary), (position, item) -> PairPickerDialog.this.onPairPicked(position, item));
        recyclerView.setAdapter(adapter);
        return view;
    }

    private void onPairPicked(int position, Object item) {
        if(listener != null){
            // The item is the map the adapter received, passed on as a raw HashMap.
            listener.onPairSelected((HashMap) item);
        }
        // Closes even when no listener is set.
        dismiss();
    }

    public interface OnPairSelectedListener{
        void onPairSelected(HashMap pair);
    }
}
