/* Stand-in for React Native's class of this name (react-android needs its native libraries and a JS engine, which a JVM lacks): only the members this project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<ReadableMap> items = new ArrayList<>();

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public ReadableMap getMap(int index) {
    return items.get(index);
  }

  @Override
  public void pushMap(ReadableMap map) {
    items.add(map);
  }

  @Override
  public String toString() {
    return items.toString();
  }
}
