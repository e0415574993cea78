package com.selvotec.android.Model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.ParcelerRuntimeException
import org.parceler.a_2
import org.parceler.b
import org.parceler.e

/**
 * Wraps a possibly null SocialMarketPlace for Parcel transport. writeToParcel and CREATOR must
 * stay in step with write and read.
 */
class `SocialMarketPlace$$Parcelable` : Parcelable, e<SocialMarketPlace> {

    private var socialMarketPlace: SocialMarketPlace?

    constructor(socialMarketPlace: SocialMarketPlace?) {
        this.socialMarketPlace = socialMarketPlace
    }

    override fun getParcel(): SocialMarketPlace? {
        return socialMarketPlace
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(socialMarketPlace, parcel, flags, a_2())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`SocialMarketPlace$$Parcelable`> = object : Parcelable.Creator<`SocialMarketPlace$$Parcelable`> {

            override fun createFromParcel(parcel: Parcel): `SocialMarketPlace$$Parcelable` {
                // Each parcel read starts a fresh identity collection, as each write does.
                return `SocialMarketPlace$$Parcelable`(read(parcel, a_2()))
            }

            override fun newArray(size: Int): Array<`SocialMarketPlace$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Stream layout: an id int. If the lookup returned something other than -1, nothing else
         * follows. Otherwise come value2, value1, value4 and value3, each as a flag int (-1 for
         * null, 1 then a double), then sort as an int, then title as a string. read must consume
         * the values in exactly this order.
         */
        @JvmStatic
        fun write(socialMarketPlace: SocialMarketPlace?, parcel: Parcel, flags: Int, identityCollection: a_2) {
            val existingId = identityCollection.b(socialMarketPlace)
            // An id already seen is written alone, so a repeated instance carries no fields.
            if (existingId != -1) {
                parcel.writeInt(existingId)
            } else {
                val id = identityCollection.a(socialMarketPlace)
                parcel.writeInt(id)
                if (b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value2") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value2")!!)
                }
                if (b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value1") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value1")!!)
                }
                if (b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value4") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value4")!!)
                }
                if (b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value3") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(b.a<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value3")!!)
                }
                // sort is a non-null Int, so no presence flag precedes it.
                parcel.writeInt(b.a<Int>(Int::class.javaPrimitiveType, SocialMarketPlace::class.java, socialMarketPlace, "sort")!!)
                parcel.writeString(b.a<String>(String::class.java, SocialMarketPlace::class.java, socialMarketPlace, "title"))
            }
        }

        /**
         * Mirrors write: the same id check, then the fields in the same order. Any negative flag
         * means null.
         */
        @JvmStatic
        fun read(parcel: Parcel, identityCollection: a_2): SocialMarketPlace? {
            val id = parcel.readInt()
            if (identityCollection.a(id)) {
                // An id that is known but still in progress is a self-reference that cannot be
                // resolved, so reading fails.
                if (identityCollection.b(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.c(id) as SocialMarketPlace?
            }

            val reservedId = identityCollection.a()

            // The instance is registered under the reserved id before its fields are read, so
            // nested lookups can find it.
            val socialMarketPlace = SocialMarketPlace()
            identityCollection.a(reservedId, socialMarketPlace)


            val value2 = if (parcel.readInt() < 0) null else parcel.readDouble()

            b.a(SocialMarketPlace::class.java, socialMarketPlace, "value2", value2)

            val value1 = if (parcel.readInt() < 0) null else parcel.readDouble()

            b.a(SocialMarketPlace::class.java, socialMarketPlace, "value1", value1)

            val value4 = if (parcel.readInt() < 0) null else parcel.readDouble()

            b.a(SocialMarketPlace::class.java, socialMarketPlace, "value4", value4)

            val value3 = if (parcel.readInt() < 0) null else parcel.readDouble()

            b.a(SocialMarketPlace::class.java, socialMarketPlace, "value3", value3)

            b.a(SocialMarketPlace::class.java, socialMarketPlace, "sort", parcel.readInt())

            b.a(SocialMarketPlace::class.java, socialMarketPlace, "title", parcel.readString())

            // The finished instance is recorded under the id read from the stream.
            identityCollection.a(id, socialMarketPlace)
            return socialMarketPlace
        }
    }

}
