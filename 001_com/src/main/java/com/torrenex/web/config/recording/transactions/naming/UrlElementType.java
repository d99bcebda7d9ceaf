package com.torrenex.web.config.recording.transactions.naming;

import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.config.transactions.naming.ClassNameElement;
import com.torrenex.agent.config.transactions.naming.InstanceClassNameElement;
import com.torrenex.agent.config.transactions.naming.InstanceElement;
import com.torrenex.agent.config.transactions.naming.MethodNameElement;
import com.torrenex.agent.config.transactions.naming.MethodParameterElement;
import com.torrenex.agent.config.transactions.naming.RegexGroupElement;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.web.config.recording.transactions.urls.ElementForm;
import com.torrenex.web.config.recording.transactions.urls.InstanceElementForm;
import com.torrenex.web.config.recording.transactions.urls.MethodParameterForm;
import com.torrenex.web.config.recording.transactions.urls.PackageModeForm;
import com.torrenex.web.config.recording.transactions.urls.RegexGroupForm;
import com.torrenex.web.config.recording.transactions.urls.TextForm;
import com.torrenex.web.config.recording.transactions.urls.UrlParameterForm;
import com.torrenex.web.config.recording.transactions.urls.UrlSegmentsElementForm;

import java.util.function.Supplier;

/**
 * The kinds of naming elements the naming form can add, each with the form for its settings; the
 * method name has no settings.
 */
public enum UrlElementType {

	TEXT("Text", TextElement::new, TextForm::new),
	CLASS_NAME("Class name", ClassNameElement::new, PackageModeForm::new),
	INSTANCE_CLASS_NAME("Instance class name", InstanceClassNameElement::new, PackageModeForm::new),
	METHOD_NAME("Method name", MethodNameElement::new, null),
	METHOD_PARAMETER("Method parameter", MethodParameterElement::new, MethodParameterForm::new),
	INSTANCE("Instance", InstanceElement::new, InstanceElementForm::new),
	URL_SEGMENTS("URL segments", UrlSegmentsElement::new, UrlSegmentsElementForm::new),
	URL_PARAMETER("URL parameter", UrlParameterElement::new, UrlParameterForm::new),
	REGEX_GROUP("Regex group", RegexGroupElement::new, RegexGroupForm::new);

	private final String caption;
	private final Supplier<? extends NamingElement> elementFactory;
	private final Supplier<? extends ElementForm<?>> formFactory;

	UrlElementType(String caption, Supplier<? extends NamingElement> elementFactory, Supplier<? extends ElementForm<?>> formFactory) {
		this.caption = caption;
		this.elementFactory = elementFactory;
		this.formFactory = formFactory;
	}

	public NamingElement createElement() {
		return elementFactory.get();
	}

	/**
	 * @return the form for the element's settings, or null if it has none
	 */
	public ElementForm<?> createForm() {
		return formFactory != null ? formFactory.get() : null;
	}

	/**
	 * @return the type of the element, or null if the element is of no type listed here
	 */
	public static UrlElementType forElement(NamingElement element) {
		for (UrlElementType type : values()) {
			if (type.createElement().getClass() == element.getClass()) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return caption;
	}
}
