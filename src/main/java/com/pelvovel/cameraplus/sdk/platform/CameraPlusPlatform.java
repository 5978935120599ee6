/*
 * Wires the SDK together in one constructor. It reads the environment from the app's string
 * resources and builds the HTTP stack and a CameraPlusClient with no API key or secret. It then
 * builds the user, logging, event, check-in, time-travel, frame, cache and rendering objects, and
 * each one receives shared objects built before it. setApiCredentials later updates the shared
 * AwsUrlGenerator and the client's config in place and reloads the remote config, so every object
 * already holding those references sees the change. The public fields and the getters expose the
 * same instances.
 */
package com.pelvovel.cameraplus.sdk.platform;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.lifecycle.LiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvovel.cameraplus.sdk.api.AwsUrlGenerator;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ClientConfig;
import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.api.volley.VolleyRestClient;
import com.pelvovel.cameraplus.sdk.appstate.AppState;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRepository;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.config.AppConfig;
import com.pelvovel.cameraplus.sdk.config.ConfigLoader;
import com.pelvovel.cameraplus.sdk.font.FontRepository;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.frameimage.FrameImageRepository;
import com.pelvovel.cameraplus.sdk.frameproperties.FramePropertiesRepository;
import com.pelvovel.cameraplus.sdk.location.google.GoogleReverseGeocoder;
import com.pelvovel.cameraplus.sdk.log.SdkLogger;
import com.pelvovel.cameraplus.sdk.post.PostRepository;
import com.pelvovel.cameraplus.sdk.render.DateStampRenderer;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.user.sharedpreferences.SharedPreferencesUserDao;
import com.pelvovel.cameraplus.sdk.userevent.PostEventRepository;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventRepository;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;
import com.pelvovel.goldcamera.root.R;

import java.io.File;

/**
 * The SDK's composition root: builds the API client and every repository, controller and renderer
 * the app uses. It starts without API credentials (every request then ends in "401" without
 * touching the network) until setApiCredentials is called. Build it on the main thread.
 */
public class CameraPlusPlatform {
    /**
     * Both constants go into every ClientConfig this class builds, as the platform and the app
     * type.
     */
    public static final String PLATFORM = "android";
    public static final String APP_TYPE = "goldcamera";

    /**
     * Holds the application context, so neither this field nor the objects built from it keep an
     * Activity alive.
     */
    public Context context;
    /**
     * Set in the constructor and replaced by setApiCredentials. Reassigning it alone reconfigures
     * nothing, because the client and the URL generator were handed plain strings read from it.
     */
    public SdkEnvironment environment;
    /**
     * Null until setApiCredentials sets it; nothing in this class reads it.
     */
    public String googleDeveloperKey;

    public RestClient restClient;
    public AppInfo appInfo;
    /**
     * The same instance goes to CameraPlusClient and SdkLogger. setApiCredentials rewrites its
     * fields rather than replacing it, so both keep seeing the current S3 values.
     */
    public AwsUrlGenerator awsUrlGenerator;
    public CloudFrontClient cloudFrontClient;
    public NetworkStatus networkStatus;
    public AppState appState;
    public CameraPlusClient cameraPlusClient;
    public UserRepository userRepository;
    public CacheRepository cacheRepository;
    public ConfigLoader configLoader;
    public SdkLogger sdkLogger;
    public TimeController timeController;
    public GoogleReverseGeocoder reverseGeocoder;
    public VenueRepository venueRepository;
    public SessionEventRepository sessionEventRepository;
    public PostEventRepository postEventRepository;
    public PostRepository postRepository;
    public UserEventReporter userEventReporter;
    public CheckinRepository checkinRepository;
    public CheckinController checkinController;
    public TimeTravelController timeTravelController;
    public FontRepository fontRepository;
    public FrameImageRepository frameImageRepository;
    public FramePropertiesRepository framePropertiesRepository;
    public FrameLoader frameLoader;
    public FrameCacheRepository frameCacheRepository;
    public ThumbnailCacheRepository thumbnailCacheRepository;
    public StickerCacheRepository stickerCacheRepository;
    public FrameRenderer frameRenderer;
    public DateStampRenderer dateStampRenderer;
    public ARAssetRepository arAssetRepository;

