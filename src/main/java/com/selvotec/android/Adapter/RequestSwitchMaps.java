/*
 * Three static tables indexed by ordinal: one numbers RequestType received 1 and sent 2, one
 * numbers RequestStatus Completed, Rejected and Cancelled 1 to 3, and a third numbers RequestType
 * the other way round, sent 1 and received 2.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.RequestStatus;
import com.selvotec.android.Model.RequestType;

public final class RequestSwitchMaps {

    public static final int[] $SwitchMap$com$selvotec$android$Model$RequestType = new int[RequestType.values().length];
    /**
     * Blank final, assigned exactly once in the static block below.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Model$RequestStatus;
    public static final int[] $SwitchMap$com$selvotec$android$Model$RequestType$;

    static {
        $SwitchMap$com$selvotec$android$Model$RequestType[RequestType.received.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$RequestType[RequestType.sent.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$RequestStatus = new int[RequestStatus.values().length];
        $SwitchMap$com$selvotec$android$Model$RequestStatus[RequestStatus.Completed.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$RequestStatus[RequestStatus.Rejected.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$RequestStatus[RequestStatus.Cancelled.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$RequestType$ = new int[RequestType.values().length];
        // Reversed against the first RequestType table: sent reads 1 here but 2 there, so the two
        // arrays must not be swapped.
        $SwitchMap$com$selvotec$android$Model$RequestType$[RequestType.sent.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$RequestType$[RequestType.received.ordinal()] = 2;
    }
}
