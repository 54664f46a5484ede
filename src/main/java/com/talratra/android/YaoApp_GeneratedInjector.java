/*
 * Declares the one method that injects dependencies into a YaoApp.
 */
package com.talratra.android;

public interface YaoApp_GeneratedInjector {
  void injectYaoApp(YaoApp yaoApp);
}
