/*
 * Runs a report form where the user enters a name, an email and a text, may attach up to four
 * photos taken with the camera or picked from the gallery, and sends everything to a server.
 * Tapping a photo slot sets that slot's photoNSelected flag, clears the other three and opens a
 * chooser. The camera or gallery result comes back through onActivityResult, which reads those
 * flags to pick the ImageView for the scaled-down preview and the photoNPath that keeps the file
 * path. Missing permissions are requested with codes 223, 224, 227 and 228, and
 * onRequestPermissionsResult resumes the matching action. On submit, PostSubmitTask uploads each
 * non-empty path with uploadFile, builds year/month links to the uploaded names and posts them
 * with the form fields, and the activity finishes only when the server answers success 1.
 */
package caldavex.maalenet

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import app.gallery.JsonHttpClient
import app.gallery.LoadingOverlay

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONException

import pl.aprilapps.easyimage.DefaultCallback
import pl.aprilapps.easyimage.EasyImage
import pl.aprilapps.easyimage.EasyImageException
import pl.aprilapps.easyimage.MediaFile

class PictureActivity : AppCompatActivity() {
    /**
     * Set to this in onCreate and used as the Context for the pickers, the dialog and
     * FileProvider; reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var activity: PictureActivity
    /**
     * Built anew by pickFromGallery for each gallery pick, or by onActivityResult when a result
     * arrives and none exists yet.
     */
    lateinit var easyImage: EasyImage
    var imageUri: Uri? = null
    /**
     * After a slot tap exactly one of the four flags is true. The result handlers test them in
     * order 1 to 4 and fill the first true slot, and with none true a result is dropped.
     */
    var photo1Selected: Boolean = false
    var photo2Selected: Boolean = false
    var photo3Selected: Boolean = false
    var photo4Selected: Boolean = false
    /**
     * An empty string means the slot has no photo; PostSubmitTask uploads only slots whose path is
     * non-empty, and onCreate resets all four to empty.
     */
    var photo1Path: String? = ""
    var photo2Path: String? = ""
    var photo3Path: String? = ""
    var photo4Path: String? = ""

