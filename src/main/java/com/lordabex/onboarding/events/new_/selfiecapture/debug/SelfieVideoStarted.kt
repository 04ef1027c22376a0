/*
 * Debug event subclass with no fields, marking a video start.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import com.lordabex.onboarding.events.Event

public class SelfieVideoStarted: Event(2) {
}
