/*
 * Holds the layout read for one frame: integer placement and size, float sticker coordinates, a
 * photo layer name, alignment enums and optional TextProperties slots for several text overlays.
 * FramePropertiesRepository fills it from JSON, either from a stored file or from a network
 * response, and writes it back out as JSON. The only logic is containsDateOrTime; the rest are
 * plain accessors over public fields.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

public class FrameProperties {

    /**
     * The sticker coordinates are floats, while the x, y, width and height below are ints. Each of
     * them is zero until it is set.
     */
    public float stickerX;
    public float stickerY;
    public String photoLayer;

    /**
     * Any text slot may be null, which containsDateOrTime treats the same as a hidden slot.
     */
    public TextProperties nonPartner;
    public TextProperties date;
    public TextProperties city;
    public TextProperties time;
    public TextProperties freeform;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * These three start at VERTICAL and NONE rather than null, so an object built without them
     * still yields a usable value.
     */
    public Orientation orientation = Orientation.VERTICAL;
    public VerticalAlignment verticalAlignment = VerticalAlignment.NONE;
    public HorizontalAlignment horizontalAlignment = HorizontalAlignment.NONE;

    /**
     * Returns true as soon as the date slot, or failing that the time slot, exists and is visible.
     * City, freeform and non-partner text are not considered. For example, a null date with a
     * visible time gives true, while a date and a time that are both present but hidden give
     * false.
     */
    public boolean containsDateOrTime() {
        if (date != null && date.isVisible()) {
            return true;

        } else if (time != null && time.isVisible()) {
            return true;
        }

        return false;
    }

    public TextProperties getNonPartner() {
        return nonPartner;
    }

    public void setNonPartner(TextProperties nonPartner) {
        this.nonPartner = nonPartner;
    }

    public TextProperties getDate() {
        return date;
    }

    public void setDate(TextProperties date) {
        this.date = date;
    }

    public TextProperties getCity() {
        return city;
    }

    public void setCity(TextProperties city) {
        this.city = city;
    }

    public TextProperties getTime() {
        return time;
    }

    public void setTime(TextProperties time) {
        this.time = time;
    }

    public TextProperties getFreeform() {
        return freeform;
    }

    public void setFreeform(TextProperties freeform) {
        this.freeform = freeform;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * The stickerX, stickerY and photoLayer accessors come after the others but work the same way,
     * reading and writing the public fields directly.
     */
    public float getStickerX() {
        return stickerX;
    }

    public void setStickerX(float stickerX) {
        this.stickerX = stickerX;
    }

    public float getStickerY() {
        return stickerY;
    }

    public void setStickerY(float stickerY) {
        this.stickerY = stickerY;
    }

    public String getPhotoLayer() {
        return photoLayer;
    }

    public void setPhotoLayer(String photoLayer) {
        this.photoLayer = photoLayer;
    }
}
