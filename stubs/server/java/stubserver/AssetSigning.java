// Stand-in for the app's own API server: checks the signed asset URLs the app makes, S3 SigV4
// query presigning (path style) and CloudFront canned-policy signatures.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AssetSigning {

    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    public final String accessKeyId;
    public final String secretKey;
    public final String region;
    public final String keyPairId;
    public final PublicKey cloudFrontPublicKey;

    public AssetSigning(String accessKeyId, String secretKey, String region, String keyPairId, String privateKeyBase64) throws Exception {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
        this.region = region;
        this.keyPairId = keyPairId;
        KeyFactory kf = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey pk = (RSAPrivateCrtKey) kf.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKeyBase64)));
        this.cloudFrontPublicKey = kf.generatePublic(new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent()));
    }

    /**
     * Checks an S3 SigV4 presigned request. rawQuery is the query as sent; headers are lower-case
     * names. Returns null when valid, else the reason.
     */
    public String checkS3(String method, String rawPath, String rawQuery, Map<String, String> headers) {
        Map<String, String> q = new TreeMap<>();
        for (String[] kv : StubServer.queryPairs(rawQuery)) q.put(kv[0], kv[1]);
        if (!"AWS4-HMAC-SHA256".equals(q.get("X-Amz-Algorithm"))) return "AuthorizationQueryParametersError: X-Amz-Algorithm";
        String credential = q.get("X-Amz-Credential");
        String amzDate = q.get("X-Amz-Date");
        String expires = q.get("X-Amz-Expires");
        String signedHeaders = q.get("X-Amz-SignedHeaders");
        String signature = q.get("X-Amz-Signature");
        if (credential == null || amzDate == null || expires == null || signedHeaders == null || signature == null) {
            return "AuthorizationQueryParametersError: missing parameter";
        }
        String[] scope = credential.split("/");
        if (scope.length != 5 || !scope[0].equals(accessKeyId)) return "InvalidAccessKeyId";
        if (!scope[2].equals(region) || !scope[3].equals("s3") || !scope[4].equals("aws4_request")) {
            return "AuthorizationQueryParametersError: credential scope";
        }
        Instant signedAt;
        try {
            signedAt = Instant.from(AMZ_DATE.parse(amzDate));
        } catch (Exception e) {
            return "AuthorizationQueryParametersError: X-Amz-Date";
        }
        if (!amzDate.startsWith(scope[1])) return "AuthorizationQueryParametersError: scope date";
        long exp;
        try {
            exp = Long.parseLong(expires);
        } catch (NumberFormatException e) {
            return "AuthorizationQueryParametersError: X-Amz-Expires";
        }
        if (exp < 1 || exp > 604800) return "AuthorizationQueryParametersError: X-Amz-Expires";
        if (Instant.now().isAfter(signedAt.plusSeconds(exp))) return "AccessDenied: Request has expired";

        // canonical query: every parameter but the signature, encoded and sorted
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("X-Amz-Signature")) continue;
            parts.add(uriEncode(e.getKey(), true) + "=" + uriEncode(e.getValue(), true));
        }
        String canonicalQuery = String.join("&", parts);
        StringBuilder canonicalHeaders = new StringBuilder();
        // Unlike S3, which requires host among the signed headers of a SigV4 presigned request,
        // this stub accepts any list, even one without host.
        for (String h : signedHeaders.split(";")) {
            String v = headers.get(h);
            if (v == null) return "AccessDenied: signed header " + h + " missing";
            canonicalHeaders.append(h).append(':').append(v.trim().replaceAll(" +", " ")).append('\n');
        }
        String payload = q.getOrDefault("X-Amz-Content-Sha256", "UNSIGNED-PAYLOAD");
        String decodedPath = StubServer.decode(rawPath);
        // S3 signs the path URI-encoded once; accept the path as sent, too
        for (String path : new String[]{uriEncode(decodedPath, false), rawPath}) {
            String canonicalRequest = method + "\n" + path + "\n" + canonicalQuery + "\n"
                    + canonicalHeaders + "\n" + signedHeaders + "\n" + payload;
            String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n"
                    + scope[1] + "/" + region + "/s3/aws4_request\n" + hex(sha256(canonicalRequest));
            byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), scope[1]);
            key = hmac(key, region);
            key = hmac(key, "s3");
            key = hmac(key, "aws4_request");
            if (hex(hmac(key, stringToSign)).equals(signature)) return null;
        }
        return "SignatureDoesNotMatch";
    }

    /**
     * Checks a CloudFront canned-policy signed URL; resourceUrl is the URL without its query.
     * Returns null when valid, else the reason.
     */
    public String checkCloudFront(String resourceUrl, String rawQuery) {
        Map<String, String> q = new TreeMap<>();
        for (String[] kv : StubServer.queryPairs(rawQuery)) q.put(kv[0], kv[1]);
        String expires = q.get("Expires");
        String signature = q.get("Signature");
        String pairId = q.get("Key-Pair-Id");
        if (expires == null || signature == null || pairId == null) return "MissingKey: Missing Key-Pair-Id, Expires or Signature";
        if (!pairId.equals(keyPairId)) return "InvalidKey: Unknown Key";
        long exp;
        try {
            exp = Long.parseLong(expires);
        } catch (NumberFormatException e) {
            return "MalformedSignature: Expires";
        }
        if (Instant.now().getEpochSecond() >= exp) return "AccessDenied: Request has expired";
        String policy = "{\"Statement\":[{\"Resource\":\"" + resourceUrl
                + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + exp + "}}}]}";
        try {
            byte[] sig = Base64.getDecoder().decode(signature.replace('-', '+').replace('_', '=').replace('~', '/'));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA1withRSA");
            verifier.initVerify(cloudFrontPublicKey);
            verifier.update(policy.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(sig) ? null : "AccessDenied: signature does not match";
        } catch (Exception e) {
            return "MalformedSignature: " + e.getMessage();
        }
    }

    /** AWS URI encoding: unreserved characters kept, '/' kept in paths. */
    public static String uriEncode(String s, boolean encodeSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash)) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
