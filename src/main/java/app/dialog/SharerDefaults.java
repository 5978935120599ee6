/*
 * Static hooks for a Sharer's activity-result, resume and pause events; every body is empty, so
 * calling any of them changes nothing.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;

import com.pelvovel.goldcamera.share.Sharer;

public final class SharerDefaults
{
    public static void onActivityResult(Sharer sharer, int requestCode, int resultCode, Intent data)
    {

    }

    public static void onResume(Sharer sharer, Context context)
    {

    }

    public static void onPause(Sharer sharer, Context context)
    {

    }
}
