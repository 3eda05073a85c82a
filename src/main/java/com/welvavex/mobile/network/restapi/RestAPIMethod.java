/*
 * Runs one call to the server. Subclasses supply the query parameters, an optional POST body and
 * the parsing of the answer. This class builds the URL, sends the request, keeps the response
 * headers, turns the XML answer into a Node tree and reports the outcome. Control goes from
 * execute to perform to call, then to readData and readResponse; perform turns each checked
 * failure into a WelvavexException for the listener. The canceled flag is volatile because cancel
 * can be called from another thread while an async call runs.
 */
package com.welvavex.mobile.network.restapi;

import android.util.Base64;
import android.util.Xml;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One call of the server's REST interface: http://<serverUrl>/<method name>.aspx?parameters, a GET, or a
 * POST when the method has a body. Answers are XML (a <response> element, or <error>message</error>),
 * except for methods that read raw data. The listener hears success or failure exactly once, unless
 * the call was cancelled.
 */
public abstract class RestAPIMethod {
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private RestAPISuccessFailureListener listener;
    private volatile boolean canceled;
    /**
     * Filled during call, keyed by header name in lower case; only the first value of each header
     * is kept.
     */
    private final Hashtable<String, String> responseHeaders = new Hashtable<String, String>();

    protected RestAPIMethod(RestAPISuccessFailureListener listener) {
        this.listener = listener;
    }

