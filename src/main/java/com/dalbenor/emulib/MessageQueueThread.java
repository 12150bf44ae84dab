package com.dalbenor.emulib;

/**
 * Drains the box-art queue, waiting five seconds between downloads. When idle it waits on itself,
 * so producers must notify this thread. An interrupt while waiting ends the thread.
 */
final class MessageQueueThread extends Thread
{
    final BoxArtFetcher me;
    
    MessageQueueThread(BoxArtFetcher me) {
        this.me = me;
    }
    
    public final void run()
    {   
        while (me.worker != null) {
            synchronized (this) {
                if (me.queue.isEmpty()) {
                    try {wait();} catch (Exception e) {return;}
                }
            }
            while(!me.queue.isEmpty()) {
                HandlerEntry hEntry = (HandlerEntry)me.queue.remove();
                if (BoxArtFetcher.downloadBox(hEntry.name) && hEntry.handler != null)
                    hEntry.handler.sendMessage(hEntry.handler.obtainMessage(0, 0, 0, hEntry.name));
                if (!me.queue.isEmpty()) {
                    try {sleep(5000);} catch (Exception e) {break;}
                }
            }
        }
    }
}
