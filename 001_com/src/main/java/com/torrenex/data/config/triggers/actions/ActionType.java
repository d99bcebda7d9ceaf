package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.ShortNameProvider;

import java.util.function.Supplier;

public enum ActionType implements ShortNameProvider
{
  DASHBOARD_ALERT("Add dashboard alert", "Alert", DashboardAlertAction::new),
  WEBHOOK("Invoke webhook", "Webhook", WebhookAction::new),
  EMAIL("Send email", "Email", EmailAction::new),
  INBOX("Add inbox entry", "Inbox", InboxAction::new),
  LOG("Write log entry", "Log", LogAction::new),
  RECORD_DATA("Record data", "Record", RecordJpsAction::new),
  RECORD_JFR("Record JFR snapshot", "JFR", RecordJfrAction::new),
  HEAP_DUMP("Take heap dump", "Heap dump", HeapDumpAction::new),
  THREAD_DUMP("Take thread dump", "Thread dump", ThreadDumpAction::new),
  MEMORY_SNAPSHOT("Take memory snapshot", "Memory", MemorySnapshotAction::new);

  private final String label;
  private final String shortName;
  private final Supplier<TriggerAction> factory;

  ActionType(String label, String shortName, Supplier<TriggerAction> factory)
  {
    this.label = label;
    this.shortName = shortName;
    this.factory = factory;
  }

  public TriggerAction createAction()
  {
    return factory.get();
  }

  @Override
  public String getShortName()
  {
    return shortName;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
