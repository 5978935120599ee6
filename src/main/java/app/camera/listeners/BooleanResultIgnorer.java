/*
 * Singleton callback that accepts a completion result, casts it to Boolean and drops it.
 */
package app.camera.listeners;

import com.pelvovel.cameraplus.sdk.common.Callback;

public final class BooleanResultIgnorer implements Callback
{
    public static final BooleanResultIgnorer INSTANCE = new BooleanResultIgnorer();

    private BooleanResultIgnorer()
    {
    }

    @Override
    public final void onComplete(Object o)
    {
        // A result of any other type makes the cast throw ClassCastException, while null is
        // accepted.
        final Boolean result = (Boolean) o;
    }
}
