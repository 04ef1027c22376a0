/*
 * Declares a screen event that passes only the fixed value 2 to the Event base constructor.
 */
package com.lordabex.onboarding.events.new_.stepselector.screen

import com.lordabex.onboarding.events.Event

class StepSelector : Event(2)
