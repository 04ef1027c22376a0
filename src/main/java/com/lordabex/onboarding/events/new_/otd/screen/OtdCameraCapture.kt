/*
 * Event subclass for the camera capture screen, with no fields.
 */
package com.lordabex.onboarding.events.new_.otd.screen

import com.lordabex.onboarding.events.Event

public class OtdCameraCapture: Event(2) {
}
