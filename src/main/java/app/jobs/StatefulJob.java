/*
 * Job that also reports its current JobState through getState.
 */
package app.jobs;

import state.JobState;

import tasks.Job;

public abstract interface StatefulJob extends Job
{
  public abstract JobState getState();
}
