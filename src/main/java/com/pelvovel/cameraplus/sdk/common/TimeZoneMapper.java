/*
 * Maps a latitude and longitude in degrees to a time zone id by nearest neighbour. fromLocation
 * walks every row of REFERENCES, asks distance for the central angle to each one, and keeps the
 * zone of the closest. No state is kept between calls. The answer follows the nearest listed place
 * rather than actual zone borders, so a point near a border can get the zone across it.
 */
package com.pelvovel.cameraplus.sdk.common;

/**
 * Offline IANA time zone of a coordinate: the zone of the nearest reference point in a small
 * table of places (great-circle distance).
 */
public class TimeZoneMapper {

    // latitude, longitude, zone id
    public static final Object[][] REFERENCES = {
            {40.71, -74.01, "America/New_York"}, {42.36, -71.06, "America/New_York"},
            {38.90, -77.04, "America/New_York"}, {33.75, -84.39, "America/New_York"},
            {25.76, -80.19, "America/New_York"}, {42.33, -83.05, "America/Detroit"},
            {39.77, -86.16, "America/Indiana/Indianapolis"}, {41.88, -87.63, "America/Chicago"},
            {29.76, -95.37, "America/Chicago"}, {32.78, -96.80, "America/Chicago"},
            {44.98, -93.27, "America/Chicago"}, {29.95, -90.07, "America/Chicago"},
            {39.74, -104.99, "America/Denver"}, {40.76, -111.89, "America/Denver"},
            {33.45, -112.07, "America/Phoenix"}, {34.05, -118.24, "America/Los_Angeles"},
            {37.77, -122.42, "America/Los_Angeles"}, {47.61, -122.33, "America/Los_Angeles"},
            {45.52, -122.68, "America/Los_Angeles"}, {36.17, -115.14, "America/Los_Angeles"},
            {61.22, -149.90, "America/Anchorage"}, {21.31, -157.86, "Pacific/Honolulu"},
            {43.65, -79.38, "America/Toronto"}, {45.50, -73.57, "America/Toronto"},
            {49.28, -123.12, "America/Vancouver"}, {51.05, -114.07, "America/Edmonton"},
            {49.90, -97.14, "America/Winnipeg"}, {44.65, -63.58, "America/Halifax"},
            {47.56, -52.71, "America/St_Johns"}, {19.43, -99.13, "America/Mexico_City"},
            {32.51, -117.04, "America/Tijuana"}, {18.47, -69.90, "America/Santo_Domingo"},
            {23.11, -82.37, "America/Havana"}, {14.63, -90.51, "America/Guatemala"},
            {8.98, -79.52, "America/Panama"}, {4.71, -74.07, "America/Bogota"},
            {10.49, -66.88, "America/Caracas"}, {-12.05, -77.04, "America/Lima"},
            {-0.18, -78.47, "America/Guayaquil"}, {-16.50, -68.15, "America/La_Paz"},
            {-33.45, -70.67, "America/Santiago"}, {-34.60, -58.38, "America/Argentina/Buenos_Aires"},
            {-23.55, -46.63, "America/Sao_Paulo"}, {-3.12, -60.02, "America/Manaus"},
            {-8.05, -34.88, "America/Recife"}, {-34.90, -56.16, "America/Montevideo"},
            {64.15, -21.94, "Atlantic/Reykjavik"}, {38.72, -9.14, "Europe/Lisbon"},
            {51.51, -0.13, "Europe/London"}, {53.35, -6.26, "Europe/Dublin"},
            {48.86, 2.35, "Europe/Paris"}, {40.42, -3.70, "Europe/Madrid"},
            {52.52, 13.40, "Europe/Berlin"}, {41.90, 12.50, "Europe/Rome"},
            {52.37, 4.90, "Europe/Amsterdam"}, {50.85, 4.35, "Europe/Brussels"},
            {47.38, 8.54, "Europe/Zurich"}, {48.21, 16.37, "Europe/Vienna"},
            {59.33, 18.07, "Europe/Stockholm"}, {59.91, 10.75, "Europe/Oslo"},
            {55.68, 12.57, "Europe/Copenhagen"}, {52.23, 21.01, "Europe/Warsaw"},
            {50.08, 14.44, "Europe/Prague"}, {47.50, 19.04, "Europe/Budapest"},
            {37.98, 23.73, "Europe/Athens"}, {44.43, 26.10, "Europe/Bucharest"},
            {60.17, 24.94, "Europe/Helsinki"}, {50.45, 30.52, "Europe/Kiev"},
            {41.01, 28.98, "Europe/Istanbul"}, {55.76, 37.62, "Europe/Moscow"},
            {33.57, -7.59, "Africa/Casablanca"}, {6.52, 3.38, "Africa/Lagos"},
            {30.04, 31.24, "Africa/Cairo"}, {-1.29, 36.82, "Africa/Nairobi"},
            {-26.20, 28.05, "Africa/Johannesburg"}, {5.60, -0.19, "Africa/Accra"},
            {31.77, 35.21, "Asia/Jerusalem"}, {24.71, 46.68, "Asia/Riyadh"},
            {25.20, 55.27, "Asia/Dubai"}, {35.69, 51.39, "Asia/Tehran"},
            {33.31, 44.37, "Asia/Baghdad"}, {24.86, 67.01, "Asia/Karachi"},
            {19.08, 72.88, "Asia/Kolkata"}, {28.61, 77.21, "Asia/Kolkata"},
            {27.72, 85.32, "Asia/Kathmandu"}, {23.81, 90.41, "Asia/Dhaka"},
            {43.24, 76.89, "Asia/Almaty"}, {41.30, 69.24, "Asia/Tashkent"},
            {13.76, 100.50, "Asia/Bangkok"}, {1.35, 103.82, "Asia/Singapore"},
            {-6.21, 106.85, "Asia/Jakarta"}, {14.60, 120.98, "Asia/Manila"},
            {39.90, 116.41, "Asia/Shanghai"}, {31.23, 121.47, "Asia/Shanghai"},
            {22.32, 114.17, "Asia/Hong_Kong"}, {25.03, 121.57, "Asia/Taipei"},
            {37.57, 126.98, "Asia/Seoul"}, {35.68, 139.69, "Asia/Tokyo"},
            {55.03, 82.92, "Asia/Novosibirsk"}, {43.12, 131.89, "Asia/Vladivostok"},
            {-31.95, 115.86, "Australia/Perth"}, {-34.93, 138.60, "Australia/Adelaide"},
            {-12.46, 130.84, "Australia/Darwin"}, {-27.47, 153.03, "Australia/Brisbane"},
            {-33.87, 151.21, "Australia/Sydney"}, {-37.81, 144.96, "Australia/Melbourne"},
            {-36.85, 174.76, "Pacific/Auckland"}, {-18.14, 178.44, "Pacific/Fiji"},
    };

