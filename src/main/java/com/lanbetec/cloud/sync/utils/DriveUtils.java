/*
 * Wraps the Google Drive calls of the sync app: uploads through a temporary copy, downloads,
 * finding and listing files and folders, deletion, and resolving the root and per-album folder
 * ids. The constructor builds one Drive client for the account name stored in "gcsPrefsFile", and
 * every Drive call here goes through it. Folder ids live in two stores: the "gcsPrefsFile"
 * preferences keyed by folder name, and the synced-files map serialized by Utils. getRootFolderId
 * and getSubFolderId read both stores and check the id against Drive, and getSubFolderId finds or
 * creates the folder when it is gone and writes the id back. Each list query follows page tokens
 * until none is left.
 */
package com.lanbetec.cloud.sync.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanbetec.cloud.sync.task.FileUploadProgressListener;
import com.lanbetec.cloud.sync.task.GDSCredential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DriveUtils {
    
    private Drive drive;    
    private Context context;
    private GDSCredential gdsCredential;
    /**
     * This private preference store holds the account name and the folder ids, keyed by folder
     * name.
     */
    private SharedPreferences appSettings;
    
    public DriveUtils(Context context) {
        super();
        this.context = context;
        // Google Accounts
        appSettings = context.getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
        String accountName = appSettings.getString("accountName", null);
        // Initialize credentials and service object.
        Collection<String> scopes = new ArrayList<String>();
        scopes.add("https://www.googleapis.com/auth/drive");
        scopes.add("https://www.googleapis.com/auth/drive.metadata.readonly");
        // The credential asks for the full drive scope plus read-only metadata; the account name
        // may be null when none was stored, which RestoreTask checks before any call.
        gdsCredential = GDSCredential.usingOAuth2WithBackOff(context, scopes);
        gdsCredential.setSelectedAccountName(accountName);
        // ExponentialBackOff makes the credential retry failed token requests with growing delays.
        gdsCredential.setBackOff(new ExponentialBackOff());
        // The driveRootUrl preference can override the service root, and Drive.DEFAULT_ROOT_URL is
        // used when it is unset.
        drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), gdsCredential)
                 .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
                 .setApplicationName("GalleryDriveSyncPro/1.5")
                 .build();
        
    }
    
    public GDSCredential getGdsCredential() {
        return gdsCredential;
    }
    
    public File uploadFile(boolean useDirectUpload, String src, String folderParentId, String mimeType, String fileId, boolean autoSync) throws IOException {
    	// The temporary copy mirrors the source path under a hidden .driveSync folder on primary
    	// external storage; e.g. src "/storage/x/DCIM/a.jpg" is copied to
    	// <external>/.driveSync/storage/x/DCIM/a.jpg.
    	String tempPath = Environment.getExternalStorageDirectory() + "/.driveSync"+src;
    	java.io.File uploadFile = copyFile(src, tempPath);
    	File file = null;
		try {
			if (uploadFile != null) {
				File fileMetadata = new File();
		    	fileMetadata.setTitle(uploadFile.getName());
		    	// The description carries the EXIF timestamp text, or an empty string when there
		    	// is none.
		    	fileMetadata.setDescription(getExifDescription(uploadFile.getAbsolutePath()));
		    	ParentReference cloudSyncFolder = new ParentReference().setId(folderParentId);
		    	List<ParentReference> parentList = new ArrayList<ParentReference>();
		        parentList.add(cloudSyncFolder);
		        fileMetadata.setParents(parentList);
		        
		        FileContent mediaContent = new FileContent(mimeType, uploadFile);
		        Drive.Files.Insert insert;
		        // MediaHttpUploader needs a chunk size that is a multiple of 256 KiB; chunks are
		        // used only when direct upload is off, since direct upload sends the whole file in
		        // one request.
		        int chunkSize = 256 * 1024; 
		        
		        // A null fileId creates a new file inside folderParentId; otherwise the content of
		        // the existing Drive file is replaced.
		        if (fileId == null) {
		        	insert = drive.files().insert(fileMetadata, mediaContent);
		            MediaHttpUploader uploader = insert.getMediaHttpUploader();
		            uploader.setChunkSize(chunkSize);
		            // The shared static cancel flag is cleared before the insert, so a cancel from
		            // an earlier upload does not stop this one.
		            FileUploadProgressListener.cancelled = false;
		            uploader.setProgressListener(new FileUploadProgressListener(context, uploadFile.getName(), autoSync));
		            uploader.setDirectUploadEnabled(useDirectUpload);
		            file = insert.execute();
		        } else {
		        	// only the content is replaced, the metadata is left unchanged
		        	Drive.Files.Update update = drive.files().update(fileId, null,
		                    mediaContent);
		        	MediaHttpUploader uploader = update.getMediaHttpUploader();
		          	uploader.setChunkSize(chunkSize);
		          	uploader.setProgressListener(new FileUploadProgressListener(context, uploadFile.getName(), autoSync));
		          	uploader.setDirectUploadEnabled(useDirectUpload);
		          	file = update.execute();
		        }
		        
		        //cleanup
		        uploadFile.delete();
			}
		} catch (IOException e){
			// The temporary copy is removed on failure as well, and the exception is rethrown to
			// the caller.
			uploadFile.delete();
			throw e;
		}
        
        return file;
    }
    
    public String getExifDescription(String src) {
    	// Returns an empty string when the image has no DateTime tag, or when the tag cannot be
    	// read or parsed.
    	StringBuffer exifDesc = new StringBuffer();
		try {
			ExifInterface exif = new ExifInterface(src);
			String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
	    	if (dateTime != null) {
				// EXIF stores dates as "yyyy:MM:dd HH:mm:ss", and they are reformatted to the "MMM
				// dd yyyy, hh:mm a" pattern in the default locale.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
				Date date = formatter.parse(dateTime);
				dateTime = new SimpleDateFormat ("MMM dd yyyy, hh:mm a", Locale.getDefault()).format(date);
		    	exifDesc.append("Timestamp: " + dateTime);
		    }
		} catch (Exception e) {
			//Continue as it is not a show stopper
		}
    	return exifDesc.toString();
	}
    
    public InputStream downloadFile(File file) {
        InputStream stream = null;
        // Returns null when the file has no download URL or the request fails, so callers must
        // check for null; the caller must also close the stream it gets.
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
          try {
            HttpResponse resp =
                drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                    .execute();
            stream = resp.getContent();
          } catch (IOException e) {
        	//Continue as it is not serious
		    e.printStackTrace();  
          }
        }
        return stream;
      }
	
	/**
     * 
     * @param folderName The name of the directory to create
     * @param folderParentId The Google Drive id of the folder to put the new directory in, or null
     * @return the created folder
     */
    public File createDriveFolder(String folderName, String folderParentId) throws IOException {
        File dirMetadata = new File();
        dirMetadata.setTitle(folderName);
        dirMetadata.setMimeType("application/vnd.google-apps.folder");
        if(folderParentId != null) {
	    	ParentReference cloudSyncFolder = new ParentReference().setId(folderParentId);
	    	List<ParentReference> parentList = new ArrayList<ParentReference>();
	        parentList.add(cloudSyncFolder);
	        dirMetadata.setParents(parentList);
        }
        // An insert with metadata only and no media content creates an empty folder.
        Drive.Files.Insert insert = drive.files().insert(dirMetadata);
        File folder = insert.execute();
        // The new id is saved under the folder name in the preferences and in the synced-files
        // map, so later lookups find it in either store.
        appSettings = context.getSharedPreferences("gcsPrefsFile", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = appSettings.edit();
    	editor.putString(folderName, folder.getId());
    	editor.commit();

    	try {
	    	// A failure to update the serialized map is ignored, since the preference entry
	    	// already holds the id.
	    	Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
	    	uploadedFiles.put(folderName, folder.getId());
	    	Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);
    	} catch (Exception e) {
    		//continue, not a big deal
    	}
        return folder;
    }
    
    public boolean deleteDriveFile(String src) {
    	boolean deleted = false;
    	try {
	    	Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
	    	// The Drive id is looked up by local path in the synced-files map; any failure is
	    	// logged and returned as false instead of thrown.
	    	String fileId = uploadedFiles.get(src);
	    	drive.files().delete(fileId).execute();
	    	deleted = true;
    	} catch (Exception e) {
    		Log.e("Delete Drive File", e.getMessage());
    		deleted = false;
    		//continue, not a big deal
    	}
    	return deleted;
    }
    
	public List<File> retrieveAllFiles() throws IOException {
		List<File> result = new ArrayList<File>();
		
		// Matches every non-trashed image or video visible to the account, in any folder.
		StringBuffer q = new StringBuffer("(mimeType contains 'image/' or mimeType contains 'video/') and trashed = false");
		
		Drive.Files.List request = drive.files().list().setQ(q.toString());

		// Drive returns results one page at a time, and the loop ends when the next page token is
		// null or empty.
		do {
			FileList files = request.execute();

			result.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		return result;
	}
	
	public List<Change> retrieveAllChanges(Long startChangeId) throws IOException {
		List<Change> result = new ArrayList<Change>();
		Drive.Changes.List request = drive.changes().list();
		request.setIncludeSubscribed(false);
		// Deleted items are included so that callers can see removals as well as edits.
		request.setIncludeDeleted(true);
		
		if (startChangeId != null) {
			request.setStartChangeId(startChangeId);
		}
		do {
		try {
			ChangeList changes = request.execute();
			result.addAll(changes.getItems());
			request.setPageToken(changes.getNextPageToken());
		} catch (IOException e) {
			// A page that fails is passed on, so a partial list is never taken for a full one.
			System.out.println("An error occurred: " + e);
			throw e;
		}
		} while (request.getPageToken() != null &&
		request.getPageToken().length() > 0);
		return result;
	}  
	
	public File getDriveFile(String src, String folderId) throws IOException {
    	List<File> fileList = new ArrayList<File>();
	    
	    java.io.File driveFile = new java.io.File(src);
	    
	    // Single quotes are escaped as \' so the name stays inside the quoted title literal; e.g.
	    // it's.jpg becomes it\'s.jpg.
	    String safeName = driveFile.getName().replace("'", "\\'");
	    
	    String q = "('" +folderId+ "' in parents) and (title='" + safeName + "' or title = 'xxxxSomethingRandomxxxx') and (trashed = false)";
	    
		Drive.Files.List request = drive.files().list().setQ(q);

		do {
			FileList files = request.execute();

			fileList.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		
		File file = null;
		// When several files in the folder share the title, only the first one listed is returned.
		if(fileList.size() > 0) {
			file = fileList.get(0);
		}
		return file;
    }
	
	/**
	 * Null is returned only when the error message starts with "404 Not Found", and every other
	 * IOException propagates.
	 */
	public File getDriveFile(String fileId) throws IOException {
		File file = null;
    	try {
			file = drive.files().get(fileId).execute();
		} catch (IOException e) {
			//only swallow if it is a 404 "Not Found" exception
			if(e.getMessage().startsWith("404 Not Found")) {
				file = null;
			} else {
				throw e;
			}
		}
		return file;
    }
    
    
    /**
     * This checks the structured status code: a 404 gives false and any other JSON error is
     * rethrown.
     */
    public boolean fileExists(String id) throws IOException {
        Drive.Files.Get request = drive.files().get(id);
    
        File file = null;
        try {
            file = request.execute();
        } catch (GoogleJsonResponseException e) {
            //only a 404 "Not Found" means the id no longer exists
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
        
        return file != null;
    }
    
    public List<File> getDriveFiles(String folderId) throws IOException {
    	List<File> fileList = new ArrayList<File>();
        
        // Matches only JPEG, PNG and GIF files directly inside folderId, not files in its
        // subfolders.
        String q = "(mimeType='image/jpeg' or mimeType='image/png' or mimeType='image/gif') and ('" +folderId+ "' in parents) and (trashed = false)";
        
        Drive.Files.List request = drive.files().list().setQ(q);

		do {
			FileList files = request.execute();

			fileList.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		return fileList;
    }
    
    public List<File> getDriveFolders(String folderId) throws IOException {
    	List<File> folderList = new ArrayList<File>();
    
        String q = "(mimeType='application/vnd.google-apps.folder') and ('" +folderId+ "' in parents) and (trashed = false)";
        
        Drive.Files.List request = drive.files().list().setQ(q);

        do {
            FileList files = request.execute();

            folderList.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        return folderList;
    }
    
    public File getDriveSubFolder(String title, String parentFolderId) throws IOException {
    	List<File> folderList = new ArrayList<File>();
        
        // The title is escaped the same way as in getDriveFile, and only the first matching folder
        // is returned.
        String q = "(mimeType='application/vnd.google-apps.folder') and ('" +parentFolderId+ "' in parents) and (trashed = false) and (title = '" + title.replace("'", "\\'") + "')";
        
        Drive.Files.List request = drive.files().list().setQ(q);

        do {
            FileList files = request.execute();

            folderList.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        File file = null;
        if(folderList.size() > 0) {
        	file = folderList.get(0);
        }
        return file;
    }
    
    public Map<String, String> getChecksums(List<String> photoList, String folderId) throws IOException {
    	List<File> fileList = new ArrayList<File>();
        StringBuffer titles = new StringBuffer();
        for (String src : photoList) {
	    	java.io.File uploadFile = new java.io.File(src);
	    	// Every name adds an OR term, and the constant title term appended afterwards keeps
	    	// the trailing " or " valid; e.g. [a.jpg, b.jpg] gives title = 'a.jpg' or title =
	    	// 'b.jpg' or title = 'xxxx'.
	    	titles.append("title = '"+uploadFile.getName().replace("'", "\\'")+"' or ");
        }
        titles.append("title = 'xxxx'");
        String q = "(mimeType='image/jpeg') and ('" +folderId+ "' in parents) and (trashed = false) and (" + titles + ")";
        
        Drive.Files.List request = drive.files().list().setQ(q);

		do {
			FileList files = request.execute();

			fileList.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		// The map is keyed by MD5 checksum, so files with identical content share one entry
		// holding the id of the last one listed; only JPEGs are matched.
		Map<String, String> checksums = new HashMap<String, String>();
		for (File image : fileList) {
			checksums.put(image.getMd5Checksum(), image.getId());
		}

		return checksums;
    }
    
    public java.io.File copyFile(String src, String dest) throws IOException {
        java.io.File sourceFile = new java.io.File(src);
        java.io.File destFile = new java.io.File(dest);
        
        // Creates the parent directories and an empty destination file before copying.
        if (!destFile.getParentFile().exists()) {
        	destFile.getParentFile().mkdirs();
        }
        if (!destFile.exists()) {
        	destFile.createNewFile();
        }
        
        FileInputStream source = null;
        FileOutputStream destination = null;        
        try {
        	// Any failure in opening or copying is turned into an IOException with the same
        	// free-space message.
        	try {
            	source = new FileInputStream(sourceFile);        		
        	} catch (Exception ex) {
        		throw new IOException("Error copying upload file to temp location, please free some space on your primary SD card.");
        	}
        	
        	try {
        		destination = new FileOutputStream(destFile);
        	} catch (Exception ex) {
        		throw new IOException("Error copying upload file to temp location, please free some space on your primary SD card.");
        	}

        	try {
        		streamToStream(source, destination);
        	} catch (Exception ex) {
        		throw new IOException("Error copying upload file to temp location, please free some space on your primary SD card.");
        	}
        } finally {
            // Both streams are closed even when a step failed.
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }        
        
    	return destFile;
    }
    
    public void streamToStream(InputStream is, OutputStream os) throws IOException {
    	int b = 0;
    	// Copies in 2 KB blocks until read returns -1.
    	while(b != -1) {
	    	byte[] bytes = new byte[2048];
	    	b = is.read(bytes);
	    	if(b != -1) {
	    		os.write(bytes, 0, b);
	    	}
    	}
    }
    
    public String getRootFolderId() throws IOException, ClassNotFoundException, UserRecoverableAuthIOException {
    	// This sentinel default means that no root folder id was stored.
    	String NO_ROOT_FOLDER = "-XXXXXXX";
    	Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
    	String rootFolderId = appSettings.getString("Drive Sync Images", NO_ROOT_FOLDER);
    	
    	//If no root folder in SharedPreferences, check deserialized data
    	if (rootFolderId.equals(NO_ROOT_FOLDER) && uploadedFiles.get("Drive Sync Images") != null) {
    		rootFolderId =  uploadedFiles.get("Drive Sync Images");
    	}

    	if(!rootFolderId.equals(NO_ROOT_FOLDER)) {
	    	try {
		    	Drive.Files.Get getRootFolder = drive.files().get(rootFolderId);
		    	com.google.api.services.drive.model.File rootFolder = getRootFolder.execute();
		    	// A trashed root folder counts as missing, so null is returned, meaning there is
		    	// no usable root.
		    	if(rootFolder.getLabels().getTrashed() != null && rootFolder.getLabels().getTrashed()) {
		    		rootFolderId = null;
		    	}
	    	} catch (GoogleJsonResponseException subEx) {
	    		// Only a "File not found" reply clears the id; other JSON errors leave the stored
	    		// id to be returned, and other IOExceptions propagate.
	    		if (subEx.getDetails().getMessage().startsWith("File not found")) { 
	    			//the folder is no longer in Google Drive
	    			rootFolderId = null;
	    		}
	    	} 
    	} else {
    		rootFolderId = null;
    	}
    	return rootFolderId;
    }
    
    public String getSubFolderId(String rootFolderId, String subFolderName) throws IOException, ClassNotFoundException, UserRecoverableAuthIOException {
    	String NO_SUB_FOLDER = "-YYYY";
    	Map<String, String> uploadedFiles = Utils.deserializeSyncedFiles(Utils.SYNCED_FILES, context);
    	SharedPreferences generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// When noSubfolders is set, the root id is returned unchanged, so everything is uploaded
    	// into the root folder.
    	boolean noSubfolders = generalPrefs.getBoolean("noSubfolders", false);
    	
    	if(!noSubfolders) {
	    	boolean createSubfolder = false;
	    	String subFolderId = appSettings.getString(subFolderName, NO_SUB_FOLDER);
	    	
	    	//If no sub folder id in SharedPreferences, check deserialized data
	    	if (subFolderId.equals(NO_SUB_FOLDER) && uploadedFiles.get(subFolderName) != null) {
	    		subFolderId =  uploadedFiles.get(subFolderName);
	    		if(subFolderId != null) {
	    			SharedPreferences.Editor editor = appSettings.edit();
	    	    	editor.putString(subFolderName, subFolderId);
	    	    	editor.commit();
	    		}
	    	}
	
	    	//check if folder exists in Google Drive
	    	try {
		    	// With no id known, the sentinel "-YYYY" itself is requested; a "File not found"
		    	// reply then leads to creating the folder, while other errors with the sentinel
		    	// are rethrown.
		    	Drive.Files.Get getSubFolder = drive.files().get(subFolderId);
		    	com.google.api.services.drive.model.File subFolder = getSubFolder.execute();
		    	if(subFolder.getLabels().getTrashed() != null && subFolder.getLabels().getTrashed()) {
		    		createSubfolder = true;
		    	} else {
		    		// A live folder's id is stored back into the map under its name.
		    		uploadedFiles.put(subFolderName, subFolder.getId());
		    	}
	    	} catch (GoogleJsonResponseException subEx) {
	    		if (subEx.getDetails().getMessage().startsWith("File not found")) { 
	    			//the folder was not in Google Drive, create a folder below
	    			createSubfolder = true;
	    		} else if (subFolderId.equals(NO_SUB_FOLDER)) {
	    			// with no known id there is no folder to upload into, so the error is passed on
	    			throw subEx;
	    		}
	    	} 
	    	//if the folder does not exist create the folder in Google Drive
	    	if(createSubfolder) {
	    		// Before creating a folder it looks for an untrashed one of that name under the
	    		// root; a found folder's id is saved here, and a new folder's id is saved by
	    		// createDriveFolder.
	    		File subDir = getDriveSubFolder(subFolderName, rootFolderId);
	    		if(subDir == null) {
	    			subDir = createDriveFolder(subFolderName, rootFolderId);
	    		} else {
	    			SharedPreferences.Editor editor = appSettings.edit();
	    	    	editor.putString(subFolderName, subDir.getId());
	    	    	editor.commit();
	    		}
	    		subFolderId = subDir.getId();
	    		uploadedFiles.put(subFolderName, subFolderId);
	    	}
	    	// The map is rewritten on every path through this branch, whether or not it changed.
	    	Utils.serializeSyncedFiles(uploadedFiles, Utils.SYNCED_FILES, context);
	    	// The subfolder id is returned in place of the root id.
	    	rootFolderId = subFolderId;
    	}
    	
    	return rootFolderId;
    }
}
