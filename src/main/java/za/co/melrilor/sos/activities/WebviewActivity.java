/*
 * Hosts a WebView that loads either a URL passed in the launching intent or an API page built from
 * the intent's "type" extra, and links the page to native features. PQClient catches custom-scheme
 * links: one opens a camera-or-gallery picker whose chosen image is uploaded as a multipart POST
 * to a callback address taken from the link, one returns to MainActivity, and the rest go to other
 * apps. PQChromeClient answers the page's own file inputs with camera/gallery choosers whose
 * results come back through onActivityResult to the WebView's pending callback. Alert dialogs read
 * their title, message and buttons from shared activity fields through the AlertDialogListener
 * callbacks, so each alert sets those fields before it is shown. The current URL is kept in shared
 * preferences across pause and resume, and upload state is kept in the instance-state bundle.
 */
package za.co.melrilor.sos.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.tools.AlertDialogFragment;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.PermissionManager;
import za.co.melrilor.sos.tools.ProgressDialogFragment;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServerCaller;
import za.co.melrilor.sos.ui.TextViewPlus;

public class WebviewActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {

    private static final int REQUEST_CODE_ADD_EMERGENCY_CONTACT = 0;

    Context context;

    private String webviewURL;

    private TextViewPlus heading;

    private AlertDialogFragment alert;
    final String TAG = "WebViewActivity";

    private WebView myWebView;

    /**
     * Request code for the pre-Lollipop WebView chooser; it has the same value as
     * INPUT_FILE_REQUEST_CODE, and onActivityResult tells them apart only by SDK level and by
     * which callback is pending.
     */
    private final static int FILECHOOSER_RESULTCODE=1;

    /**
     * Prefix of links that are handed to the OS as ACTION_VIEW intents. Because the colon follows
     * "mysos" directly, it does not match the camera or nav prefixes, so the order of the checks
     * in PQClient does not change which branch runs.
     */
    private static final String MYSOS_URL_SCHEME = "mysos:";

    private static final String MYSOS_NAV_SCHEME = "mysosnav:";

    /**
     * Links with this prefix start the native camera-or-gallery upload; the link's authority, path
     * and "name" query parameter give the upload target and file name.
     */
    private static final String MYSOS_CAMERA_SCHEME = "mysoscamera:";

    /**
     * Pending WebView callback from the pre-Lollipop openFileChooser path; it is answered once in
     * onActivityResult and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Pending WebView callback from onShowFileChooser. The WebView expects each callback to be
     * answered exactly once, so it is cleared after onReceiveValue.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private static final int INPUT_FILE_REQUEST_CODE = 1;

    private static final int MYSOSFILECHOOSER_RESULTCODE = 2;

    private static final int MYSOSCAMERA_RESULTCODE = 3;

    /**
     * Static, so the "file:" path of the last camera target is shared by every instance and
     * outlives activity recreation within the process; it is also written to the saved-state
     * bundle for when the process is recreated.
     */
    private static String mCameraPhotoPath = "";

    private String title;

    // Saving state prop's
    static final String STATE_mCameraPhotoPath = "STATE_mCameraPhotoPat";
    static final String STATE_title = "STATE_title";
    static final String STATE_oneButton = "STATE_oneButton";
    static final String STATE_message = "STATE_message";
    static final String STATE_positiveButton = "STATE_positiveButton";
    static final String STATE_SOSCameraCallbackURI = "STATE_SOSCameraCallbackURI";
    static final String STATE_SOSCameraFilename = "STATE_SOSCameraFilename";
    static final String STATE_showingDialog = "STATE_showingDialog";
    static final String STATE_webviewURL = "STATE_webviewURL";
    static final String STATE_mCapturedImageURI = "STATE_mCapturedImageURI";


    /**
     * oneButton, message, title and the button labels are read back by the dialog-listener
     * callbacks when an AlertDialogFragment builds itself, so they describe whichever alert was
     * set up most recently.
     */
    private boolean oneButton = true;

    private String message;

    private String positiveButton = "OK";

    private String negativeButton = "CANCEL";

    ProgressDialogFragment mProgressDialog;

    private String SOSCameraCallbackURI = null;

    /**
     * Base name for the uploaded image and prefix for its temp files; it comes from the "name"
     * query parameter of the camera link and must be set before any postImage or takePicture call.
     */
    private String SOSCameraFilename = null;

