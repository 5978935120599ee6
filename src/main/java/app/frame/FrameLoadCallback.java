package app.frame;

import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.goldcamera.framepager.FramePageLoader;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries one load request's context so each loaded Frame is passed to the page loader together
 * with that context.
 */
public final class FrameLoadCallback implements Callback
{
    private final FramePageLoader       pageLoader;
    private final ScreenOrientation     orientation;
    private final boolean               mirrored;
    private final List                  points;
    private final int                   frameCount;
    private final List                  frames;
    /**
     * The cancel flag, counter and live result are held by reference. Every callback built with
     * the same instances shares them.
     */
    private final AtomicBoolean         cancelled;
    private final long                  startTime;
    private final MutableLiveData       liveResult;
    private final AtomicInteger         counter;
    private final PointOfInterest       pointOfInterest;

    public FrameLoadCallback(
            FramePageLoader pageLoader,
            ScreenOrientation orientation,
            boolean mirrored,
            List points,
            int frameCount,
            List frames,
            AtomicBoolean cancelled,
            long startTime,
            MutableLiveData liveResult,
            AtomicInteger counter,
            PointOfInterest pointOfInterest
    )
    {
        this.pageLoader       = pageLoader;
        this.orientation      = orientation;
        this.mirrored         = mirrored;
        this.points           = points;
        this.frameCount       = frameCount;
        this.frames           = frames;
        this.cancelled        = cancelled;
        this.startTime        = startTime;
        this.liveResult       = liveResult;
        this.counter          = counter;
        this.pointOfInterest  = pointOfInterest;
    }

    @Override
    public final void onComplete(Object object)
    {
        // A non-Frame argument throws ClassCastException. The frame is passed last, after the
        // captured arguments.
        final Frame frame = (Frame) object;
        pageLoader.onFrameLoaded(
                orientation,
                mirrored,
                points,
                frameCount,
                frames,
                cancelled,
                startTime,
                liveResult,
                counter,
                pointOfInterest,
                frame
        );
    }
}