    /**
     * Routes results by request code. 1 is the capture started by captureFromCamera, 2 is a result
     * carrying a data Uri, and 34962 is the pick started by pickFromGallery, which goes through
     * EasyImage. For 1 and 2, any result code other than RESULT_OK is ignored. super is called
     * last for every code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> when (resultCode) {
                RESULT_OK -> {
                    // On API 23+ the storage permission is checked again before the photo is read.
                    // If it is missing, code 223 is requested and this result is dropped; a later
                    // grant runs captureFromCamera again, so the user takes a new photo.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // permission granted

                            try {
                                if (photo1Selected) {
                                    photo1Path = imageUri!!.path
                                    // The path is assigned before decoding, so if the decode below
                                    // throws, the slot still keeps the new path while the preview
                                    // stays as it was.
                                    findViewById<ImageView>(R.id.photo1).setImageBitmap(
                                        decodeScaledBitmap(
                                            applicationContext,
                                            imageUri!!
                                        )
                                    )

                                } else if (photo2Selected) {
                                    photo2Path = imageUri!!.path
                                    findViewById<ImageView>(R.id.photo2).setImageBitmap(
                                        decodeScaledBitmap(
                                            applicationContext,
                                            imageUri!!
                                        )
                                    )

                                } else if (photo3Selected) {
                                    photo3Path = imageUri!!.path
                                    findViewById<ImageView>(R.id.photo3).setImageBitmap(
                                        decodeScaledBitmap(
                                            applicationContext,
                                            imageUri!!
                                        )
                                    )

                                } else if (photo4Selected) {
                                    photo4Path = imageUri!!.path
                                    findViewById<ImageView>(R.id.photo4).setImageBitmap(
                                        decodeScaledBitmap(
                                            applicationContext,
                                            imageUri!!
                                        )
                                    )

                                }
                            } catch (e: Exception) {
                                // Any exception in the slot assignment, including a null imageUri
                                // hit by !!, ends here as an error toast and a log line instead of
                                // a crash.
                                Toast.makeText(
                                    applicationContext,
                                    "התרחשה שגיאה, נסה שנית",
                                    Toast.LENGTH_SHORT
                                ).show()
                                Log.e("Camera", e.toString())
                            }
                        } else {
                            // permission not granted -> request permission
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                223
                            )
                            return
                        }
                    } else {
                        // Below API 23 there are no runtime permissions, so the same slot
                        // assignment runs without a check.
                        try {
                            if (photo1Selected) {
                                photo1Path = imageUri!!.path
                                findViewById<ImageView>(R.id.photo1).setImageBitmap(
                                    decodeScaledBitmap(
                                        applicationContext,
                                        imageUri!!
                                    )
                                )

                            } else if (photo2Selected) {
                                photo2Path = imageUri!!.path
                                findViewById<ImageView>(R.id.photo2).setImageBitmap(
                                    decodeScaledBitmap(
                                        applicationContext,
                                        imageUri!!
                                    )
                                )

                            } else if (photo3Selected) {
                                photo3Path = imageUri!!.path
                                findViewById<ImageView>(R.id.photo3).setImageBitmap(
                                    decodeScaledBitmap(
                                        applicationContext,
                                        imageUri!!
                                    )
                                )

                            } else if (photo4Selected) {
                                photo4Path = imageUri!!.path
                                findViewById<ImageView>(R.id.photo4).setImageBitmap(
                                    decodeScaledBitmap(
                                        applicationContext,
                                        imageUri!!
                                    )
                                )

                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                applicationContext,
                                "התרחשה שגיאה, נסה שנית",
                                Toast.LENGTH_SHORT
                            ).show()
                            Log.e("Camera", e.toString())
                        }
                    }
                }
            }

            2 -> when (resultCode) {
                RESULT_OK -> {
                    try {
                        // data!! throws when the result carries no Intent; the catch below turns
                        // that into the error toast.
                        imageUri = data!!.data
                        if (photo1Selected) {
                            // For this Uri the path comes from the MediaStore DATA column, because
                            // uploadFile needs a file path, not a Uri.
                            photo1Path = getFilePathFromUri(imageUri!!)
                            findViewById<ImageView>(R.id.photo1).setImageBitmap(
                                decodeScaledBitmap(
                                    applicationContext,
                                    imageUri!!
                                )
                            )

                        } else if (photo2Selected) {
                            photo2Path = getFilePathFromUri(imageUri!!)
                            findViewById<ImageView>(R.id.photo2).setImageBitmap(
                                decodeScaledBitmap(
                                    applicationContext,
                                    imageUri!!
                                )
                            )

                        } else if (photo3Selected) {
                            photo3Path = getFilePathFromUri(imageUri!!)
                            findViewById<ImageView>(R.id.photo3).setImageBitmap(
                                decodeScaledBitmap(
                                    applicationContext,
                                    imageUri!!
                                )
                            )

                        } else if (photo4Selected) {
                            photo4Path = getFilePathFromUri(imageUri!!)
                            findViewById<ImageView>(R.id.photo4).setImageBitmap(
                                decodeScaledBitmap(
                                    applicationContext,
                                    imageUri!!
                                )
                            )

                        }
                    } catch (e: Exception) {
                        Toast.makeText(
                            applicationContext,
                            "התרחשה שגיאה, נסה שנית",
                            Toast.LENGTH_SHORT
                        ).show()
                        Log.e("Camera", e.toString())
                    }
                }
            }
            34962 -> {
                // easyImage is set in pickFromGallery; an activity recreated while the picker was
                // open has none, so it gets one here.
                if (!::easyImage.isInitialized) {
                    val builder = EasyImage.Builder(activity)
                    easyImage = EasyImage(builder.context, false, builder.folderName)
                }
                val picker = easyImage
                // EasyImage calls this callback with the picked files or with an error; it writes
                // into whichever slot is selected when it runs.
                val callback = object : DefaultCallback() {
                    override fun onMediaFilesPicked(imageFiles: Array<MediaFile>) {
                        // Only the first file is used, which matches the single-selection intent
                        // from pickFromGallery. It is decoded scaled down, as the camera's photos are.
                        val imageFile = imageFiles[0].file
                        // When the returned file does not exist, a toast is shown and the slot is
                        // left unchanged.
                        if (imageFile.exists()) {
                            // Unlike the camera branch, the stored path here is the absolutePath
                            // of the File that EasyImage returned.
                            val bitmap = decodeScaledBitmap(applicationContext, Uri.fromFile(imageFile))
                            if (photo1Selected) {
                                photo1Path = imageFile.absolutePath
                                findViewById<ImageView>(R.id.photo1).setImageBitmap(bitmap)
                            } else if (photo2Selected) {
                                photo2Path = imageFile.absolutePath
                                findViewById<ImageView>(R.id.photo2).setImageBitmap(bitmap)
                            } else if (photo3Selected) {
                                photo3Path = imageFile.absolutePath
                                findViewById<ImageView>(R.id.photo3).setImageBitmap(bitmap)
                            } else if (photo4Selected) {
                                photo4Path = imageFile.absolutePath
                                findViewById<ImageView>(R.id.photo4).setImageBitmap(bitmap)
                            }
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "התרחשה שגיאה, קובץ לא נתמך או לא קיים.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // Pick errors only show a toast and print the trace; no slot state changes.
                    override fun onImagePickerError(e: Throwable) {
                        Toast.makeText(
                            applicationContext,
                            "התרחשה שגיאה, אנא נסה לבחור תמונה אחרת, או נסה לצלם ישירות מהמצלמה.",
                            Toast.LENGTH_SHORT
                        ).show()
                        e.printStackTrace()
                    }
                }

                // the picker's results arrive with request codes 34961..34965
                if (requestCode in 34961..34965) {
                    // When the picker has no lastCameraFile, it is restored from EasyImage's saved
                    // state under the key shown.
                    val bundle = picker.savedState.toBundle()
                    picker.lastCameraFile = picker.lastCameraFile ?: bundle.getParcelable<MediaFile>("last-camera-file-key")
                    if (resultCode == RESULT_OK) {
                        // For 34961 and 34962 the returned Intent must be non-null before it goes
                        // to EasyImage; a null Intent is ignored here.
                        if (requestCode == 34961 && data != null || requestCode == 34962 && data != null) {
                            picker.handlePickedImages(data!!, this, callback)
                        } else if (requestCode == 34963) {
                            Log.d("EasyImage", "File returned from chooser")
                            // A chooser result with a data Uri or clip data is treated as a picked
                            // file and any unused camera file is removed; otherwise the stored
                            // camera file, if any, is used.
                            if (data != null && !(data.data == null && data.clipData == null)
                                && (data.data != null || data.clipData != null)
                            ) {
                                picker.handlePickedImages(data, this, callback)
                                picker.removeUnwrittenCameraFile()
                            } else if (picker.lastCameraFile != null) {
                                picker.handleCameraFile(this, callback)
                            }
                        } else if (requestCode == 34964) {
                            picker.handleCameraFile(this, callback)
                        } else if (requestCode == 34965) {
                            Log.d("EasyImage", "Video returned from camera")
                            val cameraFile = picker.lastCameraFile
                            if (cameraFile != null) {
                                val uri = cameraFile.uri
                                try {
                                    if (uri.toString().isEmpty()) {
                                        revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                    }
                                    callback.onMediaFilesPicked(arrayListOf(cameraFile).toTypedArray())
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    callback.onImagePickerError(EasyImageException(e))
                                }
                            }
                            // The camera file is forgotten after a video result whether or not one
                            // was stored.
                            picker.forgetCameraFile()
                        }
                    } else {
                        // On a cancelled or failed result, EasyImage removes a camera file that
                        // was never written.
                        picker.removeUnwrittenCameraFile()
                    }
                }
            }
        }
        // Called after the branches for every request code, including codes not handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewPump is set up before setContentView, so the Calligraphy interceptor is in place
        // ahead of any view inflation in this activity.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
        setContentView(R.layout.activity_picture)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The inflated top bar's back button and its title both finish the activity.
        toolbar.addView(layoutInflater.inflate(R.layout.top_bar2, null))
        val text = toolbar.findViewById<TextView>(R.id.title)
        toolbar.findViewById<View>(R.id.back).setOnClickListener { v -> finish() }
        text.setOnClickListener { v -> finish() }
        text.text = "דווח לנו"

        activity = this
        // loadingOverlay lives in the companion object, so each new PictureActivity replaces it;
        // PostSubmitTask shows and hides it from there.
        loadingOverlay = LoadingOverlay(this, "שולח, אנא המתן...", true)

        val rl = findViewById<RelativeLayout>(R.id.container)
        rl.addView(loadingOverlay.container)
        // The overlay starts hidden; onPreExecute makes it visible and fades it in when a submit
        // starts.
        loadingOverlay.fadeOut(false)

        // Clears slot state so every slot starts with no photo.
        imageUri = null
        photo1Path = ""
        photo2Path = ""
        photo3Path = ""
        photo4Path = ""

        // Checks name, email and text in that order; the first empty one picks the toast message.
        // Only when all three are filled is the task started, with them as msg[0], msg[1] and
        // msg[2].
        findViewById<View>(R.id.FrmBtn).setOnClickListener {
            val frmName = findViewById<EditText>(R.id.editText1).text.toString()
            val frmEmail = findViewById<EditText>(R.id.editText2).text.toString()
            val frmText = findViewById<EditText>(R.id.editText3).text.toString()
            val message: String
            message = if (frmName.isEmpty()) {
                "חובה למלא את שמך המלא"
            } else if (frmEmail.isEmpty()) {
                "חובה למלא כתובת מייל"
            } else if (frmText.isEmpty()) {
                "חובה לכתוב את תוכן הידיעה"
            } else {
                // return@setOnClickListener skips the toast once the task has started.
                PostSubmitTask().execute(frmName, frmEmail, frmText)
                return@setOnClickListener
            }

            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }

        // Each slot tap selects that slot alone before the chooser opens, so the later result
        // lands in the tapped slot.
        findViewById<View>(R.id.photo1).setOnClickListener {
            photo1Selected = true
            photo2Selected = false
            photo3Selected = false
            photo4Selected = false
            showSourceChooser()
        }
        findViewById<View>(R.id.photo2).setOnClickListener {
            photo1Selected = false
            photo2Selected = true
            photo3Selected = false
            photo4Selected = false
            showSourceChooser()
        }
        findViewById<View>(R.id.photo3).setOnClickListener {
            photo1Selected = false
            photo2Selected = false
            photo3Selected = true
            photo4Selected = false
            showSourceChooser()
        }
        findViewById<View>(R.id.photo4).setOnClickListener {
            photo1Selected = false
            photo2Selected = false
            photo3Selected = false
            photo4Selected = true
            showSourceChooser()
        }
    }

    /**
     * On API 23+ storage permission is required; otherwise code 227 is requested and its grant
     * calls this method again. It then builds a new EasyImage, clears any stored camera file and
     * starts a single-image ACTION_PICK on external images with code 34962, the code that
     * onActivityResult hands to EasyImage.
     */
    fun pickFromGallery() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // permission granted

