/*
 * Service subclass adding only a logging tag; all behavior comes from AssistService.
 */
package com.dorlavo.gpsonlineloc.location.service;

import com.dorlavo.gpsonlineloc.AssistService;

public class BGAssistService extends AssistService {
    private static final String TAG = BGAssistService.class.getSimpleName();

    public BGAssistService() {
    }
}
