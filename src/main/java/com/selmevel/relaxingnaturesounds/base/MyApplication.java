package com.selmevel.relaxingnaturesounds.base;

import com.selmevel.relaxingnaturesounds.models.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: BaseApplication's set-up, the marketplace categories fetched in this process,
 * and the instance for code that has no context of its own.
 */
public class MyApplication extends BaseApplication {
    public static List<Category> categories = new ArrayList<>();
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
