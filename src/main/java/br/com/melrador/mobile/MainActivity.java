/*
 * Hosts the React screen for the JS component "main"; its base activity passes resume and
 * new-intent events to the React instance manager.
 */
package br.com.melrador.mobile;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  @Override
  protected String getMainComponentName() {
    return "main";
  }
}
