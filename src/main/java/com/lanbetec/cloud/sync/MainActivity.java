/*
 * Builds the main screen: a list of media folders made by grouping the device's image and video
 * paths under their parent directory, with a header and title that depend on the auto sync
 * settings. The lifecycle drives it. onCreate sets up ads, billing and the drawer. Each onResume
 * rebuilds the list through refreshView, shows any pending auto sync report, schedules alarms,
 * registers or unregisters the camera receiver, and restores a saved upload folder id. Menu
 * actions open confirm dialogs that start ResizeTask or RestoreTask behind a progress dialog;
 * completeResize and completeRestore close that dialog and restore the saved orientation.
 * onActivityResult passes results to the billing helper first, then handles the account choice,
 * the SD card grant and upload result codes. All of these share the PREFS_NAME preferences file,
 * which holds the account name, the disable-ads flag, the hide-folders flag, the SD card URI and
 * the report values.
 */
package com.lanbetec.cloud.sync;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.cloud.sync.adapter.AdapterType;
import com.lanbetec.cloud.sync.adapter.AutosyncFolderAdapter;
import com.lanbetec.cloud.sync.adapter.GalleryFolderAdapter;
import com.lanbetec.cloud.sync.task.AlarmReceiver;
import com.lanbetec.cloud.sync.task.ResizeTask;
import com.lanbetec.cloud.sync.task.RestoreTask;
import com.lanbetec.cloud.sync.utils.ImageUtils;
import com.lanbetec.cloud.sync.utils.MyAdListener;
import com.lanbetec.cloud.sync.utils.Utils;
import com.lanbetec.cloud.sync.utils.billing.IabHelper;
import com.lanbetec.cloud.sync.utils.billing.IabResult;
import com.lanbetec.cloud.sync.utils.billing.Inventory;
import com.lanbetec.cloud.sync.utils.billing.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * The RESULT_* codes below are matched against resultCode in onActivityResult. Their values 1 to 7
 * stay clear of Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
 */
public class MainActivity extends DriveActivity {
    static final String TAG = "MainActivity";
    /**
     * Request code to launch activity to select a Google Account.
     */
    public static final int REQUEST_SELECT_ACCOUNT = 5556;
    /**
     * Request code to launch activity to upload an image.
     */
    public static final int REQUEST_UPLOAD = 0;
    /**
     * Constant for OK result.
     */
    public static final int RESULT_UPLOAD_SUCCESS = 1;
    /**
     * Constant for connection failure result.
     */
    public static final int RESULT_UPLOAD_FAILURE = 2;
    /**
     * Constant for not authorised result.
     */
    public static final int RESULT_NOT_AUTHORISED = 3;
    /**
     * Constant for upload cancelled result.
     */
    public static final int RESULT_UPLOAD_CANCELLED = 4;
    /**
     * Constant for root folder deleted error result.
     */
    public static final int RESULT_ROOT_FOLDER_DELETED = 5;
    /**
     * Constant for root folder not selected error result.
     */
    public static final int RESULT_ROOT_FOLDER_NOT_SELECTED = 6;
    /**
     * Constant for request authorisation result.
     */
    public static final int RESULT_REQUEST_AUTHORISATION = 7;
    /**
     * Preferences file name.
     */
    public static final String PREFS_NAME = "gcsPrefsFile";
    /**
     * App settings.
     */
    private SharedPreferences appSettings;
    /**
     * General app settings.
     */
    private SharedPreferences generalPrefs;
    /**
     * SD card URI setting name.
     */
    public static final String PREFS_SD_URI = "sdCardUri";
    /**
     * Activity title.
     */
    private CharSequence mTitle;

    /**
     * TextView for header.
     */
    private TextView headerView;
    /**
     * ProgressDialog shown while resizing or restoring.
     */
    private ProgressDialog waitingDialog;

