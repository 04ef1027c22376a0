/*
 * Plain holder for one onboarding stage: a required stage string and four optional strings,
 * converted to and from serialized form by StageConfigSerializer.
 */
package com.lordabex.onboarding

import kotlinx.serialization.Serializable

@Serializable(with = StageConfigSerializer::class)
class StageConfig {
    var stage:String
    var type:String? = null
    var issuingCountry:String? = null
    var otdTitle:String? = null
    var category:String? = null

    constructor(
        stage:String,
        type:String? = null,
        issuingCountry:String? = null,
        otdTitle:String? = null,
        category:String? = null
    ){
        this.stage = stage
        this.type = type
        this.issuingCountry = issuingCountry
        this.otdTitle = otdTitle
        this.category = category
    }
}
