/*
 * Checks that exception logs stored on the device are sent to a stub server and removed locally
 * only when the server accepts them. The handler's log database is opened and closed around each
 * access while holding its monitor. The sending thread holds the same monitor, so the test's reads
 * never overlap a send.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.LogsDBAdapter;
import com.welvavex.stubs.server.StubServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {
    private StubServer server;
    private ExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        handler = ExceptionHandler.getInstance();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores one exception log stamped a second in the past.
     */
    private void logException(String message) {
        synchronized (handler.mLogDb) {
            handler.mLogDb.open();
            handler.mLogDb.insertLog(System.currentTimeMillis() - 1000, message, LogsDBAdapter.TYPE_EXCEPTION);
            handler.mLogDb.close();
        }
    }

    private int storedLogs() {
        synchronized (handler.mLogDb) {
            handler.mLogDb.open();
            int count = handler.mLogDb.getAllLogs().getCount();
            handler.mLogDb.close();
            return count;
        }
    }

    /** Submits and waits until the sending thread, which holds mLogDb throughout, is done. */
    private void submitAllLogs() throws InterruptedException {
        // Polls up to 2000 times at 5 ms, about ten seconds, for a new request. Taking the
        // database lock afterwards waits for the sending thread to finish before the count is
        // checked.
        int requests = server.requestCount.get();
        handler.submitAllLogs();
        for (int i = 0; i < 2000 && server.requestCount.get() == requests; i++) {
            Thread.sleep(5);
        }
        synchronized (handler.mLogDb) {
            assertTrue(server.requestCount.get() > requests);
        }
    }

    @Test
    public void submittedLogsAreDeletedOnlyWhenTheServerTakesThem() throws Exception {
        logException("java.lang.IllegalStateException: boom");

        submitAllLogs();

        synchronized (server) {
            assertEquals(1, server.logs.size());
            // The log is sent as XML, with the message and the application name as elements.
            assertTrue(server.logs.get(0).contains("<message>java.lang.IllegalStateException: boom</message>"));
            assertTrue(server.logs.get(0).contains("<appName>BackpackerLE</appName>"));
        }
        // The server accepted the log, so the local copy is gone.
        assertEquals(0, storedLogs());

        // the server refuses logs of an application it does not know
        ConfigurationManager.applicationName.set("Unknown");
        logException("java.lang.NullPointerException");

        submitAllLogs();

        synchronized (server) {
            // The refused log adds nothing on the server and stays stored locally.
            assertEquals(1, server.logs.size());
        }
        assertEquals(1, storedLogs());
    }
}
