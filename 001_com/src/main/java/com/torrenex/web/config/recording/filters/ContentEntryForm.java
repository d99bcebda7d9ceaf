/*
 * Edit form for one package-style entry: it binds a text field to the entry's content and
 * validates what the user types. Validation checks the shape first and then uniqueness against the
 * other items of the hosting list. A value that is both malformed and a duplicate reports only the
 * shape error. Subclasses add fields by overriding createFields and calling this version first.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.TextField;

import java.util.regex.Pattern;

public abstract class ContentEntryForm<T extends PackageEntry> extends
		AbstractEditForm<T> {

	public static final String contentKey = "content";

	@Override
	protected void createFields() {
		bindField(createContentField(), (T c) -> c.getContent(),
				(T c, String v) -> c.setContent(v));
	}

	private TextField createContentField() {
		TextField c = createTextField(contentKey,
					"Filter", "Please enter a filter", new Validator<String>() {
						public ValidationResult validate(String value,
								ValueContext context) {
							if (!isWellFormed(value)) {
								return ValidationResult
										.error("The filter entry is invalid. It must be of the form \"com.foo.\" or \"com.foo.Bar\"");
							}
							if (isDuplicate(value)) {
								return ValidationResult
										.error("This filter entry has already been added.");
							}
							return ValidationResult.ok();
						}

						// Compares against every item of the host list except the bean being
						// edited, which is matched by identity, so saving an unchanged entry does
						// not flag itself. The comparison is exact and case-sensitive.
						private boolean isDuplicate(Object aValue) {
							T lCurrent = getBean();
							String lNewValue = (String) aValue;
							for (T lEntry : getHost().getItems()) {
								if (lEntry != lCurrent
										&& lEntry.getContent().equals(
												lNewValue)) {
									return true;
								}
							}
							return false;
						}

						// Trims the value, then requires dotted Java identifiers with an optional
						// trailing dot: "com.foo." and "com.foo.Bar" match, while "com..foo" and
						// "1com" do not.
						private boolean isWellFormed(Object aValue) {
							String lString = ((String) aValue).trim();
							return namePattern.matcher(lString).matches();
						}

						// apply is the Validator's functional method, and it simply delegates to
						// validate.
						@Override
						public ValidationResult apply(String value,
								ValueContext context) {
							return validate(value, context);
						}

					});
		// ContentMode.HTML makes the line break and bold tags render as markup.
		c.setDescription(
				"Enter a package name or a class name.<br/>If you enter a "
						+ "package name, <b>all contained packages will be included in the filter</b>.",
				ContentMode.HTML);
		return c;

	}

	@Override
	public String getDialogWidth() {
		return "40em";
	}

	private static final Pattern namePattern = Pattern
			.compile("^([\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*)?\\.?$");
}
