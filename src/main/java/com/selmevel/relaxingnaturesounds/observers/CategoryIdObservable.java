/*
 * Process-wide java.util.Observable that hands a category id to each observer registered on its
 * single instance.
 */
package com.selmevel.relaxingnaturesounds.observers;

import java.util.Observable;

/**
 * Tells its observers the id given to it.
 */
public class CategoryIdObservable extends Observable {
    private static final CategoryIdObservable INSTANCE = new CategoryIdObservable();

    public static CategoryIdObservable getInstance() {
        return INSTANCE;
    }

    public void musicStateChanged(String categoryId) {
        // Without setChanged first, notifyObservers sends nothing.
        setChanged();
        notifyObservers(categoryId);
    }
}
