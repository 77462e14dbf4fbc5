/*
 * Holds the per-url cache records of one cache file and converts them to and from a JSON object
 * keyed by url. All item access goes through the map's own lock. setStatus and setFileName release
 * that lock before they notify a listener or start a delete, so callbacks never run while it is
 * held. The directory is one static shared by every map, so every map resolves file paths and name
 * clashes against the same folder. getItem hands out copies, so callers never touch live items.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem for each source url, kept in the app's files as
 * a JSON object from url to item. The downloaded files themselves lie in one cache directory,
 * which AudioCacheService sets when it is created.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onFileDeleted(String sourceUrl, String filePath, boolean success);
	}

	/**
	 * A shared instance created with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Static, so a single setDirectory call changes where every map resolves its file names.
	 */
	private static String directory = "";

	private final Map<String, CacheItem> items = new HashMap<>();
	public PlaylistLoader.StatusListener statusListener;
	public FileDeleteListener deleteListener;

	public AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Reads the map saved under fileName in the app's files. A missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
		// Opened outside the try, so a missing file reaches the caller as FileNotFoundException,
		// which AudioCacheLoader reports apart from other errors.
		FileInputStream in = context.openFileInput(fileName);
		JSONObject json;
		try {
			json = new JSONObject(new String(Playlist.readAll(in), "UTF-8"));
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String sourceUrl = keys.next();
			// A missing or mistyped field makes these getters throw JSONException, so one bad
			// entry fails the whole load.
			JSONObject value = json.getJSONObject(sourceUrl);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.complete = value.getBoolean("complete");
			item.fileName = value.getString("fileName");
			item.progress = value.getInt("progress");
			map.items.put(sourceUrl, item);
		}
		return map;
	}

	/**
	 * Writes the map under fileName in the app's files, replacing what was there. Holding the
	 * map's lock while writing keeps two writers of the same map from mixing their output.
	 */
	synchronized void save(Context context, String fileName) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject value = new JSONObject();
				value.put("state", item.state.name());
				value.put("complete", item.complete);
				value.put("fileName", item.fileName);
				value.put("progress", item.progress);
				json.put(entry.getKey(), value);
			}
		} catch (JSONException e) {
			// Wrapped so that callers of save deal with a single failure type.
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the file's contents rather than appending, so the new JSON fully
		// replaces the old.
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Takes in the entries of another map, which is the newer one: its state and position win.
	 * An entry keeps its own file unless the other map names a file for that url.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under other's lock and applied under this one, so the two locks are
		// never held at once; two maps merging into each other cannot deadlock.
		Map<String, CacheItem> newer = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				newer.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
				CacheItem source = entry.getValue();
				CacheItem item = items.get(entry.getKey());
				if (item == null) {
					// The inserted item is already a detached copy, so later changes to other do
					// not show here.
					items.put(entry.getKey(), source);
				} else {
					item.state = source.state;
					item.progress = source.progress;
					// A newer entry with no file name keeps the local file and its complete flag
					// but still takes the newer state and progress.
					if (source.fileName.length() > 0) {
						item.fileName = source.fileName;
						item.complete = source.complete;
					}
				}
			}
		}
	}

	/**
	 * Creates a default entry on first write, so setters work for unknown urls; callers hold the
	 * lock.
	 */
	private CacheItem obtain(String sourceUrl) {
		CacheItem item = items.get(sourceUrl);
		if (item == null) {
			item = new CacheItem();
			items.put(sourceUrl, item);
		}
		return item;
	}

	public synchronized void setProgress(String sourceUrl, int progress) {
		obtain(sourceUrl).progress = progress;
	}

	/**
	 * The status listener hears of the change after the map's lock is released.
	 */
	public void setStatus(String sourceUrl, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(sourceUrl);
			// Only a real change notifies: setting the same state twice is silent.
			changed = item.state != state;
			item.state = state;
		}
		// Read once into a local, so a concurrent reassignment cannot change it between the null
		// check and the call.
		PlaylistLoader.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(sourceUrl, state);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String sourceUrl) {
		CacheItem item = items.get(sourceUrl);
		// An untracked url reports NONE, not null.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setDownloaded(String sourceUrl, boolean complete) {
		obtain(sourceUrl).complete = complete;
	}

	public synchronized boolean isCached(String sourceUrl) {
		CacheItem item = items.get(sourceUrl);
		return item != null && item.complete;
	}

	/**
	 * The path in the cache directory of a tracked url's file, or of a file name that the screens
	 * read from an item. A tracked url that has no file yet gives "".
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// A key that is not a tracked url is taken as a file name itself: "a.mp3" resolves to
		// a.mp3 inside the cache directory.
		String fileName = item != null ? item.fileName : key;
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		return new File(directory, fileName).getPath();
	}

	/**
	 * A name for the url's download that no file in the cache directory and no other entry has
	 * yet: the name that the url suggests, with _1, _2, ... before its extension when taken.
	 */
	public synchronized String createFileName(String sourceUrl) {
		String name = URLUtil.guessFileName(sourceUrl, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot >= 0 ? name.substring(0, dot) : name;
		String extension = dot >= 0 ? name.substring(dot) : "";
		String fileName = name;
		// Loops until a name is neither on disk nor held by another url: with song.mp3 and
		// song_1.mp3 taken it returns song_2.mp3. The url's own current name does not count as
		// taken.
		for (int n = 1; new File(directory, fileName).exists() || isFileNameTaken(sourceUrl, fileName); n++) {
			fileName = base + "_" + n + extension;
		}
		return fileName;
	}

	private boolean isFileNameTaken(String sourceUrl, String fileName) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(sourceUrl) && fileName.equals(entry.getValue().fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A file that the url had under another name is deleted, and the delete listener hears how
	 * that went.
	 */
	public void setFileName(final String sourceUrl, String fileName) {
		final String oldPath;
		synchronized (this) {
			CacheItem item = obtain(sourceUrl);
			String oldName = item.fileName;
			item.fileName = fileName;
			// Only an earlier, different, non-empty name leads to a delete; renaming to the same
			// name keeps the file.
			oldPath = (oldName.length() > 0 && !oldName.equals(fileName)) ? new File(directory, oldName).getPath() : null;
		}
		// The existence check and the delete run outside the lock, the delete on FileDeleteTask.
		if (oldPath != null && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					// Read when the delete finishes, so the listener set at that moment is the one
					// called.
					FileDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(sourceUrl, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * A copy, so that readers on other threads see one consistent item.
	 */
	public synchronized CacheItem getItem(String sourceUrl) {
		CacheItem item = items.get(sourceUrl);
		// An untracked url gets CacheItem.empty(), never null.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized boolean contains(String sourceUrl) {
		return items.containsKey(sourceUrl);
	}
}
