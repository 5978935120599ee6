/*
 * Names the backend settings for each environment as six string resource ids: the API base URL,
 * the S3 endpoint, bucket and region, and the AWS access key id and secret access key. Each getter
 * resolves its id with Context.getString at call time, so the values come from the resources of
 * the context passed in.
 */
package com.pelvovel.cameraplus.sdk.platform;

import android.content.Context;

import com.pelvovel.goldcamera.root.R;

/**
 * The backend an SDK talks to. Each environment names the app settings that hold its API base URL
 * and S3 asset host; LOCAL is the API server on this machine.
 */
public enum SdkEnvironment {
    /**
     * LOCAL is the only constant, so valueOf on any other name throws IllegalArgumentException.
     */
    LOCAL(R.string.api_base_url, R.string.s3_endpoint, R.string.s3_bucket, R.string.s3_region,
            R.string.aws_access_key_id, R.string.aws_secret_access_key);

    /**
     * Resource ids, not the values themselves; they are read only through the getters below.
     */
    public final int baseUrlRes;
    public final int s3EndpointRes;
    public final int s3BucketRes;
    public final int s3RegionRes;
    public final int awsAccessKeyIdRes;
    public final int awsSecretAccessKeyRes;

    SdkEnvironment(int baseUrlRes, int s3EndpointRes, int s3BucketRes, int s3RegionRes,
                   int awsAccessKeyIdRes, int awsSecretAccessKeyRes) {
        this.baseUrlRes = baseUrlRes;
        this.s3EndpointRes = s3EndpointRes;
        this.s3BucketRes = s3BucketRes;
        this.s3RegionRes = s3RegionRes;
        this.awsAccessKeyIdRes = awsAccessKeyIdRes;
        this.awsSecretAccessKeyRes = awsSecretAccessKeyRes;
    }

    /**
     * Reads the base URL that createClientConfig puts into the ClientConfig.
     */
    public String getBaseUrl(Context context) {
        return context.getString(baseUrlRes);
    }

    public String getS3Endpoint(Context context) {
        return context.getString(s3EndpointRes);
    }

    public String getS3Bucket(Context context) {
        return context.getString(s3BucketRes);
    }

    public String getS3Region(Context context) {
        return context.getString(s3RegionRes);
    }

    public String getAwsAccessKeyId(Context context) {
        return context.getString(awsAccessKeyIdRes);
    }

    public String getAwsSecretAccessKey(Context context) {
        return context.getString(awsSecretAccessKeyRes);
    }
}
