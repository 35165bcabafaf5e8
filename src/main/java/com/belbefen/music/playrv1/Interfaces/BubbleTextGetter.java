package com.belbefen.music.playrv1.Interfaces;

/**
 * Supplies the label for a list's scroll bubble at a given position.
 */
public interface BubbleTextGetter {

    /**
     * Get the text to be shown in the bubble based on specific position in list
     *
     * @param pos The scrolled item's position
     * @return The text to be shown in the popup bubble
     */
    String getTextToShowInBubble(int pos);
}
