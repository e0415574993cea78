/*
 * One page of Contact entries with paging numbers; contacts starts as an empty list, not null.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetContactList {

    @Expose
    public ArrayList<Contact> contacts = new ArrayList<>();

    /**
     * Either key spelling fills this field.
     */
    @SerializedName(value = "current_page" , alternate = {"currentPage"})
    public long currentPage;
    /**
     * No annotation, so Gson matches the key "pages" by field name.
     */
    public long pages;


}
