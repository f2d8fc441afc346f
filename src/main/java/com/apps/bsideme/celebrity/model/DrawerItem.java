package com.apps.bsideme.celebrity.model;

/** One row of the drawer: a name with an icon, or with a picture from the server. */
public class DrawerItem {

    private final String itemName;
    private final int imgResID;
    /**
     * Not final, and null for rows built with the two-argument constructor. Such rows show only
     * the icon.
     */
    private String imageUri;

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    /**
     * The icon stays in use as what the row shows until the picture arrives.
     */
    public DrawerItem(String itemName, int imgResID, String imageUri) {
        this(itemName, imgResID);
        this.imageUri = imageUri;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public String getImageUri() {
        return imageUri;
    }
}
