// Stand-in for Firebase's ML model downloader (com.google.firebase:firebase-ml-modeldownloader),
// which no registry serves here. It has only the members this project calls. There is no model
// server to reach, so every download fails, and the caller's failure listener runs.
package com.google.firebase.ml.modeldownloader

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

enum class DownloadType { LOCAL_MODEL, LOCAL_MODEL_UPDATE_IN_BACKGROUND, LATEST_MODEL }

class CustomModel(val name: String, @JvmField val localFilePath: String?)

class CustomModelDownloadConditions private constructor() {
    class Builder {
        fun build() = CustomModelDownloadConditions()
    }
}

class FirebaseModelDownloader private constructor(val app: FirebaseApp) {
    fun getModel(name: String, type: DownloadType, conditions: CustomModelDownloadConditions): Task<CustomModel> =
        Tasks.forException(IllegalStateException("model $name can not be downloaded"))

    companion object {
        // Each call builds a new downloader here, whereas Firebase hands back the one instance
        // registered for the app.
        fun getInstance(app: FirebaseApp) = FirebaseModelDownloader(app)
    }
}
