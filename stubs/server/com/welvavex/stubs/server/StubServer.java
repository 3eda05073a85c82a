package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stands in for the company's server, which cannot be had here: its REST interface
 * (http://<serverUrl>/<Method>.aspx, answers <response>...</response> or <error>message</error>), the
 * pro-box XML and box images under the resource path, media images (DrawMediaObjectData.aspx), map
 * tiles (GetTile.aspx, which the real server renders: here a plain one-colour PNG per map type), the
 * YouTube upload (UploadYoutube.aspx) and plain help pages (/help/index.html, /help/<toolName>.html).
 * A small JDK HTTP server on 127.0.0.1 that keeps in memory what the app sends (trips with their
 * points, media and shares, users, logs, purchases) and answers from it; products, pack contents,
 * public trips, boxes and tile colours come from the data file products.xml.
 * Trips travel in the app's record format (Trip.serialize / Trip.deserialize).
 *
 * Tests start it in-process with start(); touch the public stores inside synchronized (server).
 */
public class StubServer {
    /** Most results FindTrips answers at once. */
    static final int PAGE_SIZE = 25;

    public static class ServerTrip {
        public final int id;
        public final long ownerId;
        public final Trip trip;
        /** Time of the last change, ms. */
        public long modified;
        public boolean shared;
        /** Networks it was shared with (the app's flag numbers), or null. */
        public String networks;
        /** Difficulty 1 (easiest) to 5 (hardest), or 0 where none is known. */
        public int difficulty;

        ServerTrip(int id, long ownerId, Trip trip) {
            this.id = id;
            this.ownerId = ownerId;
            this.trip = trip;
        }
    }

    public static class ServerMedia {
        public final int id;
        public final int tripId;
        public String type;
        public String contentType;
        public String youtubeId;
        public byte[] data;

        ServerMedia(int id, int tripId) {
            this.id = id;
            this.tripId = tripId;
        }
    }

    public static class ServerUser {
        public int id;
        public String username;
        public String password;
        public String email;
        public String state;
        public boolean newsletter;
    }

    public static class ServerMessage {
        public int id;
        public long userId;
        public String subject;
        public String sender;
        public String text;
    }

    public static class ServerPurchase {
        public long userId;
        public int productId;
        /** Seconds since the epoch, or -1. */
        public long expiration;
        public String jsonData;
        public String signature;
    }

    /** An answer the server refuses with: HTTP status and message. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Builds a <response> answer. */
    private static class XmlAnswer {
        private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");

        /** Adds <name>value</name>; nothing for a null value. */
        XmlAnswer add(String name, Object value) {
            if (value == null) {
                return this;
            }
            xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }

        XmlAnswer open(String name) {
            xml.append('<').append(name).append('>');
            return this;
        }

        XmlAnswer close(String name) {
            xml.append("</").append(name).append('>');
            return this;
        }

        XmlAnswer trip(Trip trip) throws IOException {
            return add("trip", Base64.getEncoder().encodeToString(trip.serialize()));
        }

        Answer done() {
            return xmlAnswer(200, xml.append("</response>").toString());
        }
    }

    public final Map<Integer, ServerTrip> trips = new LinkedHashMap<Integer, ServerTrip>();
    public final Map<Integer, ServerMedia> media = new LinkedHashMap<Integer, ServerMedia>();
    public final Map<Integer, ServerUser> users = new LinkedHashMap<Integer, ServerUser>();
    /** The log documents accepted. */
    public final List<String> logs = new ArrayList<String>();
    public final Map<Integer, ServerMessage> messages = new LinkedHashMap<Integer, ServerMessage>();
    public final List<ServerPurchase> purchases = new ArrayList<ServerPurchase>();
    public final Map<String, byte[]> youtubeVideos = new LinkedHashMap<String, byte[]>();
    public final ServerCatalog catalog;
    /** Counted as each request arrives, before it is answered. */
    public final AtomicInteger requestCount = new AtomicInteger();

    private int nextId = 1;
    private HttpServer http;

    private StubServer() {
        catalog = ServerCatalog.load();
        for (Map.Entry<Trip, Long> publicTrip : catalog.publicTrips.entrySet()) {
            ServerTrip serverTrip = addTrip(publicTrip.getValue(), publicTrip.getKey());
            serverTrip.shared = true;
            serverTrip.difficulty = catalog.difficulties.get(publicTrip.getKey());
        }
    }

    /**
     * Starts a server on a free port of 127.0.0.1 and points ConfigurationManager.serverUrl at it.
     */
    public static StubServer start() {
        final StubServer server = new StubServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        server.http.start();
        ConfigurationManager.serverUrl.set("127.0.0.1:" + server.port());
        return server;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Stores a trip as a new server trip of the owner: the trip and its points get new server ids,
     * and the server's copy has nothing left to upload.
     */
    public synchronized ServerTrip addTrip(long ownerId, Trip trip) {
        ServerTrip serverTrip = new ServerTrip(nextId++, ownerId, trip);
        trip.setId(-1);
        trip.setServerId(serverTrip.id);
        trip.setServerOwnerId((int) ownerId);
        trip.setDirtyFlags(0);
        for (int i = 0; i < trip.getPoints().size(); i++) {
            PointOfInterest poi = (PointOfInterest) trip.getPoints().elementAt(i);
            poi.setServerId(nextId++);
            poi.setDirtyFlags(0);
            if (poi.getMedia() != null) {
                poi.getMedia().setDirtyFlags(0);
            }
        }
        serverTrip.modified = System.currentTimeMillis();
        trips.put(serverTrip.id, serverTrip);
        return serverTrip;
    }

    public synchronized ServerMessage addMessage(long userId, String subject, String sender, String text) {
        ServerMessage message = new ServerMessage();
        message.id = nextId++;
        message.userId = userId;
        message.subject = subject;
        message.sender = sender;
        message.text = text;
        messages.put(message.id, message);
        return message;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                answer = answer(path, query, body);
            }
        } catch (Refusal refusal) {
            answer = xmlAnswer(refusal.status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>"
                    + escape(refusal.getMessage()) + "</error>");
        } catch (Exception e) {
            answer = xmlAnswer(500, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>"
                    + escape("Server error: " + e) + "</error>");
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    private Answer answer(String path, Map<String, String> q, byte[] body) throws Exception {
        String resources = catalog.resourcePath + "/";
        if (path.startsWith(resources)) {
            return resource(path.substring(resources.length()));
        }
        if (path.matches("/help/[\\w.-]+\\.html")) {
            return helpPage(path.substring("/help/".length(), path.length() - ".html".length()));
        }
        if (!path.endsWith(".aspx")) {
            throw new Refusal(404, "No such address: " + path);
        }
        String method = path.substring(1, path.length() - ".aspx".length());
        if ("SaveTrip".equals(method)) {
            Trip trip = readTrip(body);
            ServerTrip serverTrip = addTrip(user(q), trip);
            XmlAnswer answer = new XmlAnswer().add("tripId", serverTrip.id);
            for (int i = 0; i < trip.getPoints().size(); i++) {
                answer.add("pointId", ((PointOfInterest) trip.getPoints().elementAt(i)).getServerId());
            }
            return answer.done();
        } else if ("AddMedia".equals(method) || "AddYoutubeMedia".equals(method)) {
            ServerTrip serverTrip = ownTrip(q);
            ServerMedia item = new ServerMedia(nextId++, serverTrip.id);
            item.type = q.get("type");
            item.contentType = q.get("contentType");
            if ("AddMedia".equals(method)) {
                if (body.length == 0) {
                    throw new Refusal(400, "The media file is empty.");
                }
                item.data = body;
            } else {
                item.youtubeId = required(q, "youtubeId");
            }
            media.put(item.id, item);
            return new XmlAnswer().add("mediaId", item.id).done();
        } else if ("AddPoi".equals(method)) {
            return addPoi(ownTrip(q), q);
        } else if ("ShareTrip".equals(method) || "ShareTripWithNetworks".equals(method)) {
            ServerTrip serverTrip = ownTrip(q);
            serverTrip.shared = true;
            if ("ShareTripWithNetworks".equals(method)) {
                serverTrip.networks = q.get("networks");
            }
            serverTrip.modified = System.currentTimeMillis();
            return new XmlAnswer().done();
        } else if ("GetTrip".equals(method)) {
            ServerTrip serverTrip = trips.get(intParam(q, "tripId"));
            if (serverTrip == null || !(serverTrip.shared || serverTrip.ownerId == longParam(q, "userId"))) {
                throw new Refusal(404, "The trip was not found.");
            }
            return new XmlAnswer().trip(serverTrip.trip).done();
        } else if ("DeleteTrip".equals(method)) {
            ServerTrip serverTrip = ownTrip(q);
            trips.remove(serverTrip.id);
            for (Integer id : new ArrayList<Integer>(media.keySet())) {
                if (media.get(id).tripId == serverTrip.id) {
                    media.remove(id);
                }
            }
            return new XmlAnswer().done();
        } else if ("GetTripListIDs".equals(method)) {
            long userId = user(q);
            XmlAnswer answer = new XmlAnswer();
            for (ServerTrip serverTrip : trips.values()) {
                if (serverTrip.ownerId == userId) {
                    answer.add("tripId", serverTrip.id);
                }
            }
            return answer.done();
        } else if ("GetTripListByDate".equals(method)) {
            return tripListByDate(user(q), q.get("modifiedSince"));
        } else if ("FindTrips".equals(method)) {
            return findTrips(q);
        } else if ("DrawMediaObjectData".equals(method)) {
            return mediaData(intParam(q, "mediaObjectID"), q.get("size"));
        } else if ("GetTile".equals(method)) {
            return tile(q.containsKey("quadkey") ? q.get("quadkey") : "", required(q, "type"));
        } else if ("WriteLogData".equals(method)) {
            return writeLogData(body);
        } else if ("RegisterUserBP".equals(method)) {
            return registerUser(q);
        } else if ("GetInAppTripProducts".equals(method)) {
            return products(q);
        } else if ("GetInAppTripProductsForTripPack".equals(method)) {
            XmlAnswer answer = new XmlAnswer();
            for (Integer id : pack(intParam(q, "productId")).contains) {
                product(answer, catalog.products.get(id));
            }
            return answer.done();
        } else if ("GetInAppProductContent".equals(method)) {
            ServerCatalog.Product product = catalog.products.get(intParam(q, "productId"));
            if (product == null) {
                throw new Refusal(404, "The product was not found.");
            }
            XmlAnswer answer = new XmlAnswer();
            if (product.trip != null) {
                answer.trip(product.trip);
            }
            for (Integer id : product.contains) {
                if (catalog.products.get(id).trip != null) {
                    answer.trip(catalog.products.get(id).trip);
                }
            }
            return answer.done();
        } else if ("RegisterPurchase".equals(method)) {
            return registerPurchase(q, new String(body, StandardCharsets.UTF_8));
        } else if ("GetPurchases".equals(method)) {
            long userId = user(q);
            XmlAnswer answer = new XmlAnswer();
            for (ServerPurchase purchase : purchases) {
                if (purchase.userId == userId) {
                    answer.open("purchase").add("productId", purchase.productId).add("expiration", purchase.expiration).close("purchase");
                }
            }
            return answer.done();
        } else if ("GetPrivateMessage".equals(method)) {
            ServerMessage message = ownMessage(q);
            return new XmlAnswer().open("message").add("id", message.id).add("subject", message.subject)
                    .add("sender", message.sender).add("text", message.text).close("message").done();
        } else if ("DeletePrivateMessage".equals(method)) {
            messages.remove(ownMessage(q).id);
            return new XmlAnswer().done();
        } else if ("UploadYoutube".equals(method)) {
            if (body.length == 0) {
                throw new Refusal(400, "The video is empty.");
            }
            // The video is sent nowhere: it stays in youtubeVideos, and the id given back is this
            // server's own counter with a "yt" prefix, not the video id that an upload to YouTube
            // would return.
            String id = "yt" + nextId++;
            youtubeVideos.put(id, body);
            return new Answer(200, "text/plain; charset=utf-8", id.getBytes(StandardCharsets.UTF_8));
        }
        throw new Refusal(404, "No such method: " + method);
    }

    /**
     * Links uploaded media to a point of the trip; a point the trip does not have yet is added.
     */
    private Answer addPoi(ServerTrip serverTrip, Map<String, String> q) throws Refusal {
        int pointId = intParam(q, "pointId");
        PointOfInterest poi = null;
        for (int i = 0; i < serverTrip.trip.getPoints().size(); i++) {
            PointOfInterest point = (PointOfInterest) serverTrip.trip.getPoints().elementAt(i);
            if (pointId != -1 && point.getServerId() == pointId) {
                poi = point;
            }
        }
        if (poi == null) {
            poi = new PointOfInterest();
            poi.setServerId(nextId++);
            poi.setName(q.get("name"));
            poi.setDescription(q.get("description"));
            poi.setLatitude(Double.parseDouble(required(q, "lat")));
            poi.setLongitude(Double.parseDouble(required(q, "lon")));
            poi.setOrderInTrip(serverTrip.trip.getPoints().size());
            serverTrip.trip.getPoints().addElement(poi);
        }
        ServerMedia item = media.get(intParam(q, "mediaId"));
        if (item != null) {
            if (item.tripId != serverTrip.id) {
                throw new Refusal(400, "The media belongs to another trip.");
            }
            Media linked = poi.getMedia() != null ? poi.getMedia() : new Media();
            linked.setServerId(item.id);
            linked.setType(item.type);
            linked.setContentType(item.contentType);
            linked.setYouTubeMediaID(item.youtubeId);
            linked.setDirtyFlags(0);
            poi.setMedia(linked);
        }
        serverTrip.modified = System.currentTimeMillis();
        return new XmlAnswer().add("pointId", poi.getServerId()).done();
    }

    private Answer tripListByDate(long userId, String modifiedSince) throws Refusal, IOException {
        long since = 0;
        if (modifiedSince != null && modifiedSince.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                since = format.parse(modifiedSince).getTime();
            } catch (ParseException e) {
                throw new Refusal(400, "The date " + modifiedSince + " is not understood.");
            }
        }
        XmlAnswer answer = new XmlAnswer().add("synchronizedDate", System.currentTimeMillis() / 1000L);
        for (ServerTrip serverTrip : trips.values()) {
            if (serverTrip.ownerId == userId && serverTrip.modified >= since) {
                answer.trip(serverTrip.trip);
            }
        }
        return answer.done();
    }

    /**
     * Public trips matching the text, activities, distance range (metres), difficulty range and distance
     * from a position (any point of the trip within maxDistFromMe metres); the most recent first, one page.
     */
    private Answer findTrips(Map<String, String> q) throws Refusal, IOException {
        String search = q.containsKey("search") ? q.get("search").trim().toLowerCase(Locale.US) : "";
        List<String> activities = q.containsKey("activities") ? Arrays.asList(q.get("activities").split(",")) : null;
        double minDist = number(q, "minDist", -1);
        double maxDist = number(q, "maxDist", -1);
        double minDif = number(q, "minDif", -1);
        double maxDif = number(q, "maxDif", -1);
        double maxDistFromMe = number(q, "maxDistFromMe", -1);
        double lat = number(q, "lat", Double.NaN);
        double lon = number(q, "lon", Double.NaN);

        List<ServerTrip> found = new ArrayList<ServerTrip>();
        for (ServerTrip serverTrip : trips.values()) {
            Trip trip = serverTrip.trip;
            StringBuilder text = new StringBuilder();
            for (String field : new String[] { trip.getName(), trip.getDescription(), trip.getSummary(), trip.getTrailHead() }) {
                if (field != null) {
                    text.append(field.toLowerCase(Locale.US)).append(' ');
                }
            }
            if (!serverTrip.shared || text.indexOf(search) < 0
                    || (activities != null && !activities.contains(Integer.toString(trip.getActivity().getId())))
                    || (minDist >= 0 && trip.getTotalDistance() < minDist)
                    || (maxDist >= 0 && trip.getTotalDistance() > maxDist)
                    || (minDif >= 0 && (serverTrip.difficulty == 0 || serverTrip.difficulty < minDif))
                    || (maxDif >= 0 && (serverTrip.difficulty == 0 || serverTrip.difficulty > maxDif))
                    || (maxDistFromMe >= 0 && !near(trip, lat, lon, maxDistFromMe))) {
                continue;
            }
            found.add(serverTrip);
        }
        Collections.sort(found, new Comparator<ServerTrip>() {
            public int compare(ServerTrip a, ServerTrip b) {
                return a.modified == b.modified ? b.id - a.id : (a.modified < b.modified ? 1 : -1);
            }
        });
        int from = Math.max(0, intParam(q, "from"));
        int to = Math.min(Math.min(intParam(q, "to"), from + PAGE_SIZE - 1), found.size() - 1);
        XmlAnswer answer = new XmlAnswer().add("resultNum", found.size());
        for (int i = from; i <= to; i++) {
            answer.trip(found.get(i).trip);
        }
        return answer.done();
    }

    private static boolean near(Trip trip, double lat, double lon, double maxMetres) {
        for (int i = 0; i < trip.getPoints().size(); i++) {
            PointOfInterest poi = (PointOfInterest) trip.getPoints().elementAt(i);
            double dLat = Math.toRadians(poi.getLatitude() - lat);
            double dLon = Math.toRadians(poi.getLongitude() - lon);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(poi.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            if (6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) <= maxMetres) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploaded media as it was sent; product thumbnails rendered at the asked size ("SizeWxH").
     */
    private Answer mediaData(int mediaId, String size) throws Refusal {
        ServerMedia item = media.get(mediaId);
        if (item != null && item.data != null) {
            return new Answer(200, item.contentType != null ? item.contentType : "application/octet-stream", item.data);
        }
        for (ServerCatalog.Product product : catalog.products.values()) {
            if (product.mediaId == mediaId) {
                int width = 120;
                int height = 120;
                if (size != null && size.matches("Size\\d+x\\d+")) {
                    String[] wh = size.substring(4).split("x");
                    width = Integer.parseInt(wh[0]);
                    height = Integer.parseInt(wh[1]);
                }
                return new Answer(200, "image/png", Png.solid(width, height, product.color));
            }
        }
        throw new Refusal(404, "The media object was not found.");
    }

    private Answer tile(String quadKey, String type) throws Refusal {
        Integer color = type.length() == 1 ? catalog.mapTypeColors.get(type.charAt(0)) : null;
        if (color == null) {
            throw new Refusal(404, "Unknown map type " + type + ".");
        }
        if (!quadKey.matches("[0-3]{0,23}")) {
            throw new Refusal(400, "Invalid quadkey " + quadKey + ".");
        }
        return new Answer(200, "image/png", Png.solid(256, 256, color));
    }

    /**
     * Takes a <logs> document of a known application.
     */
    private Answer writeLogData(byte[] body) throws Refusal {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new Refusal(400, "The log data is not XML.");
        }
        if (!"logs".equals(root.getNodeName()) || root.getElementsByTagName("appName").getLength() == 0) {
            throw new Refusal(400, "The log data has no application.");
        }
        String appName = root.getElementsByTagName("appName").item(0).getTextContent().trim();
        if (!catalog.applications.contains(appName)) {
            throw new Refusal(400, "Unknown application: " + appName);
        }
        logs.add(new String(body, StandardCharsets.UTF_8));
        return new XmlAnswer().add("logCount", root.getElementsByTagName("log").getLength()).done();
    }

    private Answer registerUser(Map<String, String> q) throws Refusal {
        String username = q.get("username") != null ? q.get("username").trim() : "";
        String email = required(q, "email").trim();
        String password = required(q, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(400, "Please enter a valid e-mail address.");
        }
        for (ServerUser user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                throw new Refusal(400, "That e-mail address is already registered.");
            }
            if (username.length() > 0 && username.equalsIgnoreCase(user.username)) {
                throw new Refusal(400, "That display name is already taken.");
            }
        }
        ServerUser user = new ServerUser();
        user.id = nextId++;
        user.username = username;
        user.password = password;
        user.email = email;
        user.state = q.get("state");
        user.newsletter = Boolean.parseBoolean(q.get("newsletter"));
        users.put(user.id, user);
        return new XmlAnswer().add("userId", user.id).done();
    }

    /**
     * Products of the asked types, "MostRecent" first (else by id), one page.
     */
    private Answer products(Map<String, String> q) throws Refusal {
        List<String> types = Arrays.asList(required(q, "types").split(","));
        List<ServerCatalog.Product> found = new ArrayList<ServerCatalog.Product>();
        for (ServerCatalog.Product product : catalog.products.values()) {
            if (types.contains(product.type)) {
                found.add(product);
            }
        }
        if ("MostRecent".equals(q.get("sort"))) {
            Collections.sort(found, new Comparator<ServerCatalog.Product>() {
                public int compare(ServerCatalog.Product a, ServerCatalog.Product b) {
                    return b.date.compareTo(a.date);
                }
            });
        }
        int start = Math.max(0, intParam(q, "start"));
        int end = Math.min(found.size(), start + intParam(q, "max"));
        XmlAnswer answer = new XmlAnswer();
        for (int i = start; i < end; i++) {
            product(answer, found.get(i));
        }
        return answer.done();
    }

    private void product(XmlAnswer answer, ServerCatalog.Product product) {
        answer.open("product").add("productId", product.id).add("name", product.name)
                .add("description", product.description).add("sku", product.sku).add("type", product.type)
                .add("tripCount", product.trip != null ? 1 : product.contains.size()).add("mediaId", product.mediaId)
                .add("price", product.price).add("tag1", product.tag1).add("tag2", product.tag2)
                .add("tag3", product.tag3).close("product");
    }

    private ServerCatalog.Product pack(int productId) throws Refusal {
        ServerCatalog.Product product = catalog.products.get(productId);
        if (product == null || product.contains.isEmpty()) {
            throw new Refusal(404, "The trip pack was not found.");
        }
        return product;
    }

    /**
     * Records a purchase the app registers: a paid product needs the store's signed purchase data.
     */
    private Answer registerPurchase(Map<String, String> q, String jsonData) throws Refusal {
        long userId = user(q);
        ServerCatalog.Product product = catalog.products.get(intParam(q, "productId"));
        if (product == null) {
            throw new Refusal(404, "The product was not found.");
        }
        String signature = q.get("signature");
        if (product.price > 0 && (jsonData.length() == 0 || signature == null || signature.length() == 0)) {
            throw new Refusal(400, "The purchase is not signed.");
        }
        ServerPurchase purchase = null;
        for (ServerPurchase earlier : purchases) {
            if (earlier.userId == userId && earlier.productId == product.id) {
                purchase = earlier;
            }
        }
        if (purchase == null) {
            purchase = new ServerPurchase();
            purchases.add(purchase);
        }
        purchase.userId = userId;
        purchase.productId = product.id;
        purchase.expiration = q.containsKey("expiration") ? Long.parseLong(q.get("expiration")) : -1L;
        purchase.jsonData = jsonData;
        purchase.signature = signature;
        return new XmlAnswer().done();
    }

    /**
     * The pro-box XML and the box images under the resource path.
     */
    private Answer resource(String name) throws Refusal {
        if ("pro_boxes.xml".equals(name) || "pro_boxes.vdev.xml".equals(name)) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><boxes>");
            for (ServerCatalog.Box box : catalog.boxes) {
                xml.append("<box><id>").append(escape(box.id)).append("</id><imgUrl>images/").append(escape(box.id))
                        .append(".png</imgUrl><packageId>").append(box.packageId).append("</packageId></box>");
            }
            return xmlAnswer(200, xml.append("</boxes>").toString());
        }
        for (ServerCatalog.Box box : catalog.boxes) {
            if (name.equals("images/" + box.id + ".png")) {
                return new Answer(200, "image/png", Png.solid(box.width, box.height, box.color));
            }
        }
        throw new Refusal(404, "Not found: " + name);
    }

    /** A plain help page: the general help for "index", else the named tool's. */
    private static Answer helpPage(String toolName) {
        String title = "index".equals(toolName) ? "Help" : "Help: " + escape(toolName);
        String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
        return new Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private ServerTrip ownTrip(Map<String, String> q) throws Refusal {
        ServerTrip serverTrip = trips.get(intParam(q, "tripId"));
        if (serverTrip == null || serverTrip.ownerId != user(q)) {
            throw new Refusal(404, "The trip was not found.");
        }
        return serverTrip;
    }

    private ServerMessage ownMessage(Map<String, String> q) throws Refusal {
        ServerMessage message = messages.get(intParam(q, "messageId"));
        if (message == null || message.userId != user(q)) {
            throw new Refusal(404, "The message was not found.");
        }
        return message;
    }

    /** The signed-in user the request names. */
    private static long user(Map<String, String> q) throws Refusal {
        long userId = longParam(q, "userId");
        if (userId <= 0) {
            throw new Refusal(401, "Please sign in first.");
        }
        return userId;
    }

    private static Trip readTrip(byte[] body) throws Refusal {
        try {
            return Trip.deserialize(body);
        } catch (Exception e) {
            throw new Refusal(400, "The trip data could not be read.");
        }
    }

    private static String required(Map<String, String> q, String name) throws Refusal {
        String value = q.get(name);
        if (value == null || value.length() == 0) {
            throw new Refusal(400, "Missing " + name + ".");
        }
        return value;
    }

    private static int intParam(Map<String, String> q, String name) throws Refusal {
        return (int) longParam(q, name);
    }

    private static long longParam(Map<String, String> q, String name) throws Refusal {
        try {
            return Long.parseLong(required(q, name));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Invalid " + name + ".");
        }
    }

    /** An optional number; empty means none. */
    private static double number(Map<String, String> q, String name, double none) throws Refusal {
        String value = q.get(name);
        if (value == null || value.trim().length() == 0) {
            return none;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Invalid " + name + ".");
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static Answer xmlAnswer(int status, String xml) {
        return new Answer(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
