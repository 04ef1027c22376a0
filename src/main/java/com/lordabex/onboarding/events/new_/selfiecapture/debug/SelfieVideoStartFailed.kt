/*
 * Debug event subclass with no fields, marking a failed video start.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import com.lordabex.onboarding.events.Event

public class SelfieVideoStartFailed: Event(2) {
}
