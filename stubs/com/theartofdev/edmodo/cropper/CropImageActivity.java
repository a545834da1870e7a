// Stand-in for com.theartofdev.edmodo:android-image-cropper (CropImageActivity), which is not served
// here: shows the source image in a CropImageView and, on OK, returns the cropped image as a file uri
// (RESULT_OK), or the error that stopped it (result code 204). Back cancels.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    static final String EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
    static final String EXTRA_SHAPE = "CROP_IMAGE_EXTRA_SHAPE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT";
    static final String EXTRA_REQ_WIDTH = "CROP_IMAGE_EXTRA_REQ_WIDTH";
    static final String EXTRA_REQ_HEIGHT = "CROP_IMAGE_EXTRA_REQ_HEIGHT";

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode image: " + source);
            }
        } catch (Exception e) {
            finishWith(null, e);
            return;
        }
        cropImageView = new CropImageView(this);
        CropImageView.CropShape shape = (CropImageView.CropShape) intent.getSerializableExtra(EXTRA_SHAPE);
        CropImageView.Guidelines guidelines = (CropImageView.Guidelines) intent.getSerializableExtra(EXTRA_GUIDELINES);
        cropImageView.setOptions(shape != null ? shape : CropImageView.CropShape.RECTANGLE,
                guidelines != null ? guidelines : CropImageView.Guidelines.ON_TOUCH,
                intent.getIntExtra(EXTRA_ASPECT_X, 1), intent.getIntExtra(EXTRA_ASPECT_Y, 1),
                intent.getBooleanExtra(EXTRA_FIX_ASPECT, false));
        cropImageView.setImageBitmap(bitmap);

        Button done = new Button(this);
        done.setText(android.R.string.ok);
        // An OK button stands in for the library's crop action in the menu, and there are no
        // rotate or flip actions.
        done.setOnClickListener(v -> onCropClicked());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void onCropClicked() {
        Bitmap cropped = cropImageView.getCroppedImage(getIntent().getIntExtra(EXTRA_REQ_WIDTH, 0),
                getIntent().getIntExtra(EXTRA_REQ_HEIGHT, 0));
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            finishWith(null, e);
            return;
        }
        finishWith(Uri.fromFile(out), null);
    }

    private void finishWith(Uri uri, Exception error) {
        Intent result = new Intent();
        // This stub puts the cropped file's uri in the intent's data, which is where
        // CropImage.getActivityResult in this stub reads it. The library instead passes a
        // parcelable result extra, so the two halves must stay matched.
        result.setData(uri);
        if (error != null) {
            result.putExtra(CropImage.EXTRA_ERROR, error);
        }
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }
}
