/*
 * Shows featured tiles on the screen: each cached box whose id was registered with
 * mapPackageToView gets its image set on the matching ImageView inside the container layout.
 * showPackages loads boxes and packages from the application's trip package manager, then starts a
 * background thread that downloads new box XML, box images and featured trip products when there
 * is no cache or the last fetch is over half a day old. The fields boxes, packages, noCachedData
 * and downloadingPackages are shared between the UI thread and that download thread. Fresh data is
 * only drawn right away when there was no cache; the redraw goes through packHandler. Views must
 * be mapped before showPackages runs.
 */
package com.welvavex.outdoors.backpacker.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.backpacker.android.PackageBox;
import com.welvavex.outdoors.backpacker.android.PackageViewActivity;
import com.welvavex.outdoors.backpacker.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProducts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class PackageSelector {
    private final String        SERVER_URL = "http://" + ConfigurationManager.serverUrl.get() + ConfigurationManager.bpResourcePath.get();
    private final String        BOXES_FILE = "pro_boxes.xml";
    private final String        BOXES_FILE_VDEV = "pro_boxes.vdev.xml";
    private final String        BOX = "box";
    private final String        ID = "id";
    private final String        PACK_ID = "packageId";
    private final String        IMG_URL = "imgUrl";
    private final String        URL = "url";
    private final int           MAX_NUM_FEATURED_PRODUCTS = 10;
    
    /**
     * Cast to Activity everywhere to reach the application and findViewById, so this must be an
     * Activity context.
     */
    private Context             context;
    private Vector<PackageBox>  boxes = new Vector<PackageBox>();
    private Vector<InAppTripProduct> packages = new Vector<InAppTripProduct>();
    /**
     * Box id to ImageView id; a box with no entry here is never drawn.
     */
    private Hashtable<String, Integer> packageMapping = new Hashtable<String, Integer>();
    private boolean             noCachedData;
    /**
     * Set by showPackages and cleared only by the product request callbacks, so at most one
     * download thread is started until that request ends.
     */
    private volatile boolean    downloadingPackages;
    private Handler             packHandler;
    
    public PackageSelector(Context context) {
        this.context = context;
        
        // The no-argument Handler binds to the Looper of the constructing thread, so the selector
        // must be built on the UI thread for setupPackages to run there when the download thread
        // posts a message.
        packHandler = new Handler() {
            @Override
            public void handleMessage(Message handlerMessage) {
                setupPackages();
            }
        };
    }
    
    public void mapPackageToView(String packageName, int viewId) {
        packageMapping.put(packageName, viewId);
    }
    
    public void showPackages() {
        boxes = ((BackpackerApplication)((Activity)context).getApplication()).getTripPackageManager().getBoxesInfo();
        // An empty box cache marks the first load; the later download then replaces the in-memory
        // lists and triggers a redraw.
        if (boxes.size() == 0) {
            noCachedData = true;
        } else {
            packages = ((BackpackerApplication)((Activity)context).getApplication()).getTripPackageManager().getFeaturedPackagesInfo();
        }

        // Half of daysToMilliseconds(1) is a 12-hour window: a fetch 13 hours ago starts a
        // refresh, while one 6 hours ago with cached boxes does not.
        if (!downloadingPackages && (noCachedData || DateTime.getCurrentTimeInLocalTimeZone() - ConfigurationManager.lastFeaturedTripPacksDateTime.get() > (DateTime.daysToMilliseconds(1) / 2.0))) {
            downloadingPackages = true;
            new Thread(new Runnable() {
                public void run() {
                    // Boxes are fetched before products, so on a first load the boxes field is
                    // filled before the products callback posts the redraw.
                    downloadBoxes();
                    downloadPackages();
                }
            }).start();
        }
        
        // Draws whatever is cached now; with no cache the loop does nothing until the download
        // posts back.
        setupPackages();
    }
    
    private void setupPackages() {
        LinearLayout container = (LinearLayout)((Activity)context).findViewById(R.id.container);
        
        // Each box is tied to its view by id, and any box without image data is left untouched and
        // gets no click handler.
        for (final PackageBox box: boxes) {
            Integer viewId = packageMapping.get(box.getId());
            if (viewId != null) {
                ImageView v = (ImageView)container.findViewById(viewId);
                if (box.getImageData() != null) {
                    v.setImageDrawable(Drawable.createFromStream(new ByteArrayInputStream(box.getImageData()), ""));
    
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A package id of -1 means the tile is not a trip package, so it falls
                            // through to its plain URL instead.
                            if (box.getPackageId() != -1) {
                                // show trip package details
                                InAppTripProduct pack = new InAppTripProduct();
                                // a pack not loaded yet is still opened by its id
                                pack.setProductId(box.getPackageId());
                                // find the trip package
                                for (int i = 0; i < packages.size(); i++) {
                                    // If several products share the id, the last one wins; with
                                    // none, only the product id is real and the other extras come
                                    // from a fresh InAppTripProduct.
                                    if (packages.elementAt(i).getProductId() == box.getPackageId()) {
                                        pack = packages.elementAt(i); 
                                    }
                                }
                                Intent intent = new Intent(context, PackageViewActivity.class);
                                intent.putExtra("productId", pack.getProductId());
                                intent.putExtra("packageName", pack.getName());
                                intent.putExtra("packageDescription", pack.getDescription());
                                intent.putExtra("packageSku", pack.getProductSku());
                                intent.putExtra("packageType", pack.getProductType());
                                intent.putExtra("packageTripCount", pack.getTripCount());
                                intent.putExtra("packageMediaId", pack.getMediaObjectId());
                                intent.putExtra("packagePrice", pack.getUsdPrice());
                                intent.putExtra("packageTag1", pack.getTag1());
                                intent.putExtra("packageTag2", pack.getTag2());
                                intent.putExtra("packageTag3", pack.getTag3());
                                context.startActivity(intent);
                            } else {
                                // A box with neither a package id nor a URL does nothing when
                                // tapped.
                                if (box.getUrl() != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(box.getUrl()));
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }
        }
    }
    
    private void downloadBoxes() {
        // The feed file name depends on whether the server address contains "vdev"; the stream is
        // closed by try-with-resources even when parsing fails.
        try (InputStream xmlIn = new URL(SERVER_URL + (SERVER_URL.contains("vdev") ? BOXES_FILE_VDEV : BOXES_FILE)).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(xmlIn, null);
            
            int eventType = parser.getEventType();
            PackageBox box = null;
            Vector<PackageBox> boxesTemp = new Vector<PackageBox>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // The root element and box elements hold child tags, not text, so nextText
                        // is only called on leaf tags. It moves the parser to that leaf's end tag,
                        // so the END_TAG case below only ever sees box ends.
                        String tagValue = (parser.getDepth() == 1 || tagName.equalsIgnoreCase(BOX)) ? "" : parser.nextText();
                        if (tagValue != null) {
                            if (tagName.equalsIgnoreCase(BOX)) {
                                box = new PackageBox();
                            } else if (tagName.equalsIgnoreCase(ID)) {
                                if (box != null) {
                                    box.setId(tagValue);
                                }
                            } else if (tagName.equalsIgnoreCase(IMG_URL)) {
                                if (box != null) {
                                    // The image path is relative to SERVER_URL and is downloaded
                                    // on this thread while parsing; a failed image leaves the data
                                    // null.
                                    box.setImageData(getImageDataFromUrl(SERVER_URL + tagValue));
                                }
                            } else if (tagName.equalsIgnoreCase(PACK_ID)) {
                                if (box != null) {
                                    box.setPackageId(tagValue);
                                }
                            } else if (tagName.equalsIgnoreCase(URL)) {
                                if (box != null) {
                                    box.setUrl(tagValue);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase(BOX)) {
                            // A box end tag with no earlier box start would add null here.
                            boxesTemp.add(box);
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Saving boxes in cache
            ((BackpackerApplication)((Activity)context).getApplication()).getTripPackageManager().saveBoxesInfo(boxesTemp);
            // add box images to screen
            if (noCachedData) {
                // On a first load the tiles are not drawn here; the redraw waits for the products
                // callback.
                boxes = boxesTemp;
            }
        } catch (Exception e) {
            // Any network or parse error is logged and the cache and boxes stay as they were;
            // downloadPackages still runs afterwards.
            e.printStackTrace();
        }
    }

    private void downloadPackages() {
        Vector<String> packageTypes = new Vector<String>();
        packageTypes.add("BackpackerMagazineFeaturedTripPack");
        // Asks for the most recent featured trip packs, at most MAX_NUM_FEATURED_PRODUCTS of them.
        GetInAppTripProducts getProducts = new GetInAppTripProducts(new RestAPISuccessFailureListener() {
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                // Cleared first so a later showPackages can start another download.
                downloadingPackages = false;
                Vector<InAppTripProduct> productsTemp = ((GetInAppTripProducts)successfulMethod).getProducts();
                ((BackpackerApplication)((Activity)context).getApplication()).getTripPackageManager().saveFeaturedPackagesInfo(productsTemp);
                // The timestamp only moves on success, so after a failure the next showPackages
                // tries again.
                ConfigurationManager.lastFeaturedTripPacksDateTime.set(DateTime.getCurrentTimeInLocalTimeZone());
                if (noCachedData) {
                    noCachedData = false;
                    packages = productsTemp;
                    
                    // Posts to packHandler instead of calling setupPackages here, so the views are
                    // touched on the thread that created the selector.
                    packHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                // No timestamp is saved, leaving the 12-hour check open for a retry.
                downloadingPackages = false;
                e.printStackTrace();
            }
        }, packageTypes, "MostRecent", MAX_NUM_FEATURED_PRODUCTS, 0);
        getProducts.execute(false);
    }
    
    private byte[] getImageDataFromUrl(String url) {
        byte[] data = null;
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            // Copies the stream one byte at a time until read returns -1 at the end.
            while (true) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                out.write(b);
            }
            
            data = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on any failure, including a failure midway, because data is only set after the
        // whole stream was read.
        return data;
    }
}
