/*
 * Session event always named swipe_hint_seen, whose value is the HintType constant name as is,
 * such as THIRD_SESSION. Processing runs the SessionEvent step, then uploads it.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public class HintEvent extends SessionEvent {

    public HintEvent(HintType hintType) {
        setEventName("swipe_hint_seen");
        setEventValue(hintType.toString());
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);
        reporter.uploadEvent(this);
    }


    ///////////////////////////
    //       nested enums
    ///////////////////////////

    public enum HintType {
        INTRO,
        SELECT_POI,
        THIRD_SESSION,
    }
}
