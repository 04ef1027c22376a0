/*
 * Event subclass with an empty constructor and no overrides of Event.
 */
package com.lordabex.onboarding.events.new_.otd.action

import com.lordabex.onboarding.events.Event

public class OtdPictureTaken(): Event(2) {
}
