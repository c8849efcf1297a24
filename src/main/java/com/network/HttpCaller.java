/*
 * Loads bitmaps for ImageViews without blocking the main thread. loadBitmaps first checks the
 * static memory map list. On a miss it queues a job on a shared pool of three threads, where load
 * reads a local file or fetches an http url through the disk cache. The result is stored in list
 * and set on the main thread. The tag check lets a result skip a view that now shows something
 * else. tasks tracks submitted jobs so cancelAllTasks can stop them, and fluchCache writes out the
 * disk cache.
 */
package com.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import libcore.io.DiskLruCache;

/** Image loader: memory cache (list, keyed by url) over a disk cache; http and file urls, loaded off the main thread. */
public class HttpCaller {
	/**
	 * Static, so every HttpCaller shares one memory cache. Keys are full urls, and this class only
	 * adds entries, never removes them.
	 */
	public static Map<String, Bitmap> list = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Three daemon threads are shared by all instances. At most three loads run at once; the rest
	 * wait in the pool's queue.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpCaller");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Posts results back to the main thread, the only thread that may touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<Future<?>> tasks = Collections.synchronizedSet(new HashSet<Future<?>>());
	private DiskLruCache mDiskLruCache;

	public HttpCaller(Context context) {
		try {
			File dir = new File(context.getCacheDir(), "thumb");
			dir.mkdirs();
			// Opens a 10 MB cache under the app's cache dir, with one value per entry. If opening
			// fails, the field stays null and http images skip the disk cache.
			mDiskLruCache = DiskLruCache.open(dir, 1, 1, 10 * 1024 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DiskLruCache getmDiskLruCache() {
		return mDiskLruCache;
	}

	public String hashKeyForDisk(String key) {
		try {
			StringBuilder sb = new StringBuilder();
			// Builds the MD5 of the url as 32 lowercase hex digits, which gives a valid cache file
			// name. If hashing fails, the decimal hashCode is used instead.
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(key.hashCode());
		}
	}

	public void loadBitmaps(ImageView imageView, String url, View container, String key, String gray) {
		loadBitmaps(imageView, url, container, key, gray, "0", "0");
	}

	/** key is the tag the image view carries (null: set on imageView itself); gray "1" shows the image in grey. */
	public void loadBitmaps(final ImageView imageView, final String url, final View container, final String key, String gray, String f2, String f3) {
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(0);
		// The filter is set or cleared before any early return, so a reused view never keeps
		// another row's grey filter.
		imageView.setColorFilter("1".equals(gray) ? new ColorMatrixColorFilter(m) : null);
		// A null or empty url stops here and leaves whatever image the view already shows.
		if (url == null || url.length() == 0) return;
		Bitmap cached = list.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// A one-element array lets the job name its own Future, which only exists after submit
		// returns.
		final Future<?>[] self = new Future<?>[1];
		self[0] = POOL.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				tasks.remove(self[0]);
				if (bitmap == null) return;
				list.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						// The view gets the bitmap if no key was given or it still carries key.
						// Otherwise the container is searched for a view tagged key. If none is
						// found, the bitmap is only cached.
						View target = key == null || key.equals(imageView.getTag()) ? imageView
								: container == null ? null : container.findViewWithTag(key);
						if (target instanceof ImageView) ((ImageView) target).setImageBitmap(bitmap);
					}
				});
			}
		});
		tasks.add(self[0]);
	}

	private Bitmap load(String url) {
		try {
			if (url.startsWith("file://")) return BitmapFactory.decodeFile(url.substring(7));
			if (!url.startsWith("http")) return BitmapFactory.decodeFile(url);
			String diskKey = hashKeyForDisk(url);
			if (mDiskLruCache != null) {
				// On a disk miss, the download is written into a new entry and committed only if
				// the whole body arrived. edit returns null while another edit of the same key is
				// open; the snapshot below may then be missing, and null is returned.
				if (mDiskLruCache.get(diskKey) == null) {
					DiskLruCache.Editor editor = mDiskLruCache.edit(diskKey);
					if (editor != null) {
						OutputStream out = editor.newOutputStream(0);
						boolean ok = download(url, out);
						out.close();
						if (ok) editor.commit(); else editor.abort();
					}
				}
				DiskLruCache.Snapshot snapshot = mDiskLruCache.get(diskKey);
				if (snapshot != null) {
					InputStream in = snapshot.getInputStream(0);
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				}
				return null;
			}
			// Without a disk cache, the image is decoded straight from the connection, with no
			// timeouts set here.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				return BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean download(String url, OutputStream out) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Sets 10-second limits for connecting and for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	public void fluchCache() {
		try {
			if (mDiskLruCache != null) mDiskLruCache.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelAllTasks() {
		// The lock must be held to iterate a synchronized set. cancel(false) drops queued jobs but
		// lets running ones finish and post their result.
		synchronized (tasks) {
			for (Future<?> f : tasks) f.cancel(false);
			tasks.clear();
		}
	}
}
