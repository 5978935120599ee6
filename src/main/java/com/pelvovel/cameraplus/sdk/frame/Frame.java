/*
 * Represents a frame ready to draw: its metadata, its properties, font files, image files and the
 * text lines to render. The full constructor fills each visible text slot from the
 * SpaceTimeLocation and the frame info, formats dates and times in the location's time zone, and
 * builds a key from id, content type and a SHA-1 of the texts. The short constructor sets only id,
 * info and a key without the text hash.
 */
package com.pelvovel.cameraplus.sdk.frame;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class Frame {
    public String frameId;
    public FrameInfo frameInfo;
    public List<TextProperties> frameTexts;
    public FrameProperties frameProperties;
    public Map<String, File> fontMap;
    public File stickerFile;
    public File imageFile;
    /**
     * Equal for frames with the same id, content type and text values. Any text change, such as
     * the time moving to the next second under the default pattern, changes it.
     */
    public String key;

    public Frame(FrameInfo info) {
        frameInfo = info;
        frameId = Integer.toString(info.getId());
        // There is no text hash here. This key therefore matches the full constructor's key only
        // for frames that have no visible texts.
        key = "f_" + frameId + info.getContentType();
    }

    /**
     * Sets text on the passed TextProperties objects, so properties shared with other frames carry
     * the values written last. timeLocation must be non-null.
     */
    public Frame(FrameInfo frameInfo, FrameProperties properties, Map<String, File> fontMap, File imageFile, File stickerFile, SpaceTimeLocation timeLocation) {
        this.frameInfo = frameInfo;
        frameProperties = properties;
        this.fontMap = fontMap;
        this.imageFile = imageFile;
        this.stickerFile = stickerFile;
        frameId = Integer.toString(frameInfo.getId());
        frameTexts = new ArrayList<>();

        // fill text information
        if (properties.getCity() != null && properties.getCity().isVisible()) {
            properties.getCity().setText(timeLocation.getGeoLocation().getCity());
            frameTexts.add(properties.getCity());
        }

        if (properties.getDate() != null && properties.getDate().isVisible()) {
            String format = frameProperties.getDate().getFormat();
            if (format == null) {
                // Without a pattern, the date prints as a four-digit year, two-digit month and
                // two-digit day joined by hyphens.
                format = "yyyy-MM-dd";
            }
            try {
                // Locale.US keeps month names and digits in English whatever the device locale. A
                // bad pattern throws IllegalArgumentException, which is logged and rethrown to the
                // caller.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
                simpleDateFormat.setTimeZone(timeLocation.getTimeZone());
                properties.getDate().setText(simpleDateFormat.format(timeLocation.getDate()));
                frameTexts.add(properties.getDate());
            } catch (Exception e) {
                Timber.e("Invalid date format %s", properties.getDate().getFormat());
                Timber.e(e);
                throw e;
            }
        }

        if (properties.getTime() != null && properties.getTime().isVisible()) {
            boolean upper = false;
            String format = "HH:mm:ss";
            if (frameProperties.getTime().getFormat() != null) {
                format = frameProperties.getTime().getFormat();
                // An uppercase A asks for uppercase AM/PM. SimpleDateFormat rejects A as a pattern
                // letter, so every A is replaced with a, which prints AM or PM under Locale.US.
                if (format.contains("A")) {
                    format = format.replace("A", "a");
                    upper = true;
                }
            }

            // Unlike the date branch, a bad time pattern throws here without being logged. The
            // time is formatted in the location's zone, not the device's.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
            simpleDateFormat.setTimeZone(timeLocation.getTimeZone());
            String value = simpleDateFormat.format(timeLocation.getDate());

            // For example, h:mm a at 15:05 first formats as 3:05 PM and becomes 3:05 pm below,
            // while h:mm A keeps 3:05 PM.
            if (!upper && format.contains("a")) {
                // if we don't want uppercase, but we want AM/PM as in Android both map to a, let's lowercase value
                if (value.contains("AM")) {
                    value = value.replace("AM", "am");
                } else if (value.contains("PM")) {
                    value = value.replace("PM", "pm");
                }

            }

            properties.getTime().setText(value);
            frameTexts.add(properties.getTime());
        }

        if (properties.getNonPartner() != null && properties.getNonPartner().isVisible()) {
            // The non-partner slot always shows the retailer name from the frame info.
            properties.getNonPartner().setText(frameInfo.getRetailerName());
            frameTexts.add(properties.getNonPartner());
        }

        // create key
        StringBuilder keyBuilder = new StringBuilder("f_");
        keyBuilder.append(frameId).append(frameInfo.getContentType());

        // Each text is prefixed with an underscore. For example, a city of Paris and a time of
        // 10:00:00 give _Paris_10:00:00, and the StringUtils SHA-1 of that string is appended
        // directly after the content type.
        if (frameTexts.size() > 0) {
            StringBuilder textBuilder = new StringBuilder();
            for (TextProperties textProperties : frameTexts) {
                textBuilder.append("_").append(textProperties.getText());
            }
            keyBuilder.append(StringUtils.createSha1(textBuilder.toString()));
        }
        key = keyBuilder.toString();
    }

    public Map<String, File> getFontMap() {
        return fontMap;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public FrameProperties getFrameProperties() {
        return frameProperties;
    }

    public List<TextProperties> getFrameTexts() {
        return frameTexts;
    }

    public String getId() {
        return frameId;
    }

    public File getImageFile() {
        return imageFile;
    }

    public String getKey() {
        return key;
    }

    public File getStickerFile() {
        return stickerFile;
    }
}
