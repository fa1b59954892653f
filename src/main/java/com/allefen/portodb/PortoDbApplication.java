/*
 * Manages the app's database files, each stored as the database name plus .db in a PortoDB folder
 * on external storage and opened through a DataSource cached per lower-cased name. Backups go to a
 * Backup subfolder under timestamped names and exports to an Export subfolder. Short-lived export
 * and photo files go to a Temp folder in the external cache, and many operations first purge it of
 * files older than an hour. Methods that copy, move, rename, replace or hand out a database file
 * first close its cached DataSource and drop it from the map, so the next getDataSource opens a
 * new one.
 */
package com.allefen.portodb;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import com.allefen.lib.BaseApplication;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.util.DateTimeHelper;
import com.allefen.portodb.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class PortoDbApplication extends BaseApplication {

    /**
     * Copies the database file to a new timestamped file in the backup folder and returns
     * FileUtil.copyFile's result. It returns an empty string when the root folder, the file or the
     * backup folder is unavailable. getDataSource opens a source if none is cached, so there is
     * always one to close.
     */
    public String backup(String databaseName) {

        synchronized (lock){
            deleteTempFiles();
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return "";
            File file1 = new File(path);
            if ( ! file1.exists()) return "";
            File file2 = getNewBackupFile(path);
            if (file2 == null) return "";
            DataSource source = getDataSource(databaseName);
            dataSources.remove(getKey(databaseName));
            source.close();
            return FileUtil.copyFile(file1,file2);
        }
    }

    /**
     * Closes and forgets the cached source. Returns false when the root folder is unavailable or
     * the file does not exist.
     */
    public boolean close(String databaseName) {

        synchronized (lock){
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return false;
            File file = new File(path);
            if ( ! file.exists()) return false;
            DataSource source = getDataSource(databaseName);
            dataSources.remove(getKey(databaseName));
            source.close();
            return true;
        }
    }

    public boolean closeAll() {

        synchronized (lock){
            for (DataSource source : dataSources.values()) source.close();
            dataSources.clear();
            return true;
        }
    }

    /**
     * Only for a brand-new database: returns null if a source is already cached under the same
     * lower-cased name, if there is no root folder, or if the file already exists.
     */
    public DataSource createDataSource(String databaseName) {

        synchronized (lock){
            String key = getKey(databaseName);
            DataSource source = dataSources.get(key);
            if (source != null) return null;
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return null;
            File file = new File(path);
            if (file.exists()) return null;
            source = new DataSource(this,path);
            dataSources.put(key,source);
            return source;
        }
    }

    public boolean delete(File file) {

        synchronized (lock){
            deleteTempFiles();
            return file.delete();
        }
    }

    /**
     * Does not remove the data. The file is moved into the backup folder under a timestamped name,
     * so it shows up among the backups and can be restored.
     */
    public boolean delete(String databaseName) {

        synchronized (lock){
            deleteTempFiles();
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return false;
            File file1 = new File(path);
            if ( ! file1.exists()) return false;
            File file2 = getNewBackupFile(path);
            if (file2 == null) return false;
            DataSource source = getDataSource(databaseName);
            dataSources.remove(getKey(databaseName));
            source.close();
            return FileUtil.moveFile(file1,file2);
        }
    }

    /**
     * Groups backup files by the database name FileUtil derives from each file name, skipping
     * names it returns null for. The TreeMap orders databases by name, and each list is newest
     * first.
     */
    public Map<String,Collection<File>> getAllBackups() {

        synchronized (lock){
            deleteTempFiles();
            File folder = getBackupFolder();
            if (folder == null) return Collections.emptyMap();
            File[] files = folder.listFiles();
            if (files == null) return Collections.emptyMap();
            Map<String,Collection<File>> map = new HashMap<>();
            for (File file : files){
                if ((file == null) || ( ! file.exists()) || file.isDirectory()) continue;
                String name = file.getName();
                if (name == null) continue;
                String database = FileUtil.getDatabaseName(name);
                if (database == null) continue;
                Collection<File> list = map.get(database);
                if (list == null){
                    list = new LinkedList<>();
                    map.put(database,list);
                }
                list.add(file);
            }
            // The TreeMap copy supplies the name order. The loop reads map, and each value in map2
            // is then replaced by a sorted copy.
            Map<String,Collection<File>> map2 = new TreeMap<>(map);
            for (Map.Entry<String,Collection<File>> entry : map.entrySet()){
                List<File> list = new ArrayList<>(entry.getValue());
                Collections.sort(list,new Comparator<File>() {

                    @Override
                    public int compare(File file1,File file2) {

                        // Sorts by modification time, newest first. With file1 at 1000 ms and
                        // file2 at 2000 ms, diff is -1000 and 1 is returned, so file2 comes first.
                        // Testing the sign avoids casting the long difference to int.
                        long diff = file1.lastModified() - file2.lastModified();
                        if (diff == 0) return 0;
                        if (diff < 0) return 1;
                        return -1;
                    }
                });
                map2.put(entry.getKey(),list);
            }
            return map2;
        }
    }

    /**
     * Returns null, not an empty list, when there is no root folder.
     */
    public Collection<String> getAllDatabases() {

        synchronized (lock){
            deleteTempFiles();
            File folder = getRootFolder();
            if (folder == null) return null;
            File[] files = folder.listFiles();
            if (files == null) return Collections.emptyList();
            List<String> list = new ArrayList<>(files.length);
            for (File file : files){
                if ((file == null) || ( ! file.exists()) || file.isDirectory()) continue;
                String name = file.getName();
                // The .db test is case-insensitive through getKey, while the three cut-off
                // characters leave the rest in its original case: Wine.DB gives Wine.
                if ((name == null) || ( ! getKey(name).endsWith(".db"))) continue;
                list.add(name.substring(0,name.length() - 3));
            }
            Collections.sort(list);
            return list;
        }
    }

    /**
     * Creates the Backup folder on demand and returns null if it is still not a directory
     * afterwards.
     */
    public File getBackupFolder() {

        synchronized (lock){
            File folder = getRootFolder();
            if (folder == null) return null;
            File backupFolder = new File(folder,BACKUP_FOLDER);
            FileUtil.createFolder(backupFolder);
            return (backupFolder.exists() && backupFolder.isDirectory() ? backupFolder : null);
        }
    }

    public Collection<File> getBackups(String databaseName) {

        synchronized (lock){
            deleteTempFiles();
            File folder = getBackupFolder();
            if (folder == null) return Collections.emptyList();
            File[] files = folder.listFiles();
            if (files == null) return Collections.emptyList();
            List<File> list = new ArrayList<>(files.length);
            for (File file : files){
                if ((file == null) || ( ! file.exists()) || file.isDirectory()) continue;
                String name = file.getName();
                // This prefix test is case-sensitive, unlike the grouping in getAllBackups: Wine
                // matches Wine.db. followed by a timestamp, but not wine.db. files.
                if ((name == null) || ( ! name.startsWith(databaseName + ".db."))) continue;
                list.add(file);
            }
            Collections.sort(list,new Comparator<File>() {

                @Override
                public int compare(File file1,File file2) {

                    long diff = file1.lastModified() - file2.lastModified();
                    if (diff == 0) return 0;
                    if (diff < 0) return 1;
                    return -1;
                }
            });
            return list;
        }
    }

    /**
     * Closes the cached source first, like the other file operations, then builds the URI through
     * getFileUri. Returns null if there is no root folder or no file.
     */
    public Uri getDatabaseFileUri(String databaseName) {

        synchronized (lock){
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return null;
            File file = new File(path);
            if ( ! file.exists()) return null;
            DataSource source = getDataSource(databaseName);
            dataSources.remove(getKey(databaseName));
            source.close();
            return getFileUri(file);
        }
    }

    public long getDatabaseSize(String databaseName) {

        synchronized (lock){
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return 0;
            File file = new File(path);
            if ( ! file.exists()) return 0;
            // Size in whole KiB, rounded down: 1500 bytes gives 1. A missing file gives 0.
            return file.length() / 1024;
        }
    }

    /**
     * The key is lower-cased, so Wine and WINE share one source, while the path is built from the
     * name as given.
     */
    public DataSource getDataSource(String databaseName) {

        synchronized (lock){
            String key = getKey(databaseName);
            DataSource source = dataSources.get(key);
            if (source == null){
                String path = getDatabaseFilePath(databaseName);
                source = new DataSource(this,path);
                dataSources.put(key,source);
            }
            return source;
        }
    }

    public DateTimeHelper getDateTimeHelper() {

        synchronized (lock){
            if (dateTimeHelper == null) dateTimeHelper = new DateTimeHelper(this);
            return dateTimeHelper;
        }
    }

    public Collection<File> getExports() {

        synchronized (lock){
            deleteTempFiles();
            File folder = getRootFolder();
            if (folder == null) return Collections.emptyList();
            // The Export folder is read but not created here. If it is missing, listFiles returns
            // null and the result is empty.
            File[] files = new File(folder,EXPORT_FOLDER).listFiles();
            if (files == null) return Collections.emptyList();
            List<File> list = new ArrayList<>(files.length);
            for (File file : files){
                if (file.isFile()) list.add(file);
            }
            Collections.sort(list);
            return list;
        }
    }

    public File getExportFile() {

        // A fresh name on each call, such as Export_482913.csv.
        return getTempFile(EXPORT_FILE,"csv",true);
    }

    public Uri getExportFileUri(String databaseName) {

        // Not unique: the same database name gives the same temp file on every call.
        File file = getTempFile(databaseName,"csv",false);
        return (file == null ? null : getFileUri(file));
    }

    @Override
    public String[] getPermissions() {

        // From API 30 no permission is requested, as the root and temp folders then both sit in
        // app-specific external directories.
        return (Build.VERSION.SDK_INT >= 30 ? null : PERMISSIONS);
    }

    public Uri getPhotoFileUri() {

        File file = getTempFile(PHOTO_FILE,"jpg",true);
        return (file == null ? null : getFileUri(file));
    }

    public File getRootFolder() {

        synchronized (lock){
            // From API 30 the app-specific external files directory is used. Below that, storage
            // must be mounted, and the directory from getExternalStorageDirectory is preferred,
            // with the app-specific one as fallback when it is null.
            if(Build.VERSION.SDK_INT >= 30){
                File dir = getExternalFilesDir(null);
                return (dir == null ? null : createRootFolder(dir));
            }
            if ( ! storageMounted()) return null;
            File dir = getExternalStorageDirectory();
            if (dir == null){
                dir = getExternalFilesDir(null);
                return (dir == null ? null : createRootFolder(dir));
            }
            return createRootFolder(dir);
        }
    }

    /**
     * The nested getTempFolder calls lock again, which cannot deadlock because Java monitors are
     * reentrant.
     */
    public File getTempFile(String prefix,String suffix,boolean unique) {

        synchronized (lock){
            deleteTempFiles();
            File folder = getTempFolder();
            if (folder == null) return null;
            if (unique){
                Random random = new Random();
                File file;
                do{
                    // Appends a random number from 100000 to 999999, always six digits, and
                    // retries while that name exists, giving names such as Photo_482913.jpg.
                    file = new File(folder,prefix + "_" + (100000 + random.nextInt(900000)) + "." + suffix);
                }while(file.exists());
                return file;
            }
            return new File(folder,prefix + "." + suffix);
        }
    }

    public File getTempFolder() {

        synchronized (lock){
            if ( ! storageMounted()) return null;
            File dir = getExternalCacheDir();
            if (dir == null) return null;
            // Lives in the external cache directory, not under the root folder, and needs mounted
            // storage on every API level.
            File tempFolder = new File(dir,TEMP_FOLDER);
            FileUtil.createFolder(tempFolder);
            return (tempFolder.exists() && tempFolder.isDirectory() ? tempFolder : null);
        }
    }

    @Override
    public void onTerminate() {

        closeAll();
        super.onTerminate();
    }

    /**
     * Keeps an existing helper and refreshes it in place, creating one only if none exists yet.
     */
    public void refreshDateTimeHelper() {

        synchronized (lock){
            if (dateTimeHelper == null){
                dateTimeHelper = new DateTimeHelper(this);
            }else{
                dateTimeHelper.refresh();
            }
        }
    }

    /**
     * Returns false when the old file is missing or a file for the new name already exists, so no
     * database is overwritten. The old source is closed before FileUtil.renameFile runs.
     */
    public boolean rename(String oldDatabaseName,String newDatabaseName) {

        synchronized (lock){
            deleteTempFiles();
            String path1 = getDatabaseFilePath(oldDatabaseName);
            if (path1 == null) return false;
            File file1 = new File(path1);
            if ( ! file1.exists()) return false;
            String path2 = getDatabaseFilePath(newDatabaseName);
            File file2 = new File(path2);
            if (path2 == null) return false;
            if (file2.exists()) return false;
            DataSource source = getDataSource(oldDatabaseName);
            dataSources.remove(getKey(oldDatabaseName));
            source.close();
            return FileUtil.renameFile(file1,file2);
        }
    }

    /**
     * Overwrites the database file with the stream's content after closing its cached source.
     * Returns an empty string when the backup folder or the root folder is unavailable.
     */
    public String restore(String databaseName,InputStream inputStream) {

        synchronized (lock){
            deleteTempFiles();
            File folder = getBackupFolder();
            if (folder == null) return "";
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return "";
            DataSource source = getDataSource(databaseName);
            dataSources.remove(getKey(databaseName));
            source.close();
            return FileUtil.copyFile(inputStream,new File(path));
        }
    }

    public String restore(String databaseName,String backupFileName) {

        synchronized (lock){
            deleteTempFiles();
            File folder = getBackupFolder();
            if (folder == null) return "";
            String path = getDatabaseFilePath(databaseName);
            if (path == null) return "";
            DataSource source = getDataSource(databaseName);
            dataSources.remove(getKey(databaseName));
            source.close();
            // backupFileName is taken as a path on its own, not resolved against the backup
            // folder.
            return FileUtil.copyFile(new File(backupFileName),new File(path));
        }
    }

    private File createRootFolder(File dir) {

        File rootFolder = new File(dir,ROOT_FOLDER);
        FileUtil.createFolder(rootFolder);
        return rootFolder;
    }

    /**
     * Deletes top-level files in the temp folder last modified more than DURATION ago and leaves
     * subfolders alone. A file written 61 minutes ago goes, and one written 59 minutes ago stays.
     */
    private void deleteTempFiles() {

        File folder = getTempFolder();
        if (folder == null) return;
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files){
            if ((file == null) || ( ! file.exists()) || file.isDirectory()) continue;
            long diff = System.currentTimeMillis() - file.lastModified();
            if (diff > DURATION) file.delete();
        }
    }

    /**
     * Absolute path of the name plus .db in the root folder, with the name's case kept, or null
     * without a root folder.
     */
    private String getDatabaseFilePath(String databaseName) {

        File folder = getRootFolder();
        if (folder == null) return null;
        File file = new File(folder,databaseName + ".db");
        return file.getAbsolutePath();
    }

    private String getKey(String databaseName) {

        // Locale.ENGLISH keeps lower-casing independent of the device locale, so keys match on
        // every device. Null maps to the empty string.
        return (databaseName == null ? "" : databaseName.toLowerCase(Locale.ENGLISH));
    }

    private File getNewBackupFile(String path) {

        File folder = getBackupFolder();
        if (folder == null) return null;
        // The substring keeps the leading slash, which File(File, String) resolves inside the
        // backup folder, so the name is the database file name, a dot and a timestamp to the
        // second. Returns null if the path has no slash.
        int index = path.lastIndexOf('/');
        if (index == -1) return null;
        CharSequence date = DateFormat.format(DATE_FORMAT,new Date());
        return new File(folder,path.substring(index) + "." + date);
    }

    private boolean storageMounted() {

        String state = Environment.getExternalStorageState();
        // True only for the fully mounted state, so a read-only mount counts as unavailable.
        return ((state != null) && state.equals(Environment.MEDIA_MOUNTED));
    }

    private DateTimeHelper dateTimeHelper = null;

    /**
     * Cached sources keyed by lower-cased database name, read and changed only while holding lock.
     */
    private final Map<String,DataSource> dataSources = new HashMap<>();
    private final Object lock = new Object();

    public static final String BACKUP_FOLDER = "Backup";
    public static final String EXPORT_FOLDER = "Export";
    public static final String ROOT_FOLDER = "PortoDB";
    public static final String TEMP_FOLDER = "Temp";
    private static final String DATE_FORMAT = "yyyyMMddkkmmss";
    private static final String EXPORT_FILE = "Export";
    private static final String PHOTO_FILE = "Photo";

    private static final String[] PERMISSIONS = new String[] {
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * One hour in milliseconds, 3,600,000, the age after which temp files are deleted.
     */
    private static final long DURATION = 60 * 60 * 1000;
}