    /**
     * PackageManager.NameNotFoundException is declared here and passed on to the caller unchanged.
     */
    public CameraPlusPlatform(Context context) throws PackageManager.NameNotFoundException {
        this.context = context.getApplicationContext();
        // SdkEnvironment.valueOf throws IllegalArgumentException if the sdk_environment string is
        // not exactly a constant name, and LOCAL is the only one.
        environment = SdkEnvironment.valueOf(this.context.getString(R.string.sdk_environment));

        // restClient, appInfo and awsUrlGenerator are shared by the client and the logger, so they
        // are built before either of them.
        restClient = new VolleyRestClient(this.context);
        appInfo = new AppInfo(this.context);
        awsUrlGenerator = new AwsUrlGenerator(
                environment.getS3Endpoint(this.context),
                environment.getS3Bucket(this.context),
                environment.getS3Region(this.context),
                environment.getAwsAccessKeyId(this.context),
                environment.getAwsSecretAccessKey(this.context));
        cloudFrontClient = new CloudFrontClient();
        networkStatus = new NetworkStatus();
        appState = new AppState();
        // The client starts with a null API key and secret; setApiCredentials later hands it a
        // full ClientConfig through setConfig.
        cameraPlusClient = new CameraPlusClient(this.context, createClientConfig(environment, null, null),
                restClient, appInfo, awsUrlGenerator, cloudFrontClient, networkStatus, appState);

        // Every construction from here on takes only fields assigned above it. Moving one above
        // something it takes would pass null, because an unassigned field is still null.
        userRepository = new UserRepository(cameraPlusClient, new SharedPreferencesUserDao(this.context));
        cacheRepository = new CacheRepository(this.context);
        configLoader = new ConfigLoader(this.context, cameraPlusClient);

        // The app plants the FileLoggingTree that writes through this logger.
        sdkLogger = new SdkLogger(this.context, restClient, appInfo, userRepository, awsUrlGenerator);

        timeController = new TimeController();
        reverseGeocoder = new GoogleReverseGeocoder(this.context, cameraPlusClient);

        venueRepository = new VenueRepository(this.context);
        sessionEventRepository = new SessionEventRepository(this.context, cameraPlusClient, userRepository, venueRepository);
        postEventRepository = new PostEventRepository(this.context, cameraPlusClient, userRepository);
        postRepository = new PostRepository(this.context, cameraPlusClient, userRepository);
        // FirebaseAnalytics.getInstance gives the app-wide analytics instance, so the reporter
        // shares it with the rest of the app.
        userEventReporter = new UserEventReporter(userRepository, sessionEventRepository, postEventRepository,
                FirebaseAnalytics.getInstance(this.context), venueRepository, appInfo, postRepository);

        checkinRepository = new CheckinRepository(cameraPlusClient, cacheRepository);
        checkinController = new CheckinController(checkinRepository, userRepository, reverseGeocoder, appInfo,
                this.context, timeController, userEventReporter);
        // Built after checkinController because it takes that controller.
        timeTravelController = new TimeTravelController(cameraPlusClient, userRepository, reverseGeocoder, checkinController);

        fontRepository = new FontRepository(cameraPlusClient, this.context, cacheRepository);
        frameImageRepository = new FrameImageRepository(cameraPlusClient, this.context, cacheRepository);
        framePropertiesRepository = new FramePropertiesRepository(this.context, cameraPlusClient, cacheRepository);
        // The frame loader takes the three frame repositories and the same TimeController that the
        // check-in controller uses.
        frameLoader = new FrameLoader(framePropertiesRepository, fontRepository, frameImageRepository, timeController);

        frameCacheRepository = new FrameCacheRepository(this.context, cacheRepository);
        thumbnailCacheRepository = new ThumbnailCacheRepository(this.context, cacheRepository);
        stickerCacheRepository = new StickerCacheRepository(this.context, cacheRepository);
        // The renderer draws on the three render caches built just above, and they all share one
        // CacheRepository.
        frameRenderer = new FrameRenderer(frameCacheRepository, thumbnailCacheRepository, stickerCacheRepository);
        dateStampRenderer = new DateStampRenderer(this.context, cacheRepository, fontRepository);
        arAssetRepository = new ARAssetRepository(this.context, cameraPlusClient, cacheRepository);

        // This call has to come last, after configLoader and cloudFrontClient exist; it is the
        // first of the loads, made before any credentials are set.
        loadConfig();
    }

