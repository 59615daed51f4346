/*
 * Reads a core name and a directory path from the command line, gathers files under that directory
 * changed in the last ten minutes, and posts them to that core, rethrowing checked failures
 * unchecked.
 */
package org.briravan;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.briravan.files.RecentFilesRetriever;
import org.briravan.index.update.IndexUpdater;

public class RefreshIndex {
    public static void main(String[] args) {
        // Both arguments are required; fewer than two throws ArrayIndexOutOfBoundsException.
        String coreName = args[0];
        String directory = args[1];

        RecentFilesRetriever recentFilesRetriever = new RecentFilesRetriever(directory);
        try {
            List<String> filesToUpdate = recentFilesRetriever.getRecentFiles();
            IndexUpdater indexUpdater = new IndexUpdater(coreName);
            indexUpdater.updateIndex(filesToUpdate);
        } catch (URISyntaxException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
