package app.media.cache.disk;

import java.io.File;

/**
 * The media cache kept on disk in {@link #directory}.
 */
public class CacheCleaner {

    public final File directory;

    public final SizeTracker sizeTracker = new SizeTracker();

    public CacheCleaner(File directory) {
        this.directory = directory;
    }

    /**
     * Deletes the files and folders given, with all that the folders hold; null deletes nothing.
     */
    public static void deleteFiles(File[] files) {
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteFiles(file.listFiles());
            file.delete();
        }
    }

    /**
     * The cache's size in bytes as last counted; -1 means it is to be counted again.
     */
    public static class SizeTracker {
        private long size;

        public void setSize(long size) {
            this.size = size;
        }
    }
}
