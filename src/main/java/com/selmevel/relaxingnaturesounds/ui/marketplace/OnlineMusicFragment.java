package com.selmevel.relaxingnaturesounds.ui.marketplace;

import com.selmevel.relaxingnaturesounds.observers.MusicObservable;

import java.util.Observable;

/**
 * The Music tab: music previews on the music preview player, followed through MusicObservable.
 */
public class OnlineMusicFragment extends OnlineSoundFragment {

    @Override
    protected boolean isMusic() {
        return true;
    }

    @Override
    protected Observable getObservable() {
        return MusicObservable.getInstance();
    }
}
