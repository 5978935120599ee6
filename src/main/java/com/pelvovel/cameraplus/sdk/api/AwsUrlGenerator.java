/*
 * Builds time-limited S3 URLs for GET downloads and PUT uploads. The two public entry points stamp
 * the current time and hand off to presign. presign derives the path-style URL, the canonical
 * request, the string to sign and a derived signing key, using the static encode, encodePath,
 * hmac, sha256 and hex helpers. The five connection fields are read again on every call, so
 * changing them affects later URLs only.
 */
package com.pelvovel.cameraplus.sdk.api;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Presigned S3 URLs (AWS Signature Version 4, query-string form, path-style
 * endpoint/bucket/key). Only the host header is signed. Returns null if signing fails.
 */
public class AwsUrlGenerator {
    /**
     * Goes into X-Amz-Expires, so a URL stays usable for 3600 seconds (one hour) after the time
     * passed to presign.
     */
    public static final int EXPIRATION_SECONDS = 3600;
    public static final String ALGORITHM = "AWS4-HMAC-SHA256";
    public static final String SERVICE = "s3";

    public String endpoint;
    public String bucket;
    public String region;
    public String accessKeyId;
    public String secretAccessKey;

    public AwsUrlGenerator(String endpoint, String bucket, String region, String accessKeyId, String secretAccessKey) {
        this.endpoint = endpoint;
        this.bucket = bucket;
        this.region = region;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public String generatePresignedURL(String key) {
        return presign("GET", key, new Date());
    }

    // The content type is sent by the uploader and is not part of the signature.
    public String generateUploadPresignedUrl(String key, String contentType) {
        return presign("PUT", key, new Date());
    }

    /**
     * Because the time comes in as a parameter, a fixed Date always gives the same URL. Any
     * failure ends in the catch and returns null; that includes a malformed endpoint rejected by
     * URI.create and a null key.
     */
    public String presign(String method, String key, Date now) {
        try {
            URI base = URI.create(endpoint);
            // The port is kept only when the endpoint names one, because the signed host line must
            // equal the Host header the request will carry.
            String host = base.getPort() == -1 ? base.getHost() : base.getHost() + ":" + base.getPort();
            String basePath = base.getRawPath() == null ? "" : base.getRawPath();
            // Example: endpoint path "/base/", bucket "b" and key "x y.jpg" give
            // "/base/b/x%20y.jpg" instead of "/base//b/x%20y.jpg".
            if (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length() - 1);
            String path = basePath + "/" + encode(bucket) + "/" + encodePath(key);

            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps the digits ASCII, and UTC matches the literal Z suffix.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String amzDate = timeFormat.format(now);
            // The first eight characters are the yyyyMMdd day, which both the scope and the key
            // derivation need.
            String dateStamp = amzDate.substring(0, 8);
            String scope = dateStamp + "/" + region + "/" + SERVICE + "/aws4_request";

            // Parameters in sorted order, as the canonical query string needs them.
            String query = "X-Amz-Algorithm=" + ALGORITHM
                    + "&X-Amz-Credential=" + encode(accessKeyId + "/" + scope)
                    + "&X-Amz-Date=" + amzDate
                    + "&X-Amz-Expires=" + EXPIRATION_SECONDS
                    + "&X-Amz-SignedHeaders=host";

            // The parts are joined by newlines in this order: method, path, query, the single host
            // header line plus the blank line that closes the header block, the signed header
            // names, then UNSIGNED-PAYLOAD so that no body hash is needed.
            String canonicalRequest = method + "\n" + path + "\n" + query + "\n"
                    + "host:" + host + "\n\n"
                    + "host\n"
                    + "UNSIGNED-PAYLOAD";
            String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest));

            // The key is chained through date, region, service and terminator in that fixed order;
            // any other order yields a different key.
            byte[] signingKey = hmac(("AWS4" + secretAccessKey).getBytes(StandardCharsets.UTF_8), dateStamp);
            signingKey = hmac(signingKey, region);
            signingKey = hmac(signingKey, SERVICE);
            signingKey = hmac(signingKey, "aws4_request");
            String signature = hex(hmac(signingKey, stringToSign));

            // The URL carries exactly the query string that was signed, with the signature
            // appended after it.
            return base.getScheme() + "://" + host + path + "?" + query + "&X-Amz-Signature=" + signature;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    // RFC 3986 encoding as SigV4 wants it: unreserved characters stay, space is %20
    public static String encode(String value) throws Exception {
        // Example: URLEncoder turns "a b*~" into "a+b*%7E", and the three replacements make it
        // "a%20b%2A~".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public static String encodePath(String key) throws Exception {
        StringBuilder builder = new StringBuilder();
        // A limit of -1 keeps empty segments, so "a//b/" comes back as "a//b/"; only the text
        // between slashes is encoded.
        String[] segments = key.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) builder.append('/');
            builder.append(encode(segments[i]));
        }
        return builder.toString();
    }

    public static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] sha256(String data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns negative bytes into 128..255, and adding 0x100 forces three hex
            // digits, whose leading 1 is then dropped. Example: 0x0a gives 266, then "10a", then
            // "0a".
            builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return builder.toString();
    }
}