    /**
     * The base URL and package name come from the instance's context, and apiKey and secret pass
     * through as given. For example, createClientConfig(LOCAL, null, null) gives the api_base_url
     * string, no key or secret, "android" and "goldcamera".
     */
    public ClientConfig createClientConfig(SdkEnvironment environment, String apiKey, String secret) {
        return new ClientConfig(environment.getBaseUrl(context), secret, apiKey, context.getPackageName(), PLATFORM, APP_TYPE);
    }

    /**
     * Loads the remote config; the CloudFront keys it brings sign the asset URLs from then on.
     */
    public void loadConfig() {
        // Only a SUCCESS result is applied; any other status leaves whatever config
        // cloudFrontClient already had.
        configLoader.loadConfig(resource -> {
            if (resource.getStatus() == Resource.Status.SUCCESS) {
                cloudFrontClient.setAppConfig(resource.getData());
            }
        });
    }

    /**
     * Takes the key, secret, Google developer key and environment from the app's settings.
     */
    public void setApiCredentials(Context context) {
        // The environment comes from the same sdk_environment string as in the constructor, so
        // valueOf throws for the same bad names.
        setApiCredentials(
                context.getString(R.string.api_key),
                context.getString(R.string.api_secret),
                context.getString(R.string.google_developer_key),
                SdkEnvironment.valueOf(context.getString(R.string.sdk_environment)));
    }

    public void setApiCredentials(String apiKey, String secret, String googleDeveloperKey, SdkEnvironment environment) {
        this.environment = environment;
        this.googleDeveloperKey = googleDeveloperKey;
        // The five S3 values are written into the existing generator, not a new one, so the
        // references held by CameraPlusClient and SdkLogger stay current.
        awsUrlGenerator.endpoint = environment.getS3Endpoint(context);
        awsUrlGenerator.bucket = environment.getS3Bucket(context);
        awsUrlGenerator.region = environment.getS3Region(context);
        awsUrlGenerator.accessKeyId = environment.getAwsAccessKeyId(context);
        awsUrlGenerator.secretAccessKey = environment.getAwsSecretAccessKey(context);
        // Replaces the client's config with one that carries the key and secret. The loadConfig
        // call after it then fetches the remote config again with those credentials, and on
        // success it updates cloudFrontClient.
        cameraPlusClient.setConfig(createClientConfig(environment, apiKey, secret));
        loadConfig();
    }

    public AppConfig getAppConfig() {
        // Returns the cache ConfigLoader holds, without making a request.
        return configLoader.getConfigCache();
    }

    public LiveData<Event<UpdateViewModel>> getUpdateViewModel() {
        return appState.getUpdateViewModel();
    }

    public void getLogFile(Callback<File> callback, Checkin checkin) {
        // Passes the callback and the check-in on to SdkLogger. The log file arrives through the
        // callback, not as a return value.
        sdkLogger.getCurrentLogs(callback, checkin);
    }

    /**
     * This getter and those below return the same instances as the public fields.
     */
    public ARAssetRepository getARAssetRepository() {
        return arAssetRepository;
    }

    public CheckinController getCheckinController() {
        return checkinController;
    }

    public DateStampRenderer getDateStampRenderer() {
        return dateStampRenderer;
    }

    public FrameCacheRepository getFrameCacheRepository() {
        return frameCacheRepository;
    }

    public FrameLoader getFrameLoader() {
        return frameLoader;
    }

    public FrameRenderer getFrameRenderer() {
        return frameRenderer;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public SdkLogger getSdkLogger() {
        return sdkLogger;
    }

    public PostRepository getPostRepository() {
        return postRepository;
    }

    public StickerCacheRepository getStickerCacheRepository() {
        return stickerCacheRepository;
    }

    public TimeTravelController getTimeTravelController() {
        return timeTravelController;
    }

    public UserEventReporter getUserEventReporter() {
        return userEventReporter;
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }
}
