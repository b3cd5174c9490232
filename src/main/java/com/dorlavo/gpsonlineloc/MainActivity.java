/*
 * An activity that adds nothing of its own to SplashActivity.
 */
package com.dorlavo.gpsonlineloc;

import com.reactnativenavigation.controllers.SplashActivity;

public class MainActivity extends SplashActivity
{
}
