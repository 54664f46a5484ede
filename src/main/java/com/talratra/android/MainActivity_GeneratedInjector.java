/*
 * Declares the one method that injects dependencies into a MainActivity.
 */
package com.talratra.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
