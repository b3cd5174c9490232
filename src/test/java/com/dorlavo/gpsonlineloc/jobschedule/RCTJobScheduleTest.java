/*
 * Drives RCTJobSchedule's start and stop paths. startJobSchedule starts JobSchedulerService, which
 * runs in the foreground and schedules one job with a 120000 to 240000 ms window, while
 * JobAssistService also shows a foreground notification. Each job run broadcasts JobPush and
 * schedules a job with the next id. On Android 5.1, stopJobSchedule stops the service, and
 * destroying it leaves no pending jobs. A StopPush broadcast makes the service stop itself.
 */
package com.dorlavo.gpsonlineloc.jobschedule;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorlavo.gpsonlineloc.TestHost;
import com.dorlavo.gpsonlineloc.jobschedule.service.JobAssistService;
import com.dorlavo.gpsonlineloc.jobschedule.service.JobSchedulerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTJobScheduleTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

  /**
   * JobAssistService is made bindable first, so binding it returns the created service's binder.
   * The intent the module started is then used to create and start JobSchedulerService by hand,
   * since started services do not run on their own here. idle lets posted work finish before the
   * assist notification is checked.
   */
  private ServiceController<JobSchedulerService> start(TestHost t) throws Exception
  {
    JobAssistService assist = TestHost.bindable(JobAssistService.class);
    t.host.invoke("RCTJobSchedule", "startJobSchedule");
    Intent started = shadowOf(app).getNextStartedService();
    ServiceController<JobSchedulerService> controller =
        Robolectric.buildService(JobSchedulerService.class, started).create().startCommand(0, 1);
    controller.get().onBind(started);
    TestHost.idle();
    assertNotNull(shadowOf(assist).getLastForegroundNotification());
    return controller;
  }

  private static long countJobPush()
  {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(i -> "com.dorlavo.gpsonlineloc.JobPush".equals(i.getAction())).count();
  }

  @Test public void eachRunBroadcastsAndSchedulesTheNext() throws Exception
  {
    TestHost t = TestHost.start(new RCTJobSchedulePackage());
    ServiceController<JobSchedulerService> controller = start(t);
    JobSchedulerService service = controller.get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    List<JobInfo> jobs = scheduler.getAllPendingJobs();
    assertEquals(1, jobs.size());
    assertEquals(120000, jobs.get(0).getMinLatencyMillis());
    assertEquals(240000, jobs.get(0).getMaxExecutionDelayMillis());

    int first = jobs.get(0).getId();
    // Only the job id in these parameters matters to the assertions: the run must leave a pending
    // job with id first + 1.
    service.onStartJob(new JobParameters(null, null, first, null, null, null, 0, false, false,
        false, null, null, null));
    TestHost.idle();
    assertEquals(1, countJobPush());
    assertTrue(scheduler.getAllPendingJobs().stream().anyMatch(j -> j.getId() == first + 1));

    // Android 5.1 stops what it starts.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
    try
    {
      t.host.invoke("RCTJobSchedule", "stopJobSchedule");
    } finally
    {
      // SDK_INT is restored in finally, so later tests see API 35 even if the call throws.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    assertEquals(JobSchedulerService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Destroying the service must cancel every pending job.
    controller.destroy();
    assertTrue(scheduler.getAllPendingJobs().isEmpty());
  }

  @Test public void stopPushStopsTheService() throws Exception
  {
    ServiceController<JobSchedulerService> controller = start(TestHost.start(new RCTJobSchedulePackage()));
    app.sendBroadcast(new Intent("com.dorlavo.gpsonlineloc.StopPush"));
    TestHost.idle();
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }
}
