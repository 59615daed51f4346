/*
 * Posts file paths to a Solr core by calling SimplePostTool.main, configured through JVM system
 * properties for auto mode, core name and file types, which are set before each post and blanked
 * afterwards. Paths whose extension is in the default list go in a first post. The rest are split
 * out and sent in a second post, with the filetypes property listing their extensions. The
 * caller's list is changed in place.
 */
package org.briravan.index.update;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.util.SimplePostTool;

public class IndexUpdater {

    private static final String AUTO_ARG = "auto";

    private static final String CORE_ARG_KEY = "c";

    private static final String FILETYPES_KEY = "filetypes";

    /**
     * The comparison is exact and case-sensitive, so a path ending in "PDF" counts as non-default.
     */
    private static final List<String> DEFAULT_FILE_TYPES =
            Lists.newArrayList("xml", "json", "jsonl", "csv", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "odt", "odp", "ods", "ott", "otp", "ots", "rtf", "htm", "html", "txt", "log");
    private final String coreName;

    public IndexUpdater(String coreName) {
        this.coreName = coreName;
    }


    public void updateIndex(List<String> filePaths) {
        if (filePaths == null || filePaths.size() == 0) {
            return;
        }
        List<String> nonDefaultFilePaths = new ArrayList<>();
        List<String> nonDefaultFileTypes = new ArrayList<>();
        // This removes the non-default paths from filePaths itself, so the caller must pass a
        // mutable list and sees it shrink.
        filterFilesNonDefaultTypes(filePaths, nonDefaultFilePaths, nonDefaultFileTypes);
        post(filePaths);
        if (nonDefaultFilePaths.size() > 0) {
            // The filetypes property must be set here because post sets only auto and core; the
            // cleanup after the first post has already blanked it.
            System.setProperty(FILETYPES_KEY, fileExtensionsToFiletypesProp(nonDefaultFileTypes));
            post(nonDefaultFilePaths);
        }
    }


    private String[] buildArgs(List<String> filePaths)   {
        return filePaths.toArray(new String[0]);
    }

    private void setSystemProperties() {
        System.setProperty(AUTO_ARG, Boolean.TRUE.toString());
        System.setProperty(CORE_ARG_KEY, coreName);
    }

    private void post(List<String> filePaths) {
        setSystemProperties();
        try {
            SimplePostTool.main(buildArgs(filePaths));
        } finally {
            // The finally block blanks the properties even when posting throws, so they do not
            // carry over into later runs; they are set to empty strings, not removed.
            cleanUpSystemProperties();
        }
    }


    private static void filterFilesNonDefaultTypes(List<String> filePaths, List<String> nonDefaultFilePaths, List<String> nonDefaultFileTypes) {
        filePaths.forEach(filePath -> {
            String fileExtension = getFileExtension(filePath);
            if(!DEFAULT_FILE_TYPES.contains(fileExtension)) {
                nonDefaultFilePaths.add(filePath);
                nonDefaultFileTypes.add(fileExtension);
            }
        } );
        filePaths.removeAll(nonDefaultFilePaths);
    }


    private static String getFileExtension(String filePath) {
       // For "/a/b.tar.gz" this gives "gz". With no dot, lastIndexOf is -1 and the whole path is
       // returned. For "/a.b/c" it gives "b/c".
       int dotIndex = filePath.lastIndexOf(".");
        return filePath.substring(dotIndex + 1);
    }


    private static String fileExtensionsToFiletypesProp(List<String> fileExtensions) {
       String result = "";
        // For ["md","md","rst"] this builds "md,md,rst," before trimming, keeping duplicates; an
        // empty list returns "".
        for(String fileExtension : fileExtensions) {
            result += fileExtension + ",";
        }
        // drop the trailing separator
        if (result.lastIndexOf(",") >= 0) {
            result = result.substring(0, result.lastIndexOf(","));
        }
        return result;
    }

    private static void cleanUpSystemProperties() {
        System.setProperty(CORE_ARG_KEY, "");
        System.setProperty(FILETYPES_KEY, "");
        System.setProperty(AUTO_ARG, "");
    }

}
