/*
 * Records how long each feedback name stays current: addFeedback closes the previous name's span
 * when a different name arrives, and getFeedback closes the open span and returns all entries.
 * Each entry maps "name" to the name and "time" to findTimeDiff between the span's start and its
 * close, and reset clears all state.
 */
package com.lordabex.onboarding.events.new_.Tools

import java.util.Date

class FeedbackRegister{

    var feedbacks: MutableList<HashMap<String,Any?>> = ArrayList()
    var lastFeedback: String? = null
    var lastDate = Date()

    fun addFeedback(name: String){

        if(lastFeedback != null){
            // Repeating the current name does nothing, so its span keeps the original start time.
            if(lastFeedback != name){
                val date = Date()
                val timeDiff = findTimeDiff(lastDate, date)

                val feedbackMap = hashMapOf<String,Any?>("name" to (lastFeedback ?: ""), "time" to timeDiff)
                feedbacks.add(feedbackMap)

                lastFeedback = name
                lastDate = date
            }

        } else{
            lastFeedback = name
            lastDate = Date()
        }
    }

    fun getFeedback(): List<HashMap<String,Any?>> {

        // The still-open name is added with its time up to this call, into the same list that is
        // returned.
        if(lastFeedback != null){
            val date = Date()
            val timeDiff = findTimeDiff(lastDate, date)

            val feedbackMap = hashMapOf<String,Any?>("name" to (lastFeedback ?: ""), "time" to timeDiff)
            feedbacks.add(feedbackMap)
        }

        return feedbacks
    }

    fun reset(){
        feedbacks = ArrayList()
        lastDate = Date()
        lastFeedback = null
    }
}
