/*
 * Event subclass recorded on a manual selfie capture, carrying no data.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.action

import com.lordabex.onboarding.events.Event

public class SelfieManualCaptured: Event(2) {
}
