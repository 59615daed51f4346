/*
 * Runs RefreshIndex.main against an in-process HTTP server standing in for Solr, which logs each
 * request as method, path and literal.id value, and then asserts on that log. Each test gets a
 * fresh server whose port is passed through the "port" system property, which is set before the
 * test and cleared after it.
 */
package org.briravan;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RefreshIndexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> requests = new ArrayList<>();

    private HttpServer solr;

    @Before
    public void startSolr() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the "port" property
        // is set.
        solr = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        solr.createContext("/", exchange -> {
            // A query without literal.id is left whole by replaceAll, so "commit=true" is logged
            // as is, while a request with no query logs "" and leaves a trailing space.
            String literalId = exchange.getRequestURI().getQuery() == null ? ""
                    : exchange.getRequestURI().getQuery().replaceAll(".*literal\\.id=([^&]*).*", "$1");
            // The handler runs on server threads while the test thread reads the list.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + literalId);
            }
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        solr.start();
        System.setProperty("port", String.valueOf(solr.getAddress().getPort()));
    }

    @After
    public void stopSolr() {
        solr.stop(0);
        System.clearProperty("port");
    }

    @Test
    public void postsRecentVisibleFilesToCoreAndCommits() throws IOException {
        File txt = write("a.txt");
        write("sub/b.xml");
        File other = write("c.foo");
        write(".hidden.txt");
        // The file is twenty minutes old, so it must not be posted.
        write("old.txt").setLastModified(System.currentTimeMillis() - 20 * 60_000);

        RefreshIndex.main(new String[]{"mycore", folder.getRoot().getAbsolutePath()});

        assertThat(requests, hasItem("POST /solr/mycore/update/extract " + txt.getAbsolutePath()));
        assertThat(requests, hasItem("POST /solr/mycore/update "));
        assertThat(requests, hasItem("POST /solr/mycore/update/extract " + other.getAbsolutePath()));
        assertThat(requests, hasItem("GET /solr/mycore/update commit=true"));
        // Only a.txt, sub/b.xml and c.foo are posted, because .hidden.txt and old.txt are left
        // out.
        assertEquals(3, requests.stream().filter(r -> r.startsWith("POST")).count());
    }

    @Test
    public void directoryWithNoRecentFileSendsNothing() throws IOException {
        write("old.txt").setLastModified(System.currentTimeMillis() - 20 * 60_000);

        RefreshIndex.main(new String[]{"mycore", folder.getRoot().getAbsolutePath()});

        assertEquals(List.of(), requests);
    }

    @Test
    public void relativeDirectoryWithSpaceIsScanned() throws IOException {
        File xml = write("my dir/b.xml");
        // This is the path from the working directory to "my dir", so RefreshIndex must handle a
        // relative argument that contains a space.
        String relative = Paths.get("").toAbsolutePath().relativize(xml.getParentFile().toPath()).toString();

        RefreshIndex.main(new String[]{"mycore", relative});

        assertThat(requests, hasItem("POST /solr/mycore/update "));
    }

    private File write(String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        // This creates subfolders for nested names such as "sub/b.xml".
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), name);
        return file;
    }
}
