/*
 * Worker loop for the fetcher's queue. It waits while the queue is empty, then downloads each
 * queued name and sends message 0 with the name to that entry's handler on success, pausing five
 * seconds between items. It keeps running while the fetcher's worker is non-null, and an interrupt
 * during the wait ends it.
 */
package com.dalbenor.emulib;

final class MessageQueueThread extends Thread
{
    final BoxArtFetcher fetcher;
    
    MessageQueueThread(BoxArtFetcher fetcher) {
        this.fetcher = fetcher;
    }
    
    public final void run()
    {   
        while (fetcher.worker != null) {
            synchronized (this) {
                if (fetcher.queue.isEmpty()) {
                    try {wait();} catch (Exception e) {return;}
                }
            }
            while(!fetcher.queue.isEmpty()) {
                HandlerEntry hEntry = (HandlerEntry)fetcher.queue.remove();
                if (BoxArtFetcher.downloadBox(hEntry.name) && hEntry.handler != null)
                    hEntry.handler.sendMessage(hEntry.handler.obtainMessage(0, 0, 0, hEntry.name));
                if (!fetcher.queue.isEmpty()) {
                    try {sleep(5000);} catch (Exception e) {break;}
                }
            }
        }
    }
}
