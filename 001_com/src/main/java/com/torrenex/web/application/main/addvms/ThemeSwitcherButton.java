/*
 * Header button that switches the chart theme between the current one and its alternate, and shows
 * the current theme's icon. Each click applies the alternate theme, refreshes the icon, and stores
 * the choice in a browser cookie by running JavaScript on the client.
 */
package com.torrenex.web.application.main.addvms;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.ChartTheme;
import com.vaadin.server.VaadinService;
import com.vaadin.ui.Button;
import com.vaadin.ui.JavaScript;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class ThemeSwitcherButton extends Button {

	public static final String THEME_SWITCHER_BUTTON_ID = "themeSwitcherButton";
	private static final DateTimeFormatter COOKIE_DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	public ThemeSwitcherButton() {
		setId(THEME_SWITCHER_BUTTON_ID);
		addStyleName("wide-header-button");
		addClickListener((ClickListener & Serializable) event -> applyTheme());
		refreshIcon();
	}

	private void applyTheme() {
		TorrenexApplication application = TorrenexApplication.getInstance();
		String theme = getTheme().getAlternateThemeName();
		application.setTheme(theme);
		refreshIcon();
		// The cookie lasts ten years. Its path is "/" plus the servlet context path with the
		// leading slash removed, so a context path of "/app" gives path=/app and an empty one
		// gives path=/.
		String expires = ZonedDateTime.now().plusYears(10).format(COOKIE_DATE_FORMAT);
		// remember the chosen theme in a browser cookie
		String script = "document.cookie='torrenex-theme=" + theme + "; expires=" + expires + "; path=/"
				+ VaadinService.getCurrentRequest().getContextPath().replaceFirst("^/", "") + ";'";
		JavaScript.getCurrent().execute(script);
	}

	private void refreshIcon() {
		setIcon(getTheme().getIcon());
	}

	private ChartTheme getTheme() {
		return TorrenexApplication.getInstance().getCurrentTheme();
	}

}
