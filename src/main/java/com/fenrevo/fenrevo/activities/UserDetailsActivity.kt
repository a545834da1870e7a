/*
 * Runs the signed-in user's profile screen. It shows and edits the avatar, nickname, display name,
 * email, newsletter flag and password, and it offers logout and account deletion. onCreate goes on
 * only when FirebaseAuth has a current user. setupViews first fills the views from FirebaseAuth
 * and the UalabeeUser cache, then replaces them with the users/<uid> Firestore document once that
 * read finishes. The avatar path runs from onAvatarClick through the permission and picker results
 * in onActivityResult, on to a crop, and ends in uploadProfilePicture. The companion's logout
 * chains a data sync, a sign-out and local cleanup, and hands back a Task that a
 * TaskCompletionSource completes.
 */
package com.fenrevo.fenrevo.activities

import base.BaseActivity
import app.ads.ProfileDetailsOptionsSheet
import app.databinding.ActivityBinding
import app.databinding.CardFormBinding
import app.databinding.DialogActionBinding
import app.databinding.MaterialCardFormBinding
import app.geo.EmailVerificationApi
import app.util.AppUtils2
import app.util.ImageUtils

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/**
 * Shares three pieces of state: lastEditTime, handler and saveRunnable link the display-name
 * watcher to saveDisplayName, and dialogBinding links the nickname dialog to isNicknameValid.
 */
class UserDetailsActivity : BaseActivity() {

    /**
     * Log tag used when the crop activity reports an error.
     */
    private val logTag: String = "CompleteProfile"
    lateinit var binding: ActivityBinding
    private var lastLatitude: Double = -1.0
    /**
     * Holds a picked image whose read needs the storage permission. onRequestPermissionsResult
     * reads it for request 201 and starts the crop with it.
     */
    private var pendingImageUri: Uri? = null
    /**
     * Set in setupViews before the Firestore read starts, so it is already non-null when the
     * display-name watcher uses it with !!. Both removeCallbacks and postDelayed get this same
     * instance, which lets a new edit cancel the save still pending.
     */
    private var saveRunnable: Runnable? = null
    /**
     * In milliseconds. It is the delay before an autosave and also feeds the lastEditTime +
     * debounceDelay - 500 threshold, so the default gives 1000 ms and 500 ms.
     */
    private var debounceDelay: Long = 1000
    /**
     * A Handler built without a Looper is tied to the thread that constructs the activity, so
     * saveRunnable runs there.
     */
    private var handler = Handler()
    /**
     * Written only through setLastEditTime. At its start value of 0 the threshold is 0 + 1000 -
     * 500 = 500 ms of epoch time, which any real clock reading passes.
     */
    private var lastEditTime: Long = 0
    /**
     * Read from the "extra-ciudad-id" intent extra and may be null. It is sent as-is in the
     * newsletter event.
     */
    private var cityId: String? = null
    /**
     * Replaced by a new Dialog every time showEmailDialog runs.
     */
    private var emailDialog: Dialog? = null
    /**
     * Set true when the delete dialog opens. Set false after a successful logout or once the
     * delete job completes.
     */
    var accountDeleting: Boolean = false
    /**
     * Assigned only in showOptionsSheet. showDeleteAccountDialog dismisses it, so that method must
     * run after the sheet has been shown, as it does when the sheet's delete listener calls it.
     */
    private lateinit var profileDetailsBottomDialogFragment: ProfileDetailsOptionsSheet
    lateinit var preferences: SharedPreferences
    /**
     * Replaced each time the nickname dialog opens. isNicknameValid reads it, so reading that
     * property before the first dialog throws UninitializedPropertyAccessException.
     */
    lateinit var dialogBinding: MaterialCardFormBinding
    /**
     * The ^ and $ anchors make matcher.find() in isDisplayNameValid cover the whole string. The
     * class allows ASCII letters, a fixed set of extra letters written as Unicode escapes, space,
     * comma, dot, apostrophe and hyphen, and + requires at least one of them.
     */
    private var nameValidationPattern: String =
        "^[a-zA-Z\u00e0\u00e1\u00e2\u00e4\u00e3\u00e5\u0105\u010d\u0107\u0119\u00e8\u00e9\u00ea\u00eb\u0117\u012f\u00ec\u00ed\u00ee\u00ef\u0142\u0144\u00f2\u00f3\u00f4\u00f6\u00f5\u00f8\u00f9\u00fa\u00fb\u00fc\u0173\u016b\u00ff\u00fd\u017c\u017a\u00f1\u00e7\u010d\u0161\u017e\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u0104\u0106\u010c\u0116\u0118\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u012e\u0141\u0143\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8\u00d9\u00da\u00db\u00dc\u0172\u016a\u0178\u00dd\u017b\u0179\u00d1\u00df\u00c7\u0152\u00c6\u010c\u0160\u017d\u2202\u00f0 ,.'-]+$"


