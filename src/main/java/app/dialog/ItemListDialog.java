/*
 * Shows a bottom sheet of affected routes and passes the user's choice to a listener. The list
 * lives in a static field that newInstance sets, and onCreateView hands it to an
 * AffectedRoutesAdapter. The adapter reports each selection through notifySelection, which
 * refreshes the shared list and calls the listener.
 */
package app.dialog;

import app.adapters.AffectedRoutesAdapter;
import app.util.AppUtils2;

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

public class ItemListDialog extends BottomSheetDialogFragment {
    public AffectedRoutesAdapter adapter;
    /**
     * Static, so every instance shares it, and each newInstance call replaces it for all of them.
     */
    public static ArrayList items = new ArrayList();
    public AppUtils2.RouteSelectListener listener;

    public static ItemListDialog newInstance(ArrayList data){
        // Stores the caller's list itself, not a copy.
        items = data;
        return new ItemListDialog();
    }

    public final void notifySelection(int position, Object item, ArrayList data) {
        if(listener != null){
            // The copy is taken first because data may be the same list as items. Clearing items
            // would then empty data, and addAll would add nothing.
            ArrayList dataCopy = new ArrayList(data);
            items.clear();
            items.addAll(dataCopy);
            // Selections are ignored while no listener is set.
            listener.onRouteSelected(position, item, items);
        }
    }

    public void setListener(AppUtils2.RouteSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view's parent is the sheet container; making it transparent lets the layout's own
        // background show.
        View bottomSheet = (View) getView().getParent();
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_dialog, container, false);
        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_format_list_bulleted_black_24dp);
        TextView text = view.findViewById(R.id.title);
        text.setText(R.string.affected_routes);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new AffectedRoutesAdapter(items, (position, item, data) -> ItemListDialog.this.notifySelection(position, item, data), true);
        recyclerView.setAdapter(adapter);
        return view;
    }

}
