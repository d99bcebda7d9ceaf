/*
 * Adds a positioner to the chart tooltip model, held as JavaScript function source; the @Language
 * prefix and suffix make the IDE read it as a function expression that is called at once.
 */
package com.torrenex.web.views.dashboard.alerts;

import com.vaadin.addon.charts.model.Tooltip;

import org.intellij.lang.annotations.Language;

public class PositionedTooltip extends Tooltip
{
   private String positioner;
   
   /**
    * @return the positioner method as JavaScript function
    */
   public String getPositioner()
   {
      return positioner;
   }
   
   public void setPositioner(@Language(value = "JavaScript", prefix = "(", suffix = ")()") String positioner)
   {
      this.positioner = positioner;
   }
}