    /**
     * Example: (40.0, -74.0) is about 0.0124 rad from New York's (40.71, -74.01) and about 0.045
     * rad from Washington's (38.90, -77.04), so it gets America/New_York.
     */
    public static String fromLocation(double latitude, double longitude) {
        String zone = null;
        // Starting at MAX_VALUE means the first row with a real distance always becomes the first
        // candidate.
        double best = Double.MAX_VALUE;
        for (Object[] reference : REFERENCES) {
            // The casts require every coordinate to be written as a double literal. An integer
            // such as 40 would box to Integer and throw ClassCastException.
            double distance = distance(latitude, longitude, (double) reference[0], (double) reference[1]);
            // A strict less-than keeps the earlier row on ties, so table order settles equal
            // distances. A NaN coordinate makes every distance NaN, no comparison succeeds, and
            // null is returned.
            if (distance < best) {
                best = distance;
                zone = (String) reference[2];
            }
        }
        return zone;
    }

    // Central angle between two points, in radians
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula on inputs converted from degrees. The Earth's radius is left out
        // because fromLocation only compares angles.
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1;
        // The antimeridian is handled: longitudes 179 and -179 give -358 degrees here, and the
        // square of sin(-179 degrees) equals the square of sin(1 degree), the same as for a 2
        // degree gap.
        double dLambda = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // The atan2 form returns angles from 0 to pi: identical points give a = 0 and an angle of
        // 0, while antipodal points give a = 1 and pi.
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
