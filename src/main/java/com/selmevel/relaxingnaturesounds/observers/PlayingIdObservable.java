/*
 * Single shared java.util.Observable that passes a wallpaper id to each observer, calling them
 * synchronously on the caller's thread.
 */
package com.selmevel.relaxingnaturesounds.observers;

import java.util.Observable;

/**
 * Tells its observers the id given to it.
 */
public class PlayingIdObservable extends Observable {
    private static final PlayingIdObservable INSTANCE = new PlayingIdObservable();

    public static PlayingIdObservable getInstance() {
        return INSTANCE;
    }

    public void playingIdStateChanged(String wallpaperId) {
        // Needed on every call, because notifyObservers skips an unchanged observable.
        setChanged();
        notifyObservers(wallpaperId);
    }
}
