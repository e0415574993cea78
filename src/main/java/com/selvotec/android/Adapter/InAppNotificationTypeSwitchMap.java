/*
 * Static table numbering InAppNotificationModel.NotificationTypes post 1, user 2 and ITD 3 by
 * ordinal; other types read 0.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.InAppNotificationModel;

public final class InAppNotificationTypeSwitchMap {

    /**
     * Built and filled once at class initialization; each read after that is a plain index by
     * ordinal.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Model$InAppNotificationModel$NotificationTypes = new int[InAppNotificationModel.NotificationTypes.values().length];
    static {
        $SwitchMap$com$selvotec$android$Model$InAppNotificationModel$NotificationTypes[InAppNotificationModel.NotificationTypes.post.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$InAppNotificationModel$NotificationTypes[InAppNotificationModel.NotificationTypes.user.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$InAppNotificationModel$NotificationTypes[InAppNotificationModel.NotificationTypes.ITD.ordinal()] = 3;
    }
}
