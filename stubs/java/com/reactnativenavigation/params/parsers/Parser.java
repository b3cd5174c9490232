/*
 * Stand-in for the navigation library's Parser, the base of the params parsers.
 */
package com.reactnativenavigation.params.parsers;

public class Parser
{
}
