/*
 * Gives no behaviour of its own: it is only a namespace over the generated view ids, so Java and
 * Kotlin code can name them as AppResources.ViewIds.x. A new alias needs a view with that id in
 * some layout, or its R.id reference will not compile.
 */
package com.selvotec.android;

// Aliases of R.id under the names the sources use for them (each equals the R.id entry of the same name).
public final class AppResources {
    /**
     * Callers read the ids statically, for example AppResources.ViewIds.toolbar, which is an int
     * that can go straight to findViewById.
     */
    public static final class ViewIds {
        public static final int cv_row = R.id.cv_row;
        public static final int edt_account_password = R.id.edt_account_password;
        public static final int pbPasswordPin = R.id.pbPasswordPin;
        public static final int pbRequestITDAction = R.id.pbRequestITDAction;
        public static final int tempITD = R.id.tempITD;
        public static final int toolbar = R.id.toolbar;
        public static final int txtForgotPassword = R.id.txtForgotPassword;
        public static final int txtRequestAccept = R.id.txtRequestAccept;
        public static final int txtRequestBalance = R.id.txtRequestBalance;
        public static final int txtRequestDelete = R.id.txtRequestDelete;
        public static final int txtRequestHandle = R.id.txtRequestHandle;
        public static final int txtRequestNote = R.id.txtRequestNote;
        public static final int txtRequestPending = R.id.txtRequestPending;
        public static final int txtRequestReason = R.id.txtRequestReason;
        public static final int txtRequestReject = R.id.txtRequestReject;
        public static final int txtRequestTime = R.id.txtRequestTime;
        public static final int txtRequestUserName = R.id.txtRequestUserName;
        public static final int txtTransactionStatus = R.id.txtTransactionStatus;
        public static final int txt_end = R.id.txt_end;
        public static final int txt_itd_per_day = R.id.txt_itd_per_day;
        public static final int txt_next = R.id.txt_next;
        public static final int txt_slab = R.id.txt_slab;
        public static final int txt_start = R.id.txt_start;
    }
}
