/*
 * Shows a bottom sheet of transport types and reports the picked one. The caller supplies the
 * items, the preselected type and the listener through setters. onCreateView passes them to a
 * TransportTypeAdapter. A pick casts the item to TransportType for the listener and closes the
 * sheet, which expands fully when it appears. None of these fields is saved, so after recreation
 * items is null and the type is 0.
 */
package app.dialog;

import app.adapters.TransportTypeAdapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.TransportType;

import java.util.ArrayList;

public class TransportPickerDialog extends BottomSheetDialogFragment {
    public TransportTypeAdapter adapter;
    public OnTransportSelectedListener listener;
    /**
     * Preselected type passed to the adapter; it defaults to 0.
     */
    public int selectedType;
    /**
     * An instance field, not static like the lists in ItemListDialog and OptionListDialog, and
     * null until setItems is called.
     */
    public ArrayList<TransportType> items;

    public static TransportPickerDialog newInstance(){
        return new TransportPickerDialog();
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void setListener(OnTransportSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    public void setItems(ArrayList<TransportType> items){
        // Keeps the caller's list itself, so the adapter works on that same list.
        this.items = items;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View bottomSheet = (View) getView().getParent();
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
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
                        // Expanded on show so every option is visible without dragging.
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                        // Stops the sheet from adding bottom padding for system gesture
                        // navigation.
                        behavior.setGestureInsetBottomIgnored(true);
                    }
                });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_dialog, container, false);
        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_directions_bus_black_24dp);
        TextView text = view.findViewById(R.id.title);
        text.setText(R.string.select_transport);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Items, selected type and listener wiring are all read here, so the setters must run
        // before the view is created.
        adapter = new TransportTypeAdapter(items, getSelectedType(), getResources().getColor(R.color.colorPrimary), (position, item) -> TransportPickerDialog.this.onItemPicked(position, item));
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void onItemPicked(int position, Object item) {
        if(listener != null){
            // The adapter's items are expected to be TransportType instances.
            listener.onTransportSelected((TransportType)item);
        }
        // Closes even when no listener is set.
        dismiss();
    }

    public interface OnTransportSelectedListener{
        void onTransportSelected(TransportType transportType);
    }
}
