/*
 * An AssistService subclass with no added behavior, which JobSchedulerService binds to share its
 * foreground notification.
 */
package com.dorlavo.gpsonlineloc.jobschedule.service;

import com.dorlavo.gpsonlineloc.AssistService;

public class JobAssistService extends AssistService {

    private static final String TAG = JobAssistService.class.getSimpleName();

    public JobAssistService() {
        super();
    }
}
