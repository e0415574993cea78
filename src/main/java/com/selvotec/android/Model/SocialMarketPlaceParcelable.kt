/*
 * Wraps a SocialMarketPlace so that it can travel in an Android Parcel, using Parceler's runtime
 * helpers. writeToParcel passes the wrapped object to write, and CREATOR passes the incoming
 * parcel to read. Each call starts a fresh IdentityCollection, which maps every object to an
 * integer id. An instance that repeats is therefore written once and is read back later as the
 * same reference. Fields are read and written by name through InjectionUtil, and read must consume
 * values in exactly the order write produced them: id, value2, value1, value4, value3, sort,
 * title.
 */
package com.selvotec.android.Model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.ParcelerRuntimeException
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper

class `SocialMarketPlace$$Parcelable` : Parcelable, ParcelWrapper<SocialMarketPlace> {

    private var socialMarketPlace: SocialMarketPlace?

    constructor(socialMarketPlace: SocialMarketPlace?) {
        this.socialMarketPlace = socialMarketPlace
    }

    override fun getParcel(): SocialMarketPlace? {
        return socialMarketPlace
    }

    /**
     * The IdentityCollection is new for each write, so repeated instances are found only within
     * this one parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(socialMarketPlace, parcel, flags, IdentityCollection())
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`SocialMarketPlace$$Parcelable`> = object : Parcelable.Creator<`SocialMarketPlace$$Parcelable`> {

            // Rebuilds the object with its own IdentityCollection and wraps it again.
            override fun createFromParcel(parcel: Parcel): `SocialMarketPlace$$Parcelable` {
                return `SocialMarketPlace$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`SocialMarketPlace$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(socialMarketPlace: SocialMarketPlace?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // The id is always written first; for an instance already seen in this collection,
            // only that id is written and no fields follow.
            val existingId = identityCollection.getKey(socialMarketPlace)
            if (existingId != -1) {
                parcel.writeInt(existingId)
            } else {
                val id = identityCollection.put(socialMarketPlace)
                parcel.writeInt(id)
                // Each nullable double is written as a marker int followed, when present, by its
                // value; for example value2 = null writes just -1, while value2 = 2.5 writes 1 and
                // then 2.5.
                if (InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value2") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value2")!!)
                }
                if (InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value1") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value1")!!)
                }
                if (InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value4") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value4")!!)
                }
                if (InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value3") == null) {
                    parcel.writeInt(-1)
                } else {
                    parcel.writeInt(1)
                    parcel.writeDouble(InjectionUtil.getField<Double>(Double::class.javaObjectType, SocialMarketPlace::class.java, socialMarketPlace, "value3")!!)
                }
                // sort is a primitive Int, so it is written without a null marker.
                parcel.writeInt(InjectionUtil.getField<Int>(Int::class.javaPrimitiveType, SocialMarketPlace::class.java, socialMarketPlace, "sort")!!)
                // writeString encodes a null title by itself, so no marker is needed here.
                parcel.writeString(InjectionUtil.getField<String>(String::class.java, SocialMarketPlace::class.java, socialMarketPlace, "title"))
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): SocialMarketPlace? {
            // A known id means this object was already built earlier in the same parcel, so the
            // stored instance is returned and no fields are read.
            val id = parcel.readInt()
            if (identityCollection.containsKey(id)) {
                // A reserved id belongs to an object that is still being filled in; instead of
                // returning a half-built object, the code throws.
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get<Any>(id) as SocialMarketPlace?
            }

            // The slot is reserved and the empty instance is stored before any field is read, so a
            // reference back to it during reading is detected.
            val reservedId = identityCollection.reserve()

            val socialMarketPlace = SocialMarketPlace()
            identityCollection.put(reservedId, socialMarketPlace)


            // A negative marker means null; otherwise the double that follows is read. This order
            // must mirror write.
            val value2 = if (parcel.readInt() < 0) null else parcel.readDouble()

            InjectionUtil.setField(SocialMarketPlace::class.java, socialMarketPlace, "value2", value2)

            val value1 = if (parcel.readInt() < 0) null else parcel.readDouble()

            InjectionUtil.setField(SocialMarketPlace::class.java, socialMarketPlace, "value1", value1)

            val value4 = if (parcel.readInt() < 0) null else parcel.readDouble()

            InjectionUtil.setField(SocialMarketPlace::class.java, socialMarketPlace, "value4", value4)

            val value3 = if (parcel.readInt() < 0) null else parcel.readDouble()

            InjectionUtil.setField(SocialMarketPlace::class.java, socialMarketPlace, "value3", value3)

            InjectionUtil.setField(SocialMarketPlace::class.java, socialMarketPlace, "sort", parcel.readInt())

            InjectionUtil.setField(SocialMarketPlace::class.java, socialMarketPlace, "title", parcel.readString())

            // Storing under the id read from the parcel lets any later occurrence of that id
            // resolve to this same instance.
            identityCollection.put(id, socialMarketPlace)
            return socialMarketPlace
        }
    }

}
