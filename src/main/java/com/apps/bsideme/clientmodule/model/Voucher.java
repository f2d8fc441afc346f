/*
 * Models a voucher offer parsed from a JSON object; this class has no serializer. fromJson maps
 * server keys onto fields with different names, keeps only the first picture of each logo array,
 * and fills in defaults for missing values. The array version loops over it, and ResultVouchers
 * calls that version for its data array.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Voucher {
    private String header;
    private String venue_name;
    private String venue_subtext;
    private Picture venue_logo;
    private int id;
    private String vendor;
    private Picture logo;
    private String description;
    private String offer;
    private String whereDesc;
    private String whereUrl;
    private String detailsShort;
    private String detailsFull;
    /**
     * fromJson never leaves this null, since optBoolean returns a primitive that is autoboxed
     * here.
     */
    private Boolean used_voucher;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getVenue_subtext() {
        return venue_subtext;
    }

    public void setVenue_subtext(String venue_subtext) {
        this.venue_subtext = venue_subtext;
    }

    public Picture getVenue_logo() {
        return venue_logo;
    }

    public void setVenue_logo(Picture venue_logo) {
        this.venue_logo = venue_logo;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Picture getLogo() {
        return logo;
    }

    public void setLogo(Picture logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public String getWhereDesc() {
        return whereDesc;
    }

    public void setWhereDesc(String whereDesc) {
        this.whereDesc = whereDesc;
    }

    public String getWhereUrl() {
        return whereUrl;
    }

    public void setWhereUrl(String whereUrl) {
        this.whereUrl = whereUrl;
    }

    public String getDetailsShort() {
        return detailsShort;
    }

    public void setDetailsShort(String detailsShort) {
        this.detailsShort = detailsShort;
    }

    public String getDetailsFull() {
        return detailsFull;
    }

    public void setDetailsFull(String detailsFull) {
        this.detailsFull = detailsFull;
    }

    public Boolean getUsed_voucher() {
        return used_voucher;
    }

    public void setUsed_voucher(Boolean used_voucher) {
        this.used_voucher = used_voucher;
    }

    public static Voucher fromJson(JSONObject json) {
        Voucher voucher = new Voucher();

        // A missing id becomes 0, and missing string keys become empty strings.
        voucher.id = json.optInt("id", 0);
        voucher.header = json.optString("header", "");
        // Key names differ from field names: vendor_name fills vendor and vendor_subtext fills
        // description, and below, offer_text, place_text and place_url fill offer, whereDesc and
        // whereUrl.
        voucher.vendor = json.optString("vendor_name", "");
        voucher.description = json.optString("vendor_subtext", "");
        ArrayList<Picture> pictures = Picture.fromJson(json.optJSONArray("vendor_logo"));
        // Only the first picture is kept, and a null or empty result leaves logo null. Example: a
        // vendor_logo array of three pictures sets logo to its first entry.
        if((pictures != null) && (!(pictures.size() == 0))) {
            voucher.logo = pictures.get(0);
        }
        voucher.offer = json.optString("offer_text", "");
        voucher.whereDesc = json.optString("place_text", "");
        voucher.whereUrl = json.optString("place_url", "");
        voucher.venue_name = json.optString("venue_name", "");
        voucher.venue_subtext = json.optString("venue_subtext", "");
        // The same list variable is reused for the venue logo, under the same first-entry rule.
        pictures = Picture.fromJson(json.optJSONArray("venue_logo"));
        if((pictures != null) && (!(pictures.size() == 0))) {
            voucher.venue_logo = pictures.get(0);
        }
        // validity_text becomes the short details and details_text the full ones.
        voucher.detailsShort = json.optString("validity_text", "");
        voucher.detailsFull = json.optString("details_text", "");
        // Without a default, a missing used_voucher reads as false.
        voucher.used_voucher = json.optBoolean("used_voucher");

        return voucher;
    }

    /**
     * The array must be non-null. Each element that is not a JSON object throws from getJSONObject
     * and is left out of the result.
     */
    public static ArrayList<Voucher> fromJson(JSONArray jsonArr){
        ArrayList<Voucher> vouchers = new ArrayList<>();
        for(int i = 0; i < jsonArr.length(); i++) {
            try {
                Voucher item = fromJson(jsonArr.getJSONObject(i));
                if (item != null) {
                    vouchers.add(item);
                }
            }
            catch (JSONException e) {
                // No problem here, just ignore parsing failure
            }
        }
        return vouchers;
    }


}
