/*
 * Keeps a model as raw bytes in a cache file named after the model. Downloads are written there by
 * saveBytes and read back by loadBytes, which returns null on any failure so the base constructor
 * falls back to the bundled asset. parseStream leaves the bytes unparsed, so the model object is
 * the byte array itself.
 */
package remote.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.core.FileUtils;
import app.core.Logger;

public class RemoteBinaryModel extends RemoteModel {

	public RemoteBinaryModel(String group, String model) throws IOException {
		super(group, model);
	}

	public void saveBytes(byte[] bytes) {
		File file = FileUtils.getCacheFileFor(name);
		FileUtils.writeStreamToFile(file, new ByteArrayInputStream(bytes));
	}

	public byte[] loadBytes() {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(getFile());
			return FileUtils.readStreamBytes(stream);
		} catch (Exception e) {
			Logger.error("RemoteBinaryFileManager", "Error getting cached model for " + name);
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	public Object parseStream(InputStream stream) throws IOException {
		return FileUtils.readStreamBytes(stream);
	}

	/**
	 * Calls getModel first so that a stale model schedules its background refresh before the
	 * cached file is handed out.
	 */
	public File getFile() {
		getModel();
		return FileUtils.getCachedAsset(name);
	}
}