    /* Drawer Variables  */
    private DrawerLayout mDrawerLayout;
    /**
     * Drawer list whose rows come from the file_types string array; a tapped row's position goes
     * to selectItem.
     */
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by selectItem from drawer positions 0 to 2; any other position leaves it unchanged.
     */
    private AdapterType adaptorType;
    /**
     * Ad setup for no ads.
     **/
    // The helper object
    private IabHelper mHelper;
    /**
     * Name of disable ads setting.
     **/
    public static final String PROP_DISABLE_ADS = "disableAds";
    /**
     * Name of hide unselected folders setting.
     */
    public static final String PREFS_HIDE_FOLDERS = "hideUnselectedFolders";
    /**
     * Product id used both to launch the purchase flow and to look up the owned purchase in the
     * inventory.
     */
    static final String SKU_NO_ADS = "disable_ads";
    /**
     * Built once in onCreate, and only when ads are not disabled. Otherwise it stays null, and
     * refreshView then skips loading the banner.
     */
    private AdRequest adRequest;
    /**
     * Its isDisabled result decides whether ads load in onCreate, refreshView and showReport.
     */
    private MyAdListener myAdListener;
    /**
     * Alarm receiver to trigger when images captured if enabled.
     */
    private static AlarmReceiver alarmReceiver;
    /**
     * Static, like alarmReceiver, so the first onResume in the process creates it and later
     * instances of this screen reuse it. It stays null if the MIME type is rejected.
     */
    private static IntentFilter filter;
    /**
     * Current orientation.
     */
    private int orientation;
    /**
     * Text to show in toast if results message required.
     */
    static String toast;
    /**
     * Whether this screen has already opened the account chooser for auto sync.
     */
    private boolean accountChooserShown;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the check below, which asks it whether ads are disabled.
        myAdListener = new MyAdListener(this);
        //check no ads
        if(!myAdListener.isDisabled()) {
            // Look up the AdView as a resource and load a request.
            AdView adView = (AdView) findViewById(R.id.adView);
            // An exception from building or loading the request is swallowed so ad problems never
            // stop the screen from being created. adRequest stays null if build throws.
            try {
                adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch(Exception e) {
                //ignore exception
            }
        }

        /** Ad setup for no ads. **/
        // Create the string.
        StringBuffer encodedBuff = new StringBuffer();
        // The public key is assembled as part 1 followed by parts 2, 3 and 4 in that order.
        // IabHelper uses the result to verify purchase signatures.
        encodedBuff.append("YOUR_PUBLIC_KEY_PART_2");
        encodedBuff.append("YOUR_PUBLIC_KEY_PART_3");
        encodedBuff.append("YOUR_PUBLIC_KEY_PART_4");
        String base64EncodedPublicKey = "YOUR_PUBLIC_KEY_PART_1" +
                encodedBuff.toString();
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs asynchronously after onCreate returns. On failure it only logs, so no inventory
            // query runs and the stored disable-ads flag keeps its previous value.
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // The header view is added here, before showPhotoView ever sets an adapter, because older
        // ListView versions reject addHeaderView after setAdapter.
        ListView listView = (ListView) findViewById(R.id.gallery_folders);
        headerView = new TextView(this);
        headerView.setTextAppearance(getApplicationContext(), R.style.boldText);
        listView.addHeaderView(headerView);
        /*Drawer */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle swaps the action bar title: "File type" while the drawer is open, and mTitle,
        // as last set by showPhotoView, once it closes.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getActionBar().setTitle(mTitle);
                // Rebuilds the options menu through onCreateOptionsMenu for the new drawer state.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActionBar().setTitle("File type");
                invalidateOptionsMenu();
            }
        };
        // The toggle must be the drawer listener so its open and close callbacks above fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.file_types)));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Shows the home icon that the drawer toggle intercepts first in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the toggle indicator with the drawer's restored open or closed state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's indicator in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Refresh grid view and check requests.
     */
    void refreshView() {
        // Rebuilds the folder list first, then decides ad visibility, then shows any toast. Called
        // from onResume, the hide-folders toggle, completeRestore and selectItem.
        showPhotoView();

        // When the named package is present, the disable-ads flag is stored before the ad check
        // below runs.
        if(isPackageInstalled("com.lanbetec.drive.sync.pro")) {
            disableAds();
        }
        AdView adview = (AdView) findViewById(R.id.adView);
        // The banner is hidden when ads are disabled. Otherwise it is reloaded with the listener
        // on every refresh, but only if onCreate managed to build a request.
        if (myAdListener.isDisabled()) {
            if(adview!=null) {
                adview.setVisibility(View.GONE);
            }
        } else {
            if (adview != null && adRequest != null) {
                adview.setVisibility(View.VISIBLE);
                adview.setAdListener(myAdListener);
                adview.loadAd(adRequest);
            }
        }
        /** check for toast message **/
        if(toast!=null){
            // This class only reads the static toast text and never assigns it, so the text shows
            // on every refresh while it stays non-null.
            Utils.showToast(this, toast);
        }
    }

    /**
     * Method to show photo folders in grid.
     */
    private void showPhotoView(){
        // Both preference objects are loaded again on each call, so settings changed in other
        // screens take effect on the next resume.
        ListView listView = (ListView) findViewById(R.id.gallery_folders);
        generalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        appSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean isAutoSyncEnabled = generalPrefs.getBoolean("autoSync", false);
        boolean syncAll = generalPrefs.getBoolean("syncAll", false);
        // Auto sync on: the title is the auto sync title, and the header is the sync-all text when
        // syncAll is set, otherwise the autosync grid text. Auto sync off: both title and header
        // are the folder sync texts.
        if(isAutoSyncEnabled) {
            headerView.setText(R.string.title_activity_autosync_grid);
            setTitle(R.string.title_auto_sync);
            if(syncAll){
                headerView.setText(R.string.title_activity_sync_all);
            }else {
                headerView.setText(R.string.title_activity_autosync_grid);
            }
        }else{
            headerView.setText(R.string.title_activity_folder_grid);
            setTitle(R.string.title_folder_sync);
        }
        // Captured after setTitle so closing the drawer restores this title and not "File type".
        mTitle = getTitle();
        generalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        // Sorting by DATE_TAKEN descending means each folder lists its images newest first. Videos
        // are appended after them, also newest first.
        Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
        // Keys are folder paths compared without case, so "/sdcard/DCIM" and "/sdcard/dcim" share
        // one entry, which keeps the spelling seen first. The list is also shown in
        // case-insensitive alphabetical order.
        TreeMap<String, ArrayList<String>> imageMap = new TreeMap<String, ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
        if (imagecursor != null) {
            for (int i = 0; i < imagecursor.getCount(); i++) {
                imagecursor.moveToPosition(i);
                //data section
                int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                //image name
                String filePath = imagecursor.getString(dataColumnIndex);
                // lastIndexOf("/") > 0 skips paths with no slash (-1) or only a leading slash (0),
                // such as "/a.jpg". For "/storage/DCIM/Camera/x.jpg" the folder is
                // "/storage/DCIM/Camera".
                if (filePath != null && filePath.lastIndexOf("/") > 0) {
                    String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
                    if (ImageUtils.isAllowableImageFileType(filePath, true, true)) {
                        // A folder's list is created the first time one of its files passes the
                        // filter, so folders with no accepted files never appear.
                        ArrayList<String> imageUrls = imageMap.get(folderPath);
                        if (imageUrls == null){
                            imageUrls = new ArrayList<String>();
                            imageMap.put(folderPath, imageUrls);
                        }
                        imageUrls.add(filePath);
                    }
                }
            }
            //Get videos
            String[] vidColumns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            final String vidOrderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";
            Cursor videocursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidColumns, null, null, vidOrderBy);
            for (int i = 0; i < videocursor.getCount(); i++) {
                videocursor.moveToPosition(i);
                //data section
                int dataColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
                //video name
                String filePath = videocursor.getString(dataColumnIndex);
                if(filePath!=null){
                    File file = new File(filePath);
                    // Unlike images, a video must also still exist on disk to be listed.
                    if(filePath.lastIndexOf("/")>0 && file.exists()){
                        String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
                        if(ImageUtils.isVideoFileType(filePath)){
                            ArrayList<String> imageUrls = imageMap.get(folderPath);
                            if (imageUrls == null){
                                imageUrls = new ArrayList<String>();
                                imageMap.put(folderPath, imageUrls);
                            }
                            imageUrls.add(filePath);
                        }
                    }
                }
            }
            // The hide flag is flipped by the menu_hide item in onOptionsItemSelected.
            boolean hideUnselected = appSettings.getBoolean(PREFS_HIDE_FOLDERS, false);
            /**Hide unselected folders.**/
            if (hideUnselected) {
                SharedPreferences autosyncSettings = getSharedPreferences(
                        "autosyncPrefsFile", MODE_PRIVATE);
                // Paths are collected first and removed afterwards, because removing keys while
                // iterating keySet with for-each would throw ConcurrentModificationException.
                List<String> hiddenFolders = new ArrayList<String>();
                for (String path : imageMap.keySet()) {
                    // Selections live in "autosyncPrefsFile", keyed by folder path with a default
                    // of false, so a folder never selected there is hidden.
                    boolean selected = autosyncSettings.getBoolean(path, false);
                    if (!selected) {
                        hiddenFolders.add(path);
                    }
                }
                for (String path : hiddenFolders) {
                    imageMap.remove(path);
                }
            }
            // The adapter follows the same auto sync setting that chose the header text above.
            if(isAutoSyncEnabled){
                AutosyncFolderAdapter imgAdapt = new AutosyncFolderAdapter(this, imageMap);
                listView.setAdapter(imgAdapt);
                // With auto sync on and no saved account, the account chooser opens once per
                // screen, so cancelling it does not reopen it on the next resume.
                String accountName = appSettings.getString("accountName", null);
                if (accountName==null && !accountChooserShown){
                    accountChooserShown = true;
                    //open google account dialog
                    selectAccount();
                }
            }else{
                GalleryFolderAdapter imgAdapt = new GalleryFolderAdapter(this, imageMap, null);
                listView.setAdapter(imgAdapt);
            }
        }else{
            // Reached only when the image query returns no cursor at all. An empty cursor still
            // sets an adapter, with an empty map.
            Utils.showAlert(MainActivity.this, "No Images Found", "Please try again later.");
        }
    }

    /**
     * Shows the report after auto sync.
     */
    private void showReport(){
        // Reads the figures stored for the last auto sync, then clears showReport before building
        // the dialog, so each report appears only once.
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean showReport = settings.getBoolean("showReport",false);
        if(showReport){
            int uploadCount = settings.getInt("reportUploadCount",0);
            float megabytes = settings.getFloat("reportMegabytes",0);
            long minutes = settings.getLong("reportMinutes",0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("showReport", false);
            editor.commit();
            // Minutes map to text, e.g. 0 gives "less than 1 minute", 1 gives "1 minute", and 5
            // gives "5 minutes".
            String elapsedTime = "less than 1 minute";
            if(minutes==1){
                elapsedTime = "1 minute";
            }else if(minutes>1){
                elapsedTime = minutes+" minutes";
            }
            //show report dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Megabytes are printed to two decimals, e.g. 3.456 becomes "3.46 MB".
            String msg = "Files uploaded : " + uploadCount
                    +"\nTotal Megabytes : " + String.format("%.2f",megabytes)+" MB"
                    +"\nTime Elapsed : "+elapsedTime;
            builder.setTitle("Auto Sync Successful");
            builder.setMessage(msg);
            // Declared final so the OK listener below can reach it. It is loaded only after the
            // user taps OK, and only when ads are enabled.
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(!myAdListener.isDisabled()) {

                        //interstitial ad
                        interstitial.loadAd(adRequest);
                        // The listener shows the interstitial as soon as its load completes.
                        interstitial.setAdListener(new AdListener() {
                            //show as soon as loaded
                            @Override
                            public void onAdLoaded() {
                                interstitial.show();
                            }
                        });
                        interstitial.show();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows report and refreshes view when app reloaded after auto sync.
     **/
    @Override
    protected void onResume(){
        // Order matters: refreshView runs showPhotoView, which assigns generalPrefs and
        // appSettings, and the camera check further down reads generalPrefs.
        super.onResume();
        refreshView();
        showReport();
        AlarmReceiver.scheduleAlarms(getApplicationContext(), false);
        // Register a BroadcastReceiver for image capture if enabled
        if (alarmReceiver==null){
            alarmReceiver = new AlarmReceiver();
            try {
                filter = new IntentFilter("android.hardware.action.NEW_PICTURE", "image/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Utils.showAlert(MainActivity.this, "Alarm Reciever", e.getMessage());
            }
        }
        // Registers for new-picture broadcasts when camera auto sync is on, otherwise unregisters.
        boolean isCameraAutoSync = generalPrefs.getBoolean("cameraAutoSync", false);
        if (isCameraAutoSync){
            registerReceiver(alarmReceiver, filter);
        }else {
            // Unregister the BroadcastReceiver
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example when the setting was already off. That case is caught
                // and logged.
                unregisterReceiver(alarmReceiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Initialize alarms
        AlarmReceiver.scheduleAlarms(getApplicationContext(), false);
        // Check if the upload folder id is present.
        // If it is missing, attempt to restore it from file
        SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // "-XXXX" is the default that marks a missing folder id. The id is then looked up under
        // the same key in the deserialized synced-files map and written back only if found. Any
        // failure while reading is logged.
        String savedFolderId = appSettings.getString("Drive Sync Images", "-XXXX");
        if (savedFolderId.equals("-XXXX")) {
            try {
                savedFolderId = Utils
                        .deserializeSyncedFiles(Utils.SYNCED_FILES,
                                getApplicationContext()).get("Drive Sync Images");
                if (savedFolderId != null) {
                    SharedPreferences.Editor editor = appSettings.edit();
                    editor.putString("Drive Sync Images", savedFolderId);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The billing helper sees every result first and returns true when it consumed one, such as
     * the purchase request 1001. Any exception it throws is treated as not handled.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        boolean setupSuccessful = false;
        try {
            if (mHelper != null){
                setupSuccessful = mHelper.handleActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            //ignore exception
        }
        if (!setupSuccessful) {
            // not handled by the billing helper, so handle it here
            super.onActivityResult(requestCode, resultCode, data);
            // The chosen account name is saved under "accountName". showPhotoView,
            // showResizeDialog and showRestoreDialog read it from there.
            if (requestCode == REQUEST_SELECT_ACCOUNT && resultCode == RESULT_OK) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = appSettings.edit();
                editor.putString("accountName", accountName);
                editor.commit();
            } else {
                // The remaining results are told apart by resultCode alone. RESULT_OK is taken as
                // the SD card folder pick started with request code 42. RESULT_CANCELED and a
                // cancelled account chooser match no case and show nothing.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The tree URI and DocumentFile calls need Lollipop, the same level
                        // unlockSdCard checks before launching the picker.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Uri treeUri = data.getData();
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

                            // List all existing files inside picked directory
                            for (DocumentFile file : pickedDir.listFiles()) {
                                Log.d("TAG", "Found file " + file.getName() + " with size " + file.length());
                            }
                            // Grant permission for URI permanently to write onto SD card
                            // using API provided by SAF
                            getContentResolver().takePersistableUriPermission(treeUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = appSettings.edit();
                            editor.putString(PREFS_SD_URI, treeUri.toString());
                            editor.commit();
                        }
                        break;
                    case RESULT_UPLOAD_SUCCESS:
                        // The upload result codes read "uploadCount" from the returned intent,
                        // defaulting to 0.
                        int uploadCount = data.getIntExtra("uploadCount", 0);
                        Utils.showAlert(MainActivity.this, "Photo Sync Successful",
                                "Files uploaded: " + uploadCount);
                        break;
                    case RESULT_UPLOAD_FAILURE:
                        String errorMessage = data.getStringExtra("errorMessage");
                        int uploadCountFailure = data.getIntExtra("uploadCount", 0);
                        String message;
                        // A missing error message is taken to mean no upload folder was chosen.
                        // Otherwise the message and the count uploaded before the failure are
                        // shown.
                        if (errorMessage == null) {
                            message = "Please ensure an upload folder has been selected.";
                        } else {
                            message = "Error uploading files: " + errorMessage
                                    + "\n\nFiles uploaded: " + uploadCountFailure
                                    + "\n\nPlease try again later.";
                        }
                        Utils.showAlert(MainActivity.this, "Connection Problem",
                                message);
                        break;
                    case RESULT_REQUEST_AUTHORISATION:
                        Utils.showAlert(MainActivity.this, "Authorization Request",
                                "Please retry upload after Google Drive authorization.");
                        break;
                    case RESULT_NOT_AUTHORISED:
                        Utils.showAlert(MainActivity.this, "Google Account Access Required",
                                "This application requires permission to access your Google Drive to sync images.");
                        break;
                    case RESULT_UPLOAD_CANCELLED:
                        int uploadCountCancel = data.getIntExtra("uploadCount", 0);
                        Utils.showAlert(MainActivity.this, "Photo Sync Cancelled",
                                "Files uploaded before cancel: "
                                        + uploadCountCancel);
                        break;
                    case RESULT_ROOT_FOLDER_DELETED:
                        String deleteMessage = "Please check if the upload folder has been deleted. \n\nYou might need to select a new upload folder.";
                        Utils.showAlert(MainActivity.this, "Upload Folder Error",
                                deleteMessage);
                        break;
                    case RESULT_ROOT_FOLDER_NOT_SELECTED:
                        Utils.showAlert(MainActivity.this, "Upload Folder Error",
                                "Please select an upload folder before syncing.");
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Mode 0 is MODE_PRIVATE. The disable-ads item is hidden once the flag is set.
        SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, 0);
        boolean disableAds = appSettings.getBoolean(PROP_DISABLE_ADS, false);
        if (disableAds){
            menu.findItem(R.id.menu_disable_ads).setVisible(false);
        }
        String secondary_sd = System.getenv("SECONDARY_STORAGE");
        // The SD unlock item appears only when SECONDARY_STORAGE is set and the device runs
        // Lollipop or later, which the document tree picker needs.
        if (secondary_sd == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menu.findItem(R.id.menu_unlock_sdcard).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        boolean handled = true;
        // The drawer toggle gets the item first. Menu items are handled only when it did not
        // consume the tap.
        if ( !mDrawerToggle.onOptionsItemSelected(item)){
            Intent i = null;
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.menu_hide:
                    // Uses the appSettings field that showPhotoView assigned during onResume. The
                    // flag is flipped and the list rebuilt with the new filter.
                    boolean hideUnselectedFolders = appSettings.getBoolean(PREFS_HIDE_FOLDERS, false);
                    SharedPreferences.Editor editor = appSettings.edit();
                    editor.putBoolean(PREFS_HIDE_FOLDERS, !hideUnselectedFolders);
                    editor.commit();
                    refreshView();
                    break;
                case R.id.menu_settings:
                    i = new Intent(getBaseContext(), SettingsActivity.class);
                    startActivity(i);
                    break;
                case R.id.menu_resize_photos:
                    showResizeDialog();
                    break;
                case R.id.menu_merge:
                    i = new Intent(getBaseContext(), FolderSelectActivity.class);
                    startActivity(i);
                    break;
                case R.id.menu_account:
                    selectAccount();
                    break;
                case R.id.menu_restore_photos:
                    showRestoreDialog();
                    break;
                case R.id.menu_unlock_sdcard:
                    showUnlockDialog();
                    break;
                case R.id.menu_disable_ads:
                    showPurchaseNoAdsDialog(this);
                    break;
                default:
                    // Unknown items fall through to the parent activity, and its answer becomes
                    // the return value.
                    handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Shows dialog when resizing photos.
     **/
    private void showResizeDialog() {
        // The current requested orientation is saved and the screen locked so it does not rotate
        // while the dialog and task are up. Every exit path sets the saved value back.
        orientation = this.getRequestedOrientation();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        String accountName = appSettings.getString("accountName", null);
        // A saved account name is used as the sign that an upload has happened; without one no
        // resize is offered and the saved orientation is restored.
        if (accountName==null){
            this.setRequestedOrientation(orientation);
            Utils.showAlert(MainActivity.this, "No Photos to Resize",
                    "Please complete an upload before attempting to resize photos.");
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = "Would you like to resize all successfully uploaded photos?" +
                    "\n\nWarning: this process can not be undone.";
            builder.setTitle("Confirm Resize Photos");
            builder.setMessage(msg);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The progress dialog is kept in waitingDialog so completeResize can cancel
                    // it.
                    waitingDialog = ProgressDialog.show(MainActivity.this,
                            "",
                            "Resizing uploaded photos.\nPlease wait...", true);
                    ResizeTask resizeTask = new ResizeTask(MainActivity.this);
                    resizeTask.execute();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining restores the orientation saved before the dialog opened.
                    MainActivity.this.setRequestedOrientation(orientation);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows confirm purchase dialog.
     **/
    private void showPurchaseNoAdsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "Would you like to perform an in app purchase to permanently disable all ad requests?";
        builder.setTitle("Permanently Disable Ads");
        builder.setMessage(msg);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1001 comes back through onActivityResult, where the billing helper
                // claims it, and the outcome reaches mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(activity, SKU_NO_ADS, 1001,
                        mPurchaseFinishedListener, "");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Post resize message displayed to user and orientation restored.
     */
    public void completeResize(boolean success, String message) {
        // On success a null message falls back to the default text. On failure the message is
        // shown as given. The orientation saved by showResizeDialog is restored in both cases.
        waitingDialog.cancel();
        if (success) {
            if (message != null){
                Utils.showAlert(MainActivity.this, "Resize Complete", message);
            }else {
                Utils.showAlert(MainActivity.this, "Resize Complete", "Photos resized successfully.");
            }
        }else{
            Utils.showAlert(MainActivity.this, "Resize Incomplete", message);
        }
        this.setRequestedOrientation(orientation);
    }

    /**
     * Shows dialog when restoring photos.
     **/
    private void showRestoreDialog() {
        // Same lock-and-check pattern as showResizeDialog, guarded by the saved account name.
        orientation = this.getRequestedOrientation();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        String accountName = appSettings.getString("accountName", null);
        if (accountName==null){
            this.setRequestedOrientation(orientation);
            Utils.showAlert(MainActivity.this, "No Photos to Restore",
                    "Please complete an upload before attempting to restore photos.");
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = "Would you like to restore all deleted and resized photos to your phone from Google Drive?";
            builder.setTitle("Confirm Restore Photos");
            builder.setMessage(msg);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Kept in waitingDialog so completeRestore can cancel it.
                    waitingDialog = ProgressDialog.show(MainActivity.this,
                            "",
                            "Downloading deleted and resized photos. Please wait...", true);
                    RestoreTask restoreTask = new RestoreTask(MainActivity.this);
                    // From Honeycomb on, plain execute() queues tasks one at a time on a serial
                    // executor. The thread pool lets the restore run alongside other AsyncTasks
                    // instead of waiting behind them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        //executeOnExecutor method only available with honeycomb and above
                        restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        restoreTask.execute();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MainActivity.this.setRequestedOrientation(orientation);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Post restore message displayed to user and photo grid refreshed
     **/
    public void completeRestore(boolean success, String errorMessage) {
        // After the message and the orientation reset, the list is rebuilt so restored files show
        // up in their folders.
        waitingDialog.cancel();
        if (success) {
            Utils.showAlert(MainActivity.this, "Restore Complete", "Photos downloaded successfully.");
        } else {
            Utils.showAlert(MainActivity.this, "Restore Incomplete", "Error occurred while downloading: "
                    + errorMessage);
        }
        this.setRequestedOrientation(orientation);
        refreshView();
    }

    /**
     * Post resize message displayed to user.
     */
    public void completeResize(boolean success) {
        // Shows fixed success or failure text without a custom message.
        waitingDialog.cancel();
        if (success) {
            Utils.showAlert(MainActivity.this, "Resize Complete", "Photos resized successfully.");
        } else {
            Utils.showAlert(MainActivity.this, "Resize Incomplete",
                    "Error occurred while resizing.\n\nPlease try again later.");
        }
    }

    /**
     * Shows dialog to unlock the SD card.
     **/
    private void showUnlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "Click SELECT \"SD card\" to unlock removable storage.";
        builder.setTitle("Unlock SD card");
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system folder picker. The user's choice comes back to onActivityResult
                // as RESULT_OK.
                unlockSdCard();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * User to select the SD card folder to grant access to.
     **/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unlockSdCard() {
        // Request code 42 is not checked on return; the RESULT_OK branch in onActivityResult
        // handles the picked tree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 42);
        }
    }

    private void selectAccount() {
        // use a set of scopes
        Collection<String> SCOPES = new ArrayList<String>();
        // Both Drive scopes go into the OAuth2 credential that builds the chooser intent.
        SCOPES.add("https://www.googleapis.com/auth/drive");
        SCOPES.add("https://www.googleapis.com/auth/drive.metadata.readonly");
        // Get a Google account for authorization
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, SCOPES);
        // Clearing the selected name means no account is preselected in the chooser.
        credential.setSelectedAccountName(null);
        Intent accIntent;
        try {
            accIntent = credential.newChooseAccountIntent();
            // The pick returns under REQUEST_SELECT_ACCOUNT, and onActivityResult stores it. Any
            // exception while building the intent, typically from Google Play Services, becomes an
            // error message.
            startActivityForResult(accIntent, REQUEST_SELECT_ACCOUNT);
        } catch (Exception e) {
            Utils.showError(this,
                    "Can't select Google Account. " +
                            "Please update to the latest version of Google Play Services.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera receiver registered in onResume is released with this screen.
        try {
            // Unregistering when camera auto sync was off throws IllegalArgumentException, which
            // is caught and logged.
            unregisterReceiver(alarmReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mHelper != null) {
            try {
                // Dispose failures are ignored. The field is nulled in any case so
                // onActivityResult skips the helper afterwards.
                mHelper.dispose();
            } catch (Exception e) {
                //ignore exception
            }
        }
        mHelper = null;
    }

    // Listener that's called when we finish querying items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = appSettings.edit();
            boolean hasPurchase = inventory.hasPurchase(SKU_NO_ADS);
            // Do we have the no ads purchase?
            if (hasPurchase) {
                //check refund
                Purchase details = inventory.getPurchase(SKU_NO_ADS);
                // A purchase state of 1 is treated as refunded and clears the flag, so ads return
                // on the next launch.
                boolean refunded = details.getPurchaseState() == 1;
                //has been disabled?
                boolean disabledAds = appSettings.getBoolean(PROP_DISABLE_ADS, false);
                if (refunded){
                    //update local setting
                    editor.putBoolean(PROP_DISABLE_ADS, false);
                    editor.commit();
                }else if(!disabledAds){
                    //update local setting
                    editor.putBoolean(PROP_DISABLE_ADS, true);
                    editor.commit();
                    //restart
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    };

    /**
     * Called after the purchase flow started in showPurchaseNoAdsDialog finishes.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or cancelled purchase only logs and changes no setting.
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            // Only the no-ads product sets the flag and restarts the screen so ads are skipped
            // from onCreate on.
            if (purchase.getSku().equals(SKU_NO_ADS)) {
                // bought - disable
                disableAds();
                //restart
                finish();
                startActivity(getIntent());
            }
        }
    };
    /**
     * Disables ads.
     */
    private void disableAds(){
        // Mode 0 is MODE_PRIVATE. Called after a purchase and when the package checked in
        // refreshView is installed.
        SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean(PROP_DISABLE_ADS, true);
        editor.commit();
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = getPackageManager();
        boolean isInstalled;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            packageManager.getPackageInfo(packagename, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }
    /** Sets the adapter type for the selected drawer item and refreshes the view */
    private void selectItem(int position) {
        // Drawer positions 0, 1 and 2 map to PHOTO, VIDEO and DOCUMENT. Any other position keeps
        // the previous type. The list is rebuilt either way.
        switch (position) {
            case 0:
                adaptorType = AdapterType.PHOTO;
                break;
            case 1:
                adaptorType = AdapterType.VIDEO;
                break;
            case 2:
                adaptorType = AdapterType.DOCUMENT;
                break;
        }
        refreshView();
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Forwards the tapped row's position. This list has no header, so positions line up
            // with the file_types array.
            selectItem(position);
        }
    }
}
