/*
 * Parallel key arrays for up to three phones and three emails; the value key at index i pairs with
 * the type key at the same index in its companion array.
 */
package com.selvotec.android.Constants;

public class ContactFields {
    public static final String[] phones = {
            "phone",
            "secondary_phone",
            "tertiary_phone"
    };
    public static final String[] phoneTypes = {
            "phone_type",
            "secondary_phone_type",
            "tertiary_phone_type"
    };

    public static final String[] emails = {
            "email",
            "secondary_email",
            "tertiary_email"
    };
    public static final String[] emailTypes = {
        "email_type",
        "secondary_email_type",
        "tertiary_email_type"
    };
}
