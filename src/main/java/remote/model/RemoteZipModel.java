package remote.model;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.core.AppEnv;
import app.core.FileUtils;
import app.core.Logger;
import app.core.ZipUtil;

public class RemoteZipModel extends RemoteBinaryModel {

    public RemoteZipModel(String group, String model) throws IOException {
        super(group, model);
    }

    @Override
    public void saveBytes(byte[] bytes) {
        super.saveBytes(bytes);
        // Now unzip to internal folder
        extractFiles();
        // Notify listeners
        super.notifyLoaded();
    }

    @Override
    public byte[] loadBytes() {
    	// Also extract the files if they are missing
        byte[] data = super.loadBytes();
        // Check if files have been extracted
        File dir = getFilesDir();
        // Runs during the base constructor, so a missing or empty folder is filled from the cached
        // zip on first load.
        String[] files = dir.list();
        if (!dir.exists() || files == null || files.length == 0) {
            // Explicitly create files in case
            extractFiles();
        }
        return data;
    }

    @Override
    public void notifyLoaded() {
        // No need to notify because we call super's notify
    }

    public final void deleteFiles(File dir) {
        // Only entries directly inside dir are removed; File.delete does not remove a folder that
        // still has files.
        for (String fileName : dir.list()) {
            File file = new File(dir + "/" + fileName);
            file.delete();
        }
    }

    public File getFilesDir() {
        String appDataDir = AppEnv.getInstance().getDataDir();
        File folder = new File(appDataDir + "/" + name + "-files");
        // The folder is created on every call, so it exists afterwards unless creation failed.
        folder.mkdirs();
        return folder;
    }

    public final void extractFiles() {
        File dir = getFilesDir();
        // Clear dir
        deleteFiles(dir);
        // Then unzip
        String appDataDir = dir.getAbsolutePath();
        Map<String, byte[]> unzippedFiles = ZipUtil.readAllEntries(FileUtils.getCacheFileFor(name));
        for (String fileName : unzippedFiles.keySet()) {
            try {
                byte[] b = unzippedFiles.get(fileName);
                // An entry whose name leaves the folder, such as "../x", is not written.
                if (!new File(appDataDir, fileName).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside the folder");
                }
                FileUtils.writeBytes(appDataDir + "/" + fileName, b);
            } catch (Exception e) {
                Logger.error("RemoteZipFileManager", "Cannot unzip " + fileName);
            }
        }
    }
}