    public void setListener(RestAPISuccessFailureListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the call: on the calling thread when async is false, else on a new thread.
     */
    public void execute(boolean async) {
        // With async the listener is called on the new thread, not on the caller's thread.
        if (async) {
            new Thread(new Runnable() {
                public void run() {
                    perform();
                }
            }).start();
        } else {
            perform();
        }
    }

    /**
     * After cancel, the call reports nothing to its listener.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The HTTP headers of the answer, keys in lower case.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The server method: http://<serverUrl>/<name>.aspx.
     */
    protected String getMethodName() {
        // A subclass named GetPrivateMessage calls GetPrivateMessage.aspx unless it overrides this
        // method.
        return getClass().getSimpleName();
    }

    /**
     * Adds the query parameters; null values are left out.
     */
    protected void addParameters(Map<String, String> params) throws WelvavexException {
    }

    /**
     * The POST body, or null for a GET.
     */
    protected byte[] getRequestBody() throws WelvavexException {
        return null;
    }

    /**
     * Reads the <response> element of a successful answer.
     */
    protected void readResponse(Node response) throws WelvavexException {
    }

    /**
     * Reads the body of a successful answer; methods that get raw data override it.
     */
    protected void readData(byte[] data) throws WelvavexException, IOException, XmlPullParserException {
        // An HTTP 200 answer can still hold <error>, and its text becomes the failure message.
        Node root = parse(data);
        if ("error".equals(root.name)) {
            throw new WelvavexException(root.text);
        }
        readResponse(root);
    }

    /**
     * The id of the signed-in user, as the server takes it.
     */
    protected static String userId() {
        return Long.toString(ConfigurationManager.userId.get());
    }

    private void perform() {
        Exception error = null;
        try {
            call();
        } catch (WelvavexException e) {
            error = e;
        } catch (IOException e) {
            // The IOException text is dropped; the listener gets a localized unreachable-server
            // message instead.
            error = new WelvavexNetworkException(ResourceManager.getString("errorServerUnreachable"));
        } catch (XmlPullParserException e) {
            error = new WelvavexException(ResourceManager.getString("errorServerResponse"), e.getMessage());
        }
        // The request has already run at this point, so cancel only suppresses the report; with a
        // null listener nobody hears the result.
        if (canceled || listener == null) {
            return;
        }
        if (error == null) {
            listener.onRestAPIMethodCallSuccess(this);
        } else {
            listener.onRestAPIMethodCallFailure(this, error);
        }
    }

    private void call() throws WelvavexException, IOException, XmlPullParserException {
        // A LinkedHashMap keeps the parameters in the order addParameters put them.
        Map<String, String> params = new LinkedHashMap<String, String>();
        addParameters(params);
        StringBuilder url = new StringBuilder("http://").append(ConfigurationManager.serverUrl.get())
                .append('/').append(getMethodName()).append(".aspx");
        char separator = '?';
        // The first non-null value gets '?' and later ones get '&'. For example, userId 42 and
        // messageId 7 give .../GetPrivateMessage.aspx?userId=42&messageId=7. Values are
        // URL-encoded as UTF-8.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.append(separator).append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        // The body is built before connecting, so a failure in getRequestBody throws without
        // opening a connection.
        byte[] body = getRequestBody();

        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The status line comes back under a null key, so it is skipped.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
                }
            }
            // Non-200 answers are read from the error stream, which can be null; readAll then
            // returns an empty array.
            byte[] data = readAll(code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK) {
                throw serverError(code, data);
            }
            // A cancel that arrives while the request is in flight skips parsing, and perform then
            // reports nothing.
            if (!canceled) {
                readData(data);
            }
        } finally {
            // Runs on every path, including failures thrown by readData.
            conn.disconnect();
        }
    }

    /**
     * Used for non-200 answers. An <error> element with text supplies that text as the message. An
     * empty or non-XML body, or any parse failure, falls back to the generic server-response
     * message with the HTTP code as detail.
     */
    private static WelvavexException serverError(int code, byte[] data) {
        try {
            Node root = parse(data);
            if ("error".equals(root.name) && root.text.length() > 0) {
                return new WelvavexException(root.text);
            }
        } catch (Exception e) {
            // not an <error> answer
        }
        return new WelvavexException(ResourceManager.getString("errorServerResponse"), "HTTP " + code);
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks until the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Builds a tree from pull events. Each start tag becomes a child of the innermost open
     * element, and the first one becomes the root. Text is appended to that open element and
     * trimmed when the element closes. For example, "<response><message><text> hi
     * </text></message></response>" gives response > message > text, with the text "hi".
     */
    static Node parse(byte[] data) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        Stack<Node> open = new Stack<Node>();
        Node root = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                Node node = new Node(parser.getName());
                if (open.isEmpty()) {
                    root = node;
                } else {
                    open.peek().children.addElement(node);
                }
                open.push(node);
            } else if (eventType == XmlPullParser.TEXT && !open.isEmpty()) {
                // Text split over several events is joined, and text between child tags also lands
                // in the parent before trimming.
                open.peek().text += parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                Node node = open.pop();
                node.text = node.text.trim();
            }
            eventType = parser.next();
        }
        // A document with no element at all is reported as a parse failure.
        if (root == null) {
            throw new XmlPullParserException("empty answer");
        }
        return root;
    }

    /**
     * An element of an XML answer: its name, its text and its child elements.
     */
    protected static class Node {
        public final String name;
        public String text = "";
        public final Vector<Node> children = new Vector<Node>();

        Node(String name) {
            this.name = name;
        }

        /**
         * Returns the first match in document order, so later children of the same name are
         * reachable only through all.
         */
        public Node child(String childName) {
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }

        public Vector<Node> all(String childName) {
            Vector<Node> found = new Vector<Node>();
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    found.addElement(child);
                }
            }
            return found;
        }

        /**
         * The text of the first child of that name, or null.
         */
        public String value(String childName) {
            Node child = child(childName);
            return child == null ? null : child.text;
        }

        /**
         * A missing child gives a null value, which parseInt rejects, so both absent and
         * non-numeric text return defaultValue.
         */
        public int intValue(String childName, int defaultValue) {
            try {
                return Integer.parseInt(value(childName));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public double doubleValue(String childName, double defaultValue) {
            try {
                return Double.parseDouble(value(childName));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /**
         * The text read as base64 data.
         */
        public byte[] bytes() {
            // Base64.DEFAULT accepts line breaks in the text; malformed input makes decode throw
            // IllegalArgumentException.
            return Base64.decode(text, Base64.DEFAULT);
        }
    }
}
