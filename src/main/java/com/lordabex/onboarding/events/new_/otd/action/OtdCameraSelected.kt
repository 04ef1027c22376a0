/*
 * Event subclass recorded when the camera option is picked, with no data.
 */
package com.lordabex.onboarding.events.new_.otd.action

import com.lordabex.onboarding.events.Event

public class OtdCameraSelected: Event(2) {
}
