/*
 * Collects stored log rows and uploads them as one XML document, and installs a default
 * uncaught-exception handler. The single instance owns the logs database adapter, and each submit
 * method works on its own thread that locks that adapter, so two submits never read the database
 * at once. A submit records the current time before reading; after the server accepts the upload,
 * RestAPIResultListener passes that time to deleteLogsBefore. Nothing is sent when the device
 * reports no network.
 */
package com.welvavex.outdoors.gpsapp.util;

import android.database.Cursor;
import android.os.Build;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.LogsDBAdapter;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.WriteLogData;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class ExceptionHandler {
    private static ExceptionHandler mInstance;
    LogsDBAdapter mLogDb;
    long mDeleteLogsBefore;

    private ExceptionHandler() {
        mLogDb = new LogsDBAdapter(Application.getPlatformProvider().getContext());
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ExceptionHandler getInstance() {
        if (mInstance == null) {
            mInstance = new ExceptionHandler();
        }

        return mInstance;
    }

    public void register() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installing when the current default is already this handler type, so calling
        // register twice does not wrap it again; the old default is handed to the new one.
        if (!(currentHandler instanceof com.welvavex.mobile.exceptions.UncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new com.welvavex.mobile.exceptions.UncaughtExceptionHandler(currentHandler));
        }
    }
    
    public void submitAllLogs() {
        if (Application.getPlatformProvider().isConnectedToNetwork()) {
            new Thread() {
                @Override
                public void run() {
                    synchronized (mLogDb) {
                        // The cutoff is fixed before any row is read and is handed to the
                        // listener, which deletes rows only after a successful upload.
                        mDeleteLogsBefore = System.currentTimeMillis();
                        try {
                            mLogDb.open();
                            Cursor cu = mLogDb.getAllLogs();
                            readSendAndDeleteAllLogs(cu);
                        } catch (IllegalArgumentException e) {
                          e.printStackTrace();
                        } catch (IllegalStateException e) {
                          e.printStackTrace();
                        } catch (IOException e) {
                          e.printStackTrace();
                        } finally {
                          // Runs after an error too, so the database is never left open by this
                          // thread.
                          mLogDb.close();
                        }
                    }
                }
            }.start();
        }
    }
    
    public void submitAllLogsIfExceptionsAreLogged() {
        if (Application.getPlatformProvider().isConnectedToNetwork()) {
            new Thread() {
                @Override
                public void run() {
                    synchronized (mLogDb) {
                        mDeleteLogsBefore = System.currentTimeMillis();
                        try {
                            mLogDb.open();
                            // Unlike submitAllLogs, nothing is read or sent unless the store holds
                            // logged exceptions.
                            if (mLogDb.hasLogExceptions()) {
                                Cursor cu = mLogDb.getAllLogs();
                                readSendAndDeleteAllLogs(cu);
                            }
                        } catch (IllegalArgumentException e) {
                          e.printStackTrace();
                        } catch (IllegalStateException e) {
                          e.printStackTrace();
                        } catch (IOException e) {
                          e.printStackTrace();
                        } finally {
                          mLogDb.close();
                        }
                    }
                }
            }.start();
        }
    }
    
    private void readSendAndDeleteAllLogs(Cursor cu)
            throws IllegalArgumentException, IllegalStateException,
            IOException {
        // An empty cursor sends nothing and deletes nothing; the cursor is still closed below.
        if(cu.moveToFirst()) {
          XmlSerializer xs = Xml.newSerializer();
          StringWriter sw = new StringWriter();
          xs.setOutput(sw);
          xs.startDocument(null, null);
          xs.startTag(null, "logs");
          xs.startTag(null, "appName");
          xs.text(ConfigurationManager.applicationName.get());
          xs.endTag(null, "appName");
          xs.startTag(null, "appVersion");
          xs.text(Application.getInstance().getVersion());
          xs.endTag(null, "appVersion");
          xs.startTag(null, "device");
          xs.text(Build.MANUFACTURER + " " + Build.MODEL);
          xs.endTag(null, "device");
          xs.startTag(null, "os");
          xs.text("Android " + Build.VERSION.RELEASE);
          xs.endTag(null, "os");
          xs.startTag(null, "userId");
          xs.text(Long.toString(ConfigurationManager.userId.get()));
          xs.endTag(null, "userId");
          xs.startTag(null, "username");
          xs.text(ConfigurationManager.username.get());
          xs.endTag(null, "username");
          xs.startTag(null, "email");
          xs.text(ConfigurationManager.userEmail.get());
          xs.endTag(null, "email");

          do {
            xs.startTag(null, "log");
            // Starts at column 1, so the first column is never sent.
            for (int i = 1; i < cu.getColumnCount(); i++) {
              String colName = cu.getColumnName(i);
              xs.startTag(null, colName);
              
              // Dates are stored as epoch milliseconds and written in the device's default time
              // zone with no offset, e.g. 0 in a UTC zone becomes "1970-01-01T00:00:00".
              if("date".equals(colName)) {
                Date date = new Date(cu.getLong(i));
                DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                xs.text(iso8601Format.format(date));
              } else if("message".equals(colName)) {
                xs.text(cu.getString(i));
              } else if("type".equals(colName)) {
                // Any column other than date, message or type is written as an empty element.
                xs.text(Integer.toString(cu.getInt(i)));
              }
              xs.endTag(null, colName);
            }
            xs.endTag(null, "log");
          } while (cu.moveToNext());
          xs.endTag(null, "logs");
          xs.endDocument();
          
          // The upload is handed to WriteLogData together with the cutoff time, so deletion
          // happens in the callback, not here.
          new WriteLogData(new RestAPIResultListener(mDeleteLogsBefore), sw.toString()).execute(false);
        }
        cu.close();
    }
    
    /**
     * On success it deletes rows before the cutoff captured when the upload started; on failure
     * the rows stay for the next submit.
     */
    private class RestAPIResultListener implements RestAPISuccessFailureListener {
        long mDate;
        
        public RestAPIResultListener(long date) {
            mDate = date;
        }
        
        public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
            mLogDb.deleteLogsBefore(mDate);
        }
        
        public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
            e.printStackTrace();
        }
    }
}
