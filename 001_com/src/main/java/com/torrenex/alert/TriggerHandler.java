package com.torrenex.alert;

import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.actions.ArtifactAction;
import com.torrenex.data.config.triggers.actions.EmailAction;
import com.torrenex.data.config.triggers.actions.InboxAction;
import com.torrenex.data.config.triggers.actions.LogAction;
import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.data.config.triggers.actions.WebhookAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.heap.service.WebhookInvoker;
import com.torrenex.util.MailSender;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the events of a data trigger within the trigger's interval. Once the count reaches the
 * trigger's count, the actions fire, and then not again before the inhibition time has passed.
 * Times: "now" is wall-clock milliseconds (the alert time), "nanoTime" is on the System.nanoTime
 * scale.
 */
public abstract class TriggerHandler
{
  private static final Logger EVENT_LOG = LoggerFactory.getLogger("event");

  protected DataTrigger trigger;

  /**
   * The VM of the cache node the trigger belongs to.
   */
  protected final VM groupVm;

  /**
   * The VM the last counted event came from.
   */
  protected VM vm;

  private long windowStart = Long.MIN_VALUE;
  private long count;
  private long lastFiredNanos = Long.MIN_VALUE;

  protected TriggerHandler(DataTrigger trigger, VM groupVm)
  {
    this.trigger = trigger;
    this.groupVm = groupVm;
  }

  public DataTrigger getDataTrigger()
  {
    return trigger;
  }

  /**
   * Takes a changed trigger of the same counter type; the count so far is kept.
   */
  public synchronized void setTrigger(DataTrigger trigger)
  {
    this.trigger = trigger;
  }

  public synchronized void triggerWith(long now, long nanoTime, long count, VM vm, AgentContext finder)
  {
    this.vm = vm;
    flush(now, nanoTime, finder);
    if (windowStart == Long.MIN_VALUE)
    {
      windowStart = nanoTime;
    }
    this.count += count;
    if (this.count >= trigger.getCount() && !isInhibited(nanoTime))
    {
      lastFiredNanos = nanoTime;
      this.count = 0;
      windowStart = Long.MIN_VALUE;
      handleTick(now, finder);
    }
  }

  /**
   * Ends the counting window once the trigger's interval has passed since its first event.
   */
  public synchronized void flush(long now, long nanoTime, AgentContext finder)
  {
    if (windowStart != Long.MIN_VALUE && nanoTime - windowStart >= trigger.getInterval().getNanos(1))
    {
      windowStart = Long.MIN_VALUE;
      count = 0;
    }
  }

  private boolean isInhibited(long nanoTime)
  {
    Integer inhibitionTime = trigger.getInhibitionTime();
    return lastFiredNanos != Long.MIN_VALUE && inhibitionTime != null
        && nanoTime - lastFiredNanos < trigger.getInhibitionInterval().getNanos(inhibitionTime);
  }

  /**
   * Called when the trigger fires.
   */
  protected void handleTick(long now, AgentContext finder)
  {
    fireActions(finder, trigger.getTriggerActions(), groupVm, vm, now);
  }

  /**
   * Log and dashboard alert actions are written to the event log, dashboard alerts also to the
   * alert store of the group VM (the VM itself when there is no group); webhooks are called and
   * e-mails sent (through the global SMTP settings, the category in brackets before the subject)
   * in the background. Inbox entries go to every user. Recordings, dumps and memory snapshots are
   * asked of the VM the event came from.
   */
  public static void fireActions(AgentContext finder, List<TriggerAction> actions, VM groupVm, VM vm, long time)
  {
    VM target = groupVm != null ? groupVm : vm;
    String source = target == null ? "" : target.getVerbose() + ": ";
    for (TriggerAction action : actions)
    {
      switch (action.getActionType())
      {
        case DASHBOARD_ALERT:
          LogAction alert = (LogAction) action;
          finder.getAlertStore().insert(new Alert(target, time, alert.getCategory(), alert.getText(), vm));
          EVENT_LOG.info(source + alert.getText());
          break;
        case LOG:
          EVENT_LOG.info(source + ((LogAction) action).getText());
          break;
        case WEBHOOK:
          ForkJoinPool.commonPool().execute(WebhookInvoker.createTask((WebhookAction) action, source + action.getDescription()));
          break;
        case EMAIL:
          EmailAction email = (EmailAction) action;
          SmtpConfig smtp = finder.getConfigManager().getGlobalConfig(false).getSmtpConfig();
          String subject = "[" + email.getCategory() + "] " + (target == null ? "Trigger" : target.getDisplayHierarchyPath());
          ForkJoinPool.commonPool().execute(() -> sendMail(email.getEmail(), subject, email.getText(), smtp));
          break;
        case INBOX:
          finder.addInboxItem(target == null ? "Trigger" : target.getDisplayHierarchyPath(), ((InboxAction) action).getText(), time);
          break;
        case RECORD_DATA:
        case RECORD_JFR:
        case HEAP_DUMP:
        case THREAD_DUMP:
        case MEMORY_SNAPSHOT:
          if (vm == null || !finder.isConnected(vm)) {
            EVENT_LOG.info(source + action.getDescription() + ": no connected VM");
          } else if (action instanceof RecordJpsAction) {
            finder.recordJps(vm, null, (RecordJpsAction) action);
          } else if (action instanceof RecordJfrAction) {
            finder.recordJfr(vm, null, (RecordJfrAction) action);
          } else if (action instanceof ArtifactAction) {
            finder.requestDump(vm, (ArtifactAction) action);
          } else {
            finder.takeMemorySnapshot(vm);
          }
          break;
      }
    }
  }

  private static void sendMail(String to, String subject, String text, SmtpConfig smtp)
  {
    try
    {
      MailSender.sendMail(to, subject, text, smtp, false);
    }
    catch (MessagingException e)
    {
      // not thrown: the failure is logged
    }
  }
}
