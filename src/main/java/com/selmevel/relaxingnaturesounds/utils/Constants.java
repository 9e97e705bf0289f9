package com.selmevel.relaxingnaturesounds.utils;

/**
 * Names of resources looked up at run time through ResUtils.
 */
public final class Constants {

    public interface RESOURCE_CONSTANTS {
        String DRAWABLE_LAUNCHER_FOREGROUND = "ic_launcher_foreground";
        String DRAWABLE_PLAY = "ic_play";
        String DRAWABLE_PAUSE = "ic_pause";
        String STRING_APP_NAME = "app_name";
    }

    private Constants() {
    }
}
