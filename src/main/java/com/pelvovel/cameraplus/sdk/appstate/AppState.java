package com.pelvovel.cameraplus.sdk.appstate;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.Event;

/**
 * Holds app-wide UI state shared through LiveData.
 */
public class AppState {
    public MutableLiveData<Event<UpdateViewModel>> updateViewModel;
    public boolean updateDialogShown;

    public AppState() {
        this.updateViewModel = new MutableLiveData<>();
    }

    public LiveData<Event<UpdateViewModel>> getUpdateViewModel() {
        return updateViewModel;
    }

    /**
     * Shows the dialog at most once per AppState. The flag set here is never cleared. Synchronized,
     * so concurrent calls can't both pass the check.
     */
    public synchronized void showUpdateDialog(boolean unsupported) {
        if (updateViewModel.getValue() != null || updateDialogShown) return;
        updateDialogShown = true;
        // postValue lets this be called from any thread.
        updateViewModel.postValue(new Event(new UpdateViewModel(unsupported)));
    }
}
