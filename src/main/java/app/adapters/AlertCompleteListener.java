/*
 * Handles the result of the alert fetch that ChatAdapter starts. When the task succeeds with a
 * non-null Alert, it opens an AlertDetailsDialog using the adapter's context and group id, unless
 * the alert's dateTo has already passed.
 */
package app.adapters;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenrevo.fenrevo.objects.Alert;

import app.dialog.AlertDetailsDialog;

import java.util.Objects;

import java.util.Date;

public class AlertCompleteListener implements OnCompleteListener<Alert> {

    private final ChatAdapter adapter;
    AlertCompleteListener(ChatAdapter adapter){this.adapter=adapter;}
    @Override
    public void onComplete(@NonNull Task<Alert> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Date today = new Date(System.currentTimeMillis());

            // A dateTo equal to new Date(0) skips the expiry test and always opens the dialog.
            // Otherwise the dialog opens only while today is on or before dateTo.
            if (Objects.equals(task.getResult().getDateTo(), new Date(0)))
                new AlertDetailsDialog(adapter.context,task.getResult(),getClass().getName(), String.valueOf(adapter.groupId)).show();
            //Si no esta caducado
            else
            if (today.compareTo(task.getResult().getDateTo()) <= 0) {
                //Se llama a la vista de detalles
                new AlertDetailsDialog(adapter.context,task.getResult(), getClass().getName(), String.valueOf(adapter.groupId)).show();
            }

        }
    }
}
