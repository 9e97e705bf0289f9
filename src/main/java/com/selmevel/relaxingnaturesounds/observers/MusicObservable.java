/*
 * Process-wide java.util.Observable that hands a wallpaper id to each observer on its single
 * instance.
 */
package com.selmevel.relaxingnaturesounds.observers;

import java.util.Observable;

/**
 * Tells its observers the id given to it.
 */
public class MusicObservable extends Observable {
    private static final MusicObservable INSTANCE = new MusicObservable();

    public static MusicObservable getInstance() {
        return INSTANCE;
    }

    public void musicStateChanged(String wallpaperId) {
        // setChanged must come before notifyObservers, or nothing is sent.
        setChanged();
        notifyObservers(wallpaperId);
    }
}
