/*
 * Lazily caches the library's default EventBus, so every caller shares one instance.
 */
package com.selvotec.android.Constants;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {
    private  static EventBus eventBus;
    public static EventBus getEventBus(){
        if(eventBus==null){
             eventBus= EventBus.getDefault();
        }
        return eventBus;
    }
}
