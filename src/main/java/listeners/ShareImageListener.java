/*
 * Holds the dialog's views from construction and touches them only in onSuccess. That is when the
 * image is shown, the shadow and card appear, and the share action is bound, capturing the
 * delivered bitmap.
 */
package listeners;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONObject;

/**
 * Fills the report reward dialog with the report's share image once it is drawn: the image, its
 * shadow and card, and the Facebook button, which shares the image with the message as caption.
 */
public class ShareImageListener implements OnSuccessListener<Bitmap> {
    private final ImageView resultView;
    private final String message;
    private final Context context;
    private final ImageView resultShadow;
    private final ImageView resultCard;
    private final ImageView resultFacebook;

    /**
     * locationData is accepted but not stored.
     */
    public ShareImageListener(ImageView resultView, String message, Context context, ImageView resultShadow,
                              ImageView resultCard, JSONObject locationData, ImageView resultFacebook) {
        this.resultView = resultView;
        this.message = message;
        this.context = context;
        this.resultShadow = resultShadow;
        this.resultCard = resultCard;
        this.resultFacebook = resultFacebook;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        resultView.setImageBitmap(bitmap);
        resultShadow.setVisibility(View.VISIBLE);
        resultCard.setVisibility(View.VISIBLE);
        // Until the bitmap arrives, this class sets no click action on the Facebook button. Each
        // success replaces the listener with one bound to the newest bitmap.
        resultFacebook.setOnClickListener(v -> {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setCaption(message).build();
            // context must be an Activity, or this cast throws when the button is tapped.
            ShareDialog.show((Activity) context, new SharePhotoContent.Builder().addPhoto(photo).build());
        });
    }
}
