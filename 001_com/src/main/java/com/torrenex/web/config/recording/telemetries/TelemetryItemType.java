/*
 * Lists the two kinds of items in the telemetry selector. Each constant builds a new node around a
 * fresh empty config bean. It also builds an editor that pairs a form with a function pulling that
 * bean back out of the node. Each constant has a short caption, returned by toString, and a longer
 * text, returned by getTitle.
 */
package com.torrenex.web.config.recording.telemetries;

import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.edit.FormNodeEditor;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

import org.jetbrains.annotations.Nullable;

public enum TelemetryItemType implements SelectorModel {
  /**
   * This constant has no icon and passes null, so getIcon can return null.
   */
  CONFIG("Telemetry", "Define an MBean telemetry that will be shown in the custom telemetries section in the data views", null) {
    @Override
    public TelemetryNode createNode() {
      return new TelemetryConfigNode(new MBeanTelemetryConfig());
    }

    @Override
    public EditFormBase<TelemetryNode> createSelector(TelemetrySelector selector) {
      // The cast assumes the editor is only given TelemetryConfigNode instances. Here the selector
      // argument is not used.
      return new FormNodeEditor<>(new TelemetryConfigForm(), n -> ((TelemetryConfigNode) n).getTelemetryConfig());
    }
  },
  LINE("Telemetry line", "Add a data line to a telemetry", IconSet.CUBE) {
    @Override
    public TelemetryNode createNode() {
      return new TelemetryLineNode(new MBeanLineConfig());
    }

    @Override
    public EditFormBase<TelemetryNode> createSelector(TelemetrySelector selector) {
      // The line form receives the selector, unlike the config form.
      return new FormNodeEditor<>(new TelemetryLineForm(selector), n -> ((TelemetryLineNode) n).getLineConfig());
    }
  };

  private String title;
  private String description;
  @Nullable
  private FontIcon icon;

  private TelemetryItemType(String title, String description, @Nullable FontIcon icon) {
    this.title = title;
    this.description = description;
    this.icon = icon;
  }

  public abstract TelemetryNode createNode();
  
  public abstract EditFormBase<TelemetryNode> createSelector(TelemetrySelector selector);

  @Override
  public String getTitle() {
    // The title is the long description, while toString returns the short caption.
    return description;
  }
  
  @Nullable
  public FontIcon getIcon() {
    return icon;
  }

  @Override
  public String toString() {
    return title;
  }

}
