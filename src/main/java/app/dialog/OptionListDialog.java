/*
 * Shows a bottom sheet of favorite routes and reports the picked one. newInstance stores the list
 * both in a static field and as a serializable argument. onCreateView uses the argument when there
 * is one, falls back to the static field, sorts the list and gives it to a TripAdapter with the
 * title and hint. A pick calls the listener and closes the sheet, which also expands fully when it
 * appears.
 */
package app.dialog;

import app.adapters.TripAdapter;
import app.util.AppUtils2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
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

import java.util.ArrayList;
import java.util.Collections;

public class OptionListDialog extends BottomSheetDialogFragment {
    public TripAdapter adapter;
    public AppUtils2.ItemClickListener listener;
    /**
     * Static and shared by every instance; newInstance replaces it.
     */
    public static ArrayList items = new ArrayList();
    public String title;
    public String hint;

    public static OptionListDialog newInstance(ArrayList data){
        items = data;
        OptionListDialog dialog = new OptionListDialog();
        Bundle args = new Bundle();
        // The elements must be Serializable as well for the arguments to be saved with the
        // fragment's state.
        args.putSerializable("items", data);
        dialog.setArguments(args);
        return dialog;
    }

    public String getHint() {
        return hint;
    }

    public String getTitle() {
        return title;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setListener(AppUtils2.ItemClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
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
                        // Expands fully on show, so long lists open at full height instead of at
                        // the peek height.
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        behavior.setGestureInsetBottomIgnored(true);
                    }
                });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_dialog, container, false);
        ImageView img = view.findViewById(R.id.image);
        img.setImageResource(R.drawable.ic_format_list_bulleted_black_24dp);
        img.setImageTintList(ColorStateList.valueOf(Color.BLACK));
        TextView text = view.findViewById(R.id.title);
        text.setText(R.string.favorite_routes);
        text.setTextColor(Color.BLACK);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The arguments are preferred because they come back with the fragment after recreation,
        // while the static list may since have been replaced.
        ArrayList data = getArguments() != null ? (ArrayList) getArguments().getSerializable("items") : null;
        if (data == null) data = items;
        // Sorts in place by natural ordering, so the elements must be mutually Comparable, and the
        // list held in items may be reordered as well.
        Collections.sort(data);
        // Title and hint are read only here and are not saved, so they must be set before showing
        // and are null after recreation.
        adapter = new TripAdapter(data, getTitle(), getHint(), getString(R.string.off_route), (position, item) -> OptionListDialog.this.onItemPicked(position, item));
        recyclerView.setAdapter(adapter);
        return view;
    }

    private void onItemPicked(int position, Object item) {
        if(listener != null){
            listener.onItemClick(position, item);
        }
        // Closes even when no listener is set.
        dismiss();
    }

}
