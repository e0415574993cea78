/*
 * Wraps a PostDetailsModel so it can be passed through an Android Parcel, flattening its fields in
 * a fixed order and rebuilding them in that same order. writeToParcel and CREATOR.createFromParcel
 * hand off to the static write and read methods, each with a fresh IdentityCollection. That
 * collection maps instances to integer keys, so an instance already written once in the same pass
 * is sent again as only its key. Nullable Long and Double fields are preceded by a marker int,
 * booleans travel as 1 or 0 ints, and the FollowStatus enum travels as its constant name. The
 * Parcel carries no field names, so the read sequence must mirror the write sequence exactly;
 * adding, dropping or reordering a field on one side only shifts every later value and corrupts
 * the rest of the object.
 */
package com.selvotec.android.Model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class PostDetailsModel$$Parcelable implements Parcelable, ParcelWrapper<PostDetailsModel> {
    /**
     * The wrapped model, stored by reference from the constructor; writeToParcel writes its
     * current field values, and getParcel hands it back.
     */
    private PostDetailsModel postDetailsModel$$0;
    /**
     * Android finds this static field by name when it rebuilds the wrapper from a parcel, so it
     * must stay public, static and named CREATOR.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PostDetailsModel$$Parcelable> CREATOR = new Parcelable.Creator<PostDetailsModel$$Parcelable>() {
        @Override
        public PostDetailsModel$$Parcelable createFromParcel(Parcel parcel$$3) {
            // Each rebuild starts with an empty IdentityCollection, so keys never carry over from
            // one parcel to another.
            return new PostDetailsModel$$Parcelable(read(parcel$$3, new IdentityCollection()));
        }

        @Override
        public PostDetailsModel$$Parcelable[] newArray(int size) {
            return new PostDetailsModel$$Parcelable[size];
        }
    };

    /**
     * Keeps the given instance as is, so changes made to it before writeToParcel runs are what
     * gets written.
     */
    public PostDetailsModel$$Parcelable(PostDetailsModel postDetailsModel$$2) {
        postDetailsModel$$0 = postDetailsModel$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(postDetailsModel$$0, parcel$$0, flags, new IdentityCollection());
    }

    /**
     * Writes the instance's identity key first, then every field when the instance is new to this
     * collection. For example, the first call for an object finds getKey returning -1, so put
     * assigns it a new key k, and k is written followed by all fields. A second call with the same
     * object and collection writes only k, and read returns the object it already built for that
     * key.
     */
    public static void write(PostDetailsModel postDetailsModel$$1, Parcel parcel$$1, int flags, IdentityCollection identitySet$$0) {
        int identity$$0 = identitySet$$0.getKey(postDetailsModel$$1);
        if (identity$$0 != -1) {
            parcel$$1.writeInt(identity$$0);
        } else {
            // The key goes ahead of the fields so that read can reserve a slot and register the
            // new object before it reads any of them.
            parcel$$1.writeInt(identitySet$$0.put(postDetailsModel$$1));
            parcel$$1.writeString(postDetailsModel$$1.postUrl);
            parcel$$1.writeString(postDetailsModel$$1.shareDate);
            parcel$$1.writeString(postDetailsModel$$1.shareFrom);
            parcel$$1.writeString(postDetailsModel$$1.activity_strip);
            parcel$$1.writeString(postDetailsModel$$1.ownerId);
            parcel$$1.writeInt(postDetailsModel$$1.postDataScopeSetting);
            // A nullable Long is sent as a marker int followed by an optional payload: null writes
            // only -1, while 1234L writes 1 and then 1234. Read treats any negative marker as null
            // and reads no long in that case, so both sides stay aligned.
            if (postDetailsModel$$1.createdAt == null) {
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                parcel$$1.writeLong(postDetailsModel$$1.createdAt);
            }
            parcel$$1.writeString(postDetailsModel$$1.postHashTags);
            parcel$$1.writeDouble(postDetailsModel$$1.postDataAskPrice);
            parcel$$1.writeDouble(postDetailsModel$$1.soldPrice);
            parcel$$1.writeString(postDetailsModel$$1.shareActorName);
            parcel$$1.writeString(postDetailsModel$$1.postTradeId);
            parcel$$1.writeString(postDetailsModel$$1.id);
            if (postDetailsModel$$1.postDataCommentCount == null) {
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                parcel$$1.writeLong(postDetailsModel$$1.postDataCommentCount);
            }
            if (postDetailsModel$$1.postOwnerCount == null) {
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                parcel$$1.writeLong(postDetailsModel$$1.postOwnerCount);
            }
            parcel$$1.writeString(postDetailsModel$$1.image);
            parcel$$1.writeDouble(postDetailsModel$$1.trade_price);
            parcel$$1.writeString(postDetailsModel$$1.trade_user_id);
            parcel$$1.writeInt(postDetailsModel$$1.reportStatus);
            parcel$$1.writeString(postDetailsModel$$1.postId);
            parcel$$1.writeString(postDetailsModel$$1.shareUserId);
            parcel$$1.writeInt(postDetailsModel$$1.is_pin);
            if (postDetailsModel$$1.postDataShareCount == null) {
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                parcel$$1.writeLong(postDetailsModel$$1.postDataShareCount);
            }
            parcel$$1.writeString(postDetailsModel$$1.ownwerFullName);
            parcel$$1.writeInt(postDetailsModel$$1.hideStatus);
            parcel$$1.writeString(postDetailsModel$$1.firstName);
            parcel$$1.writeString(postDetailsModel$$1.postImage);
            parcel$$1.writeInt(postDetailsModel$$1.isShare);
            if (postDetailsModel$$1.postDataLikeCount == null) {
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                parcel$$1.writeLong(postDetailsModel$$1.postDataLikeCount);
            }
            parcel$$1.writeDouble(postDetailsModel$$1.placeBid);
            parcel$$1.writeInt(postDetailsModel$$1.isTradable);
            parcel$$1.writeString(postDetailsModel$$1.lastName);
            parcel$$1.writeString(postDetailsModel$$1.ownerFullName);
            parcel$$1.writeString(postDetailsModel$$1.trade_actor_name);
            // updated_at is a primitive long, so it has no marker and is always written as a plain
            // long.
            parcel$$1.writeLong(postDetailsModel$$1.updated_at);
            // Same marker scheme as the Long fields, except the payload here is a double because
            // highestBid is a Double.
            if (postDetailsModel$$1.highestBid == null) {
                parcel$$1.writeInt(-1);
            } else {
                parcel$$1.writeInt(1);
                parcel$$1.writeDouble(postDetailsModel$$1.highestBid);
            }
            parcel$$1.writeString(postDetailsModel$$1.accountHandle);
            parcel$$1.writeDouble(postDetailsModel$$1.approximate_balance);
            parcel$$1.writeInt(postDetailsModel$$1.likeStatus);
            parcel$$1.writeString(postDetailsModel$$1.highestbid_userid);
            // Booleans are sent as ints, and read treats only the value 1 as true.
            parcel$$1.writeInt(postDetailsModel$$1.isGIFPause ? 1 : 0);
            parcel$$1.writeString(postDetailsModel$$1.email);
            parcel$$1.writeDouble(postDetailsModel$$1.earning);
            parcel$$1.writeInt(postDetailsModel$$1.isTradeOpen ? 1 : 0);
            parcel$$1.writeString(postDetailsModel$$1.postDataDescription);
            parcel$$1.writeInt(postDetailsModel$$1.item_position ? 1 : 0);
            parcel$$1.writeString(postDetailsModel$$1.trade_from);
            parcel$$1.writeString(postDetailsModel$$1.postType);
            parcel$$1.writeInt(postDetailsModel$$1.isVerifiedAccount);
            parcel$$1.writeString(postDetailsModel$$1.userId);
            parcel$$1.writeString(postDetailsModel$$1.askpriceEditAttempt);
            parcel$$1.writeString(postDetailsModel$$1.trade_date);
            parcel$$1.writeDouble(postDetailsModel$$1.total_available_balance);
            // The enum is sent by its constant name, or as a null string when unset. Read turns
            // the name back with Enum.valueOf, so renaming a FollowStatus constant makes older
            // parcels fail with an IllegalArgumentException.
            FollowStatus follow = postDetailsModel$$1.isFollow;
            parcel$$1.writeString(follow == null ? null : follow.name());
            parcel$$1.writeInt(postDetailsModel$$1.postDataAllowComments);
            parcel$$1.writeInt(postDetailsModel$$1.bookmarkStatus);
            parcel$$1.writeInt(postDetailsModel$$1.is_trade);
            parcel$$1.writeString(postDetailsModel$$1.trade_to);
            parcel$$1.writeDouble(postDetailsModel$$1.postMybid);
            parcel$$1.writeInt(postDetailsModel$$1.isPrivateAccount);
            parcel$$1.writeLong(postDetailsModel$$1.interaction);
            parcel$$1.writeString(postDetailsModel$$1.traded_handle);
            parcel$$1.writeDouble(postDetailsModel$$1.purchasedPrice);
            // shareStatus is the last value written, and read also ends on it; any new field must
            // be added at the same position in both methods.
            parcel$$1.writeInt(postDetailsModel$$1.shareStatus);
        }
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public PostDetailsModel getParcel() {
        // For a wrapper built through CREATOR, this returns the model rebuilt by read.
        return postDetailsModel$$0;
    }

    /**
     * Reads the identity key first. A key that is already complete returns the stored object,
     * which preserves shared references. A key that is only reserved means a cycle through an
     * object still being built, so the method throws. Otherwise it creates an empty model, fills
     * its fields in write order, and stores it under the key.
     */
    public static PostDetailsModel read(Parcel parcel$$2, IdentityCollection identitySet$$1) {
        int identity$$1 = parcel$$2.readInt();
        if (identitySet$$1.containsKey(identity$$1)) {
            // A reserved key belongs to an instance whose fields are still being read, so
            // returning it here would hand back a half-built object.
            if (identitySet$$1.isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (PostDetailsModel) identitySet$$1.get(identity$$1);
        }
        // Reserve a slot so nested references can resolve while this instance is being built
        int reservation$$0 = identitySet$$1.reserve();
        // The no-arg constructor runs the field defaults, such as postUrl = "", but every field is
        // overwritten below; a string written as null comes back as null, not as the empty
        // default.
        PostDetailsModel postDetailsModel$$3 = new PostDetailsModel();
        // The object is registered under the reservation before its fields are read, so any nested
        // reference made while it is being filled can find it.
        identitySet$$1.put(reservation$$0, postDetailsModel$$3);
        postDetailsModel$$3.postUrl = parcel$$2.readString();
        postDetailsModel$$3.shareDate = parcel$$2.readString();
        postDetailsModel$$3.shareFrom = parcel$$2.readString();
        postDetailsModel$$3.activity_strip = parcel$$2.readString();
        postDetailsModel$$3.ownerId = parcel$$2.readString();
        postDetailsModel$$3.postDataScopeSetting = parcel$$2.readInt();
        long long$$0;
        // The marker written by write is -1 for null and 1 for present; only a negative value
        // skips the readLong.
        if (parcel$$2.readInt() < 0) {
            postDetailsModel$$3.createdAt = null;
        } else {
            long$$0 = parcel$$2.readLong();
            postDetailsModel$$3.createdAt = Long.valueOf(long$$0);
        }
        postDetailsModel$$3.postHashTags = parcel$$2.readString();
        postDetailsModel$$3.postDataAskPrice = parcel$$2.readDouble();
        postDetailsModel$$3.soldPrice = parcel$$2.readDouble();
        postDetailsModel$$3.shareActorName = parcel$$2.readString();
        postDetailsModel$$3.postTradeId = parcel$$2.readString();
        postDetailsModel$$3.id = parcel$$2.readString();
        long long$$1;
        if (parcel$$2.readInt() < 0) {
            postDetailsModel$$3.postDataCommentCount = null;
        } else {
            long$$1 = parcel$$2.readLong();
            postDetailsModel$$3.postDataCommentCount = Long.valueOf(long$$1);
        }
        long long$$2;
        if (parcel$$2.readInt() < 0) {
            postDetailsModel$$3.postOwnerCount = null;
        } else {
            long$$2 = parcel$$2.readLong();
            postDetailsModel$$3.postOwnerCount = Long.valueOf(long$$2);
        }
        postDetailsModel$$3.image = parcel$$2.readString();
        postDetailsModel$$3.trade_price = parcel$$2.readDouble();
        postDetailsModel$$3.trade_user_id = parcel$$2.readString();
        postDetailsModel$$3.reportStatus = parcel$$2.readInt();
        postDetailsModel$$3.postId = parcel$$2.readString();
        postDetailsModel$$3.shareUserId = parcel$$2.readString();
        postDetailsModel$$3.is_pin = parcel$$2.readInt();
        long long$$3;
        if (parcel$$2.readInt() < 0) {
            postDetailsModel$$3.postDataShareCount = null;
        } else {
            long$$3 = parcel$$2.readLong();
            postDetailsModel$$3.postDataShareCount = Long.valueOf(long$$3);
        }
        postDetailsModel$$3.ownwerFullName = parcel$$2.readString();
        postDetailsModel$$3.hideStatus = parcel$$2.readInt();
        postDetailsModel$$3.firstName = parcel$$2.readString();
        postDetailsModel$$3.postImage = parcel$$2.readString();
        postDetailsModel$$3.isShare = parcel$$2.readInt();
        long long$$4;
        if (parcel$$2.readInt() < 0) {
            postDetailsModel$$3.postDataLikeCount = null;
        } else {
            long$$4 = parcel$$2.readLong();
            postDetailsModel$$3.postDataLikeCount = Long.valueOf(long$$4);
        }
        postDetailsModel$$3.placeBid = parcel$$2.readDouble();
        postDetailsModel$$3.isTradable = parcel$$2.readInt();
        postDetailsModel$$3.lastName = parcel$$2.readString();
        postDetailsModel$$3.ownerFullName = parcel$$2.readString();
        postDetailsModel$$3.trade_actor_name = parcel$$2.readString();
        postDetailsModel$$3.updated_at = parcel$$2.readLong();
        double double$$0;
        if (parcel$$2.readInt() < 0) {
            postDetailsModel$$3.highestBid = null;
        } else {
            double$$0 = parcel$$2.readDouble();
            postDetailsModel$$3.highestBid = Double.valueOf(double$$0);
        }
        postDetailsModel$$3.accountHandle = parcel$$2.readString();
        postDetailsModel$$3.approximate_balance = parcel$$2.readDouble();
        postDetailsModel$$3.likeStatus = parcel$$2.readInt();
        postDetailsModel$$3.highestbid_userid = parcel$$2.readString();
        // Matches the 1/0 encoding in write: any value other than 1 reads as false.
        postDetailsModel$$3.isGIFPause = parcel$$2.readInt() == 1;
        postDetailsModel$$3.email = parcel$$2.readString();
        postDetailsModel$$3.earning = parcel$$2.readDouble();
        postDetailsModel$$3.isTradeOpen = parcel$$2.readInt() == 1;
        postDetailsModel$$3.postDataDescription = parcel$$2.readString();
        postDetailsModel$$3.item_position = parcel$$2.readInt() == 1;
        postDetailsModel$$3.trade_from = parcel$$2.readString();
        postDetailsModel$$3.postType = parcel$$2.readString();
        postDetailsModel$$3.isVerifiedAccount = parcel$$2.readInt();
        postDetailsModel$$3.userId = parcel$$2.readString();
        postDetailsModel$$3.askpriceEditAttempt = parcel$$2.readString();
        postDetailsModel$$3.trade_date = parcel$$2.readString();
        postDetailsModel$$3.total_available_balance = parcel$$2.readDouble();
        String string$$1 = parcel$$2.readString();
        // A null string restores a null isFollow; any other string must exactly match a
        // FollowStatus constant name.
        postDetailsModel$$3.isFollow = string$$1 == null ? null : (FollowStatus) Enum.valueOf(FollowStatus.class, string$$1);
        postDetailsModel$$3.postDataAllowComments = parcel$$2.readInt();
        postDetailsModel$$3.bookmarkStatus = parcel$$2.readInt();
        postDetailsModel$$3.is_trade = parcel$$2.readInt();
        postDetailsModel$$3.trade_to = parcel$$2.readString();
        postDetailsModel$$3.postMybid = parcel$$2.readDouble();
        postDetailsModel$$3.isPrivateAccount = parcel$$2.readInt();
        postDetailsModel$$3.interaction = parcel$$2.readLong();
        postDetailsModel$$3.traded_handle = parcel$$2.readString();
        postDetailsModel$$3.purchasedPrice = parcel$$2.readDouble();
        postDetailsModel$$3.shareStatus = parcel$$2.readInt();
        // Storing the finished object under the key read from the stream lets later references
        // with the same key resolve to this exact object.
        identitySet$$1.put(identity$$1, postDetailsModel$$3);
        return postDetailsModel$$3;
    }
}
