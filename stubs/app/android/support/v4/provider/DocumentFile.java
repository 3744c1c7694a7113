// Stand-in for the Android support library's DocumentFile: works over the files of a picked
// tree, given as a file: URI, and hands its streams on through file: URIs.
package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class DocumentFile {
    private final File file;

    private DocumentFile(File file) {
        this.file = file;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(new File(treeUri.getPath()));
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public String getName() {
        return file.getName();
    }

    public long length() {
        return file.length();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean delete() {
        return file.delete();
    }

    public DocumentFile[] listFiles() {
        File[] files = file.listFiles();
        DocumentFile[] documents = new DocumentFile[files == null ? 0 : files.length];
        for (int i = 0; i < documents.length; i++) {
            documents[i] = new DocumentFile(files[i]);
        }
        return documents;
    }

    public DocumentFile findFile(String displayName) {
        File child = new File(file, displayName);
        return child.exists() ? new DocumentFile(child) : null;
    }

    public DocumentFile createDirectory(String displayName) {
        File child = new File(file, displayName);
        return child.mkdirs() || child.isDirectory() ? new DocumentFile(child) : null;
    }

    /**
     * This stub ignores the MIME type and reuses a file that already exists. The library's
     * createFile passes the type on to the documents provider.
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        File child = new File(file, displayName);
        try {
            return child.createNewFile() || child.isFile() ? new DocumentFile(child) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
