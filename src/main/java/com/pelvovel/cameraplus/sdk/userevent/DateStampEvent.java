package com.pelvovel.cameraplus.sdk.userevent;

public class DateStampEvent extends SessionEvent {

    public DateStampEvent(boolean stampEnabled, boolean frameHasDateOrTime) {
        setEventName(stampEnabled ? "date_stamp_on" : "date_stamp_off");
        // Whether the saved frame shows a date or time of its own.
        setEventValue(frameHasDateOrTime ? "frame_with_date" : "frame_without_date");
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }
}
