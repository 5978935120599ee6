/*
 * Keeps the top bar's shared state as LiveData so it outlives the fragment's view and can be set
 * by other parts of the same activity. The constructor seeds photo mode as true, AR mode as false
 * and the record state as IDLE. Every other value starts unset, and its observers do not fire
 * until the first set. All setters except setRecordState use setValue and so must run on the main
 * thread.
 */
package com.pelvovel.goldcamera.cameratopbar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.common.RecordState;

public class TopBarViewModel extends ViewModel {

    /**
     * Unset until setBarVisible is first called, so the bar stays however the layout inflated it
     * until then.
     */
    public MutableLiveData<Boolean> barVisible = new MutableLiveData<>();
    public MutableLiveData<ScreenOrientation> orientation = new MutableLiveData<>();

    public MutableLiveData<FlashController.State> flashState = new MutableLiveData<>();
    public MutableLiveData<HdrController.State> hdrState = new MutableLiveData<>();
    public MutableLiveData<TimerController.State> timerState = new MutableLiveData<>();

    public MutableLiveData<Boolean> flashVisible = new MutableLiveData<>();

    public MutableLiveData<Boolean> photoMode = new MutableLiveData<>();
    public MutableLiveData<Boolean> arMode = new MutableLiveData<>();

    public MutableLiveData<RecordState> recordState = new MutableLiveData<>();

    /**
     * A single flag shared by the flash, HDR and timer setters, so it only tells whether the most
     * recent of those three calls came from a button.
     */
    public boolean fromButton;

    /**
     * The seeded photo and AR values let the fragment unbox both LiveData values safely in its
     * mode observers.
     */
    public TopBarViewModel() {
        photoMode.setValue(true);
        arMode.setValue(false);

        recordState.setValue(RecordState.IDLE);
    }

    public LiveData<Boolean> getARMode() {
        return arMode;
    }

    public LiveData<FlashController.State> getFlashState() {
        return flashState;
    }

    public LiveData<HdrController.State> getHdrState() {
        return hdrState;
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    public LiveData<Boolean> getPhotoMode() {
        return photoMode;
    }

    public LiveData<RecordState> getRecordState() {
        return recordState;
    }

    public LiveData<TimerController.State> getTimerState() {
        return timerState;
    }

    public LiveData<Boolean> isBarVisible() {
        return barVisible;
    }

    public LiveData<Boolean> isFlashVisible() { return flashVisible; }

    public boolean isFromButton() { return fromButton; }

    public void setARMode(boolean newState) {
        arMode.setValue(newState);
    }

    public void setBarVisible(boolean visible) {
        barVisible.setValue(visible);
    }

    /**
     * fromButton is written before the value, so observers that read isFromButton during dispatch
     * see the flag for this very call.
     */
    public void setFlashState(FlashController.State state, boolean fromButton) {
        this.fromButton = fromButton;
        flashState.setValue(state);
    }

    public void setFlashVisible(boolean visible) {
        flashVisible.setValue(visible);
    }

    public void setHdrState(HdrController.State state, boolean fromButton) {
        this.fromButton = fromButton;
        hdrState.setValue(state);
    }

    public void setOrientation(ScreenOrientation screenOrientation) {
        orientation.setValue(screenOrientation);
    }

    public void setPhotoMode(boolean newState) {
        photoMode.setValue(newState);
    }

    /**
     * postValue may be called from any thread; the value reaches observers on the main thread
     * later, and if several values are posted before then, only the last one is delivered.
     */
    public void setRecordState(RecordState state) {
        recordState.postValue(state);
    }

    public void setTimerState(TimerController.State state, boolean fromButton) {
        this.fromButton = fromButton;
        timerState.setValue(state);
    }
}
