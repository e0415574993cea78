/*
 * Wraps a Contact so it can pass through an Android Parcel with Parceler's helpers. writeToParcel
 * and createFromParcel each start a fresh IdentityCollection and hand off to write and read. Those
 * two must visit the fields in the same order: image, user_type, showActions, is_verify,
 * last_name, id, first_name, email, username. Fields are reached reflectively by name, so renaming
 * a Contact property breaks both directions without a compile error. The identity collection lets
 * a Contact repeated within one parcel be written once and read back as the same instance.
 */
package com.selvotec.android.Model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.ParcelerRuntimeException
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper

class `Contact$$Parcelable`(private val contact: Contact?) : Parcelable, ParcelWrapper<Contact> {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A new collection per call means repeats are only recognised within this one write.
        write(contact, parcel, flags, IdentityCollection())
    }

    override fun getParcel(): Contact? {
        return contact
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so the flags are 0.
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<`Contact$$Parcelable`> {
        override fun createFromParcel(parcel: Parcel): `Contact$$Parcelable` {
            return `Contact$$Parcelable`(read(parcel, IdentityCollection()))
        }

        override fun newArray(size: Int): Array<`Contact$$Parcelable`?> {
            return arrayOfNulls(size)
        }

        // Instances already written are stored as their identity key only;
        // fields are read reflectively by name.
        @JvmStatic
        fun write(contact: Contact?, parcel: Parcel, flags: Int, identityMap: IdentityCollection) {
            // getKey gives -1 for a contact not yet written through this collection; otherwise
            // only its key goes into the parcel.
            val key = identityMap.getKey(contact)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                // put assigns a new key, which is written ahead of the fields so read can register
                // the instance under it; a later occurrence of the same object writes that int
                // alone.
                parcel.writeInt(identityMap.put(contact))
                parcel.writeString(InjectionUtil.getField(String::class.java, Contact::class.java, contact, "image"))
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Contact::class.java, contact, "user_type"))
                // The boolean is stored as an int 1 or 0, and read treats only 1 as true.
                parcel.writeInt(if (InjectionUtil.getField(Boolean::class.javaPrimitiveType, Contact::class.java, contact, "showActions")) 1 else 0)
                parcel.writeInt(InjectionUtil.getField(Int::class.javaPrimitiveType, Contact::class.java, contact, "is_verify"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Contact::class.java, contact, "last_name"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Contact::class.java, contact, "id"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Contact::class.java, contact, "first_name"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Contact::class.java, contact, "email"))
                parcel.writeString(InjectionUtil.getField(String::class.java, Contact::class.java, contact, "username"))
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityMap: IdentityCollection): Contact? {
            // The leading int is the identity key that write put in front.
            val identity = parcel.readInt()
            // A known key is either a finished instance to reuse or one still reserved mid-build,
            // which means a cycle.
            if (identityMap.containsKey(identity)) {
                if (identityMap.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityMap.get<Any>(identity) as Contact?
            }
            // The empty Contact is registered under a reservation before any field is read, then
            // under the parcel's own key once complete.
            val reservation = identityMap.reserve()
            // Works because every constructor parameter has a default; the vals are then
            // overwritten reflectively.
            val contact = Contact()
            identityMap.put(reservation, contact)
            InjectionUtil.setField(Contact::class.java, contact, "image", parcel.readString())
            InjectionUtil.setField(Contact::class.java, contact, "user_type", parcel.readInt())
            val showActions = parcel.readInt() == 1
            InjectionUtil.setField(Contact::class.java, contact, "showActions", showActions)
            InjectionUtil.setField(Contact::class.java, contact, "is_verify", parcel.readInt())
            InjectionUtil.setField(Contact::class.java, contact, "last_name", parcel.readString())
            InjectionUtil.setField(Contact::class.java, contact, "id", parcel.readString())
            InjectionUtil.setField(Contact::class.java, contact, "first_name", parcel.readString())
            InjectionUtil.setField(Contact::class.java, contact, "email", parcel.readString())
            InjectionUtil.setField(Contact::class.java, contact, "username", parcel.readString())
            // Later occurrences of this key in the same parcel now return this very object.
            identityMap.put(identity, contact)
            return contact
        }
    }
}
