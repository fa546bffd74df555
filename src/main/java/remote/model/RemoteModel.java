/*
 * Serves as the base for a model that is loaded from a local copy when built and refreshed from a
 * server in the background. The constructor parses saved bytes, or the bundled asset when there
 * are none. getModel compares a persisted download time with the expiry, a check throttle and a
 * shared updates index of per-model times, and it submits updateTask when a newer copy may exist.
 * updateTask downloads the model, parses it through loadModel, which notifies listeners, and only
 * then saves the bytes. Subclasses decide storage and parsing through saveBytes, loadBytes and
 * parseStream.
 */
package remote.model;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.core.AppEnv;
import app.core.BackgroundExecutor;
import app.core.HttpUtils;
import app.core.Logger;
import app.core.Prefs;
import config.AppConstants;

public abstract class RemoteModel {

	public static void readStream(RemoteModel model, InputStream stream, boolean notify) throws IOException {
		model.loadModel(stream, notify);
	}

	public static RemoteJsonModel updatesIndex;

	public static String getBaseUrl() {
		return AppEnv.getInstance().getStringById(AppConstants.MODELS_URL_KEY);
	}

	/**
	 * Built once and shared by all models; a failed build leaves it null, so the next call tries
	 * again, and meanwhile refreshIfStale treats every stale model as outdated.
	 */
	public static synchronized void loadUpdatesIndex() {
		if (updatesIndex == null) {
			try {
				updatesIndex = new RemoteJsonModel("versions", "updates-index.json");
				updatesIndex.setExpiryMinutes((int) TimeUnit.HOURS.toMinutes(1));
			} catch (IOException e) {
				Logger.error("RemoteModelManager", "Could not get updatesIndex");
			}
		}
	}

	public int expiryMinutes = (int) TimeUnit.HOURS.toMinutes(4);
	public int checkIntervalMinutes = (int) TimeUnit.HOURS.toMinutes(1);
	/**
	 * Kept only in memory and starting at 0, so the first stale check after construction always
	 * passes the interval test.
	 */
	public long lastCheckTime;
	public String group;
	public String name;
	public UpdateTimestamp timestamps;
	public Object model;
	public Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			Logger.debug("RemoteModelManager", "Updating " + name + " model for " + group);
			try {
				String url = RemoteModel.getBaseUrl() + group + "/" + name;
				byte[] b = null;
				// The loop gives up at once on FileNotFoundException, or after the fourth straight
				// failure, when retries has reached 3; either way the outer catch only logs.
				int retries = 0;
				// Retry up to three times unless the file does not exist
				while (b == null) {
					try {
						b = HttpUtils.downloadBytes(new URL(url), 9000);
					} catch (Exception ex) {
						if (ex instanceof FileNotFoundException || retries > 2) {
							throw ex;
						} else {
							Logger.debug("RemoteModelManager", "Need to retry " + name + " for " + group + ". " + ex.getClass().getName());
						}
					}
					++retries;
				}
				ByteArrayInputStream stream = new ByteArrayInputStream(b);
				// Parsing comes before saving, so bytes that fail to parse never replace the
				// stored copy; the true flag records the download time.
				RemoteModel.readStream(RemoteModel.this, stream, true);
				RemoteModel.this.saveBytes(b);
				Logger.debug("RemoteModelManager", "Updated " + name + " model for " + group);
			} catch (Exception e) {
				Logger.debug("RemoteModelManager", "Error getting " + name + " for " + group + ". " + e.getClass().getName());
			}
		}
	};
	public List<ModelListener> listeners = new CopyOnWriteArrayList<>();

	public RemoteModel(String group, String modelName) throws IOException {
		this.group = group;
		this.name = modelName;
		this.timestamps = new UpdateTimestamp();
		byte[] bytes = loadBytes();
		InputStream parsable;
		// The local copy is parsed without marking an update, so the stored download time is
		// unchanged (0 if never downloaded) and a later getModel can still refresh it.
		if (bytes == null) {
			parsable = AppEnv.getInstance().openAsset(modelName);
		} else {
			parsable = new ByteArrayInputStream(bytes);
		}
		loadModel(parsable, false);
	}

	public void addListener(ModelListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void startUpdate() {
		BackgroundExecutor.getExecutor().submit(updateTask);
	}

	public Object getModel() {
		refreshIfStale();
		return model;
	}

	/**
	 * Synchronized so that loads from the constructor and from updateTask replace the model one at
	 * a time; on a parse failure the previous model stays, listeners get onFailed and the
	 * exception is rethrown.
	 */
	public final synchronized void loadModel(InputStream stream, boolean markAsUpdated) throws IOException {
		try {
			model = parseStream(stream);
			if (markAsUpdated) {
				// Record when the model was last downloaded
				timestamps.markUpdated();
			}
			notifyLoaded();
		} catch (Exception e) {
			notifyFailed();
			throw e;
		}
	}

	public void notifyFailed() {
		for (ModelListener listener : listeners) {
			try {
				listener.onFailed();
			} catch (Exception e) {
				Logger.warn("RemoteModelManager", "An error ocurred notifying one of the listeners");
			}
		}
	}

	public void notifyLoaded() {
		for (ModelListener listener : listeners) {
			try {
				listener.onLoaded();
			} catch (Exception e) {
				Logger.warn("RemoteModelManager", "An error ocurred notifying one of the listeners");
			}
		}
	}

	public void setCheckIntervalMinutes(int checkIntervalMinutes) {
		this.checkIntervalMinutes = checkIntervalMinutes;
	}

	public void setExpiryMinutes(int expiryMinutes) {
		this.expiryMinutes = expiryMinutes;
	}

	public final void refreshIfStale() {
		// Make sure the updates index is loaded
		loadUpdatesIndex();
		// With the defaults, a model downloaded five hours ago is past its 240-minute expiry, so
		// if the last check was over 60 minutes ago the index is read, and an index entry newer
		// than the download time starts an update.
		boolean needsUpdate = (System.currentTimeMillis() - timestamps.getLastUpdated()) >= TimeUnit.MINUTES.toMillis(expiryMinutes);
		if (needsUpdate && (System.currentTimeMillis() - lastCheckTime) >= TimeUnit.MINUTES.toMillis(checkIntervalMinutes)) {
			this.lastCheckTime = System.currentTimeMillis();
			// Check the index for a newer version of this model
			// Without an index (it could not be loaded) the model is refreshed as if it were newer
			LinkedHashMap<String, Calendar> index = updatesIndex == null ? null : (LinkedHashMap<String, Calendar>) updatesIndex.getModel();
			Calendar fileLastUpdated;
			if (name.equals("updates-index.json")) {
				// The index has no entry for itself
				fileLastUpdated = Calendar.getInstance();
			} else {
				fileLastUpdated = index == null ? null : index.get(name);
			}
			if (fileLastUpdated == null || (timestamps.getLastUpdated() < fileLastUpdated.getTimeInMillis())) {
				startUpdate();
			}
		}
	}

	public abstract void saveBytes(byte[] bytes);

	public abstract byte[] loadBytes();

	public abstract Object parseStream(InputStream stream) throws IOException;

	public interface ModelListener {

		public void onFailed();

		public void onLoaded();
	}

	public class UpdateTimestamp {
		public long getLastUpdated() {
			// Stored in preferences so it survives restarts; the default 0 makes a model that was
			// never downloaded stale on its first check.
			return Prefs.getInstance().getLong(group + "." + name + ".last.updated", 0);
		}

		public void markUpdated() {
			Prefs.getInstance().putLong(group + "." + name + ".last.updated", System.currentTimeMillis());
		}
	}
}
