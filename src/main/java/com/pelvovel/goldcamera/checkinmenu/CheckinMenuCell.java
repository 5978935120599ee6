/*
 * Holds the display data for one menu row: either an empty placeholder or values derived from a
 * point of interest. Those values are the title, the distance subtitle, the icon URL and whether
 * the partner icon replaces the remote one. reset and markPartnerSelected change the selection
 * flag together with the partner icon flag.
 */
package com.pelvovel.goldcamera.checkinmenu;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

import java.util.Locale;

/**
 * Cell to be used in {@link CheckinMenuAdapter}
 */
public class CheckinMenuCell {
    public String iconUrl;
    public PointOfInterest poi;
    public String title;
    public String subtitle;
    public boolean placeholder;
    public boolean showPartnerIcon;
    public boolean selected;

    public CheckinMenuCell() {
        this.placeholder = true;
    }

    public CheckinMenuCell(PointOfInterest poi) {
        this.poi = poi;
        this.iconUrl = poi.getIconUrl();
        this.showPartnerIcon = this.iconUrl == null;
        this.selected = false;
        // The campaign name is used when the retailer location id is zero or less and the id is
        // positive; otherwise the point's name is used.
        this.title = poi.getRetailerLocationId() <= 0 && poi.getId() > 0 ? poi.getCampaignName() : poi.getName();
        // The distance is scaled by the meters-to-miles factor, so 1609.344 becomes "1.00 miles".
        // There is no subtitle unless the venue id is set and not "0" and an icon URL exists.
        this.subtitle = poi.getVenueId() != null && !poi.getVenueId().equals("0") && this.iconUrl != null ? String.format(Locale.US, "%.2f miles", poi.getDistance() * 0.000621371192) : null;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public PointOfInterest getPoi() {
        return poi;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isShowPartnerIcon() {
        return showPartnerIcon;
    }

    public void reset() {
        // Restores the constructor's state, where the partner icon shows only when there is no
        // icon URL.
        this.showPartnerIcon = this.iconUrl == null;
        this.selected = false;
    }

    public void markPartnerSelected() {
        this.showPartnerIcon = true;
        this.selected = true;
    }
}
