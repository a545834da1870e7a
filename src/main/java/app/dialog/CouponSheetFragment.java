/*
 * Shows a bottom sheet that lists coupon items through a SurveyAdapter and hands the tapped item
 * to a listener. The caller sets items, title and titleResId before the view is created, because
 * onCreateView reads them once to fill the header and build the adapter. A row tap goes through
 * onSelected, which forwards that row's user data and then dismisses the sheet. The close button
 * dismisses without any callback.
 */
package app.dialog;

import app.adapters.SurveyAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenrevo.fenrevo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CouponSheetFragment extends BottomSheetDialogFragment {
    /**
     * Passed to SurveyAdapter as its second argument; the header text comes from titleResId, not
     * from this string.
     */
    public String title;

    public interface OnCouponSelectedListener {
        public void onSelect(HashMap coupon);
    }

    public OnCouponSelectedListener listener;
    public ArrayList items;

    public SurveyAdapter adapter;
    /**
     * String resource id for the header; it must hold a real resource before onCreateView runs,
     * since setText(int) looks the id up.
     */
    public int titleResId;

    public static CouponSheetFragment newInstance() {
        return new CouponSheetFragment();
    }

    public final String getTitle() {
        return title;
    }

    public final ArrayList getItems() {
        return items;
    }

    private int getTitleResId() {
        return this.titleResId;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setListener(OnCouponSelectedListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Make the bottom sheet container background transparent.
        View bottomSheet = (View) getView().getParent();
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_base, container, false);
        // The shared layout has both a back and a close button; this sheet shows only close.
        v.findViewById(R.id.task_list_back_button).setVisibility(View.GONE);
        ImageView closeBtn = v.findViewById(R.id.task_list_close_button);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ((TextView) v.findViewById(R.id.task_list_title))
                .setText(getTitleResId());

        RecyclerView list = v.findViewById(R.id.task_list_content);

        list.setAdapter(adapter = new SurveyAdapter(getItems()
                , getTitle()
                , getResources().getColor(R.color.app_accent)
                , this::onSelected));
        return v;
    }

    private void onSelected(int position, Object userData) {
        if (listener != null) {
            // The user data is cast to HashMap, so every item's user data must be a HashMap or
            // null. The listener is read at tap time, so it may be set after the sheet is shown.
            listener.onSelect((HashMap) userData);
        }

        // Close the modal after each selection.
        dismiss();
    }
}
