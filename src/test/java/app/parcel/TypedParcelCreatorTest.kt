/*
 * Round-trips the app's Parcelable models through a real Parcel. roundTrip writes a model, rewinds
 * to position 0, reads it back with the given CREATOR, and recycles the parcel in a finally block.
 * Every model must come back with the same class and be equal by equals. That includes PagedList,
 * whose single CREATOR is used with two different element types. NullCommand must come back as the
 * same instance. The second test checks that createTypedArray builds arrays whose runtime element
 * type is the model class.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.connection.ConnectionType
import app.device.model.CommandType2
import app.device.model.DeviceInfo
import app.device.model.DisplayConfig
import app.device.model.EnumFlag
import app.device.model.IntTriple
import app.device.model.IntValue
import app.device.model.MarkerStyle
import app.device.model.NullCommand
import app.device.model.PagedList
import app.device.model.ParcelableIntPair
import app.device.model.PathStyle
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.gnss.FixMode
import app.settings.DeviceSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every model written with writeToParcel comes back equal through its CREATOR (TypedParcelCreator). */
@RunWith(RobolectricTestRunner::class)
class TypedParcelCreatorTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            // Writing leaves the position at the end of the data. Without this rewind,
            // createFromParcel would read past what was written.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            // Runs after createFromParcel has returned, so the parcel is recycled only once it is
            // no longer read.
            parcel.recycle()
        }
    }

    /**
     * Shared across several entries. The two null arguments also check that nulls survive the
     * parcel.
     */
    private val info = DeviceInfo("title", "summary", "detail", null, "extra", null)
    private val marker = MarkerStyle(41, "G12", "A")
    private val path = PathStyle(17, "R03", "B")

    @Test
    fun eachModelSurvivesAParcel() {
        // Each pair ties a sample to the CREATOR expected to rebuild it. Creator<*> is used
        // because the element types differ.
        val models: List<Pair<Parcelable, Parcelable.Creator<*>>> = listOf(
            DeviceSettings("fw", "2206", true, false, true) to DeviceSettings.CREATOR,
            info to DeviceInfo.CREATOR,
            IntValue(-7) to IntValue.CREATOR,
            EnumFlag(CommandType2.OTA_DONE, true) to EnumFlag.CREATOR,
            DisplayConfig(1, 1.5f, 2.5f, 3, true, false, 4, 0.25f, -0.5f, 5, 6, 7) to DisplayConfig.CREATOR,
            IntTriple(1, -2, 3) to IntTriple.CREATOR,
            TrackedLocation(
                55.75, 37.62, 4.5f, 90f, 12.5f, 1_700_000_000_000L, true, FixMode.D3, 3.25f,
                ActiveState.SPOOFING, 14, ConnectionType.USB, info, 9, false
            ) to TrackedLocation.CREATOR,
            Size2(640, 480) to Size2.CREATOR,
            PagedList(2, 5, listOf(marker, marker)) to PagedList.CREATOR,
            PagedList(1, 1, listOf(path)) to PagedList.CREATOR,
            path to PathStyle.CREATOR,
            marker to MarkerStyle.CREATOR,
            TrackSeries(3, 10L, 20L, 30L, 40L, arrayListOf<Number>(1, 2, 300)) to TrackSeries.CREATOR,
            ParcelableIntPair(12, -34) to ParcelableIntPair.CREATOR,
        )
        for ((model, creator) in models) {
            @Suppress("UNCHECKED_CAST")
            val back = roundTrip(model, creator as Parcelable.Creator<Parcelable>)
            // The class is compared before equals, so a different type that happens to compare
            // equal still fails.
            assertEquals(model.javaClass, back.javaClass)
            assertEquals(model, back)
        }
        // The shared object stays the one instance.
        assertSame(NullCommand, roundTrip(NullCommand, NullCommand.CREATOR))
    }

    @Test
    fun typedArraysKeepTheirElementType() {
        val parcel = Parcel.obtain()
        parcel.writeTypedArray(arrayOf(marker, MarkerStyle(3, "E01", "C")), 0)
        parcel.writeTypedArray(arrayOf(path), 0)
        // The two arrays were written one after the other, so they must be read back in the same
        // order.
        parcel.setDataPosition(0)
        val markers = parcel.createTypedArray(MarkerStyle.CREATOR)!!
        val paths = parcel.createTypedArray(PathStyle.CREATOR)!!
        parcel.recycle()
        // The component type shows the array was built by MarkerStyle's CREATOR newArray, not as a
        // generic Parcelable array.
        assertEquals(MarkerStyle::class.java, markers.javaClass.componentType)
        assertArrayEquals(arrayOf(marker, MarkerStyle(3, "E01", "C")), markers)
        assertArrayEquals(arrayOf(path), paths)
    }
}
