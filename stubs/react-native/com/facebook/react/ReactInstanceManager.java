/* Stand-in for React Native's class of this name (react-android needs its native libraries and a JS engine, which a JVM lacks): only the members this project calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;

  ReactInstanceManager(Context application, List<ReactPackage> packages) {
    reactContext = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) modules.addAll(reactPackage.createNativeModules(reactContext));
    reactContext.addNativeModules(modules);
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    reactContext.onHostResume(activity);
  }

  public void onNewIntent(Intent intent) {
    reactContext.onNewIntent(reactContext.getCurrentActivity(), intent);
  }
}
