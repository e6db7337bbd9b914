/*
 * Base for the Robolectric tests. Before each test it starts ShopServer on the port of
 * AppUrl.BASE, loading stubs/shopserver/shop-data.txt and saving uploads to a temporary folder;
 * after each test it stops the server. waitFor lets tests wait for asynchronous OkHttp callbacks
 * that are posted to the main looper.
 */
package com.selnolin.shopmanagement;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh server stand-in where AppUrl points. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * A new empty folder is created for each test and deleted afterwards, so upload counts start
     * at zero.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The port is read from AppUrl.BASE, so the server listens where the app sends its
        // requests.
        server = ShopServer.start(URI.create(AppUrl.BASE).getPort(), new File("stubs/shopserver/shop-data.txt"), uploads.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test once the deadline passes, instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runs the tasks posted to the main looper, such as Handler messages from OkHttp
            // callbacks, so the condition can change between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
