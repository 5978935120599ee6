/*
 * Turns a path under the configured distribution into a signed URL. It builds the resource URL and
 * an expiry one hour ahead, writes the matching policy JSON and signs it with the config's private
 * key. It then appends Expires, Signature and Key-Pair-Id. setAppConfig must have been called with
 * a complete config before any URL comes back.
 */
package com.pelvovel.cameraplus.sdk.aws;

import android.util.Base64;

import com.pelvovel.cameraplus.sdk.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import timber.log.Timber;

/**
 * CloudFront signed URLs with a canned policy (RSA-SHA1), from the key pair id, distribution
 * domain and base64 PKCS#8 private key of the remote config. Returns null when it cannot sign,
 * so callers fall back to S3.
 */
public class CloudFrontClient {
    public static final long EXPIRATION_SECONDS = 3600;

    public AppConfig appConfig;

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public String generatePresignedUrl(String path) {
        // The field is read once, so a single call works with one config throughout.
        AppConfig config = appConfig;
        if (config == null || config.getCloudFrontDomain() == null
                || config.getCloudFrontKeypairId() == null || config.getCloudFrontPK() == null) {
            return null;
        }
        try {
            String domain = config.getCloudFrontDomain();
            if (!domain.contains("://")) domain = "https://" + domain;
            if (domain.endsWith("/")) domain = domain.substring(0, domain.length() - 1);
            String resource = domain + "/" + path;
            long expires = System.currentTimeMillis() / 1000 + EXPIRATION_SECONDS;

            // The verifier rebuilds this policy from Resource and Expires, so its exact compact
            // text must stay unchanged.
            String policy = "{\"Statement\":[{\"Resource\":\"" + resource
                    + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";

            byte[] keyBytes = Base64.decode(config.getCloudFrontPK(), Base64.DEFAULT);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(policy.getBytes(StandardCharsets.UTF_8));
            // Replaces +, = and / with -, _ and ~ so the signature can sit in a query string.
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
                    .replace('+', '-').replace('=', '_').replace('/', '~');

            // A resource that already carries a query gets & instead of a second ?.
            return resource + (resource.contains("?") ? "&" : "?") + "Expires=" + expires
                    + "&Signature=" + signature + "&Key-Pair-Id=" + config.getCloudFrontKeypairId();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }
}