                val builder = EasyImage.Builder(activity)
                easyImage = EasyImage(builder.context, false, builder.folderName)
                // Clears any camera file left from an earlier capture, so the gallery result is
                // not mixed up with it.
                easyImage.forgetCameraFile()
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                activity.startActivityForResult(intent, 34962)
            } else {
                // permission not granted -> request permission
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    227
                )
            }
        } else {
            val builder = EasyImage.Builder(activity)
            easyImage = EasyImage(builder.context, false, builder.folderName)
            easyImage.forgetCameraFile()
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            activity.startActivityForResult(intent, 34962)
        }
    }

    /**
     * Needs the camera permission (code 224) and, on API 23+, storage as well (code 228). Both
     * grants call this method again, so the storage check runs once the camera is granted. The
     * photo file is named with the current time in milliseconds plus ".png".
     */
    @SuppressLint("NewApi")
    fun captureFromCamera() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                var f: File? = null
                if (Build.VERSION.SDK_INT >= 23) {
                    if ((applicationContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED) {
                        // permission granted
                    } else {
                        // permission not granted -> request permission
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            228
                        )
                        return

                    }
                }
                val name = Date().time.toString() + ".png"
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // From API 28 the file goes into a folder under the app-specific external files
                // dir; below that, into the shared external storage root when it is mounted,
                // otherwise into the app's cache dir.
                if (Build.VERSION.SDK_INT >= 28) {
                    val path = activity.getExternalFilesDir(null)!!.absolutePath
                    val updatedPath = activity.getExternalFilesDir(path)
                    f = File(updatedPath, name)
                } else {
                    val photoDir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                        Environment.getExternalStorageDirectory()
                    } else {
                        cacheDir
                    }
                    f = File(photoDir, name)
                }

                // The authority packageName +
                // ".myfileprovider" must match the provider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        FileProvider.getUriForFile(
                            activity,
                            applicationContext.packageName + ".myfileprovider",
                            f
                        )
                    else
                        Uri.fromFile(f)
                )
                // imageUri keeps the plain file Uri, not the content Uri given to the camera, so
                // the code-1 handler can take its path and decode the file directly.
                imageUri = Uri.fromFile(f)

                // Request code 1 routes the result to the first branch of onActivityResult.
                startActivityForResult(intent, 1)
            } else {
                // permission not granted -> request permission
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.CAMERA),
                    224
                )
            }
        } else {

            // Below API 23 the same file choice and capture intent are used, without any
            // permission check.
            var f: File? = null
            val name = Date().time.toString() + ".png"
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= 28) {
                val path = activity.getExternalFilesDir(null)!!.absolutePath
                val updatedPath = activity.getExternalFilesDir(path)
                f = File(updatedPath, name)
            } else {
                val photoDir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    Environment.getExternalStorageDirectory()
                } else {
                    cacheDir
                }
                f = File(photoDir, name)
            }

            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    FileProvider.getUriForFile(
                        activity,
                        applicationContext.packageName + ".myfileprovider",
                        f
                    )
                else
                    Uri.fromFile(f)
            )
            imageUri = Uri.fromFile(f)

            startActivityForResult(intent, 1)
        }
    }

    /**
     * Queries the Uri for the MediaStore DATA column and returns the first row's value. A Uri
     * without that column makes getColumnIndexOrThrow throw IllegalArgumentException, an empty
     * result makes getString throw, and the caller in onActivityResult catches both.
     */
    fun getFilePathFromUri(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: android.database.Cursor = activity.managedQuery(uri, projection, null, null, null)
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    /**
     * Item 0 opens the camera and item 1 the gallery; item 2 only closes the dialog, leaving the
     * slot selection in place.
     */
    fun showSourceChooser() {
        val items = arrayOf<CharSequence>("צלם תמונה חדשה", "בחר תמונה מהגלריה", "ביטול")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("בחר פעולה")
        builder.setItems(items) { dialog, item ->
            if (item == 0) {
                captureFromCamera()
            } else if (item == 1) {
                pickFromGallery()
            }
        }
        val alert = builder.create()
        alert.show()
    }


    /**
     * Runs the upload and the post off the UI thread. onPreExecute fades the overlay in,
     * doInBackground returns the server's success value or 0, and onPostExecute finishes the
     * activity on 1, or shows an error and hides the overlay otherwise. As an inner class it reads
     * the activity's photoNPath fields directly.
     */
    inner class PostSubmitTask : AsyncTask<String, Void, Int>() {
        override fun doInBackground(vararg msg: String): Int {
            // A slot that stays empty is sent as an empty form field.
            var pic1 = ""
            var pic2 = ""
            var pic3 = ""
            var pic4 = ""
            // photoNPath is nullable because Uri.path and getFilePathFromUri can return null. The
            // !! assumes that a selected slot always got a path.
            // A photo that fails to upload fails the whole post, which would link to it.
            if (photo1Path!!.isNotEmpty()) {
                // The upload name is the current milliseconds plus the slot suffix, such as
                // 1234567_1.png; two slots uploaded in the same millisecond still differ by their
                // suffix.
                pic1 = Date().time.toString() + "_1.png"
                if (!uploadFile(photo1Path!!, pic1)) return 0
            }

            if (photo2Path!!.isNotEmpty()) {
                pic2 = Date().time.toString() + "_2.png"
                if (!uploadFile(photo2Path!!, pic2)) return 0
            }

            if (photo3Path!!.isNotEmpty()) {
                pic3 = Date().time.toString() + "_3.png"
                if (!uploadFile(photo3Path!!, pic3)) return 0
            }


            if (photo4Path!!.isNotEmpty()) {
                pic4 = Date().time.toString() + "_4.png"
                if (!uploadFile(photo4Path!!, pic4)) return 0
            }


            // Calendar.MONTH is zero-based, so adding 1 and formatting with %02d turns index 0
            // into "01" and index 11 into "12", and the link prefix ends in year/month/.
            val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
            val year = c.get(Calendar.YEAR)
            val month = String.format("%02d", (c.get(Calendar.MONTH) + 1))
            val link1 = "https://media-host.example/portal.example/" + year + "/" + month + "/"
            // Only slots that were uploaded get the link prefix; the others stay empty strings.
            pic1 = if (pic1 == "") {
                ""
            } else {
                link1 + pic1
            }
            pic2 = if (pic2 == "") {
                ""
            } else {
                link1 + pic2
            }
            pic3 = if (pic3 == "") {
                ""
            } else {
                link1 + pic3
            }
            pic4 = if (pic4 == "") {
                ""
            } else {
                link1 + pic4
            }


            val httpClient = JsonHttpClient()
            val params = HashMap<String, String>()
            // Keys take the form values in the order the click listener passed them to execute.
            params["frmName"] = msg[0]
            params["frmEmail"] = msg[1]
            params["frmText"] = msg[2]
            params["frmPhoto"] = pic1
            params["frmPhoto2"] = pic2
            params["frmPhoto3"] = pic3
            params["frmPhoto4"] = pic4
            params["userpass"] = "USERPASS_PLACEHOLDER"
            params["username"] = "USERNAME_PLACEHOLDER"
            // No answer (null) counts as a failure.
            val json = httpClient.performRequest(
                "https://www.portal.example/app/add_usersPosts.php",
                "POST", params
            ) ?: return 0
            Log.d("Create Response", json.toString())

            val success: Int
            try {
                // A reply with no integer success field throws JSONException, which is logged, and
                // the method falls through to return 0.
                success = json.getInt("success")
                return success
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return 0
        }

        /**
         * Only 1 counts as success. Any other value, including 0 from a failed upload or a missing
         * reply, keeps the activity open with the form still filled so the user can send again.
         */
        override fun onPostExecute(result: Int) {
            if (result == 1) {
                Toast.makeText(applicationContext, "נשלח בהצלחה!", Toast.LENGTH_SHORT).show()

                activity.finish()
            } else {
                Toast.makeText(
                    applicationContext,
                    "התרחשה שגיאה, אנא נסה שנית",
                    Toast.LENGTH_SHORT
                ).show()
                // Hides the overlay again so the form can be used after a failure.
                loadingOverlay.fadeOut(true)
            }
        }

        /**
         * Makes the overlay visible and fades its alpha from 0 to 0.8 over 500 ms with a
         * decelerating curve; the AnimationSet holds only this one animation.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val overlay = loadingOverlay.container
            overlay.visibility = View.VISIBLE
            val animation: Animation = AlphaAnimation(0.0f, 0.8f)
            animation.interpolator = DecelerateInterpolator()
            animation.duration = 500L
            val set = AnimationSet(false)
            set.addAnimation(animation)
            overlay.startAnimation(set)
        }
    }


    /**
     * Each code resumes the action that asked for it: 224, 228 and 223 (asked from the camera
     * result) run captureFromCamera again, and 227 runs pickFromGallery again. Only the first
     * grant result is checked, since each request asks for one permission, and an empty result
     * array counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            224 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted

                    captureFromCamera()
                } else {
                    // permission denied
                    Toast.makeText(this, "לא ניתן להשתמש במצלמה", Toast.LENGTH_SHORT).show()
                }
                return
            }
            223 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    try {
                        // A failure while restarting the camera here, such as getUriForFile
                        // throwing, shows an error toast instead of crashing.
                        captureFromCamera()
                    } catch (e: Exception) {
                        Toast.makeText(this, "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show()
                        Log.e("Camera", e.toString())
                    }
                } else {
                    Toast.makeText(this, "כדי להשתמש בתמונה יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show()
                }
                return
            }
            226 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    captureFromCamera()
                } else {
                    Toast.makeText(
                        this,
                        "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            227 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    pickFromGallery()
                } else {
                    Toast.makeText(
                        this,
                        "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            228 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    captureFromCamera()
                } else {
                    Toast.makeText(
                        this,
                        "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
        }
    }

    /**
     * The multipart constants are used only by uploadFile; the boundary written in the body must
     * equal the one in the Content-Type header.
     */
    companion object {

        private const val lineEnd = "\r\n"
        private const val twoHyphens = "--"
        private const val boundary = "---------------------------7d226f700d0"
        /**
         * Caps each read at 25 MiB (25 × 1024 × 1024 = 26214400 bytes).
         */
        private const val maxBufferSize = 26214400

        lateinit var loadingOverlay: LoadingOverlay

        /**
         * Reads only the bounds first, then doubles a power-of-two inSampleSize while both halved
         * sides stay at least 600, and decodes again from a fresh stream because the first one was
         * used up. Example: 4000×3000 halves to 2000×1500 (scale 2), then to 1000×750 (scale 4);
         * the next half, 500, is under 600, so the result is about 1000×750. A side under 1200, or
         * unreadable bounds (width -1), leave scale at 1.
         */
        fun decodeScaledBitmap(context: Context, uri: Uri): Bitmap? {
            val REQUIRED_SIZE = 600

            //Decode image size
            var o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, o) }

            var width_tmp = o.outWidth
            var height_tmp = o.outHeight
            var scale = 1

            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE
                )
                    break
                width_tmp /= 2
                height_tmp /= 2
                scale *= 2
            }

            //decode with inSampleSize
            o = BitmapFactory.Options()
            o.inSampleSize = scale
            return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, o) }
        }

        /**
         * Posts one file as a multipart/form-data body: an opening boundary line, a part header, a
         * blank line, the raw bytes, then the closing boundary ending in "--". Failures are logged,
         * and true is returned only when the server answered 200.
         */
        fun uploadFile(filePath: String, fileName: String?): Boolean {
            val file1 = File(filePath)

            // A missing path or one that is not a regular file is logged, and the method returns
            // false without any network call.
            if (!file1.isFile) {
                Log.e("uploadFile", "Source File not exist :$filePath")
            } else {
                var fileInputStream: FileInputStream? = null
                var conn: HttpURLConnection? = null
                try {
                    fileInputStream = FileInputStream(file1)
                    // fileName goes into the query string unencoded; the names PostSubmitTask
                    // builds contain only digits, an underscore and ".png".
                    val url = URL("https://media-host.example/upload.php?folder_name=portal.example&file_name=$fileName")
                    conn = url.openConnection() as HttpURLConnection
                    conn.doInput = true
                    conn.doOutput = true
                    conn.useCaches = false
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Connection", "close")
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data")
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
                    conn.setRequestProperty("imageToAttach", "temp.png")
                    // Opening the output stream connects, so all request headers must be set
                    // before this line, or setting them throws.
                    val dos = DataOutputStream(conn.outputStream)
                    dos.writeBytes(twoHyphens + boundary + lineEnd)
                    // The part's filename is the full local path, unquoted.
                    dos.writeBytes("Content-Disposition: form-data; name=\"imageToAttach\";filename=$filePath$lineEnd")
                    dos.writeBytes(lineEnd)
                    // Copies the file in chunks sized by available(), capped at maxBufferSize; the
                    // loop ends when read returns 0 or -1.
                    var bufferSize = Math.min(fileInputStream.available(), maxBufferSize)
                    val buffer = ByteArray(bufferSize)
                    var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bytesRead)
                        bufferSize = Math.min(fileInputStream.available(), maxBufferSize)
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                    }
                    // The CRLF ends the file bytes, and the closing boundary follows it.
                    dos.writeBytes(lineEnd)
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                    // Reading the response code is what sends the request and waits for the
                    // reply, so the whole multipart body must be written before this line.
                    val uploaded = conn.responseCode == HttpURLConnection.HTTP_OK

                    Log.i("uploadFile", "HTTP Response is : $dos")


                    // The streams are closed only after the response code has been read, so the
                    // request has already been sent.
                    fileInputStream.close()

                    dos.flush()
                    dos.close()
                    return uploaded
                } catch (e: MalformedURLException) {
                    Log.e("Upload file to server1", "error: " + e.message, e)
                } catch (e: Exception) {

                    Log.e("Upload file to server2", "error: " + e.message, e)
                } finally {
                    fileInputStream?.close()
                    conn?.disconnect()
                }

            }
            // Reached when the file is missing or an exception was caught.
            return false
        }
    }
}
