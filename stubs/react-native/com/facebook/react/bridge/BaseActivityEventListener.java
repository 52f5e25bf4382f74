/* Stand-in for React Native's class of this name (react-android needs its native libraries and a JS engine, which a JVM lacks): only the members this project calls. */
package com.facebook.react.bridge;

import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onNewIntent(Intent intent) {}
}
