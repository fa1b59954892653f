/*
 * Static helpers that copy bytes between files and folders, move and delete files and folder
 * trees, and check or repair file names against a fixed set of reserved characters. File copies
 * stream through a 16 KiB buffer, and folder copies recurse down to copyFile and carry on past
 * failures.
 */
package com.allefen.portodb.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Error-returning helpers give null on success and an exception message on failure, or an empty
 * text when the exception has no message.
 */
public class FileUtil {
	
	public static final String DATABASE_EXTENSION= "db";
	public static final String EXPORT_EXTENSION= "csv";
	public static final String PHOTO_EXTENSION = "jpg";
	
	public static final String BINARY_MIME = "application/octet-stream";
	public static final String EMAIL_MIME = "message/rfc822";
	public static final String IMAGE_MIME = "image/*";
	public static final String EXPORT_MIME = "text/*";
	
	private static final String RESERVED_CHARS = "|\\?*<\":>+[]/'";
	
	
	/**
	 * Close failures are swallowed so this can run in finally blocks without hiding an earlier
	 * error.
	 */
	public static void closeStream(Closeable stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Opens and closes its own input stream; a source that cannot be opened is reported with the
	 * same message convention.
	 */
	public static String copyFile(File src, File dest) {
		String err = null;
		InputStream in = null;
		
		try {
			in = new FileInputStream(src);
			err = copyFile(in, dest);
		} catch(IOException e) {
			err = e.getMessage() != null ? e.getMessage() : "";
		} finally {
			closeStream(in);
		}
		
		return err;
	}
	
	/**
	 * Does not close src, which stays the caller's; dest is created or overwritten.
	 */
	public static String copyFile(InputStream src, File dest) {
		String err = null;
		
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(dest);

			int BUFFER_SIZE = 16 * 1024;
			
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while((len=src.read(buf)) != -1)
				out.write(buf, 0, len);
		} catch(IOException e) {
			err = e.getMessage() != null ? e.getMessage() : "";
		} finally {
			closeStream(out);
		}
		
		return err;
	}
	
	/**
	 * Rebuilds the tree under destination and creates folders as needed; a failing child does not
	 * stop the rest, and a source that cannot be listed returns a message naming its path.
	 */
	public static String copyFolder(File source, File destination) {
		String err = null;
		
		createFolder(destination);
		
		File[] children = source.listFiles();
		if(children == null)
			return "Cannot list " + source.getPath();
		for(File child : children) {
			if(child.isDirectory()) {
				File sourceChild = new File(source, child.getName());
				File destinationChild = new File(destination, sourceChild.getName());
				
				String childErr = copyFolder(sourceChild, destinationChild);
				if(childErr != null)
					err = childErr;
			} else if(child.isFile()) {
				File src = new File(source, child.getName());
				File dest = new File(destination, child.getName());

				String childErr = copyFile(src, dest);
				if(childErr != null)
					err = childErr;
			}
		}
		
		// the last error encountered, or null if everything was copied
		return err;
	}
	
	public static void createFolder(File folder) {
		if(!folder.exists())
			folder.mkdirs();
	}
	
    /**
     * Deletes depth-first so each folder is empty before its own delete; returns false if anything
     * could not be removed, and also when folder cannot be listed, for example a plain file or a
     * missing path, in which case nothing is deleted.
     */
    public static boolean deleteFolder(File folder) {
        boolean success = true;
        File[] children = folder.listFiles();
        if(children == null)
        	return false;
        
        for(File child : children) {
           	if(child.isDirectory()) {
           		if(!deleteFolder(child))
           			success = false;
           	} else if(child.isFile()) {
           		if(!child.delete())
           			success = false;
           	}
        }
        
        if(!folder.delete())
        	success = false;
        return success;
    }
	
	/**
	 * For "a.db.b.db.2" the search finds ".db." at 1, resumes at 4, finds it at 6, then finds
	 * nothing, so the name is "a.db.b"; a name with no ".db." gives null.
	 */
	public static String getDatabaseName(String fileName) {
		int versionDelimiter = -1;
		
		// find the last ".db." occurrence; everything before it is the database name
		while(true) {
			// The search resumes just past the dot and the extension, so the next match can reuse
			// the trailing dot: "x.db.db.1" gives "x.db".
			int delimiter = fileName.indexOf("." + DATABASE_EXTENSION + ".", versionDelimiter == -1 ? 0 : versionDelimiter + DATABASE_EXTENSION.length() + 1);
			
			if(delimiter == -1) {
				if(versionDelimiter == -1)
					return null;
				
				return fileName.substring(0, versionDelimiter);
			}
			
			versionDelimiter = delimiter;
		}
	}
	
	/**
	 * Empty names fail as well as names with any reserved character; null throws.
	 */
	public static boolean isValid(String fileName) {
		if(fileName.length() == 0)
			return false;
		
		for(int i = 0; i < RESERVED_CHARS.length(); i++) {
			char reservedChar = RESERVED_CHARS.charAt(i);
			
			if(fileName.indexOf(reservedChar) != -1)
				return false;
		}
		
		return true;
	}
	
	/**
	 * If the copy fails, src is left untouched; if deleting src fails, dest keeps the copy and
	 * false is returned.
	 */
	public static boolean moveFile(File src, File dest) {
		boolean success;
		
		String err = copyFile(src, dest);
		
		success = err == null;
		
		if(success)
			success = src.delete();
		
		return success;
	}
	
	public static boolean renameFile(File src, File dest) {
		return src.renameTo(dest);
	}
	
	/**
	 * Replaces each reserved character with '-' instead of rejecting the name; unlike isValid, an
	 * empty name comes back empty.
	 */
	public static String validate(String fileName) {
		StringBuilder builder = new StringBuilder(fileName);
		
		for(char reservedChar : RESERVED_CHARS.toCharArray())
			builder = new StringBuilder(builder.toString().replace(reservedChar, '-'));
		
		return builder.toString();
	}
	
}
