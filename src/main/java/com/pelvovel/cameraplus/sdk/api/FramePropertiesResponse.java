/*
 * Gson target for the frame-properties JSON, turned into the SDK's FrameProperties by
 * toFrameProperties. Numbers that arrive as strings go through parseFloat, which maps missing or
 * unparsable text to 0. Each nested text block is converted separately into TextProperties, and
 * absent sections leave the matching FrameProperties fields unset.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.HorizontalAlignment;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.VerticalAlignment;

public class FramePropertiesResponse {

    public Sticker sticker;
    /**
     * frame is filled by Gson but toFrameProperties never reads it.
     */
    public ApiFrame frame;
    public int x;
    public int y;
    public int w;
    public int h;
    public Variables variables;
    public String photolayer;
    /**
     * Although it sits at the top level, this block is converted only when variables is present.
     */
    public ApiTextProperties nonPartnerConfig;
    public Settings settings;

    public FrameProperties toFrameProperties() {
        FrameProperties frameProperties = new FrameProperties();
        frameProperties.setX(x);
        frameProperties.setY(y);
        frameProperties.setWidth(w);
        frameProperties.setHeight(h);
        frameProperties.setPhotoLayer(photolayer);
        // All four text blocks and the non-partner config depend on variables being non-null; each
        // block can still be missing on its own, which yields a null TextProperties.
        if (variables != null) {
            frameProperties.setCity(convertToTextProperties(variables.city));
            frameProperties.setDate(convertToTextProperties(variables.date));
            frameProperties.setTime(convertToTextProperties(variables.time));
            frameProperties.setFreeform(convertToTextProperties(variables.freeformtext));
            frameProperties.setNonPartner(convertToTextProperties(nonPartnerConfig));
        }
        if (settings != null) {
            // type maps to orientation, orienation to vertical alignment and alignment to
            // horizontal alignment; the int-to-enum rules live in each enum's fromInt.
            frameProperties.setOrientation(Orientation.fromInt(settings.type));
            frameProperties.setVerticalAlignment(VerticalAlignment.fromInt(settings.orienation));
            frameProperties.setHorizontalAlignment(HorizontalAlignment.fromInt(settings.alignment));
        }
        if (sticker != null) {
            // Each sticker coordinate is set only when present, so a missing one keeps the
            // FrameProperties default, while a present but non-numeric string such as "abc" still
            // becomes 0.
            if (sticker.x != null) {
                frameProperties.setStickerX(parseFloat(sticker.x));
            }
            if (sticker.y != null) {
                frameProperties.setStickerY(parseFloat(sticker.y));
            }
        }
        return frameProperties;
    }

    /**
     * Copies one text block field by field, parsing numeric strings through parseFloat; a null
     * block gives null.
     */
    private TextProperties convertToTextProperties(ApiTextProperties srcProperties) {
        if (srcProperties == null) {
            return null;
        }
        TextProperties textProperties = new TextProperties();
        textProperties.setFont(srcProperties.textFont);
        textProperties.setColor(srcProperties.textColor);
        textProperties.setSize(parseFloat(srcProperties.textSize));
        textProperties.setMinimumSize(parseFloat(srcProperties.textSizeMin));
        textProperties.setX(parseFloat(srcProperties.x));
        textProperties.setY(parseFloat(srcProperties.y));
        textProperties.setStrokeColor(srcProperties.strokeColor);
        textProperties.setStrokeWidth(parseFloat(srcProperties.strokeWidth));
        textProperties.setShadowColor(srcProperties.shadowColor);
        // shadowBlur and shadowOpacity are already floats in the JSON model, so they are copied
        // directly and are 0 when absent.
        textProperties.setShadowBlur(srcProperties.shadowBlur);
        textProperties.setShadowOffsetX(parseFloat(srcProperties.shadowOffsetX));
        textProperties.setShadowOffsetY(parseFloat(srcProperties.shadowOffsetY));
        textProperties.setShadowOpacity(srcProperties.shadowOpacity);
        textProperties.setAlignment(srcProperties.alignment);
        textProperties.setLength(parseFloat(srcProperties.length));
        textProperties.setText(srcProperties.text);
        textProperties.setFormat(srcProperties.format);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
        // value gives false.
        textProperties.setLineBreak(Boolean.parseBoolean(srcProperties.lineBreak));
        // Text is visible by default: only a present value other than "true" hides it, e.g.
        // "false" or "0", while a missing display keeps it visible.
        textProperties.setVisible(srcProperties.display != null ? Boolean.parseBoolean(srcProperties.display) : true);
        return textProperties;
    }

    /**
     * Float.parseFloat throws NullPointerException on null and NumberFormatException on bad text;
     * both become 0, so "12.5" gives 12.5f while null, "" or "px" give 0.
     */
    private float parseFloat(String fl) {
        try {
            return Float.parseFloat(fl);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }


    public static class Sticker {
        public String x;
        public String y;

    }

    public static class ApiFrame {
        public String width;
        public String height;
    }

    public static class Variables {
        public ApiTextProperties city;
        public ApiTextProperties date;
        public ApiTextProperties time;
        public ApiTextProperties freeformtext;
    }

    public static class ApiTextProperties {
        public String textFont;
        public String textColor;
        public String textSize;
        public String textSizeMin;
        public String strokeColor;
        public float shadowBlur;
        public float shadowOpacity;
        public String shadowColor;
        public String shadowOffsetY;
        public String shadowOffsetX;
        public String x;
        public String y;
        public String alignment;
        public String strokeWidth;
        public String length;
        public String text;
        public String format;
        public String lineBreak;
        public String display;

        /**
         * showPin is read from JSON but not copied into TextProperties.
         */
        public boolean showPin;
    }

    public static class Settings {
        public int alignment;
        /**
         * Without SerializedName, Gson fills this only from a JSON key spelled exactly
         * "orienation".
         */
        public int orienation;
        public int type;
    }
}
