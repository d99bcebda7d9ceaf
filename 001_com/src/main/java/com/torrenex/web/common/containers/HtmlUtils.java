/*
 * Builds HTML snippets for grid cells, action links, menu items and dropdowns by appending to
 * StringBuilders. cellHtmlWithActions wraps text in a container div, escaping and truncating it
 * unless HTML is allowed, and adds an actions div only when the TreeItemActions callback wrote
 * something. Links and menu items carry data-handle and data-command attributes, and links and
 * dropdowns add the tabindex and onkeydown attributes. openDropdown leaves three divs open that
 * closeDropdown closes, so the two must be called in pairs.
 */
package com.torrenex.web.common.containers;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchy.TreeItemActions;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;

public class HtmlUtils {

  /**
   * Text on the escaping path is cut to this many characters before NameFormatter.append sees it;
   * HTML-allowed text is not cut.
   */
  private static final int maxTextLength = 500;

  public static final String actionLinkClass = "action-link";

  public static final String actionsPlaceholder = "[actions]";

  private static final String cellActionsClass = "grid-cell-actions";
  private static final String cellTextClass = "grid-cell-text";

  private static final String smallLinkClass = "small-link";

  private static final String focusAttributes = "tabindex=\"-1\" onkeydown=\"pxt.kd.call(this, event)\"";

  private HtmlUtils() {
  }

  public static String cellHtml(String text, boolean htmlAllowed) {
    // The no-op callback writes nothing, so the result has no actions div.
    return cellHtmlWithActions(text, htmlAllowed, html -> {});
  }

  public static String cellHtmlWithActions(String text, boolean htmlAllowed, TreeItemActions actions) {
    var html = new StringBuilder();
    html.append("<div class=\"grid-cell-container\">");
    html.append("<div class=\"").append(cellTextClass).append("\">"); 
    if (htmlAllowed) {
      html.append(text);
    } else {
      appendEscaped(html, text);
    }
    html.append("</div> ");
    var actionsHtml = new StringBuilder();
    actions.addTreeItemActions(actionsHtml);
    // The length check keeps a cell without actions from getting an empty actions div.
    if (actionsHtml.length() > 0) {
      html.append("<div class=\"").append(cellActionsClass).append("\">");
      html.append(actionsHtml);
      html.append("</div>");
    }
    html.append("</div>");
    return html.toString();
  }

  public static String escapedText(String text) {
    var html = new StringBuilder();
    appendEscaped(html, text);
    return html.toString();
  }

  private static void appendEscaped(StringBuilder html, String text) {
    text = truncate(text);
    NameFormatter.append(html, text);
  }

  private static String truncate(String text) {
    if (text.length() > maxTextLength) {
      text = text.substring(0, maxTextLength);
    }
    return text;
  }

  public static void appendActionLink(StringBuilder html, String title, String action, int handle) {
    appendStyledActionLink(html, title, action, handle, null);
  }

  public static void appendStyledActionLink(StringBuilder html, String title, String action, int handle, String style) {
    html.append(" <a ")
        .append(focusAttributes)
        .append(" class=\"")
        .append(smallLinkClass)
        .append(" ")
        .append("action")
        .append(" ")
        .append(actionLinkClass);
    // A null style adds nothing. Otherwise it joins the class list: style "warn" gives class
    // "small-link action action-link warn".
    if (style != null) {
      html.append(' ');
      html.append(style);
    }
    html.append("\"");
    appendActionAttributes(html, action, handle);
    html.append(">");
    html.append(title);
    html.append("</a>");
  }

  public static void appendMenuItem(StringBuilder html, String title, Resource icon, String action, int handle) {
    html.append("<span class=\"v-menubar-menuitem ").append(actionLinkClass).append("\"");
    appendActionAttributes(html, action, handle);
    html.append("><span class=\"v-menubar-menuitem-caption\">");
    appendIcon(html, icon);
    html.append(title);
    html.append("</span></span>");
  }

  private static void appendIcon(StringBuilder html, Resource icon) {
    // Theme resources become img tags whose URI is resolved through the application instance, and
    // font icons insert their own HTML. Any other resource, or null, adds no icon because
    // instanceof fails.
    if (icon instanceof ThemeResource) {
      String uri = TorrenexApplication.getInstance().resolveThemeResource((ThemeResource)icon);
      html.append("<img class=\"v-icon\" src=\"").append(uri).append("\"/>");
    } else if (icon instanceof FontIcon) {
      html.append(((FontIcon)icon).getHtml());
    }
  }

  public static void openDropdown(StringBuilder html, String title) {
    html.append(" <div ")
        .append(focusAttributes)
        .append(" class=\"dropdown ")
        .append("action")
        .append("\">")
        .append("<a class=\"")
        .append(smallLinkClass)
        .append(" dropdown-link\" onclick=\"pxt.ddl.call(this, event)\">");
    html.append(title).append("</a>");
    // Leaves the dropdown div, the content div and the submenu div open; closeDropdown appends
    // exactly these three closing tags.
    html.append("<div class=\"dropdown-content v-menubar-popup no-margin\"><div class=\"v-menubar-submenu\" tabindex=\"0\">");
  }

  public static void closeDropdown(StringBuilder html) {
    html.append("</div></div></div>");
  }

  /**
   * Shared by links and menu items, so both carry the item handle and command in the same
   * attributes.
   */
  private static void appendActionAttributes(StringBuilder html, String action, int handle) {
    html.append(" data-handle=\"").append(handle).append("\"");
    html.append(" data-command=\"").append(action).append("\"");
  }
}
