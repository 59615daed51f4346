/*
 * Walks a directory tree depth-first and collects absolute paths of non-hidden, non-directory
 * entries modified within the last ten minutes. The public method creates the result list, and the
 * private overload appends to it while recursing into each subdirectory. Subdirectories that deny
 * access are skipped; any other failure below the top level aborts the walk as a RuntimeException.
 */
package org.briravan.files;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class RecentFilesRetriever {

    /**
     * A file qualifies when its modification time is at or after now minus this value.
     */
    private static final int TIME_LAPSE_MS = 600_000; // 10 minutes
    private final String directoryPath;

    public RecentFilesRetriever(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public List<String> getRecentFiles() throws URISyntaxException, IOException {

        Path dir = Paths.get(directoryPath);

        List<String> filePaths = new ArrayList<>();
        // A missing path or a non-directory path yields an empty list rather than an error.
        getRecentFiles(filePaths, dir.toFile());

        return filePaths;
    }


    private void getRecentFiles(List<String> filePaths, File directory) throws IOException {
        if (directory.isDirectory()) {
            try (Stream<Path> files = Files.list(directory.toPath())) {
                files.forEach(f -> {
                    if (Files.isDirectory(f)) {
                        try {
                            // The recursion shares one list; an AccessDeniedException from listing
                            // this subdirectory drops only that branch.
                            getRecentFiles(filePaths, f.toFile());
                        } catch (AccessDeniedException e) {
                            //TODO log
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        File file = f.toFile();
                        if (isLastModifiedInTimeLapse(file) && !file.isHidden()) {
                            filePaths.add(file.getAbsolutePath());
                        }
                    }
                });
            }
        }
    }

    private static boolean isLastModifiedInTimeLapse(File file) {
        // The cutoff is recomputed per file: at now = 1,000,000 ms it is 400,000 ms, and it moves
        // forward during a long walk.
        if (file.lastModified() >= getLatestRunTimeMs()) {
            return true;
        }
        return false;
    }


    private static long getLatestRunTimeMs() {
        return System.currentTimeMillis() - TIME_LAPSE_MS;
    }
}
