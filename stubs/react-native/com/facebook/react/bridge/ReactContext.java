/* Stand-in for React Native's class of this name (react-android needs its native libraries and a JS engine, which a JVM lacks): only the members this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public NativeModule getNativeModule(String moduleName) {
    for (NativeModule module : nativeModules) {
      if (module.getName().equals(moduleName)) return module;
    }
    return null;
  }

  /** The host's part: the modules of the app's packages, the resumed activity and its new intents. */
  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onNewIntent(Activity activity, Intent intent) {
    for (ActivityEventListener listener : activityEventListeners) listener.onNewIntent(intent);
  }
}
