/*
 * Single-method factory contract that creates a MarsServiceProfile.
 */
package com.dorlavo.gpsonlineloc.mars.service;

public interface MarsServiceProfileFactory {

	MarsServiceProfile createMarsServiceProfile();

}
