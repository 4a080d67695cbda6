/*
 * Raises the VM's minimum heap size to four megabytes when the application process starts, before
 * the superclass startup runs.
 */
package com.jaldetec.babycard_free.applegrid.p.launcher;

import android.app.Application;

import dalvik.system.VMRuntime;

public class LauncherApplication extends Application {
      @Override
      public void onCreate() {
                // 设置最小堆大小为4MB
                VMRuntime.getRuntime().setMinimumHeapSize(4 * 1024 * 1024);            
           super.onCreate();
          }
}
