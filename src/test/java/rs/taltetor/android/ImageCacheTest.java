/*
 * Checks ImageCache in the application's cache directory. A URL's file is named by its md5 there.
 * HTTPClient answers a URL whose file is already cached with that file's path, without a
 * connection. deleteOldCache removes the oldest files once their total size grows too large.
 */
package rs.taltetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest extends AppTest {
	
	/**
	 * Creates a file of the given size and modification time at the URL's cache path, so a test
	 * sets the age and size of each entry.
	 */
	protected File cached(ImageCache cache, String url, int size, long modified) throws Exception {
		File file = new File(cache.cachedPath(url));
		RandomAccessFile data = new RandomAccessFile(file, "rw");
		data.setLength(size);
		data.close();
		file.setLastModified(modified);
		return file;
	}
	
	@Test
	public void cacheHitNeedsNoNetwork() throws Exception {
		ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication());
		// Port 1 on loopback has no listener, so only a cache hit can produce an answer.
		String url = "http://127.0.0.1:1/img/book-1.png";
		assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), cache.md5(url)).getPath(), cache.cachedPath(url));
		File file = cached(cache, url, 10, System.currentTimeMillis());
		
		// One-slot holder the callback fills, read by waitFor. The true third argument to execute
		// asks for the answer as a file, so onFile gets the cached path.
		final String[] answer = new String[1];
		new HTTPClient(new HTTPClient.Callback() {
			public void onData(String data) { }
			public void onError(String error) { answer[0] = "error"; }
			public void onFile(String filename) { answer[0] = filename; }
		}, RuntimeEnvironment.getApplication()).execute(url, null, true);
		waitFor(() -> answer[0] != null);
		assertEquals(file.getAbsolutePath(), answer[0]);
	}
	
	@Test
	public void oldestFilesGoWhenTheCachePassesOneMegabyte() throws Exception {
		ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// 400000 + 400000 + 200000 = 1000000 bytes must all stay.
		File oldest = cached(cache, "a", 400000, now - 30000);
		File older = cached(cache, "b", 400000, now - 20000);
		File newest = cached(cache, "c", 200000, now - 10000);
		cache.deleteOldCache();
		assertTrue(oldest.exists() && older.exists() && newest.exists());
		
		// Adding 300000 makes 1300000. Only the oldest file is expected to go, which leaves
		// 900000.
		File next = cached(cache, "d", 300000, now);
		cache.deleteOldCache();
		assertFalse(oldest.exists());
		assertTrue(older.exists() && newest.exists() && next.exists());
	}
}