    /**
     * Order matters here: the binding is inflated and set as content, and cityId and preferences
     * are read, before setupViews touches any view. Without a signed-in user the activity finishes
     * and builds nothing, so setupViews can rely on a current user at the moment it starts.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the keyboard hidden when the window gains focus, so the display-name field does
        // not open it on entry.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        cityId = intent.getStringExtra("extra-ciudad-id")
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            setupViews()
        } else {
            finish()
        }
    }

    /**
     * Each request code has its own independent if. Code 200 carries a picked image, 203 carries a
     * crop result and REQUEST_PROFILE_PICTURE (1) comes from this activity's picker intent. Picker
     * results lead to a crop, and only the crop result, and the camera fallback below, upload
     * anything.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //noinspection RestrictedApi
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // CropImage resolves the result to either the camera output or the URI in data.
            val imageUri: Uri? = CropImage.getPickImageResultUri(this, data)
            // Reading the picked image may need the storage permission first.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                pendingImageUri = imageUri
                requestPermissions(arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
            } else {
                // Starts an oval crop locked to 1:1 with a requested output of 200 dp on each
                // side. On a screen with density 3.0 that is 600 x 600 px.
                CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setRequestedSize(
                        AppUtils2.dpToPx(200f, this).toInt(),
                        AppUtils2.dpToPx(200f, this).toInt()
                    )
                    .start(
                        this
                    )
            }
        }
        // This block reads its result with CropImage.getActivityResult. On RESULT_OK it uploads
        // the crop, and for result code 204 it only logs the error.
        if (requestCode == 203) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val resultUri: Uri? = result.uri
                try {
                    // The square cropped bitmap is the one uploaded. The avatar view gets a
                    // separate oval copy of it from toOvalBitmap.
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
                    uploadProfilePicture(bitmap!!)
                    binding.avatarImage.setImageBitmap(CropImage.toOvalBitmap(bitmap))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else if (resultCode == 204) {
                val error: Exception? = result.error
                Log.e(logTag, "onActivityResult: $error")
            }
        }

        // If data holds a URI, the image came from a gallery. Otherwise the camera wrote it to
        // AppUtils2.captureImgUri, and it is decoded from there.
        if (requestCode == REQUEST_PROFILE_PICTURE && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.activity_submitting_image, Toast.LENGTH_LONG).show()
            var imageUri: Uri?
            if (data != null && data.getData() != null) {
                imageUri = data.getData()
            } else {
                // When decoding gives null, the ?: return leaves onActivityResult with no crop
                // started. The submitting toast has already been shown by then.
                val imageBitmap: Bitmap? =
                    ImageUtils.decodeBitmap(this, AppUtils2.captureImgUri) ?: return
                // The current-millis prefix, as in <millis>_original_tmp_profile_pic.webp, gives
                // every capture its own file in the app's external pictures directory.
                val tmpImageFile = File(
                    this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    System.currentTimeMillis()
                        .toString() + "_original_tmp_profile_pic.webp"
                )
                // This upload sends the uncropped image. The crop that follows uploads again
                // through the 203 branch to the same storage path.
                if (imageBitmap != null) {
                    uploadProfilePicture(imageBitmap)
                }
                // Writes the decoded bitmap to the temp file, which gives the cropper a
                // file-backed source.
                AppUtils2.saveBitmap(tmpImageFile, imageBitmap!!)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android Q and later a content URI is built through FileProvider, and this
                    // authority string must equal the provider authority declared in the manifest.
                    // With package com.fenrevo.fenrevo it reads
                    // com.fenrevo.fenrevo.com.fenrevo.fenrevo.provider.
                    imageUri = FileProvider.getUriForFile(
                        this,
                        "$packageName.$packageName.provider",
                        tmpImageFile
                    )
                } else {
                    // Below Android Q a plain file URI to the temp file is passed to the cropper.
                    imageUri = Uri.fromFile(tmpImageFile)
                }
            }
            // Uses the same oval, 1:1, 200 dp crop settings as the 200 branch.
            CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .setRequestedSize(
                    AppUtils2.dpToPx(200f, this).toInt(),
                    AppUtils2.dpToPx(200f, this).toInt()
                )
                .start(
                    this
                )
        }
    }

    /**
     * Handles 201, the storage request from onActivityResult, and 2011, the camera request from
     * onAvatarClick and from the retry actions below.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            // handle result of the storage permission request
            if (pendingImageUri != null
                && (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ) {
                // required permissions granted, start crop image activity
                startImageCrop(pendingImageUri!!)
            } else {
                // The retry action asks for CAMERA with code 2011, so retrying goes through the
                // camera branch below and not back to storage.
                AppUtils2.makeSnackbar(
                    findViewById(R.id.profile_layout),
                    R.string.cancelling,
                    Snackbar.LENGTH_LONG
                )
                    .setAction(R.string.activity_retry) { v: View? ->
                        this.requestPermissions(
                            arrayOf<String>(Manifest.permission.CAMERA), 2011
                        )
                    }
                    .show()
            }
        }
        // This branch checks the permission's current state with checkSelfPermission rather than
        // grantResults. While CAMERA is still denied, each snackbar offers another 2011 request;
        // once it is granted, the same picker intent as onAvatarClick opens.
        if (requestCode == 2011) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
                AppUtils2.makeSnackbar(
                    findViewById(R.id.profile_layout),
                    R.string.cancelling,
                    Snackbar.LENGTH_LONG
                )
                    .setAction(R.string.activity_retry) { v: View? ->
                        this.requestPermissions(
                            arrayOf<String>(Manifest.permission.CAMERA),
                            2011
                        )
                    }
                    .show()
            else {
                startActivityForResult(
                    AppUtils2.getImagePickerIntent(
                        this,
                        "tmp_profile_pic.webp"
                    ),
                    REQUEST_PROFILE_PICTURE
                )
            }
        }
    }

    /**
     * The toolbar home item goes through the back dispatcher, so any registered back callbacks
     * still apply.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Static values from FirebaseAuth and UalabeeUser are set first, and the asynchronous
     * Firestore read replaces them later. The display-name watcher is attached only after that
     * read has put its text into the field, so those setText calls do not schedule an autosave.
     */
    private fun setupViews() {
        setSupportActionBar(binding.toolbarContainer.toolbar)
        binding.toolbarContainer.toolbarDivider.setVisibility(View.GONE)
        binding.toolbarContainer.optionsButton.setVisibility(View.VISIBLE)

        // Hide the delete account row where the resource turns it off
        if (!resources.getBoolean(R.bool.show_delete_account)) {
            binding.deleteAccountRow.visibility = View.GONE
        }
        binding.logoutButton.setOnClickListener { view: View -> showLogoutDialog() }
        // The options button creates a new sheet on every click, but they all share this listener
        // that opens the delete dialog.
        val onDeleteAccountClickListener =
            AppUtils2.OnDeleteAccountClickListener { this.showDeleteAccountDialog() }
        binding.toolbarContainer.optionsButton.setOnClickListener { view: View ->
            this.showOptionsSheet(
                onDeleteAccountClickListener, view
            )
        }

        // Set toolbar
        binding.toolbarContainer.optionsTitle.setText(R.string.activity_user_details_title)
        // The back button is looked up by id in the inflated layout, not through the binding.
        val toolbarBackButton = findViewById<ImageView>(R.id.toolbar_back_button)
        toolbarBackButton.setOnClickListener { onBackClick(toolbarBackButton) }
        // Visible only for a signed-in user whose email is unverified. This is checked once here,
        // so the button stays visible after verification until the views are set up again.
        binding.verifyEmailButton.setVisibility(if (FirebaseAuth.getInstance().currentUser != null) (if (!FirebaseAuth.getInstance().currentUser!!.isEmailVerified) View.VISIBLE else View.GONE) else View.GONE)
        binding.verifyEmailButton.setOnClickListener { view ->
            showVerifyEmailDialog(
                view
            )
        }
        // A password provider shows the change-password row and a phone provider shows the phone
        // row. phoneText gets the same user phone number, possibly null, on every pass through the
        // loop.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            for (profile in user.providerData) {
                if (profile.providerId == "password") {
                    binding.changePasswordRow.setVisibility(View.VISIBLE)
                }
                if (profile.providerId == "phone") {
                    binding.phoneRow.setVisibility(View.VISIBLE)
                }
                binding.phoneText.text = user.phoneNumber
            }
        }
        binding.changePasswordRow.setOnClickListener { view: View ->
            showChangePasswordDialog(
                view
            )
        }
        // The FAB forwards to the avatar's click, so both go through onAvatarClick.
        val fabEditAvatar = findViewById<FloatingActionButton>(R.id.fab_edit_avatar)
        fabEditAvatar.setOnClickListener { view: View? ->
            binding.avatarImage.performClick()
        }

        binding.avatarImage.setImageURI(FirebaseAuth.getInstance().currentUser?.getPhotoUrl())
        binding.avatarImage.setOnClickListener { avatarClick: View ->
            onAvatarClick(avatarClick)
        }
        // These cached values show until the Firestore read succeeds and replaces them.
        binding.nicknameText.text = UalabeeUser.getInstance().nickname
        binding.displayNameInput.setText(UalabeeUser.getInstance().displayName)
        binding.emailText.setOnClickListener { v: View -> showEmailDialog() }
        if (UalabeeUser.getInstance().nickname != null) {
            // Only nicknames starting with "u#" can be edited. isNicknameValid refuses that
            // prefix for chosen names, so once a nickname is changed the edit button stays hidden
            // on later visits.
            if (UalabeeUser.getInstance().nickname.startsWith("u#")) {
                // Each click builds a fresh Dialog and MaterialCardFormBinding and stores the
                // binding in dialogBinding, so isNicknameValid always reads the newest dialog's
                // input.
                binding.nicknameEditButton.setOnClickListener(object : View.OnClickListener {
                    @SuppressLint("ResourceType")
                    override fun onClick(v: View) {
                        val dialog = Dialog(this@UserDetailsActivity)
                        dialogBinding = MaterialCardFormBinding.inflate(LayoutInflater.from(this@UserDetailsActivity))
                        dialog.setContentView(dialogBinding.root)
                        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog.window?.setLayout(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                        )
                        dialog.show()
                        dialogBinding.titleText.setVisibility(View.VISIBLE)
                        dialogBinding.inputField.inputType =
                            InputType.TYPE_CLASS_TEXT
                        val submitButton = dialog.findViewById<MaterialButton>(R.id.submit_button)
                        submitButton.setText(R.string.apply)
                        dialogBinding.inputField.addTextChangedListener(NicknameTextWatcher(this@UserDetailsActivity))

                        submitButton.setOnClickListener(SubmitClickListener(this@UserDetailsActivity, dialog))
                    }
                })
                // The edit button appears only for a nickname that starts with "u#". Otherwise it
                // keeps its layout visibility.
                binding.nicknameEditButton.visibility = View.VISIBLE
            }
        }
        // The Auth email wins over the cached one. A Firestore "email" field, when present,
        // replaces either of them after the read.
        if (FirebaseAuth.getInstance().currentUser?.email != null) {
            binding.emailText.text = FirebaseAuth.getInstance().currentUser?.email
        } else if (UalabeeUser.getInstance().email != null) {
            binding.emailText.text = UalabeeUser.getInstance().email
        }

        // Starts from the cached flag. The Firestore value replaces it only when the document has
        // the field.
        binding.newsletterSwitch.isChecked = UalabeeUser.getInstance().isNewsletterSubscribed
        // Must be assigned before the watcher below can fire, because afterTextChanged uses it
        // with !!.
        saveRunnable = Runnable { saveDisplayName() }
        AppUtils2.getFirestore()
            .document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
            .get()
            .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot?> {
                override fun onComplete(task: Task<DocumentSnapshot?>) {
                    if (task.isSuccessful) {
                        // getString gives null for a missing field, which leaves the nickname
                        // label empty.
                        binding.nicknameText.text = task.result!!.getString("nickname")
                        if (task.result!!.contains("email")) {
                            binding.emailText.text = task.result!!.getString("email")
                        }
                        // If the document has no display_name but the cache holds one, that cached
                        // value is written back with merge and shown. Otherwise the Firestore
                        // value is shown, which is empty when the field is null.
                        if (!task.result!!.contains("display_name") && UalabeeUser.getInstance().displayName != null) {
                            val displayNameMap: MutableMap<String, Any?> =
                                HashMap<String, Any?>()
                            displayNameMap.put(
                                "display_name",
                                UalabeeUser.getInstance().displayName
                            )
                            AppUtils2.getFirestore()
                                .document("users/" + FirebaseAuth.getInstance().currentUser!!.uid)
                                .set(displayNameMap, SetOptions.merge())
                            binding.displayNameInput.setText(UalabeeUser.getInstance().displayName)
                        } else {
                            binding.displayNameInput
                                .setText(task.result!!.getString("display_name"))
                        }
                        binding.displayNameInput
                            .addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(
                                    charSequence: CharSequence,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                }

                                override fun onTextChanged(
                                    charSequence: CharSequence,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                }

                                // Text that is valid after trimming cancels any pending save and
                                // posts a new one for debounceDelay later. A run of keystrokes
                                // therefore ends in one save about 1000 ms after the last valid
                                // one. Invalid text leaves an earlier pending save in place, but
                                // saveDisplayName re-reads and re-checks the field, so invalid
                                // text is not written.
                                override fun afterTextChanged(editable: Editable) {
                                    val currentTime: Long = System.currentTimeMillis()
                                    // After setLastEditTime(t), edits are ignored until t + 500 ms
                                    // with the default delay. With t = 0 the check always passes.
                                    if (currentTime > lastEditTime + debounceDelay - 500 && isDisplayNameValid(
                                            editable.toString().trim { it <= ' ' })
                                    ) {
                                        handler.removeCallbacks(saveRunnable!!)
                                        handler.postDelayed(saveRunnable!!, debounceDelay)
                                    }
                                }
                            })
                        // The == true check turns a null or false value into an unchecked switch.
                        if (task.result!!.contains("newsletter_subscribed")) {
                            binding.newsletterSwitch.isChecked =
                                task.result!!.getBoolean("newsletter_subscribed") == true
                        }
                    } else {
                        // On a failed read the views keep their cached values and no watcher is
                        // attached, so display-name edits on this visit are not autosaved.
                        Log.e(
                            "UserDetailsActivity",
                            java.lang.String.valueOf(task.exception),
                            task.exception
                        )
                        FirebaseCrashlytics.getInstance().log(
                            "E/" + this.javaClass.name + "UserDetailsActivity.onComplete:Route: " + AppUtils2.getRoute()
                        )
                        if (task.exception != null) {
                            FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        }
                    }
                }
            })
        // This click listener is attached whatever the Firestore read returns.
        binding.newsletterSwitch.setOnClickListener { view: View ->
            onNewsletterToggle(
                view
            )
        }
    }

    /**
     * Same route as the toolbar home item. The view argument is not used.
     */
    private fun onBackClick(backClick: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * In the dialog_action layout, the view with id positive_button dismisses the dialog and the
     * one with id negative_button starts the logout.
     */
    private fun showLogoutDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_action)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val negativeButton = dialog.findViewById<Button>(R.id.positive_button)
        val positiveButton = dialog.findViewById<Button>(R.id.negative_button)

        negativeButton.setOnClickListener { view: View -> dialog.dismiss() }
        // The dialog is dismissed as soon as logout starts, without waiting for the task. Only a
        // successful task shows the toast, sets the result and finishes the activity.
        positiveButton.setOnClickListener { view: View ->
            Toast.makeText(this, R.string.log_out_progress, Toast.LENGTH_SHORT).show()
            logout(this).addOnCompleteListener { logoutTask ->
                if (logoutTask.isSuccessful) {
                    Toast.makeText(this, R.string.log_out_success, Toast.LENGTH_SHORT)
                        .show()
                    accountDeleting = false
                    // Returns result code 1 with an empty Intent to whichever activity started
                    // this one.
                    setResult(1, Intent())
                    finish()
                }
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Uses two confirmations. The first dialog explains the deletion, and its negative_button view
     * opens a second dialog whose negativeButton runs the delete.
     */
    private fun showDeleteAccountDialog() {
        accountDeleting = true
        profileDetailsBottomDialogFragment.dismiss()
        val dialog = Dialog(this)
        val dialogActionBinding =
            DialogActionBinding.inflate(LayoutInflater.from(this))
        dialog.setContentView(dialogActionBinding.root)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogActionBinding.messageText.text =
            getString(R.string.activity_delete_account_message, getString(R.string.app_name))
        dialogActionBinding.iconImage.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_warning
            )
        )

        // Same id swap as in showLogoutDialog: positive_button dismisses and negative_button goes
        // on to the second confirmation.
        val negativeButton = dialog.findViewById<Button>(R.id.positive_button)
        val positiveButton = dialog.findViewById<Button>(R.id.negative_button)

        negativeButton.setOnClickListener { view -> dialog.dismiss() }
        positiveButton.setOnClickListener { view: View ->
            dialog.dismiss()
            // The second dialog inflates its own DialogActionBinding, which shadows the outer one
            // inside this listener.
            val secondDialog = Dialog(this)
            val dialogActionBinding =
                DialogActionBinding.inflate(LayoutInflater.from(this))
            secondDialog.setContentView(dialogActionBinding.root)
            secondDialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogActionBinding.iconImage.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_warning
                )
            )
            dialogActionBinding.messageText.text = getString(R.string.final_alert_message)
            // In the second dialog, positiveButton is relabelled as cancel and negativeButton as
            // the final delete.
            dialogActionBinding.positiveButton.setOnClickListener { _: View -> secondDialog.dismiss() }
            dialogActionBinding.negativeButton.text =
                getString(R.string.delete_account_final)
            dialogActionBinding.positiveButton.setText(R.string.cancel)
            dialogActionBinding.negativeButton
                .setOnClickListener { _: View? ->
                    binding.progressBar.setVisibility(View.VISIBLE)
                    // Starts out false. Unless the coroutine sets it to true, the completion
                    // handler shows the delete error toast.
                    val deleteAccountRes = Ref.BooleanRef()
                    // ConfirmDeleteCoroutine asks the server to delete the user (loadUser) and
                    // stores the answer, written inside the coroutine and read in invokeOnCompletion,
                    // which runs after the job ends and so sees the final value. That handler may
                    // run off the main thread, which is why the UI work goes through
                    // runOnUiThread.
                    GlobalScope.launch {
                        with(ConfirmDeleteCoroutine(deleteAccountRes)) { invokeSuspend() }
                    }.invokeOnCompletion { cause ->
                        AccountDeleteErrorHandler(this, deleteAccountRes)(cause)
                        runOnUiThread {
                            accountDeleting = false
                            binding.progressBar.visibility = View.GONE
                            // invokeOnCompletion passes a non-null cause only when the job failed
                            // or was cancelled. A normal finish only hides the progress bar and
                            // checks the result flag.
                            if (cause != null) {
                                Log.e(
                                    "UserDetailsActivity",
                                    java.lang.String.valueOf(cause),
                                    cause
                                )
                                FirebaseCrashlytics.getInstance().log(
                                    "E/" + this@UserDetailsActivity.javaClass.name + "UserDetailsActivity.onComplete:Route: " + AppUtils2.getRoute()
                                )
                                FirebaseCrashlytics.getInstance().recordException(cause)
                            }
                            // A refused or failed delete shows the delete error; a done one
                            // logs out through AccountDeleteErrorHandler.
                            if (!deleteAccountRes.element) {
                                Toast.makeText(
                                    this@UserDetailsActivity,
                                    R.string.delete_account_error,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                    // This analytics event goes out right after the job starts, before the delete
                    // result is known. lat and lng are added only when a location is cached.
                    val activityLogBundle = Bundle()
                    activityLogBundle.putString("user_id", UalabeeUser.getInstance().userId)
                    activityLogBundle.putString("os", "android")
                    if (UalabeeUser.getInstance().location != null) {
                        activityLogBundle.putDouble(
                            "lat",
                            UalabeeUser.getInstance().location.latitude
                        )
                        activityLogBundle.putDouble(
                            "lng",
                            UalabeeUser.getInstance().location.longitude
                        )
                    }
                    activityLogBundle
                        .putLong(
                            "user_birthday_timestamp",
                            UalabeeUser.getInstance().birthdayTimestamp
                        )
                    activityLogBundle.putString(
                        "user_gender",
                        UalabeeUser.getInstance().gender
                    )
                    // When config or cityId is null, Kotlin's toString on a nullable value sends
                    // the text "null".
                    activityLogBundle.putString(
                        "city_id", CityData.getInstance().config
                            ?.cityId.toString()
                    )
                    AppUtils2.logEvent(
                        this,
                        "delete_account", activityLogBundle
                    )
                    // The dialog closes at once, while the progress bar stays up until the
                    // completion handler hides it.
                    secondDialog.dismiss()
                }
            secondDialog.show()
        }
        dialog.show()
    }

    private fun showOptionsSheet(
        onDeleteAccountClickListener: AppUtils2.OnDeleteAccountClickListener, view: View
    ) {
        // The field always points to the latest sheet, which is the one showDeleteAccountDialog
        // dismisses.
        profileDetailsBottomDialogFragment = ProfileDetailsOptionsSheet.newInstance()
        profileDetailsBottomDialogFragment.setOnDeleteAccountClickListener(onDeleteAccountClickListener)
        profileDetailsBottomDialogFragment.show(
            supportFragmentManager,
            "ProfileDetailsOptionsSheetFragment"
        )
    }

    /**
     * Every access re-reads the dialog's trimmed input, and the first failing check writes its
     * message into subtitleText. For example, "abc" fails on length, "1abcd" fails on its first
     * character, and "éabcd" passes the letter check but fails the allowed-characters pattern.
     */
    val isNicknameValid: Boolean get() {
        val nickname = dialogBinding.inputField.text.toString().trim { it <= ' ' }
        // Check nickname length
        if (nickname.length < 5 || nickname.length > 20) {
            dialogBinding.subtitleText.setText(R.string.error_nickname_length)
            dialogBinding.subtitleText.setVisibility(View.VISIBLE)
            return false
        }

        // Check if nickname starts with a letter
        if (!nickname[0].isLetter()) {
            dialogBinding.subtitleText.setText(R.string.error_invalid_nickname)
            dialogBinding.subtitleText.setVisibility(View.VISIBLE)
            return false
        }


        // Check if nickname contains only alphanumeric characters, underscore, dot, and hyphen
        if (!Pattern.compile("^[a-zA-Z0-9_.-]*$").matcher(nickname)
                .find()
        ) {
            dialogBinding.subtitleText.setText(R.string.error_nickname_allowed)
            dialogBinding.subtitleText.setVisibility(View.VISIBLE)
            return false
        }

        // Check if nickname starts with "u#"
        if (nickname.lowercase(Locale.getDefault()).startsWith("u#")) {
            dialogBinding.subtitleText.setText(R.string.error_nickname_u)
            dialogBinding.subtitleText.setVisibility(View.VISIBLE)
            return false
        }
        return true
    }

    /**
     * The object name depends only on the uid, so each upload overwrites the one before. The
     * success listener does nothing, and failures are only recorded to Crashlytics.
     */
    private fun uploadProfilePicture(bitmap: Bitmap) {
        val storageRef = FirebaseStorage.getInstance().reference
        val profilePictureRef =
            storageRef.child("users/profile_picture/" + FirebaseAuth.getInstance().currentUser?.uid + ".webp")

        // Convert bitmap to byte array
        val baos = ByteArrayOutputStream()
        // Lossy WebP at quality 85, held fully in memory before the upload.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 85, baos)
        val data = baos.toByteArray()

        // Upload data to Firebase Storage
        val uploadTask = profilePictureRef.putBytes(data)
        uploadTask.addOnSuccessListener { _: Any? -> }
            .addOnFailureListener { exception: Exception ->
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
    }

    private fun startImageCrop(sourceUri: Uri) {
        // This crop uses the library's defaults, without the oval, 1:1, 200 dp settings used in
        // onActivityResult. Its result still comes back through the 203 branch.
        CropImage.activity(sourceUri).start(this)
    }

    /**
     * Runs from handler once the debounce delay is over. It re-reads the field, repeats the time
     * and validity checks, and then writes display_name to Firestore with merge and to the Auth
     * profile. Neither write waits for or checks its result.
     */
    private fun saveDisplayName() {
        val displayName = binding.displayNameInput.text.toString().trim { it <= ' ' }
        // The same threshold as in the watcher, checked again because lastEditTime may have
        // changed while the save was pending.
        if (System.currentTimeMillis() > lastEditTime + debounceDelay - 500) {
            if (isDisplayNameValid(displayName)) {
                val displayNameMap: MutableMap<String, Any?> = HashMap<String, Any?>()
                displayNameMap.put(
                    "display_name",
                    binding.displayNameInput.text.toString().trim { it <= ' ' })
                AppUtils2.getFirestore()
                    .document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
                    .set(displayNameMap, SetOptions.merge())

                val updates =
                    UserProfileChangeRequest.Builder().setDisplayName(
                        binding.displayNameInput.text.toString().trim { it <= ' ' })
                        .build()
                FirebaseAuth.getInstance().currentUser?.updateProfile(updates)
            }
        }
    }

    /**
     * A switch toggles itself before its OnClickListener runs, so isChecked is already the new
     * value when it is written to Firestore and the event.
     */
    private fun onNewsletterToggle(view: View) {
        val newsletterSwitchMap: MutableMap<String, Any?> =
            HashMap<String, Any?>()
        newsletterSwitchMap.put(
            "newsletter_subscribed",
            binding.newsletterSwitch.isChecked
        )
        AppUtils2.getFirestore()
            .document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
            .set(newsletterSwitchMap, SetOptions.merge())

        val activityLogBundle = Bundle()
        activityLogBundle.putString("user_id", UalabeeUser.getInstance().userId)
        activityLogBundle.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
            activityLogBundle.putDouble(
                "lat",
                UalabeeUser.getInstance().location.latitude
            )
            activityLogBundle.putDouble(
                "lng",
                UalabeeUser.getInstance().location.longitude
            )
        }
        activityLogBundle
            .putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().birthdayTimestamp
            )
        activityLogBundle.putString("user_gender", UalabeeUser.getInstance().gender)
        activityLogBundle.putBoolean("subscribed", binding.newsletterSwitch.isChecked)
        // This event takes its city from the intent extra, while the delete and logout events read
        // CityData's config.
        activityLogBundle.putString("city_id", cityId)
        AppUtils2.logEvent(
            this,
            "newsletter_subscription_toggle", activityLogBundle
        )
    }

    /**
     * The dialog starts with the email label's current text. A valid email is merged into the
     * Firestore document and shown in the label. An invalid one only shows a toast and keeps the
     * dialog open.
     */
    fun showEmailDialog() {
        emailDialog = Dialog(this)
        val dialogFormBinding = CardFormBinding.inflate(LayoutInflater.from(this))

        emailDialog?.setContentView(dialogFormBinding.root)
        dialogFormBinding.inputField.setText(binding.emailText.text.toString().trim { it <= ' ' })
        emailDialog?.setCancelable(true)
        emailDialog?.window
            ?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogFormBinding.submitButton
            .setOnClickListener { view ->
                val newEmail = dialogFormBinding.inputField.text.toString().trim { it <= ' ' }
                if (isValidEmail(newEmail)) {
                    val emailMap: MutableMap<String, Any?> = HashMap<String, Any?>()
                    emailMap.put("email", newEmail)


                    AppUtils2.getFirestore()
                        .document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
                        .set(emailMap, SetOptions.merge())
                    binding.emailText.setText(newEmail)

                    val updates =
                        UserProfileChangeRequest.Builder()
                            .build()
                    FirebaseAuth.getInstance().currentUser?.updateProfile(updates)

                    emailDialog?.dismiss()
                    Toast.makeText(this, R.string.registration_success_message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, R.string.activity_enter_valid_email, Toast.LENGTH_SHORT).show()
                }
            }

        emailDialog?.show()
    }

    /**
     * After the send task completes, the dialog is dismissed whether it succeeded or failed. A
     * failure is logged, and its toast is skipped only when the exception message is exactly
     * "current-user-is-null-or-email-is-verified".
     */
    private fun showVerifyEmailDialog(view: View) {
        val builder =
            AlertDialog.Builder(this)
        builder.setMessage(R.string.verify_email_flow_text_app)
        builder.setPositiveButton(R.string.send) { dialog, which ->
            EmailVerificationApi.sendEmailVerification()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(
                            this,
                            R.string.error_email_verification,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Log.e(
                            "UserDetailsActivity",
                            java.lang.String.valueOf(task.exception),
                            task.exception
                        )
                        FirebaseCrashlytics.getInstance().log(
                            "E/" + this.javaClass.name + "UserDetailsActivity.onComplete:Route: " + AppUtils2.getRoute()
                        )
                        if (task.exception != null) {
                            FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        }
                        if (task.exception
                                ?.message != "current-user-is-null-or-email-is-verified"
                        ) {
                            Toast.makeText(
                                this,
                                R.string.activity_job_alerts_failure,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    dialog.dismiss()
                }
        }
        builder.setNegativeButton(R.string.cancel) { dialogInterface, which -> dialogInterface.dismiss() }
        builder.create().show()
    }

    /**
     * The dialog is shown before findViewById, because an AlertDialog builds its content views
     * only when it is shown. An empty input does nothing. Any other value goes to updatePassword,
     * and the server's reply decides the outcome.
     */
    private fun showChangePasswordDialog(changePasswordClick: View) {
        val builder =
            AlertDialog.Builder(this)
        builder.setView(
            View.inflate(
                this,
                R.layout.dialog_form,
                null
            )
        )
        val dialog = builder.create()
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.getWindow()?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
        val inputField = dialog.findViewById<EditText>(R.id.input_field)
        val submitButton = dialog.findViewById<MaterialButton>(R.id.submit_button)
        submitButton.setOnClickListener { submitClick: View? ->
            if (inputField.getText().toString().length > 0) {
                FirebaseAuth.getInstance().currentUser?.updatePassword(
                    inputField
                        .getText().toString()
                )?.addOnCompleteListener(
                    OnCompleteListener { task: Task<Void?> ->
                        if (task.isComplete) {
                            if (task.isSuccessful) {
                                Toast.makeText(
                                    this,
                                    R.string.verify_email_sent_message,
                                    Toast.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()
                                return@OnCompleteListener
                            }
                            // Rethrowing the task's exception lets the catch clauses choose a
                            // branch by type. The specific Firebase types come before the general
                            // Exception, which would otherwise catch them too.
                            try {
                                throw checkNotNull(task.exception)
                            } catch (invalid: FirebaseAuthWeakPasswordException) {
                                // Marks the field with an error and puts focus back on it so a
                                // longer password can be entered.
                                inputField.setError("Enter Min_6 Characters!")
                                inputField.requestFocus()
                                Log.d(
                                    "Update",
                                    "onComplete: FirebaseAuthWeakPasswordException"
                                )
                                FirebaseCrashlytics.getInstance()
                                    .recordException(invalid)
                                dialog.setCancelable(true)
                                inputField.isEnabled =
                                    true
                                submitButton.isEnabled = true
                            } catch (e: FirebaseAuthRecentLoginRequiredException) {
                                Log.d(
                                    "Update",
                                    "onComplete: FirebaseAuthRecentLoginRequiredException"
                                )
                                FirebaseCrashlytics.getInstance().recordException(e)
                                dialog.setCancelable(true)
                                inputField.isEnabled =
                                    true
                                submitButton.isEnabled = true
                                // The form is unlocked first, then the reauthentication dialog
                                // opens on top of it.
                                showReauthDialog()
                            } catch (e: Exception) {
                                Log.d("Update", "onComplete: " + e.message)
                                FirebaseCrashlytics.getInstance().recordException(e)
                                dialog.setCancelable(true)
                                inputField.isEnabled = true
                                submitButton.isEnabled = true
                                Toast.makeText(
                                    this,
                                    R.string.activity_job_alerts_failure,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
                // These lines run right after the request is queued and before its listener can
                // fire, so the form is locked while the update is in flight. Every failure branch
                // unlocks it again.
                inputField.isEnabled = false
                dialog.setCancelable(false)
                submitButton.isEnabled = false
            }
        }
    }

    /** Asks the current password again (same form), then the new password can be submitted. */
    private fun showReauthDialog() {
        // Reuses the dialog_form layout and looks up its views after show, for the same reason as
        // in showChangePasswordDialog.
        val dialog = AlertDialog.Builder(this).setView(View.inflate(this, R.layout.dialog_form, null)).create()
        dialog.show()
        val inputField = dialog.findViewById<EditText>(R.id.input_field)
        val submitButton = dialog.findViewById<MaterialButton>(R.id.submit_button)
        submitButton.setOnClickListener {
            // Without a current user the click does nothing and the form stays enabled.
            val user = FirebaseAuth.getInstance().currentUser ?: return@setOnClickListener
            inputField.isEnabled = false
            dialog.setCancelable(false)
            submitButton.isEnabled = false
            // The form stays locked while reauthenticate runs. ReauthListener gets the dialog and
            // both views.
            user.reauthenticate(EmailAuthProvider.getCredential(user.email ?: "", inputField.text.toString()))
                .addOnCompleteListener(ReauthListener(this, dialog, inputField, submitButton))
        }
    }

    /**
     * Asks for CAMERA under code 2011 when CropImage reports that the permission must be requested
     * explicitly. Otherwise the picker intent opens at once with REQUEST_PROFILE_PICTURE.
     */
    private fun onAvatarClick(avatarClick: View) {
        if (CropImage.isExplicitCameraPermissionRequired(
                this
            )
        ) {
            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(
                arrayOf<String>(Manifest.permission.CAMERA),
                2011
            )
        } else {
            startActivityForResult(
                AppUtils2.getImagePickerIntent(
                    this,
                    "tmp_profile_pic.webp"
                ),
                REQUEST_PROFILE_PICTURE
            )
        }
    }

    /**
     * The only writer of lastEditTime. A call moves the threshold used by both the watcher and
     * saveDisplayName.
     */
    fun setLastEditTime(lastEditTimeToSet: Long) {
        lastEditTime = lastEditTimeToSet
    }

    /**
     * Length must be 2 to 40, counted in UTF-16 chars, before the pattern is tried, and the
     * pattern is compiled on every call. "A" fails on length, "Al3" fails because digits are not
     * in the class, and "O'Neil-Smith" passes.
     */
    fun isDisplayNameValid(displayName: String): Boolean {
        if (displayName.length < 2 || displayName.length > 40) {
            return false
        }
        val pattern = Pattern.compile(nameValidationPattern)
        val matcher = pattern.matcher(displayName)
        return matcher.find()
    }

    fun getDebounceDelay(): Long {
        return debounceDelay
    }

    /**
     * Gives other code the same handler that runs the autosave, so anything posted to it shares
     * that thread's queue.
     */
    fun getHandler(): Handler {
        return handler
    }

    companion object {
        /**
         * The request code for this screen's picker intent, also returned by getRequestCode.
         */
        private val REQUEST_PROFILE_PICTURE = 1

        /**
         * Called once signOutClients has completed, whether it succeeded or failed, and the task
         * is not used. The calls run in order: token refresh, then deletion of the user's SQLite
         * data, then cleaning the UalabeeUser instance.
         */
        private fun onLocalCleanupComplete(context: Context, task: Task<*>) {
            UalabeeUser.getInstance().updateIdToken()
            // Delete user db
            UalabeeUser.getInstance().deleteAllUserSQLite(context)
            UalabeeUser.getInstance().clean(context)
        }

        /**
         * The syncTask parameter is the sync task. The sign-out and cleanup run whether that task
         * succeeded or failed.
         */
        private fun onSignOutComplete(
            context: Context, signOutTaskSource: AtomicReference<TaskCompletionSource<Boolean?>>,
            syncTask: Task<*>
        ) {
            // Firebase signs out first. Local cleanup runs only after AppUtils2.signOutClients
            // completes.
            FirebaseAuth.getInstance().signOut()
            AppUtils2.signOutClients(context).addOnCompleteListener { task ->
                onLocalCleanupComplete(
                    context, task
                )
            }
            // Mark the user as logged out
            UalabeeUser.getInstance().setUserProperty(context, "logged", "false")
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            // apply commits the removal of this key in the background.
            preferences?.edit()?.remove("initial-profile-setup")?.apply()

            // Runs on a new thread that nothing joins, so the cache may still be clearing after
            // the returned task has completed.
            Thread {
                clearCachedData(context)
            }.start()

            signOutTaskSource.get().trySetResult(
                true
            )

            // See if sign out was unsuccessful
            if (!syncTask.isSuccessful()) {
                // Reached only when the data sync failed. The sign-out and cleanup above have
                // already run by then.
                Log.e("UserDetailsActivity", java.lang.String.valueOf(syncTask.exception), syncTask.exception)
                signOutTaskSource.get().trySetException(
                    (if (syncTask.exception != null) syncTask.exception else Exception("Sign out exception"))!!
                )
                FirebaseCrashlytics.getInstance()
                    .log("E/" + UserDetailsActivity.Companion.javaClass.name + "UserDetailsActivity.onComplete:Route: " + AppUtils2.getRoute())
                if (syncTask.exception != null) {
                    FirebaseCrashlytics.getInstance().recordException(syncTask.exception!!)
                }
            }
        }

        /**
         * Deletes the user on the server (DELETE users/); true when the server says so, null when the call fails.
         */
        suspend fun loadUser(userId: String?): Boolean? = withContext(Dispatchers.IO) {
            // withContext moves the request onto the IO dispatcher and suspends the caller until
            // it returns.
            with(DeleteUserRequest(userId)) { invokeSuspend() }
        }

        fun getRequestCode(): Int {
            return REQUEST_PROFILE_PICTURE
        }

        fun isValidEmail(email: CharSequence?): Boolean {
            // Used by the email dialog. For example, null or "" fails at once, without the pattern
            // being tried.
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS
                .matcher(email).matches()
        }

        /**
         * Returns straight away with a task that completes later inside onSignOutComplete. The
         * AtomicReference lets the sync listener reach the same completion source. The event and
         * the saved previous user id are read here, before the completion listeners run, so they
         * still see the user's data before clean.
         */
        fun logout(context: Context): Task<Boolean?> {
            val signOutTaskSource = AtomicReference(
                TaskCompletionSource<Boolean?>()
            )
            // Favourite routes are emptied before the sync starts.
            UalabeeUser.getInstance().setFavRoutes(LinkedHashMap<String, Bundle>(), context)
            AppUtils2.syncUserData(context, false, -1).addOnCompleteListener { completion ->
                onSignOutComplete(
                    context, signOutTaskSource, completion
                )
            }

            // Log the logout event
            val activityLogBundle = Bundle()
            activityLogBundle.putString("user_id", UalabeeUser.getInstance().userId)
            activityLogBundle.putString("os", "android")
            if (UalabeeUser.getInstance().getLocation() != null) {
                activityLogBundle.putDouble(
                    "lat",
                    UalabeeUser.getInstance().getLocation().latitude
                )
                activityLogBundle.putDouble(
                    "lng",
                    UalabeeUser.getInstance().getLocation().longitude
                )
            }
            activityLogBundle
                .putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().getBirthdayTimestamp()
                )
            activityLogBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            // Sends the text "null" when the config or its cityId is null.
            activityLogBundle.putString(
                "city_id", CityData.getInstance().config
                    ?.cityId.toString()
            )
            AppUtils2.logEvent(context, "logout", activityLogBundle)
            // Keeps this user's id under "pref-key-previous-user-id" after logout.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(
                    "pref-key-previous-user-id",
                    UalabeeUser.getInstance().getUserId()
                ).apply()
            return signOutTaskSource.get().getTask()
        }

        private fun clearCachedData(context: Context) {
            // Deletes every row reached through cacheDao. It is called only from the background
            // thread started in onSignOutComplete.
            AppUtils2.getDatabase(context).cacheDao().deleteAll()
        }
    }
}
