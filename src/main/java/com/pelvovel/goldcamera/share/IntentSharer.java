/*
 * Wraps one app's share activity found by a package query. The constructor copies the package,
 * class, label and icon from a ResolveInfo. share builds the same ACTION_SEND intent that was used
 * to find the app, pins it to that component and starts it for a result. createShareIntent is
 * static so the share panel can query apps with exactly the intent that share later sends.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

/**
 * An app that takes the system share intent (ACTION_SEND) for the media's type.
 */
public class IntentSharer implements Sharer {
    /**
     * Request code that identifies the share activity's result when it comes back.
     */
    public static final int REQUEST_SHARE = 7001;

    public final String packageName;
    public final String className;
    public final CharSequence label;
    public final Drawable icon;

    public IntentSharer(ResolveInfo resolveInfo, PackageManager packageManager) {
        this.packageName = resolveInfo.activityInfo.packageName;
        this.className = resolveInfo.activityInfo.name;
        this.label = resolveInfo.loadLabel(packageManager);
        this.icon = resolveInfo.loadIcon(packageManager);
    }

    public static String getMimeType(ImageAlbumsUtils.MediaType mediaType) {
        return mediaType == ImageAlbumsUtils.MediaType.VIDEO ? "video/*" : "image/*";
    }

    public static Intent createShareIntent(ImageAlbumsUtils.GalleryPhoto photo, String message, ImageAlbumsUtils.MediaType mediaType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(mediaType));
        // Without a photo, only the subject and text are sent.
        if (photo != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photo.getUri()));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Grants the receiving app read access to the shared uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @Override
    public void share(Activity activity, ImageAlbumsUtils.GalleryPhoto photo, String message, ImageAlbumsUtils.MediaType mediaType) {
        Intent intent = createShareIntent(photo, message, mediaType);
        // The explicit component sends the intent straight to this app instead of opening the
        // system chooser.
        intent.setClassName(packageName, className);
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }
}
