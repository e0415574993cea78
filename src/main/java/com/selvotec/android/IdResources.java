package com.selvotec.android;

// Aliases of R.id under the names the sources use for them (each equals the R.id entry of the same name).
public final class IdResources {
    /**
     * These equal the generated R.id values of one build, so don't store them or compare them
     * across builds.
     */
    public static final class ViewIds {
        public static final int chatBox = R.id.chatBox;
        public static final int consHashtag = R.id.consHashtag;
        public static final int constChat = R.id.constChat;
        public static final int imgNotification = R.id.imgNotification;
        public static final int img_done = R.id.img_done;
        public static final int tvChatMessage = R.id.tvChatMessage;
        public static final int tvChatMessageTime = R.id.tvChatMessageTime;
        public static final int txtInteraction = R.id.txtInteraction;
        public static final int txtKeyword = R.id.txtKeyword;
        public static final int txtNotificationHeading = R.id.txtNotificationHeading;
        public static final int txtNotificationTime = R.id.txtNotificationTime;
        public static final int txt_task_itd = R.id.txt_task_itd;
        public static final int txt_task_name = R.id.txt_task_name;
    }
}
