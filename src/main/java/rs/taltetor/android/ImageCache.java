/*
 * Maps each URL to a file in the app's cache directory, named by the URL's MD5 hex digest, and
 * trims that directory on every lookup. Trimming deletes the files least recently modified until
 * the directory fits within cacheSize bytes.
 */
package rs.taltetor.android;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {
	protected String cacheDir;
	/**
	 * The trim limit is 1 MiB, counted over every file in the cache directory.
	 */
	protected final static long cacheSize = 1048576;
	
	public String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	         
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        
	        return hexString.toString();
	         
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // If MD5 is unavailable, the empty string is returned, so every URL would map to the
	    // directory path itself.
	    return "";
	}
	
	public ImageCache(Context context) {		
		this.cacheDir = context.getCacheDir().getAbsolutePath();
	}
	
	public String cachedPath(String url) {
		deleteOldCache();
		return cacheDir + "/" + md5(url);
	}
	
	public void deleteOldCache() {
		
		File cache = new File(cacheDir);
		if (!cache.exists())
			return;
		
		File[] files = cache.listFiles();
		
		// sort oldest first
		for (int i=0; i<files.length; i++) {
			for (int j=i+1; j<files.length; j++) {
				if (files[i].lastModified() > files[j].lastModified()) {
					File t = files[i];
					files[i] = files[j];
					files[j] = t;
				}
			}
		}
				
		long totalLength = 0;
		for (int i=0; i<files.length; i++)
			totalLength += files[i].length();
				
		// For example, with files of 600 KB, 300 KB and 400 KB, oldest first, the total of 1.3 MB
		// drops to 700 KB once the first file is deleted, and the loop stops.
		while (totalLength > cacheSize) {
			for (int i=0; i<files.length && totalLength > cacheSize; i++) {
				totalLength -= files[i].length();
				files[i].delete();
			}
		}
	}
}
