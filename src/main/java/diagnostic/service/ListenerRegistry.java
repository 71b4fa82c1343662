/*
 * Collects message handlers into a list, skipping any handler already present.
 */
package diagnostic.service;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ListenerRegistry{
    public final ArrayList listeners;
    
    public final AtomicInteger counter;


    public ListenerRegistry(){
        listeners = new ArrayList();
        counter = new AtomicInteger(-1);
    }


    /** 添加消息处理器，已存在则忽略。*/
    public final void addListener(MessageHandler messageHandler){
        ArrayList arrayList = listeners;
        // contains compares with equals, so a handler equal to one already registered is dropped,
        // and each add scans the whole list.
        if(!arrayList.contains(messageHandler))
            arrayList.add(messageHandler);
    }

}
