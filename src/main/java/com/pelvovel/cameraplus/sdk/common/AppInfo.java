/*
 * Gathers app and device identity once, at construction, from the package manager, Build
 * constants, secure settings and Firebase, and exposes it through getters. The getters also return
 * fixed values for app id, data type and device type. Only the ad id and the notification token
 * can change afterwards, through their setters. The ad id stays null until setAdId is called.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

public class AppInfo {
    public String appName;
    public String appVersion;
    public String appInstallerId;
    public String deviceManufacturer;
    public String deviceModel;
    public String deviceOS;
    public String hardwareId;
    public String deviceName;
    public String packageName;
    public String notificationToken;
    public String adId;

    public AppInfo(Context context) throws PackageManager.NameNotFoundException {
        // The app's visible label, the manifest's android:label.
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // Looks up the app's own package, and this is the call that can throw the
        // NameNotFoundException declared by the constructor.
        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // Null when the system has no installer recorded for the package, for example for
        // sideloaded installs.
        appInstallerId = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        deviceOS = Build.VERSION.RELEASE;
        hardwareId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Brand and model joined by one space, e.g. BRAND "google" and MODEL "Pixel 7" give
        // "google Pixel 7".
        deviceName = Build.BRAND + " " +  Build.MODEL;
        packageName = context.getPackageName();
        // Read synchronously and may be null if Firebase has not issued a token yet;
        // setNotificationToken can replace it later.
        notificationToken = FirebaseInstanceId.getInstance().getToken();
    }

    public String getAdId() {
        return adId;
    }

    /**
     * This, getDataType and getDeviceType return constants that are the same for every instance,
     * not collected data.
     */
    public int getAppId() {
        return 2;
    }

    public String getAppInstallerId() {
        return appInstallerId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDataType() {
        return "G";
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getDeviceType() {
        return "mobileAndroid";
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }
}
