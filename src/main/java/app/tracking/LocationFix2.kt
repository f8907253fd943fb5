/*
 * Position with its accuracy, mapped by Gson from "point" and "accuracy".
 */
package app.tracking

import com.google.gson.annotations.SerializedName

data class LocationFix2(
    @SerializedName("point")
    val point: GeoPoint,
    @SerializedName("accuracy")
    val accuracy: Double, )