    /**
     * Set while the object is constructed and set again in onCreate once the activity is attached;
     * the progress dialog is shown through this manager.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    private String type = null;
    /**
     * True while the "LOAD" progress dialog shown after launching another app is up; it stops a
     * second dialog being stacked and is cleared in onPageFinished.
     */
    private boolean showingDialog = false;
    private boolean pageFinished = false;

    private Uri mCapturedImageURI = null;


    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Each field needed to finish an upload or redraw an alert after recreation is saved;
        // onCreate reads them back with matching defaults.
        outState.putString(STATE_mCameraPhotoPath, mCameraPhotoPath);
        outState.putString(STATE_title, title);
        outState.putBoolean(STATE_oneButton, oneButton);
        outState.putString(STATE_message, message);
        outState.putString(STATE_positiveButton, positiveButton);
        outState.putString(STATE_SOSCameraCallbackURI, SOSCameraCallbackURI);
        outState.putString(STATE_SOSCameraFilename, SOSCameraFilename);
        outState.putBoolean(STATE_showingDialog, showingDialog);
        outState.putString(STATE_webviewURL, webviewURL);
        // A Bundle cannot round-trip a Uri as a string when it is null, so an empty string stands
        // for "no URI" and onCreate parses only non-empty values.
        if (mCapturedImageURI != null){
            outState.putString(STATE_mCapturedImageURI, mCapturedImageURI.toString());
        } else {
            outState.putString(STATE_mCapturedImageURI, "");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the stream into a new temp file in the default temp directory and returns it.
     * File.createTempFile needs a prefix of at least three characters, so a shorter nameForFile
     * throws IllegalArgumentException. The output stream is closed by try-with-resources; the
     * source stream is left for the caller.
     */
    public static File fileFromStream(InputStream source, String nameForFile) throws IOException {
        File file = File.createTempFile(nameForFile, "");
        file.deleteOnExit();

        try (FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(source, out);
        }

        return file;
    }

    /**
     * Entry point for the camera result: mCameraPhotoPath has the form "file:" plus an absolute
     * path, which Uri.parse turns into a file URI that postImage(Uri) can read the path from. An
     * empty or null path is only logged.
     */
    private void postImage(String filePath){
        Uri uri= null;
        if(!TextUtils.isEmpty(filePath)) {
            try {
                uri = Uri.parse(filePath);
            } catch (Exception e) {
                Logger.e(TAG, "postImage", e, true);
            }
            postImage(uri);
        } else {
            Logger.w(TAG, "Invalid file path.");
        }
    }

    /**
     * Gallery results are content URIs with no direct file path, so the content is first copied
     * into a temp file named from SOSCameraFilename and then uploaded.
     */
    private void postImageFromContentUri(Uri uri) {
        InputStream inputStream = null;
        try {
            // If the provider cannot open the URI, nothing is uploaded and the method returns.
            inputStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "postImageFromContentUri", e, true);
            return;
        }

        File file = null;
        try {
            file = fileFromStream(inputStream, SOSCameraFilename);
        } catch (IOException e) {
            Logger.e(TAG, "postImageFromContentUri", e, true);
        }

        // MimeTypeMap returns an extension without a dot, for example "jpg" for image/jpeg; a null
        // or unknown type leaves it null or empty, which postImage(File, String) treats as no
        // extension.
        String extension = "";
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(getContentResolver().getType(uri));
        }catch (Exception e) {
            Logger.e(TAG, "postImageFromContentUri", e, true);
        }
        // A copy failure leaves file null and the upload is skipped; the error has already been
        // logged above.
        if (file != null) {
            postImage(file, extension);
        }
    }

    /**
     * Takes the extension from the last dot in the URI path, keeping the dot: a camera file
     * ".../name123.jpg" gives ".jpg". A dot at index 0 is ignored, giving an empty extension.
     */
    private void postImage(Uri uri){
        if(uri != null) {
            Logger.i(TAG, "postImage uri = " + uri.toString());
            String filePath = uri.getPath();
            if(!TextUtils.isEmpty(filePath)) {
                String extension = "";
                if(filePath.lastIndexOf(".") > 0) {
                    extension = filePath.substring(filePath.lastIndexOf("."));
                }
                postImage(new File(filePath), extension);
            } else {
                Logger.w(TAG, "Invalid file path.");
            }
        } else {
            Logger.w(TAG, "Invalid file uri.");
        }
    }

    /**
     * Builds the upload name from SOSCameraFilename and the extension, whether or not the
     * extension starts with a dot. With name "photo": ".jpg" gives "photo.jpg", "jpg" gives
     * "photo.jpg", and an empty extension gives "photo.". A file that does not exist is logged and
     * not sent.
     */
    private void postImage(final File file, String extension){

        if(file.exists()){
            Logger.i(TAG, "File size = " + file.length());
        } else {
            Logger.w(TAG, "File does not exist.");
            return;
        }
        extension = (TextUtils.isEmpty(extension))? "": extension;
        String fileName = (SOSCameraFilename.endsWith(".") || extension.startsWith("."))
                ?SOSCameraFilename + extension:SOSCameraFilename+"."+extension;
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            // Sends the file as the multipart field "data" with fileName as its file name; a file
            // that vanished since the exists check throws here and ends the upload.
            params.put("data", fileName, file);//data is the name of the form item
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "postImage", e, true);
            return;
        }
        // The callback address is stored without a scheme, so HTTPS is always used for the upload.
        String url = "https://"+SOSCameraCallbackURI;
        // The request runs asynchronously on the AsyncHttpClient; every handler callback is empty,
        // so success or failure of the upload is neither shown to the user nor reported to the
        // page.
        client.post(url, params, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int rc, Header[] headers, File response) {
            }

            @Override
            public void onFailure(int rc, Header[] headers, Throwable e, File response) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });

    }

    /**
     * Looks up the DATA column of the first row the content resolver returns for the URI.
     * managedQuery ties the cursor to the activity's lifecycle; a missing column throws, and an
     * empty result makes getString fail.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);


    }

    @Override
    public void  onActivityResult(int requestCode, int resultCode, Intent intent) {
        String filename = "";
        // Results from pickPhoto: a gallery item's content URI is copied and uploaded. A cancelled
        // pick uploads nothing.
        if(requestCode == MYSOSFILECHOOSER_RESULTCODE){
            if(resultCode==RESULT_OK){
                if (intent != null) {
                    filename = intent.getDataString();
                    Uri mediaUri = intent.getData();
                    Logger.i(TAG, "URI = " + mediaUri);
                    postImageFromContentUri(mediaUri);
                }
                Logger.i(TAG, "Resultcode = " + resultCode + "  Filename = " + filename);
            }
        } else if(requestCode == MYSOSCAMERA_RESULTCODE){
            if(resultCode == RESULT_OK){
                Logger.i(TAG, "OnActivityResult path = "+mCameraPhotoPath);
                postImage(mCameraPhotoPath);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results for other request codes, or with no page callback waiting, go to the
            // superclass so other flows still get them.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture with EXTRA_OUTPUT usually returns no data, so the prepared
                // camera file path is returned; a gallery pick returns its content URI in the data
                // string.
                if (intent == null || intent.getDataString() == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // Called even when results is null (cancelled or no data) so the page's file input is
            // released and can open a chooser again.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
            return;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri result = null;
            if (resultCode == RESULT_OK) {
                try {
                    // With no result intent the image was taken with the camera, so the URI
                    // prepared in openFileChooser is returned; otherwise the picked item's URI is
                    // used.
                    result =  (intent == null)?mCapturedImageURI:intent.getData();
                }catch(Exception e)
                {
                    Toast.makeText(getApplicationContext(), "activity :"+e,
                            Toast.LENGTH_LONG).show();
                }

            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");
        // The no-title feature has to be requested before super.onCreate and setContentView add
        // any content, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//no title bar
        super.onCreate(savedInstanceState);
        context = this;

        // On recreation the saved upload and dialog state is restored; Bundle.getString gives the
        // default both when a key is absent and when null was saved, so a null callback or file
        // name comes back as "".
        if (savedInstanceState != null) {
            mCameraPhotoPath = savedInstanceState.getString(STATE_mCameraPhotoPath, "");
            title = savedInstanceState.getString(STATE_title,"");
            oneButton = savedInstanceState.getBoolean(STATE_oneButton, true);
            message = savedInstanceState.getString(STATE_message, "");
            positiveButton = savedInstanceState.getString(STATE_positiveButton, "OK");
            SOSCameraCallbackURI = savedInstanceState.getString(STATE_SOSCameraCallbackURI, "");
            SOSCameraFilename = savedInstanceState.getString(STATE_SOSCameraFilename, "");
            showingDialog = savedInstanceState.getBoolean(STATE_showingDialog, false);
            webviewURL = savedInstanceState.getString(STATE_webviewURL, "");
            String temp = savedInstanceState.getString(STATE_mCapturedImageURI, "");
            if(temp.length() > 0){
                mCapturedImageURI = Uri.parse(temp);
            }
        } else {
            // fresh start: clear the last known url
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("lastUrl", "");
            editor.apply();
        }


        setContentView(R.layout.activity_webview);

        fragmentManager = getSupportFragmentManager();
        mProgressDialog = new ProgressDialogFragment();

        heading = (TextViewPlus) findViewById(R.id.tv_header_text);

        setHeaderColour();

        Intent iin = getIntent();
        // The "type" extra is required: it is used with equalsIgnoreCase here and in getURI, so a
        // launch without it throws a NullPointerException.
        type = iin.getStringExtra("type");


        String rightSideButtonText = "";

        // Only the two service-provider types take a full URL and heading from the intent; every
        // other type builds its URL from the API base in getURI.
        if (type.equalsIgnoreCase("fnm service provider webview") || type.equalsIgnoreCase("sos service provider webview")){
            webviewURL = iin.getStringExtra("webview_url");
            rightSideButtonText = iin.getStringExtra("webview_title");
        }

        LinearLayout linearLayoutSos = findViewById(R.id.ll_navigation_back);
        // The header back control always cancels and closes, even when the WebView has history;
        // only the hardware back key steps back through pages.
        linearLayoutSos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        myWebView = (WebView) findViewById(R.id.wv_webview);

        myWebView.setBackgroundResource(R.color.white);

        // Enable Javascript
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // File access lets the WebView open the file: URIs this activity creates for camera
        // images.
        webSettings.setAllowFileAccess(true);

        // Force links and redirects to open in the WebView
        myWebView.setWebViewClient(new PQClient());
        myWebView.setWebChromeClient(new PQChromeClient());

        // Hardware layers are used from KitKat up; older versions render the WebView in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else{
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        // Picks the header text from the type; types not listed here keep the layout's default
        // heading.
        if (type.equalsIgnoreCase( "fnm service provider webview")){
            heading.setText(getResources().getString(R.string.header_find_near_me));
        } else if (type.equalsIgnoreCase("sos service provider webview")){
            heading.setText(rightSideButtonText);
        } else if (type.equalsIgnoreCase("password/confirm_email")) {
            heading.setText(getResources().getString(R.string.header_forgot_password));
        } else if (type.equalsIgnoreCase("password/change")) {
            heading.setText(getResources().getString(R.string.header_my_details));
        } else if (type.equalsIgnoreCase("device/confirm_device")){
            heading.setText(getResources().getString(R.string.header_device_verification));
        } else if (type.equalsIgnoreCase("webview/terms_and_conditions")) {
            heading.setText(getResources().getString(R.string.header_terms_and_conditions));
        }

        String URL = getURI();
        Logger.v(TAG, "URL is: " + URL);

        myWebView.loadUrl(URL);
    }

    private String getURI(){
        // The default request parameters are copied into a new map before being serialised, so the
        // map from SharedPrefsManager is not changed here.
        HashMap<String, Object> requestParams = new HashMap<>(SharedPrefsManager.getDefaultRequestParams(WebviewActivity.this));

        String URI;
        // For type "password/change", for example, the URL is the URL_API_JSON string followed by
        // "password/change?request=" and the JSON of the default parameters.
        if (type.equalsIgnoreCase("fnm service provider webview") || type.equalsIgnoreCase("sos service provider webview")) {
            URI = webviewURL;
        } else {
            URI = getResources().getString(R.string.URL_API_JSON) +
                    type +
                    "?request=" +
                    ServerCaller.toJSON(requestParams);
        }

        return URI;
    }

    private class PQChromeClient extends WebChromeClient {

        //****** Android 5
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {


            Logger.i(TAG, "**** onShowFileChooser Android 5+");

            // If camera or storage permission is missing, a request or reason dialog is started
            // and false is returned, so this callback is never stored or answered and the WebView
            // applies its default handling.
            if (false == isPermissionGranted()) {
                return false;
            }

            // A callback still pending from an earlier chooser is answered with null first, since
            // the WebView expects every callback to be answered.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = null;

            //start camera intents
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only when some app can take pictures and a target file could
            // be created in the public Pictures directory; otherwise only the gallery is offered.
            if(takePictureIntent.resolveActivity(getPackageManager()) != null){
                File photoFile = null;

                try{
                    photoFile = createSOSImageFile("temp.jpg");
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {

                    Logger.e(TAG, "Unable to create Image File", ex);
                }

                if(photoFile != null){
                    // Stored with a "file:" prefix so onActivityResult can hand it straight to
                    // Uri.parse when the camera returns no data.
                    mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                    try {
                        // The camera app gets a FileProvider content URI rather than the raw file
                        // path; if the authority does not cover the file, the intent has no output
                        // location.
                        Uri photoUri = FileProvider.getUriForFile(context, DebugHelper.getDefaultFileProviderAuthority(context), photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
                    } catch (Exception exception) {
                        Logger.e(TAG, "FileProvider error: " + exception.getMessage());
                    }
                } else {
                    takePictureIntent = null;
                }
            }

            //start Gallery intents
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if(takePictureIntent != null){
                intentArray = new Intent[]{takePictureIntent};
            }else{
                intentArray = new Intent[0];
            }

            // The gallery picker is the chooser's main intent and the camera intent, when present,
            // is added as an extra choice, so both appear in one chooser.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;

        }

        /**
         * Path for WebViews that call openFileChooser: the camera target is a timestamped file
         * such as IMG_1234.jpg in the public Pictures directory, exposed to the camera through the
         * FileProvider URI in mCapturedImageURI, which onActivityResult returns when the camera
         * gives no data.
         */
        private void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            Logger.i(TAG, "**** openFileChooser Android 3+");

            mUploadMessage = uploadMsg;

            File imageStorageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            // A failed mkdirs is only logged; the chooser is still started, and the camera may
            // then fail to write its file.
            if (!imageStorageDir.exists()) {
                if ( false == imageStorageDir.mkdirs() ) {
                    Logger.e(TAG, "Could not create image storage directory: " +
                            imageStorageDir.getAbsolutePath() );
                }
            }

            // Create camera captured image file path and name
            File imageFile = new File( imageStorageDir + File.separator + "IMG_" +
                    String.valueOf( System.currentTimeMillis() ) + ".jpg" );

            try {
                mCapturedImageURI = FileProvider.getUriForFile( context,
                        DebugHelper.getDefaultFileProviderAuthority(context),
                        imageFile );
            } catch (Exception exception) {
                Logger.e(TAG, "FileProvider error: " + exception.getMessage());
            }

            // Create camera intent
            Intent captureIntent = new Intent( android.provider.MediaStore.ACTION_IMAGE_CAPTURE );
            captureIntent.putExtra( MediaStore.EXTRA_OUTPUT, mCapturedImageURI );

            // Create file chooser intent
            Intent galleryIntent = new Intent( Intent.ACTION_GET_CONTENT );
            galleryIntent.addCategory( Intent.CATEGORY_OPENABLE );
            galleryIntent.setType( "image/*" );


            // Create the chooser intent

            Intent chooserIntent = Intent.createChooser( galleryIntent, "Image Chooser" );
            // Add the camera intent as an extra
            chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent} );

            startActivityForResult( chooserIntent, FILECHOOSER_RESULTCODE );
        }

        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            Logger.i(TAG, "**** openFileChooser Android < 3");

            openFileChooser(uploadMsg, "");
        }

        /**
         * Three-argument form; the capture hint and accept type have no effect, since the shared
         * implementation always offers images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            Logger.i(TAG, "**** openFileChooser Android (others)");

            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Only logs; it launches no chooser and never answers the callback it is given.
         */
        public void showFileChooser(ValueCallback<String[]> filePathCallback, String acceptType, boolean capture) {

            Logger.i(TAG, "**** openFileChooser Android (4.4.2)");
        }
    }

    //This function creates a file in the external picture directory

    private File createSOSImageFile(String fileName) throws IOException {

        // Creates a uniquely named file in the public Pictures directory with the given prefix and
        // a ".jpg" suffix, for example "temp.jpg" plus random digits plus ".jpg". The prefix must
        // be at least three characters or File.createTempFile throws.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        return File.createTempFile(fileName, ".jpg", storageDir);
    }

    // Check permissions
    private boolean isPermissionGranted() {

        // Both permissions are checked in one call, so a user missing both can get a request or
        // reason dialog for each. Camera uses request code 7 and storage code 4, the same codes
        // showRationale, onDialogPositive and onRequestPermissionsResult use.
        boolean granted = true;

        if (!PermissionManager.getInstance().hasPermission(Manifest.permission.CAMERA)) {

            Logger.d(TAG, "Manifest.permission.CAMERA not yet granted");

            if(PermissionManager.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                showRationale(7);
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.CAMERA },
                        7);
            }
            granted = false;
        }

        if (!PermissionManager.getInstance().hasPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE)) {

            Logger.d(TAG, "Manifest.permission.READ_EXTERNAL_STORAGE not yet granted");

            if (PermissionManager.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showRationale(4);
            } else {

                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.READ_EXTERNAL_STORAGE, },
                        4);
            }
            granted = false;
        }
        // True only when both permissions were already held; requests are asynchronous, so callers
        // stop and the user has to start the action again after granting.
        return granted;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        final List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can handle the intent with the default category, so
        // startActivity will not fail for lack of a handler.
        return list.size() > 0;
    }

    private void chooseCameraOrGallery(final String str) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle("Use image from");
        final CharSequence[] array = { "Camera", "Photo Gallery" };
        // In the list, which is 0 for "Camera" and 1 for "Photo Gallery", matching the array order
        // above.
        builder.setItems(array, (dialog, which) -> {
            // Launch activity based on user selection
            try {
                // For a camera link with authority A, path /p and query name=n, the callback
                // becomes "A/p" and the file name "n". A link with no "//" part is not
                // hierarchical, so getQueryParameter throws; neither field is then set and the
                // earlier values stay.
                Uri parsedUri = Uri.parse(str);
                String callbackURI = parsedUri.getPath();
                String filename= parsedUri.getQueryParameter("name");

                SOSCameraCallbackURI = parsedUri.getAuthority()+callbackURI;
                SOSCameraFilename = filename;
            }catch (Exception e){
                Logger.e(TAG, "chooseCameraOrGallery", e, true);
            }

            // Permissions are checked only after a choice is made; when missing, a one-button
            // notice is shown next to any request or reason dialog that isPermissionGranted
            // started, and the choice is dropped.
            if(!isPermissionGranted()) {

                message = "Insufficient permissions to use camera.";
                alert = new AlertDialogFragment();
                alert.setParentFragment(false);

                title = getResources().getString(R.string.app_name);
                oneButton = true;
                positiveButton = getResources().getString(R.string.action_ok);

                try {
                    alert.show(getSupportFragmentManager(), "WEBVIEW_INTENT");
                } catch (Exception e) {
                    Logger.e(TAG, "Could not display alert. "+"WEBVIEW_INTENT", e);
                }
                return;
            }

            switch (which) {
                case 0:
                    //Camera
                    takePicture();
                    break;
                case 1:
                    // Gallery
                    pickPhoto();
                    break;
                default:
                    break;
            }
        });
        AlertDialog alerta = builder.create();
        alerta.show();
    }

    private void showRationale(int permissionResultCode) {
        String permissionRationaleDialogTag;
        // Codes 4 (storage) and 7 (camera) set the tag and text; any other code returns without a
        // dialog. The tag is how onDialogPositive knows which permission to request again.
        switch (permissionResultCode) {

            case 4:

                permissionRationaleDialogTag = "PERMISSION_RATIONALE_STORAGE";
                message = "mySOS needs to access your file to select an image";
                break;

            case 7:
                permissionRationaleDialogTag = "PERMISSION_RATIONALE_CAMERA";
                message = "mySOS would like to use you camera";
                break;

            default:
                return;
        }

        alert = new AlertDialogFragment();
        alert.setParentFragment(false);

        title = getResources().getString(R.string.app_name);
        // The reason dialog has two buttons, so onDialogSetNeutral reports false while it is the
        // latest alert.
        oneButton = false;
        positiveButton = getResources().getString(R.string.action_ok);
        negativeButton = getResources().getString(R.string.action_not_now);

        try {
            alert.show(getSupportFragmentManager(), permissionRationaleDialogTag);
        } catch (Exception e) {
            Logger.e(TAG, "Could not display alert. "+permissionRationaleDialogTag, e);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Both permission results are received with no follow-up in either case; the upload flow
        // starts again only when the page or user triggers it.
        switch (requestCode) {
            case 7:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;

            case 4:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
        }
    }



    // Pick a photo from Gallery
    public void pickPhoto() {

        // Gallery-only picker for the camera link; its result comes back as
        // MYSOSFILECHOOSER_RESULTCODE and is uploaded by postImageFromContentUri.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select image");

        startActivityForResult(chooserIntent, MYSOSFILECHOOSER_RESULTCODE);
    }


    /**
     * Runs only when a camera app exists and a target file named from SOSCameraFilename was
     * created; otherwise nothing is launched and no error reaches the user.
     */
    private void takePicture(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(takePictureIntent.resolveActivity(getPackageManager()) != null){
            File photoFile = null;

            try{
                photoFile = createSOSImageFile(SOSCameraFilename);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Logger.e(TAG, "Error creating image file");
            }

            if(photoFile != null){
                // The path is recorded before launch because the camera result usually carries no
                // data and onActivityResult uploads from this path.
                mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                Logger.i(TAG, "Camera image will be stored in:"+mCameraPhotoPath);
                try {
                    Uri photoUri = FileProvider.getUriForFile(this.context,
                            DebugHelper.getDefaultFileProviderAuthority(this.context),
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
                } catch (Exception exception) {
                    Logger.e(TAG, "FileProvider error: " + exception.getMessage());
                }
                startActivityForResult(takePictureIntent, MYSOSCAMERA_RESULTCODE);

            }
        }
    }

//*****FOR CALLBACKS FROM DIALOG

    @Override
    public void onDialogPositive(DialogFragment dialog) {

        Logger.d(TAG, "Got positive from " + dialog.getTag());

        // Only the two permission-reason dialogs request permissions again, using the same codes
        // as isPermissionGranted; any other tag, such as WEBVIEW_INTENT, is only dismissed.
        if ("PERMISSION_RATIONALE_CAMERA".equals(dialog.getTag())) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA }, 7);
        } else if ("PERMISSION_RATIONALE_STORAGE".equals(dialog.getTag())) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 4);
        }

        try {

            // Dismiss errors, for example when the dialog has already gone with its state, are
            // ignored.
            dialog.dismiss();
        } catch (Exception e) {}
    }

    @Override
    public void onDialogNegative(DialogFragment dialog) {

        Logger.d(TAG, "Got negative from " + dialog.getTag());

        try {

            dialog.dismiss();
        } catch (Exception e) {}
    }

    @Override
    public void onDialogBackButton(DialogFragment dialog) {
    }

    /**
     * Forwards to onDialogPositive, so a neutral press requests permissions again for reason tags
     * and only dismisses other dialogs.
     */
    @Override
    public void onDialogNeutral(DialogFragment dialog) {
        // The one-button alert shown with a permission reason makes that reason's OK neutral too.
        onDialogPositive(dialog);
    }

    @Override
    public boolean onDialogSetBad(DialogFragment dialog) {
        return false;
    }

    @Override
    public boolean onDialogSetNeutral(DialogFragment dialog) {
        // Tells the alert whether it should use a single button; the value is whatever the code
        // that set up the latest alert chose.
        return oneButton;
    }

    @Override
    public String onDialogMessageSet(DialogFragment dialog) {
        return message;
    }

    @Override
    public String onDialogTitleSet(DialogFragment dialog) {
        return title;
    }

    @Override
    public String onDialogPositiveButtonSet(DialogFragment dialog) {
        return positiveButton;
    }

    @Override
    public String onDialogNegativeButtonSet(DialogFragment dialog) {
        return "CANCEL";
    }

    @Override
    public DialogInterface.OnCancelListener onDialogCancel(DialogFragment dialog) {
        return null;
    }

    @Override
    public DialogInterface.OnDismissListener onDialogDismiss(DialogFragment dialog) {
        return null;
    }

    @Override
    protected void onStart() {

        Logger.i(TAG, "onStart");

        super.onStart();
    }

    @Override
    protected void onStop() {

        Logger.i(TAG, "onStop");

        setResult(Activity.RESULT_OK);

        super.onStop();
    }

    @Override
    protected void onResume() {

        Logger.i(TAG, "onResume");

        super.onResume();

        if (myWebView !=null) {
            // Reloads the URL stored in onPause so a recreated activity returns to the page the
            // user was on; an empty value, as set on a fresh launch or on finishing, leaves the
            // page loaded in onCreate.
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String lastUrl = sharedPref.getString("lastUrl", "");
            if (!lastUrl.equals("")){
                myWebView.loadUrl(lastUrl);
            }
        }
    }

    @Override
    protected void onPause() {

        Logger.i(TAG, "onPause");

        super.onPause();
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // A finishing activity clears the stored URL so the next launch starts from its intent;
        // otherwise the current page is stored for onResume.
        if(isFinishing()){
            editor.putString("lastUrl", "");
        } else {
            editor.putString("lastUrl", myWebView.getUrl());
        }
        editor.apply();
    }

    @Override
    protected void onDestroy() {

        Logger.i(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Leaves with RESULT_CANCELED; reached when the back key is not used for WebView history.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }



    private class PQClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean retVal;

            // Ordinary web links load inside the WebView; returning false lets the WebView
            // navigate.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }

            if (url.startsWith(MYSOS_CAMERA_SCHEME)) {

                chooseCameraOrGallery(url);
                retVal = true;
            } else if (url.startsWith(MYSOS_NAV_SCHEME)) {

                // CLEAR_TOP returns to an existing MainActivity in the task and finishes the
                // activities above it, this one included.
                Intent pqIntent = new Intent(WebviewActivity.this, MainActivity.class);
                pqIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(pqIntent);

                retVal = true;
            } else if (url.startsWith(MYSOS_URL_SCHEME)) {

                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);

                retVal = true;
            } else {

                // Otherwise allow the OS to handle it
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // Other schemes, such as tel: or mailto:, are opened in another app when one can
                // handle them, and a loading dialog is shown until the next page finishes; with no
                // handler a one-button notice is shown instead.
                if (isIntentAvailable(context, intent)) {

                    startActivity(intent);
                    if (!showingDialog){
                        pageFinished = false;
                        mProgressDialog = new ProgressDialogFragment();
                        mProgressDialog.setDialogType("LOAD");
                        try {
                            mProgressDialog.show(fragmentManager, "LOAD");
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not display alert.");
                            e.printStackTrace();
                        }
                        showingDialog = true;
                    }
                    retVal = true;
                } else {

                    message = "App not installed, please install and try again";
                    alert = new AlertDialogFragment();
                    alert.setParentFragment(false);

                    title = getResources().getString(R.string.app_name);
                    oneButton = true;
                    positiveButton = getResources().getString(R.string.action_ok);

                    try {
                        alert.show(getSupportFragmentManager(), "WEBVIEW_INTENT");
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not display alert. "+"WEBVIEW_INTENT", e);
                    }
                    retVal = true;
                }
            }
            return retVal;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load the element with id "android-app" is hidden by script; a page
            // without that element makes the script throw inside the page with no effect here.
            myWebView.loadUrl("javascript:(function(){ document.getElementById('android-app').style.display='none';})()");

            try {
                // Closes the loading dialog shown when another app was opened; dismiss errors are
                // ignored so a page load can never crash the activity.
                if (mProgressDialog != null){
                    mProgressDialog.dismiss();
                    showingDialog = false;

                }
            } catch(Exception e){}
        }
    }

    /**
     * Holds a per-instance string map and can close the activity with a result; it works only
     * through its methods once an instance is added to a WebView.
     */
    public class JavaScriptInterface {
        Context mContext;
        HashMap<String, String> blob;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
            blob = new HashMap<String, String>();
        }

        public void showToast(String toast) {
        }

        /**
         * A value of 1 finishes with RESULT_OK; any other value finishes with RESULT_CANCELED.
         */
        public void dismiss(int success) {
            if(success == 1){
                setResult(Activity.RESULT_OK);
            } else {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
            }
            finish();
        }

        /**
         * Returns "" rather than null both for names never set and for names stored with a null
         * value.
         */
        public String getBlob(String name) {
            String value = blob.get(name);
            if(value != null){
                return value;
            } else {
                return "";
            }
        }

        public void setBlob(String name, String value) {
            blob.put(name, value);
        }
    }
}
