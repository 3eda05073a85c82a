package com.welvavex.outdoors.backpacker.android;

/**
 * A promo box of the start screen: its image, and the trip pack (or, without one, the address)
 * that it opens.
 */
public class PackageBox {
    private String id;
    private int packageId = -1;
    private byte[] imageData;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The product id of the box's trip pack, or -1 when the box opens its url instead.
     */
    public int getPackageId() {
        return packageId;
    }

    /**
     * Takes the pack id as text (from the box XML or the cache); text that is no number means no pack.
     */
    public void setPackageId(String packageId) {
        this.packageId = -1;
        if (packageId != null) {
            try {
                this.packageId = Integer.parseInt(packageId.trim());
            } catch (NumberFormatException e) {
                // no pack: the box opens its url
            }
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
