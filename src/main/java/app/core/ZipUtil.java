/*
 * Reads ZIP archive entries fully into memory and returns them as name-to-bytes maps whose order
 * follows the reading order. Neither method throws: failures are logged, and the caller gets
 * whatever was collected, which may be an empty map.
 */
package app.core;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    public static Map<String,byte[]> readAllEntries(File zipFile) {
        // LinkedHashMap keeps the archive's entry order; a repeated name keeps only the last data
        // read.
        Map<String,byte[]> dataMap = new LinkedHashMap<>();

        try (ZipFile zin = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zin.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                InputStream input = zin.getInputStream(entry);
                String key = entry.getName();
                byte[] data = FileUtils.readStreamBytes(input);
                dataMap.put(key, data);
                input.close();
            }
            zin.close();
        } catch (Exception e) {
            // Any failure, including one midway, ends the loop and returns the entries read so
            // far; the message names only the archive.
            Logger.info("ZipFileUtils", "Cannot find file " + zipFile.getName());
        }

        return dataMap;
    }

    /**
     * Keys are the requested names, in argument order.
     */
    public static Map<String,byte[]> readEntries(File zipFile, String... entryNames) {
        Map<String,byte[]> dataMap = new LinkedHashMap<>();

        try {
            ZipFile zin = new ZipFile(zipFile);
            for (String entryName:entryNames) {
                ZipEntry entry = zin.getEntry(entryName);
                // The inner try makes a name whose read throws be logged and skipped, while the
                // remaining names are still read.
                try {
                    InputStream input = zin.getInputStream(entry);
                    byte[] data = FileUtils.readStreamBytes(input);
                    dataMap.put(entryName, data);
                    input.close();
                } catch (Exception e) {
                    Logger.info("ZipFileUtils", "Cannot find file " + entryName);
                }
            }
            zin.close();
        } catch (Exception e) {
            // If the archive itself cannot be opened, an empty map is returned.
            Logger.info("ZipFileUtils", "Cannot find file " + zipFile.getName());
        }
        return dataMap;
    }

}
