/*
 * Builds the web version of the transaction naming form, which offers URL segment, URL parameter
 * and regex group elements and adds a test path field with a button that previews the resulting
 * name. The preview reads the filter text and comparison type from the enclosing transaction form
 * and turns a wildcard filter into a regex. It matches the whole test path against that filter. On
 * a match, the matcher, the path without its query string and the query string go into the same
 * naming method the agent's transaction definition uses.
 */
package com.torrenex.web.config.recording.transactions.naming;

import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.filter.wildcard.WildcardConverter;
import com.torrenex.web.config.recording.transactions.editors.WebTransactionForm;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebNamingForm extends AbstractNamingForm {
	public static final String TEST_URL_KEY = "testUrl";

	@Override
	protected void addElementTypes(List<UrlElementType> urlElementTypes) {
		// Adding these three before the super call puts them ahead of any types the superclass
		// appends to the same list.
		urlElementTypes.add(UrlElementType.URL_SEGMENTS);
		urlElementTypes.add(UrlElementType.URL_PARAMETER);
		urlElementTypes.add(UrlElementType.REGEX_GROUP);
		super.addElementTypes(urlElementTypes);
	}

	@Override
	protected void createFields() {
		// The margin flags run top, right, bottom, left, so only a top margin is set.
		getActiveLayout().setMargin(new MarginInfo(true, false, false, false));
		super.createFields();
		// The test path is only used for trying out the naming, it is never read from or written to the naming
		bindField(createTestUrlField(), n -> "", (n, t) -> {
		});
	}

	private TextField createTestUrlField() {
		TextField testUrlField = createTextField(TEST_URL_KEY, "Test request path");
		testUrlField.setDescription("Do not enter a full URL, just the request path.<br>"
				+ "For example: <tt>/a/b/c/?param=123</tt>",
				ContentMode.HTML);
		Button testUrlButton = new Button("Show transaction name");
		testUrlButton.addClickListener((Button.ClickListener & Serializable) event -> {
			String requestUrl = testUrlField.getValue();
			WebTransactionForm transaction = (WebTransactionForm) getTransactionForm();
			String transactionFilter = transaction.getTextField().getValue();
			if (transaction.getComparisonTypeField().getValue() == ComparisonType.WILDCARD) {
				transactionFilter = WildcardConverter.toRegex(transactionFilter, false);
			}
			// The filter must match the entire test path, including any query string, because
			// matches() rejects partial matches.
			Matcher matcher = Pattern.compile(transactionFilter).matcher(requestUrl);
			if (matcher.matches()) {
				// Split the query string off the request path
				String parameters = "";
				// For example, "/a/b/c/?param=123" has its '?' at index 7, which gives the path
				// "/a/b/c/" and the parameters "param=123". Without a '?' the parameters stay
				// empty.
				int index = requestUrl.indexOf('?');
				if (index >= 0) {
					parameters = requestUrl.substring(index + 1);
					requestUrl = requestUrl.substring(0, index);
				}
				WebTransactionDef.WebTransactionEnvironment environment = new WebTransactionDef.WebTransactionEnvironment(matcher, requestUrl,
						parameters);
				// The naming elements are passed as a fresh list, so the name method works on its
				// own list object and not on the form's.
				String name = WebTransactionDef.getTransactionName(new ArrayList<>(getNamingElements()), environment);
				Notification notification = new Notification("Transaction name", "\"" + name + "\"", Notification.Type.HUMANIZED_MESSAGE);
				// A negative delay keeps the notification open until the user clicks it.
				notification.setDelayMsec(-1);
				notification.show(Page.getCurrent());
			} else {
				Notification.show("No result", "The configured filter does not match this URL", Notification.Type.WARNING_MESSAGE);
			}
		});
		addAssociated(testUrlField, testUrlButton);
		return testUrlField;
	}
}
