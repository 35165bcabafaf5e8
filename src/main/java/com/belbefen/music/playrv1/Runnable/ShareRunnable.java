/*
 * Holds a link for a share callback; run itself does nothing.
 */
package com.belbefen.music.playrv1.Runnable;

public class ShareRunnable implements Runnable {
    public String link;

    @Override
    public void run() {

    }
}
