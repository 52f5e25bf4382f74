/* Stand-in for React Native's class of this name (react-android needs its native libraries and a JS engine, which a JVM lacks): only the members this project calls. */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
