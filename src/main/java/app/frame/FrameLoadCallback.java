/*
 * Carries the context of one frame request and, when the SDK reports the loaded frame, hands that
 * frame plus the stored context to FramePageLoader.onFrameLoaded. The constructor keeps references
 * only; the lists are not copied either, so changes the loader makes to them reach the caller.
 * Every argument is passed through unchanged, in constructor order, with the frame appended last.
 */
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

public final class FrameLoadCallback implements Callback
{
    private final FramePageLoader       pageLoader;
    private final ScreenOrientation     orientation;
    private final boolean               forceRender;
    private final List                  pageIndices;
    private final int                   index;
    private final List                  pages;
    /**
     * The early-notice flag, counter and live result are held by reference. Every callback built
     * with the same instances shares them.
     */
    private final AtomicBoolean         notifiedEarly;
    /**
     * Fixed when the callback is built and forwarded as is; it is not refreshed when the frame
     * arrives.
     */
    private final long                  startTime;
    private final MutableLiveData       liveResult;
    private final AtomicInteger         counter;
    private final PointOfInterest       pointOfInterest;

    public FrameLoadCallback(
            FramePageLoader pageLoader,
            ScreenOrientation orientation,
            boolean forceRender,
            List pageIndices,
            int index,
            List pages,
            AtomicBoolean notifiedEarly,
            long startTime,
            MutableLiveData liveResult,
            AtomicInteger counter,
            PointOfInterest pointOfInterest
    )
    {
        this.pageLoader       = pageLoader;
        this.orientation      = orientation;
        this.forceRender      = forceRender;
        this.pageIndices      = pageIndices;
        this.index            = index;
        this.pages            = pages;
        this.notifiedEarly    = notifiedEarly;
        this.startTime        = startTime;
        this.liveResult       = liveResult;
        this.counter          = counter;
        this.pointOfInterest  = pointOfInterest;
    }

    @Override
    public final void onComplete(Object object)
    {
        // A result of any other type makes this cast throw ClassCastException; null reaches the
        // loader as a null frame.
        final Frame frame = (Frame) object;
        // The argument order must match onFrameLoaded's parameter list, with the frame last.
        pageLoader.onFrameLoaded(
                orientation,
                forceRender,
                pageIndices,
                index,
                pages,
                notifiedEarly,
                startTime,
                liveResult,
                counter,
                pointOfInterest,
                frame
        );
    }
}
