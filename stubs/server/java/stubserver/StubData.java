// Stand-in for the app's own API server: the data it serves (settings, venues, frames, places,
// time-travel list, asset files), read from stubs/server/data, and the searches over it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubData {

    public final File dir;
    public final JsonObject settings;
    public final JsonObject categories;
    public final List<JsonObject> venues = new ArrayList<>();
    public final Map<Integer, JsonObject> frames = new HashMap<>();
    public final List<JsonObject> places = new ArrayList<>();
    public final List<JsonObject> timeTravel = new ArrayList<>();
    /** "retailerId/campaignId" pairs under which each frame is published. */
    public final Map<Integer, Set<String>> frameOwners = new HashMap<>();

    public StubData(File dir) throws IOException {
        this.dir = dir;
        settings = read("settings.json").getAsJsonObject();
        categories = read("categories.json").getAsJsonObject();
        for (JsonElement e : read("venues.json").getAsJsonArray()) venues.add(e.getAsJsonObject());
        for (JsonElement e : read("frames.json").getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject();
            frames.put(f.get("frame_id").getAsInt(), f);
        }
        for (JsonElement e : read("places.json").getAsJsonArray()) places.add(e.getAsJsonObject());
        for (JsonElement e : read("timetravel.json").getAsJsonArray()) timeTravel.add(e.getAsJsonObject());

        for (JsonObject v : venues) {
            String owner = v.get("retailerId").getAsInt() + "/" + v.getAsJsonObject("campaign").get("campaign_id").getAsInt();
            for (JsonElement id : v.getAsJsonArray("frames")) addOwner(id.getAsInt(), owner);
            for (JsonObject tt : timeTravel) {
                if (!tt.get("venueId").isJsonNull() && tt.get("venueId").getAsString().equals(v.get("venueId").getAsString())) {
                    for (JsonElement id : tt.getAsJsonArray("frames")) addOwner(id.getAsInt(), owner);
                }
            }
        }
        for (JsonObject f : frames.values()) {
            if (f.has("global")) {
                JsonObject g = f.getAsJsonObject("global");
                addOwner(f.get("frame_id").getAsInt(), g.get("retailerId").getAsInt() + "/" + g.get("campaign_id").getAsInt());
            }
        }
    }

    /** The data folder: -Dstubserver.data, else stubs/server/data from the working directory or above the classes. */
    public static File defaultDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        File cwd = new File("stubs/server/data");
        if (cwd.isDirectory()) return cwd;
        try {
            File classes = new File(StubData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // target/test-classes -> project root
            File root = classes.getParentFile().getParentFile();
            File d = new File(root, "stubs/server/data");
            if (d.isDirectory()) return d;
        } catch (Exception ignored) {
        }
        return cwd;
    }

    private void addOwner(int frameId, String owner) {
        frameOwners.computeIfAbsent(frameId, k -> new HashSet<>()).add(owner);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    public String setting(String name) {
        JsonElement e = settings.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- geography ----

    /** Great-circle distance in metres. */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371008.8;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Venues within the check-in radius of the point, nearest first, each with its "distance" (m). */
    public List<JsonObject> venuesNear(double lat, double lng) {
        double radius = settings.get("checkinRadiusMeters").getAsDouble();
        int max = settings.get("maxVenues").getAsInt();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : venues) {
            double d = distanceMeters(lat, lng, v.get("lat").getAsDouble(), v.get("lng").getAsDouble());
            if (d <= radius) {
                JsonObject copy = v.deepCopy();
                copy.addProperty("distance", (int) Math.round(d));
                out.add(copy);
            }
        }
        out.sort(Comparator.comparingInt(o -> o.get("distance").getAsInt()));
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    /** The nearest place of the table within geocodeMaxMeters, or null. */
    public JsonObject nearestPlace(double lat, double lng) {
        JsonObject best = null;
        double bestD = settings.get("geocodeMaxMeters").getAsDouble();
        for (JsonObject p : places) {
            double d = distanceMeters(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    // ---- time travel ----

    /** Frame ids the time-travel list gives for the venue (null venueId: the global entries) at the instant. */
    public List<Integer> timeTravelFrames(String venueId, Instant at) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject tt : timeTravel) {
            boolean global = tt.get("venueId").isJsonNull();
            if (venueId == null ? !global : (global || !tt.get("venueId").getAsString().equals(venueId))) continue;
            Instant from = Instant.parse(tt.get("from").getAsString());
            Instant to = Instant.parse(tt.get("to").getAsString());
            if (!at.isBefore(from) && !at.isAfter(to)) {
                for (JsonElement id : tt.getAsJsonArray("frames")) ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    // ---- asset files ----

    private static final Pattern RETAILER_KEY = Pattern.compile("retailers/(\\d+)/(\\d+)/frames/(\\d+)_(.+)");
    private static final Pattern BLOB_KEY = Pattern.compile("BLOBS/([^/]+)/(\\d+)_(tb_props|bi|sticker)");
    private static final Pattern FONT_KEY = Pattern.compile("files/fonts/([^/]+\\.ttf)");

    /** The file an asset key (as signed for S3 or CloudFront) names, or null when there is none. */
    public File assetFile(String key) {
        // A key containing ".." is refused here, although S3 stores and serves such a key like any
        // other key.
        if (key.contains("..")) return null;
        Matcher m = FONT_KEY.matcher(key);
        if (m.matches()) return existing(new File(dir, "fonts/" + m.group(1)));
        m = RETAILER_KEY.matcher(key);
        if (m.matches()) {
            int frameId = Integer.parseInt(m.group(3));
            Set<String> owners = frameOwners.get(frameId);
            if (owners == null || !owners.contains(m.group(1) + "/" + m.group(2))) return null;
            String rest = m.group(4);
            if (rest.equals("tb.png")) return existing(frameFile(frameId, "tb.png"));
            if (rest.equals("scene_info.json")) return existing(frameFile(frameId, "scene_info.json"));
            if (rest.contains("/")) return null;
            return existing(frameFile(frameId, "ar/" + rest));
        }
        m = BLOB_KEY.matcher(key);
        if (m.matches()) {
            int frameId = Integer.parseInt(m.group(2));
            JsonObject frame = frames.get(frameId);
            if (frame == null || frame.get("blob_dir_name").isJsonNull()
                    || !frame.get("blob_dir_name").getAsString().equals(m.group(1))) return null;
            return objBlobFile(frameId, m.group(3));
        }
        return null;
    }

    /** tb_props, bi (filter image) or sticker of a frame, or null. */
    public File objBlobFile(int frameId, String kind) {
        if (!frames.containsKey(frameId)) return null;
        switch (kind) {
            case "tb_props": return existing(frameFile(frameId, "tb_props.json"));
            case "bi": return existing(frameFile(frameId, "bi.png"));
            case "sticker": return existing(frameFile(frameId, "sticker.png"));
            default: return null;
        }
    }

    public File iconFile(String name) {
        if (name.contains("/") || name.contains("..")) return null;
        return existing(new File(dir, "icons/" + name));
    }

    private File frameFile(int frameId, String name) {
        return new File(dir, "frames/" + frameId + "/" + name);
    }

    private static File existing(File f) {
        return f.isFile() ? f : null;
    }

    public JsonArray configItems() {
        return settings.getAsJsonArray("config");
    }
}
