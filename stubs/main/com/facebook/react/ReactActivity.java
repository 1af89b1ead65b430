// Stand-in for React Native's ReactActivity (its runtime is native code for Android devices and
// cannot load on the JVM): it creates the delegate that starts the app's React host, and hands a
// back press the JS side leaves unhandled to invokeDefaultOnBackPressed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate(savedInstanceState);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
