/*
 * Holders for single messages, one per nested class. Each wraps one value set in its constructor
 * and has a getter but no setter. Several classes carry the same String payload and differ only by
 * class, so a receiver tells them apart by type, not by content. The outer Events class has no
 * members of its own.
 */
package com.selvotec.android.Model;

import android.net.Uri;

import java.io.File;
import java.util.List;

public class Events {



    /**
     * Keeps the given list reference as passed; later changes to that list show through
     * getMessage.
     */
    public static class TopTrendingPeople
    {
        private List<UserDataModel > message;

        public TopTrendingPeople(List<UserDataModel> message) {
            this.message = message;
        }

        public List<UserDataModel> getMessage() {
            return message;
        }

    }

    /**
     * Carries a Uri.
     */
    public static class FragmentActivityMessage
    {
        private Uri message;

        public FragmentActivityMessage(Uri message) {
            this.message = message;
        }

        public Uri getMessage() {
            return message;
        }
    }


    /**
     * Carries a File.
     */
    public static class ActivityActivityMessage
    {
        private File message;

        public ActivityActivityMessage(File message) {
            this.message = message;
        }

        public File getMessage() {
            return message;
        }
    }

    /**
     * This and the following String holders share identical code; only the class name separates
     * one message kind from another.
     */
    public static class ActivityFragmentMessage
    {
        private String message;

        public ActivityFragmentMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ActivityFragmentMessageEdit
    {
        private String message;

        public ActivityFragmentMessageEdit(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ActivityFragmentMessageTop
    {
        private String message;

        public ActivityFragmentMessageTop(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ActivityFragmentMessagePost
    {
        private String message;

        public ActivityFragmentMessagePost(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ActivityFragmentMessageHashtag
    {
        private String message;

        public ActivityFragmentMessageHashtag(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ActivityFragmentMessageFTUECreate
    {
        private String message;

        public ActivityFragmentMessageFTUECreate(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Carries one of the two view modes in the nested Type enum.
     */
    public static class AccountGridListSwitcher
    {
        private Type type;

        public AccountGridListSwitcher(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public enum Type
        {
            LIST,
            GRID
        }
    }

    public static class ContactAdded
    {
       /**
        * Boxed Boolean, so a null argument is kept and unboxing getMessage() to boolean would
        * throw.
        */
       private Boolean message;

       public ContactAdded(Boolean message)
       {
           this.message = false;
           this.message = message;
       }

        public Boolean getMessage() {
            return message;
        }
    }

    public static class CheckBalance
    {
        /**
         * Same boxed Boolean holder as ContactAdded, with the same null behaviour.
         */
        private Boolean message;

        public CheckBalance(Boolean message)
        {
            this.message = false;
            this.message = message;
        }

        public Boolean getMessage() {
            return message;
        }
    }


    public static class UriPath
    {
        private Uri uri;

        public UriPath(Uri uri) {
            this.uri = uri;
        }

        /**
         * Named getMessage like the other holders, though the field is uri.
         */
        public Uri getMessage() {
            return uri;
        }
    }

    public static class VolumeClick
    {
        /**
         * Same boxed Boolean holder pattern; getMessage may return null.
         */
        private Boolean message;

        public VolumeClick(Boolean message)
        {
            this.message = false;
            this.message = message;
        }

        public Boolean getMessage() {
            return message;
        }
    }
}
