/*
 * Singleton callback that takes a completion result, casts it to Boolean and then discards it.
 */
package app.camera.listeners;

import com.pelvovel.cameraplus.sdk.common.Callback;

public final class BooleanCallbackIgnorer implements Callback
{
    public static final BooleanCallbackIgnorer INSTANCE = new BooleanCallbackIgnorer();

    private BooleanCallbackIgnorer()
    {
    }

    @Override
    public final void onComplete(Object o)
    {
        // A non-Boolean result makes this cast throw ClassCastException; null passes through.
        final Boolean result = (Boolean) o;
    }
}
