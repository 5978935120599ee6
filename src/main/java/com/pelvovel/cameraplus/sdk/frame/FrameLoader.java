/*
 * Assembles a Frame asynchronously from three stages: frame properties, the fonts those properties
 * name, and the frame image, plus a sticker image for sticker content. LoadState keeps the results
 * and counts successful stages. The third success builds the Frame for the callback, while a
 * failure hands the callback null. Fonts and images are requested only after the properties
 * arrive, because the font names are read from the properties.
 */
package com.pelvovel.cameraplus.sdk.frame;

import android.util.ArrayMap;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.font.FontRepository;
import com.pelvovel.cameraplus.sdk.frameimage.FrameImageRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.FramePropertiesRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameLoader {
    public FramePropertiesRepository framePropertiesRepository;
    public FrameImageRepository frameImageRepository;
    public FontRepository fontRepository;
    public TimeController timeController;

    public FrameLoader(FramePropertiesRepository framePropertiesRepository, FontRepository fontRepository, FrameImageRepository frameImageRepository, TimeController timeController) {
        this.framePropertiesRepository = framePropertiesRepository;
        this.fontRepository = fontRepository;
        this.frameImageRepository = frameImageRepository;
        this.timeController = timeController;
    }

    /**
     * The location is filled in from TimeController by the overload below.
     */
    public void loadFrame(FrameInfo frame, Callback<Frame> callback) {
        loadFrame(frame, null, callback);
    }

    public static class LoadState {
        public FrameInfo frameInfo;
        public FrameProperties frameProperties;
        public SpaceTimeLocation location;
        public Map<String, File> fontFiles;
        public File defaultImageFile;
        public File stickerImageFile;
        /**
         * Counts completed stages, not pending ones. It climbs from 0 to 3 for properties, fonts
         * and images, and AtomicInteger keeps each increment from concurrent callbacks counted
         * once.
         */
        public AtomicInteger pendingCount;
        public Callback<Frame> callback;
        /**
         * Set when a failure is reported, so further failures before any success produce no second
         * null.
         */
        public boolean finished;

        public LoadState(FrameInfo frameInfo, SpaceTimeLocation location, Callback<Frame> callback) {
            this.frameInfo = frameInfo;
            this.location = location;
            this.callback = callback;
            pendingCount = new AtomicInteger();
        }

        // Builds the frame once properties, fonts and images are done; reports null once on the first failure
        public void advance(boolean result) {
            if(result && !finished) {
                int count = pendingCount.incrementAndGet();
                // Properties, fonts and images each call advance(true) once, so the count reaches
                // 3 when the last of them arrives, in whatever order the fonts and images finish.
                if(count == 3) {
                    Frame frame;
                    try {
                        frame = new Frame(frameInfo, frameProperties, fontFiles, defaultImageFile, stickerImageFile, location);
                    } catch (IllegalArgumentException e) {
                        // An invalid date or time pattern fails the load like any other stage.
                        frame = null;
                    }
                    callback.onComplete(frame);
                }
            } else if(!finished) {
                finished = true;
                callback.onComplete(null);
            }
        }
    }

    /**
     * A null location is replaced by TimeController's current one before any stage starts, so
     * every text in the frame uses that single moment.
     */
    public void loadFrame(FrameInfo frame, SpaceTimeLocation location, Callback<Frame> callback) {
        if(location == null) {
            location = timeController.getCurrentSpaceTimeLocation();
        }
        LoadState state = new LoadState(frame, location, callback);

        // load frame properties
        framePropertiesRepository.loadFrameProperties(frame, resource -> {
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                // Properties are always the first stage counted, because fonts and images are
                // requested only after this point.
                state.frameProperties = resource.getData();
                state.advance(true);

                // load fonts
                final FrameProperties frameProperties = state.frameProperties;
                // Collects the non-empty font name of each visible text slot. A name used by two
                // slots is requested twice but stored only once in the map.
                List<String> fonts = new ArrayList<>();
                TextProperties prop;

                prop = frameProperties.getNonPartner();
                if (prop != null && prop.isVisible() && prop.getFont() != null && prop.getFont().length() > 0) {
                    fonts.add(prop.getFont());
                }

                prop = frameProperties.getCity();
                if (prop != null && prop.isVisible() && prop.getFont() != null && prop.getFont().length() > 0) {
                    fonts.add(prop.getFont());
                }

                prop = frameProperties.getTime();
                if (prop != null && prop.isVisible() && prop.getFont() != null && prop.getFont().length() > 0) {
                    fonts.add(prop.getFont());
                }

                prop = frameProperties.getDate();
                if (prop != null && prop.isVisible() && prop.getFont() != null && prop.getFont().length() > 0) {
                    fonts.add(prop.getFont());
                }

                state.fontFiles = new ArrayMap<>(fonts.size());
                final AtomicInteger fontCount = new AtomicInteger();
                for (final String font : fonts) {
                    fontRepository.loadFont(font, fontResource -> {
                        // A failed font is skipped rather than failing the load, so the Frame can
                        // get a fontMap that lacks some of the names.
                        if (fontResource.getStatus() == Resource.Status.SUCCESS) {
                            state.fontFiles.put(font, fontResource.getData());
                        }

                        int count = fontCount.incrementAndGet();

                        // The font stage advances once, when the last request answers, whatever
                        // each result was.
                        if (count == fonts.size()) {
                            state.advance(true);
                        }
                    });
                }

                // With no fonts requested, no font callback fires, so the stage is counted here
                // instead.
                if(fonts.size() == 0) {
                    state.advance(true);
                }

                // Sticker frames need two images. The shared imageCount advances the image stage
                // only after both have arrived.
                if (state.frameInfo.getContentType() == FrameInfo.ContentType.STICKER) {
                    final AtomicInteger imageCount = new AtomicInteger();
                    // load default image
                    frameImageRepository.loadFrameImage(state.frameInfo, FrameInfo.ContentType.DEFAULT, imageResource -> {
                        // The default image's data is stored whatever its status, possibly null,
                        // and it still counts toward the two. Only the sticker image can fail a
                        // sticker load.
                        state.defaultImageFile = imageResource.getData();

                        if (imageCount.incrementAndGet() == 2) {
                            state.advance(true);
                        }
                    });

                    frameImageRepository.loadFrameImage(state.frameInfo, FrameInfo.ContentType.STICKER, imageResource -> {
                        if (imageResource.getStatus() == Resource.Status.SUCCESS) {
                            state.stickerImageFile = imageResource.getData();
                            if (imageCount.incrementAndGet() == 2) {
                                state.advance(true);
                            }
                        } else {
                            // A failed sticker image ends the load with null, even if the default
                            // image has already arrived.
                            state.advance(false);
                        }
                    });
                } else {
                    // Non-sticker frames need only the default image, and its failure fails the
                    // whole load.
                    frameImageRepository.loadFrameImage(state.frameInfo, FrameInfo.ContentType.DEFAULT, imageResource -> {
                        if (imageResource.getStatus() == Resource.Status.SUCCESS) {
                            state.defaultImageFile = imageResource.getData();
                            state.advance(true);
                        } else {
                            state.advance(false);
                        }
                    });
                }
            } else {
                // Failed properties end the load at once, and no fonts or images are requested.
                state.advance(false);
            }
        });
    }
}
