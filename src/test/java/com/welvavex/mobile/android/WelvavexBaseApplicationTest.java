/*
 * Checks that the running application installs its own default uncaught-exception handler. It also
 * checks that passing an exception to that handler writes the exception's message into the log
 * database, which the test reads back through LogsDBAdapter.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvavex.mobile.debug.LogsDBAdapter;
import com.welvavex.mobile.exceptions.UncaughtExceptionHandler;
import com.welvavex.outdoors.backpackerle.android.BackpackerLEApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelvavexBaseApplicationTest {

    @Test
    public void startRegistersHandlerThatLogsUncaughtExceptions() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BackpackerLEApplication);
        // The handler is read back from the thread default rather than from the application, so
        // the assertion proves what the JVM itself will call on a crash.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof UncaughtExceptionHandler);

        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("core-ui test crash"));
        } catch (Throwable passedOn) {
            // the handler hands the exception on to the handler it replaced, which may rethrow it
        }

        LogsDBAdapter logs = new LogsDBAdapter(RuntimeEnvironment.getApplication());
        logs.open();
        try {
            assertTrue(logs.hasLogExceptions());
            boolean found = false;
            Cursor cursor = logs.getAllLogs();
            while (cursor.moveToNext()) {
                // Accumulates with |= so that any one row containing the text is enough, while the
                // loop still walks and closes every row.
                found |= cursor.getString(cursor.getColumnIndex("message")).contains("core-ui test crash");
            }
            cursor.close();
            assertTrue(found);
        } finally {
            // Closed in finally so the database is released even when an assertion above fails.
            logs.close();
        }
    }
}
