package com.welvavex.stubs.server;

import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the server stand-in (see StubServer): what the company's server has in its database and
 * does not get from the app, read from the data file products.xml beside this class: applications,
 * tile colours per map type, pro boxes, in-app products with their trips, and public trips.
 */
public class ServerCatalog {
    /**
     * Has no leading slash, so getResourceAsStream looks for the file in this class's own package
     * folder.
     */
    static final String DATA_FILE = "products.xml";

    public static class Box {
        public String id;
        public int packageId;
        public int color;
        public int width;
        public int height;
    }

    public static class Product {
        public int id;
        public String type;
        public String sku;
        public double price;
        public String date;
        public int mediaId;
        public int color;
        public String name;
        public String description;
        public String tag1;
        public String tag2;
        public String tag3;
        /** Ids of the products a pack holds. */
        public final List<Integer> contains = new ArrayList<Integer>();
        /** The trip of a trip product, else null. */
        public Trip trip;
    }

    /**
     * Holds the root's resourcePath attribute as written, with no check on its value.
     */
    public String resourcePath;
    public final Set<String> applications = new HashSet<String>();
    public final Map<Character, Integer> mapTypeColors = new LinkedHashMap<Character, Integer>();
    public final List<Box> boxes = new ArrayList<Box>();
    public final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
    /** Public trips of other users, with their owner ids. */
    public final Map<Trip, Long> publicTrips = new LinkedHashMap<Trip, Long>();
    /** Difficulty of the public trips, 1 (easiest) to 5 (hardest), as the app's search filters send it. */
    public final Map<Trip, Integer> difficulties = new LinkedHashMap<Trip, Integer>();

    /**
     * Any failure is wrapped in one IllegalStateException, including a missing file, bad XML, or a
     * number attribute that does not parse inside the constructor.
     */
    static ServerCatalog load() {
        try {
            InputStream in = ServerCatalog.class.getResourceAsStream(DATA_FILE);
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                return new ServerCatalog(root);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the server data file " + DATA_FILE, e);
        }
    }

    /**
     * Every numeric attribute goes through parseInt, parseLong or parseDouble, so a missing or
     * malformed one throws NumberFormatException and aborts the whole load.
     */
    private ServerCatalog(Element root) {
        resourcePath = root.getAttribute("resourcePath");
        for (Element e : elements(root, "application")) {
            applications.add(e.getAttribute("name"));
        }
        for (Element e : elements(root, "mapType")) {
            // Only the first character of code is the key. A repeated code replaces the colour but
            // keeps its first position in the map.
            mapTypeColors.put(e.getAttribute("code").charAt(0), color(e));
        }
        for (Element e : elements(root, "box")) {
            Box box = new Box();
            box.id = e.getAttribute("id");
            box.packageId = Integer.parseInt(e.getAttribute("packageId"));
            box.color = color(e);
            box.width = Integer.parseInt(e.getAttribute("width"));
            box.height = Integer.parseInt(e.getAttribute("height"));
            boxes.add(box);
        }
        for (Element e : elements(root, "product")) {
            Product product = new Product();
            product.id = Integer.parseInt(e.getAttribute("id"));
            product.type = e.getAttribute("type");
            product.sku = e.getAttribute("sku");
            product.price = Double.parseDouble(e.getAttribute("price"));
            product.date = e.getAttribute("date");
            product.mediaId = Integer.parseInt(e.getAttribute("mediaId"));
            product.color = color(e);
            product.name = text(e, "name");
            product.description = text(e, "description");
            // An absent tag becomes null here, while the other absent attributes read as empty
            // strings from getAttribute.
            product.tag1 = e.hasAttribute("tag1") ? e.getAttribute("tag1") : null;
            product.tag2 = e.hasAttribute("tag2") ? e.getAttribute("tag2") : null;
            product.tag3 = e.hasAttribute("tag3") ? e.getAttribute("tag3") : null;
            // For contains=" 12  15 ", trimming and splitting on runs of whitespace give ["12",
            // "15"]. A missing or blank attribute splits to a single empty string, which the
            // length check skips.
            for (String id : e.getAttribute("contains").trim().split("\\s+")) {
                if (id.length() > 0) {
                    product.contains.add(Integer.valueOf(id));
                }
            }
            // Only the first trip child is read; any further ones are ignored. The trip takes the
            // product's name and description.
            List<Element> tripElements = elements(e, "trip");
            if (!tripElements.isEmpty()) {
                Element t = tripElements.get(0);
                product.trip = trip(t, product.name, product.description);
                product.trip.setSummary(text(t, "summary"));
                product.trip.setTrailHead(text(t, "trailhead"));
                product.trip.setProductId(product.id);
            }
            // A repeated product id replaces the earlier product but keeps its map position.
            products.put(product.id, product);
        }
        for (Element e : elements(root, "publicTrip")) {
            // The name comes from an attribute here, but the description comes from a child
            // element.
            Trip trip = trip(e, e.getAttribute("name"), text(e, "description"));
            publicTrips.put(trip, Long.valueOf(e.getAttribute("owner")));
            difficulties.put(trip, Integer.valueOf(e.getAttribute("difficulty")));
        }
    }

    private static Trip trip(Element e, String name, String description) {
        Trip trip = new Trip();
        trip.setName(name);
        trip.setDescription(description);
        // The activity is looked up by its numeric id through ActivityManager.
        trip.setActivity(ActivityManager.getActivityById(Integer.parseInt(e.getAttribute("activity"))));
        trip.setTotalDistance(Long.parseLong(e.getAttribute("distance")));
        for (Element p : elements(e, "point")) {
            PointOfInterest poi = new PointOfInterest();
            poi.setName(p.getAttribute("name"));
            poi.setLatitude(Double.parseDouble(p.getAttribute("lat")));
            poi.setLongitude(Double.parseDouble(p.getAttribute("lon")));
            // Reads the list size before the add, so points are numbered 0, 1, 2... in file order.
            poi.setOrderInTrip(trip.getPoints().size());
            trip.getPoints().addElement(poi);
        }
        return trip;
    }

    private static int color(Element e) {
        // Drops the first character and parses the rest as hex into a long, so colours with a high
        // alpha still parse. The value is then narrowed to int. For example, "#FF336699" gives
        // 0xFF336699L, which becomes -13408615 as an int, the ARGB value Png expects.
        return (int) Long.parseLong(e.getAttribute("color").substring(1), 16);
    }

    private static String text(Element parent, String name) {
        List<Element> found = elements(parent, name);
        // Returns the trimmed text of the first matching child, or null when there is none.
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The child elements of that name. */
    private static List<Element> elements(Element parent, String name) {
        // Collects only direct children, unlike getElementsByTagName. This keeps the root scan
        // from picking up nested trip or point elements.
        List<Element> found = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
                found.add((Element) children.item(i));
            }
        }
        return found;
    }
}
