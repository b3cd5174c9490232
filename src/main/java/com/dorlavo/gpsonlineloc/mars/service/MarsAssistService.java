/*
 * Subclass of AssistService that adds only a log tag built from its own class name.
 */
package com.dorlavo.gpsonlineloc.mars.service;

import com.dorlavo.gpsonlineloc.AssistService;

public class MarsAssistService extends AssistService {

	private static final String TAG = MarsAssistService.class.getSimpleName();
}
