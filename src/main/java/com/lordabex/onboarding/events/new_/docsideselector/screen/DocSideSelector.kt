/*
 * Event subclass for the document side selector screen, adding no fields.
 */
package com.lordabex.onboarding.events.new_.docsideselector.screen

import com.lordabex.onboarding.events.Event

public class DocSideSelector: Event(2) {
}
