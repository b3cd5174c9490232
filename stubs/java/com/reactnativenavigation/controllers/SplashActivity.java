/*
 * Stand-in for the navigation library's SplashActivity: shows a plain splash view, then asks the
 * application to start the React host.
 */
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.reactnativenavigation.NavigationApplication;

public class SplashActivity extends Activity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    View splash = new View(this);
    splash.setBackgroundColor(Color.WHITE);
    setContentView(splash);
    ((NavigationApplication) getApplication()).startReactHost();
  }
}
