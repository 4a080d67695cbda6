package com.jaldetec.babycard_free;

/**
 * Exception thrown when a card with the given index does not exist.
 */
public class NoSuchCardException extends Exception {
    private int mCardIndex = 0;
    
    public NoSuchCardException(int index) {
        super();
        mCardIndex = index;
    }
    
    @Override
    public String toString() {
        // getMessage() stays null, so only toString() reports the missing card index.
        return "no such card(index:" + mCardIndex + ")";
    }
}
