/*
 * Holds a stream title and list position for a callback; run itself does nothing.
 */
package com.belbefen.music.playrv1.Runnable;

public class MetaDataCallbackRunnable implements Runnable {
    public String title;
    public int position;

    @Override
    public void run() {

    }
}
