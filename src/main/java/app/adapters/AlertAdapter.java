/*
 * Binds a list of Alert objects into rows inflated from fragment_report_list_item, one row per
 * alert. The holder looks up the title, text and image views once, and each bind fills them and
 * sets a click listener that opens an AlertDetailsDialog. The constructor's context and city id
 * are passed on to that dialog, with the context's class name as its third argument.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Alert;

import java.util.ArrayList;

import app.dialog.AlertDetailsDialog;

/**
 * The city's alerts in the home sheet of MapsActivity, one row each (title, text, icon). A tap
 * opens the alert's details.
 */
public class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.AlertViewHolder> {
    private final Context context;
    /**
     * The list is kept by reference, not copied; changes to it show only after the adapter is
     * notified.
     */
    private final ArrayList<Alert> alerts;
    private final String cityId;

    public AlertAdapter(Context context, ArrayList<Alert> alerts, String cityId) {
        this.context = context;
        this.alerts = alerts;
        this.cityId = cityId;
    }

    static class AlertViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final SimpleDraweeView icon;

        AlertViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.notification_title_textview);
            description = view.findViewById(R.id.notification_description_textview);
            icon = view.findViewById(R.id.notification_simple_draweeview);
        }
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlertViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_report_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        Alert alert = alerts.get(position);
        holder.title.setText(alert.getTitle());
        holder.description.setText(alert.getContent());
        if (alert.getIcon() != null) {
            holder.icon.setImageURI(alert.getIcon());
        }
        // The lambda captures this bind's alert, so a tap opens the details of the alert the row
        // showed at that time.
        holder.itemView.setOnClickListener(v ->
                new AlertDetailsDialog(context, alert, context.getClass().getName(), cityId).show());
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }
}
