/*
 * Fieldless Event subclass that passes 2 and adds no attributes.
 */
package com.lordabex.onboarding.events.new_.doccapture.action

import com.lordabex.onboarding.events.Event

class DocManualUploaded: Event(2)
