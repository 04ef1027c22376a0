/*
 * getString returns the string given to each constant, e.g. DOC_CAPTURE gives doc_capture, so
 * changing a string changes what is reported for that screen.
 */
package com.lordabex.onboarding.di;

/** The screens, by the name that their events carry. Java, so that getString() is also a property. */
public enum OnboardingScreen {
    STEP_SELECTOR("step_selector"),
    DOC_COUNTRY_SELECTOR("doc_country_selector"),
    DOC_RECOGNITION_SELECTOR("doc_recognition_selector"),
    DOC_RECOGNITION_CAPTURE("doc_recognition_capture"),
    DOC_SIDE_SELECTOR("doc_side_selector"),
    DOC_CAPTURE("doc_capture"),
    SELFIE_CAPTURE("selfie_capture"),
    SELFIE_CHALLENGE_CAPTURE("selfie_challenge_capture"),
    OTD_CAMERA_CAPTURE("otd_camera_capture"),
    OTD_PREVIEW("otd_preview");

    private final String string;

    OnboardingScreen(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
