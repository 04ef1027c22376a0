/*
 * Debug event subclass with no fields, marking that a video was sent.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import com.lordabex.onboarding.events.Event

public class SelfieVideoSent: Event(2) {
}
