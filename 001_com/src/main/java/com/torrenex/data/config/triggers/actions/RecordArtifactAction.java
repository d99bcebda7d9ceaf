/*
 * Base for artifact actions that record over a span of time, given as an amount plus a TimeUnit.
 * Each setter fires a bean change. The span becomes the bracketed parameter in getDescription.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.data.config.triggers.TimeUnit;

public abstract class RecordArtifactAction extends ArtifactAction
{
  /**
   * With the bean constructor the span is 1 minute until a setter changes it.
   */
  private int time = 1;
  private TimeUnit timeUnit = TimeUnit.MINUTES;

  protected RecordArtifactAction()
  {
    super();
  }

  protected RecordArtifactAction(String actionName, boolean sync, int time, TimeUnit timeUnit)
  {
    super(actionName, sync);
    this.time = time;
    this.timeUnit = timeUnit;
  }

  public int getTime()
  {
    return time;
  }

  @BeanAccessor
  public void setTime(int time)
  {
    final int oldTime = this.time;
    this.time = time;
    fireBeanChanged(oldTime, time);
  }

  public TimeUnit getTimeUnit()
  {
    return timeUnit;
  }

  @BeanAccessor
  public void setTimeUnit(TimeUnit timeUnit)
  {
    final TimeUnit oldTimeUnit = this.timeUnit;
    this.timeUnit = timeUnit;
    fireBeanChanged(oldTimeUnit, timeUnit);
  }

  /**
   * Example: time 5 gives "5 " followed by timeUnit.getName(5), and getDescription puts that in
   * brackets; a null timeUnit throws NullPointerException here.
   */
  @Override
  protected String getParameterDescription()
  {
    return time + " " + timeUnit.getName(time);
  }
}
