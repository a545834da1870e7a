/*
 * Shows a bottom sheet of numeric choices and reports the picked number. onCreateView builds a
 * ChoiceAdapter from the preselected number and the primary color. Picking calls onItemPicked,
 * which unboxes the item for the listener and closes the sheet. Only the title resource survives
 * recreation; the selected number and listener do not.
 */
package app.dialog;

import app.adapters.ChoiceAdapter;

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

public class NumberPickerDialog extends BottomSheetDialogFragment {
    public ChoiceAdapter adapter;
    public OnNumberSelectedListener listener;
    /**
     * Defaults to 0 and is read only in onCreateView, so it must be set before the sheet is shown.
     */
    public int selectedNumber;
    public int titleResId;

    public static NumberPickerDialog newInstance(){
        return new NumberPickerDialog();
    }

    public int getSelectedNumber() {
        return selectedNumber;
    }

    public final int getTitleResId() {
        return titleResId;
    }

    public final void onItemPicked(int position, Object item) {
        if(listener != null){
            // The adapter's item is expected to be an Integer and is unboxed for the listener.
            listener.onNumberSelected((Integer)item);
        }
        // Closes even when no listener is set, so a pick always ends the dialog.
        dismiss();
    }

    public void setListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedNumber(int selectedNumber) {
        this.selectedNumber = selectedNumber;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the title is saved; selectedNumber and listener reset after recreation.
        outState.putInt("titleResId", titleResId);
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
        if (savedInstanceState != null) {
            // Falls back to the current field when the key is absent.
            titleResId = savedInstanceState.getInt("titleResId", titleResId);
        }
        View view = inflater.inflate(R.layout.list_dialog, container, false);
        ImageView image = view.findViewById(R.id.image);
        // This sheet hides the header image and shows the close icon instead.
        image.setVisibility(View.GONE);
        ImageView closeImage = view.findViewById(R.id.close);
        closeImage.setVisibility(View.VISIBLE);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView text = view.findViewById(R.id.title);
        // titleResId must name a valid string resource before the view is created, or setText
        // fails to find it.
        text.setText(getTitleResId());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new ChoiceAdapter(getSelectedNumber(), getResources().getColor(R.color.colorPrimary), (position, item) -> NumberPickerDialog.this.onItemPicked(position, item));
        recyclerView.setAdapter(adapter);
        return view;
    }

    public interface OnNumberSelectedListener{
        void onNumberSelected(int number);
    }
}
