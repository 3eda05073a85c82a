/*
 * Tests the message detail screen against the stub server with user 7. The first test checks that
 * a "text" extra is shown as given. It then checks that without that extra the body is fetched
 * from the server and loaded into the WebView, and that the left button deletes the message on the
 * server and closes the screen. The second test holds the server's monitor while the fetch is
 * pending and tears the activity down. It then lets the reply arrive and idles the main looper, so
 * the late result is delivered after the activity is destroyed. That test passes if nothing
 * throws.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {

    @Test
    public void fetchesTheMissingTextAndDeletesOnTheServer() throws Exception {
        StubServer server = StubServer.start();
        try {
            ConfigurationManager.userId.set(7L);
            // addMessage returns a record whose id is passed as the "_id" extra, so the activity
            // fetches and deletes that same message.
            int id = server.addMessage(7L, "Trail closed", "Ranger Rick", "<p>The ridge trail is closed.</p>").id;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                    .putExtra("_id", id).putExtra("subject", "Trail closed").putExtra("from_name", "Ranger Rick");
            // A copy of the same intent with a "text" extra added. The screen loads that HTML as
            // given.
            Intent withText = new Intent(intent).putExtra("text", "<p>Hello</p>");
            WebView given = (WebView) Robolectric.buildActivity(MessageDetailActivity.class, withText).setup().get().findViewById(R.id.MessageView);
            assertEquals("<p>Hello</p>", shadowOf(given).getLastLoadDataWithBaseURL().data);

            MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
            assertEquals("Trail closed", ((TextView) activity.findViewById(R.id.SubjectView)).getText().toString());
            assertEquals("Ranger Rick", ((TextView) activity.findViewById(R.id.FromView)).getText().toString());

            WebView text = (WebView) activity.findViewById(R.id.MessageView);
            // The loop treats the WebView becoming visible as the sign that the fetched body
            // arrived. It runs up to 500 passes of 20 ms, about 10 s, idling the main looper each
            // time.
            for (int i = 0; i < 500 && text.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("<p>The ridge trail is closed.</p>", shadowOf(text).getLastLoadDataWithBaseURL().data);

            activity.findViewById(R.id.left_button).performClick();
            for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(activity.isFinishing());
            // The server's message map is read under the server's monitor, as these tests do for
            // every piece of server state they inspect.
            synchronized (server) {
                assertFalse(server.messages.containsKey(id));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void textArrivingAfterTheScreenIsLeftIsDropped() throws Exception {
        StubServer server = StubServer.start();
        try {
            ConfigurationManager.userId.set(7L);
            int id = server.addMessage(7L, "Trail open", "Ranger Rick", "<p>Open again.</p>").id;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                    .putExtra("_id", id).putExtra("subject", "Trail open").putExtra("from_name", "Ranger Rick");
            int requests = server.requestCount.get();
            ActivityController<MessageDetailActivity> controller;
            synchronized (server) {
                // the server holds the fetch until the user has left the screen
                controller = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup();
                // Waits, up to 500 passes of 10 ms, until the request count rises past the value
                // taken before setup. This ensures the fetch has reached the server before the
                // screen is torn down.
                for (int i = 0; i < 500 && server.requestCount.get() == requests; i++) {
                    Thread.sleep(10);
                }
                controller.pause().stop().destroy();
            }
            // After the monitor is released, the reply is stored in the message manager even
            // though the screen is gone. This loop waits up to 500 passes of 20 ms for that.
            for (int i = 0; i < 500 && controller.get().getBaseApplication().getMessageManager().getMessage(id) == null; i++) {
                Thread.sleep(20);
            }
            assertNotNull(controller.get().getBaseApplication().getMessageManager().getMessage(id));
            // The sleep and idle let any callback posted for the destroyed activity run inside the
            // test.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }
}
