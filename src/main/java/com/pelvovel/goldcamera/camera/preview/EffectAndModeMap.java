/*
 * Holds two fixed tables from camera2 control constants to the labels shown for them: EFFECTS_MAP
 * for colour effect modes and MODES_MAP for scene modes. Both are built once in the static
 * initializer, wrapped read-only, and keep their insertion order when iterated.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraMetadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Display names of the camera2 effect modes (CONTROL_EFFECT_MODE_*) and scene modes
 * (CONTROL_SCENE_MODE_*), keyed by their constants. A mode without a name here is not offered.
 */
public final class EffectAndModeMap {

    /**
     * Both maps are wrapped with unmodifiableMap, so put or remove on either one throws
     * UnsupportedOperationException.
     */
    public static final Map<Integer, String> EFFECTS_MAP;
    public static final Map<Integer, String> MODES_MAP;

    static {
        // Keys are the int constants boxed to Integer, so
        // EFFECTS_MAP.get(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA) gives "Sepia".
        Map<Integer, String> effects = new LinkedHashMap<>();
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_OFF, "Off");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_MONO, "Mono");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE, "Negative");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE, "Solarize");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_SEPIA, "Sepia");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE, "Posterize");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD, "Whiteboard");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD, "Blackboard");
        effects.put(CameraMetadata.CONTROL_EFFECT_MODE_AQUA, "Aqua");
        EFFECTS_MAP = Collections.unmodifiableMap(effects);

        // CONTROL_SCENE_MODE_DISABLED is put in late here, so iteration yields "Off" as the 16th
        // of 18 entries, after "Face_Priority". In EFFECTS_MAP, "Off" comes first.
        Map<Integer, String> modes = new LinkedHashMap<>();
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE, "Landscape");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_SNOW, "Snow");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_BEACH, "Beach");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_SUNSET, "Sunset");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_NIGHT, "Night");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT, "Portrait");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_SPORTS, "Sports");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO, "SteadyPhoto");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT, "Candlelight");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS, "Fireworks");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_PARTY, "Party");
        // Labels of more than one word use an underscore instead of a space.
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT, "Night_Portrait");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_THEATRE, "Theatre");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_ACTION, "Action");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY, "Face_Priority");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_DISABLED, "Off");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_BARCODE, "Barcode");
        modes.put(CameraMetadata.CONTROL_SCENE_MODE_HDR, "Hdr");
        MODES_MAP = Collections.unmodifiableMap(modes);
    }

    /**
     * The class is never instantiated; only its static maps are used.
     */
    private EffectAndModeMap() {
    }
}
