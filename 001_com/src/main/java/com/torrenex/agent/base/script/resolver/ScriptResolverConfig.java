/*
 * Holds the URL-splitting settings: whether splitting is on, which ResolverType decides names, and
 * a fullQuery flag. loadScripts reads the settings from a ConfigNode, detach reads them from a
 * bean, and attach writes them back. The split type turns on at most one resolver chain:
 * requestResolvers for SCRIPT_SERVLET, genericResolvers for SCRIPT_GENERIC, and neither for PATH.
 * writeFile stores a transformed copy of compiled request resolvers.
 */
package com.torrenex.agent.base.script.resolver;

import com.torrenex.agent.base.api.probe.ProbeDescriptor;
import com.torrenex.agent.base.api.probe.ValueAggregator;
import com.torrenex.agent.base.callback.ObjectRenderer;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.action.FileIo;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.File;
import java.io.IOException;

public class ScriptResolverConfig extends BaseConfig {
	private static final String FULL_QUERY_KEY = "fullQuery";
	private static final String SPLIT_KEY = "split";
	private static final String SPLIT_TYPE_KEY = "splitType";
	private static final String REQUEST_RESOLVERS_KEY = "requestResolvers";
	private static final String GENERIC_RESOLVERS_KEY = "genericResolvers";
	private static final ResolverType DEFAULT_SPLIT_TYPE = ResolverType.PATH;
	private static final boolean DEFAULT_URL_SPLITTING = true;
	private static final boolean DEFAULT_FULL_QUERY = false;
	private static final String CLASS_SUFFIX = ".class";
	private boolean fullQueryEnabled = DEFAULT_FULL_QUERY;
	private boolean urlSplitting = DEFAULT_URL_SPLITTING;
	private ResolverType splitType = DEFAULT_SPLIT_TYPE;

	/**
	 * Any type other than SCRIPT_SERVLET, PATH included, maps to genericResolvers.
	 */
	public static String getResolverName(ResolverType type) {
		return type == ResolverType.SCRIPT_SERVLET ? REQUEST_RESOLVERS_KEY : GENERIC_RESOLVERS_KEY;
	}

	public boolean isUrlSplitting() {
		return urlSplitting;
	}

	public void setUrlSplitting(boolean urlSplitting) {
		this.urlSplitting = urlSplitting;
	}
	
	public ResolverType getSplitType(){
		return this.splitType;
	}

	public void setSplitType(ResolverType splitType) {
		this.splitType = splitType;
	}

	public boolean isFullQuery() {
		return fullQueryEnabled;
	}

	public void setFullQuery(boolean fullQueryEnabled) {
		this.fullQueryEnabled = fullQueryEnabled;
	}

	public String[] getResolvers() {
		return this.getEntryClassNames(getResolverName(splitType));
	}

	@Override
	public void loadScripts(ConfigNode node) throws IOException {
		super.loadScripts(node);

		// The older urlSplitting key is read first and split second, so split wins when both are
		// given. splitType likewise falls back to splittingResolution, and an absent or unknown
		// value keeps the current type.
		this.urlSplitting = node.getBoolean("urlSplitting", this.urlSplitting);
		this.urlSplitting = node.getBoolean(SPLIT_KEY, this.urlSplitting);
		this.splitType = ResolverType.fromValue(node.getAttribute(SPLIT_TYPE_KEY, node.getAttribute("splittingResolution", "")), splitType);
		this.fullQueryEnabled = node.getBoolean(FULL_QUERY_KEY, this.fullQueryEnabled);
	}

	@Override
	public void detach(Object bean) {
		// Same precedence as loadScripts, applied to the bean's attributes.
		this.urlSplitting = this.getBooleanAttribute(bean, "urlSplitting", this.urlSplitting);
		this.urlSplitting = this.getBooleanAttribute(bean, SPLIT_KEY, this.urlSplitting);
		this.splitType = ResolverType.fromValue(this.getAttribute(bean, SPLIT_TYPE_KEY, this.getAttribute(bean, "splittingResolution", "")), splitType);
		this.fullQueryEnabled = this.getBooleanAttribute(bean, FULL_QUERY_KEY, this.fullQueryEnabled);
	}

	/**
	 * Only split is written, never the older urlSplitting key, so detach reads the value back
	 * through its second read. Each value is passed together with its default.
	 */
	@Override
	public void attach(Object bean) {
		this.setBooleanAttributeIfChanged(bean, SPLIT_KEY, this.urlSplitting, DEFAULT_URL_SPLITTING);
		this.setAttributeIfChanged(bean, SPLIT_TYPE_KEY, this.splitType.getKey(), DEFAULT_SPLIT_TYPE.getKey());
		this.setBooleanAttributeIfChanged(bean, FULL_QUERY_KEY, this.fullQueryEnabled, DEFAULT_FULL_QUERY);
	}

	/**
	 * Compares only the three settings, not any state held by BaseConfig; hashCode uses the same
	 * fields, so equal configs hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}

		ScriptResolverConfig other = (ScriptResolverConfig)obj;
		if (this.urlSplitting != other.urlSplitting) {
			return false;
		}
		if (this.splitType != other.splitType) {
			return false;
		}
		if (this.fullQueryEnabled != other.fullQueryEnabled) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// With splitting on and full query off, the result is 31*(31*h+1) where h is the enum's
		// identity-based hash, so the value can differ between JVM runs.
		int hashcode = this.splitType.hashCode();
		hashcode = 31 * hashcode + (this.urlSplitting ? 1 : 0);
		hashcode = 31 * hashcode + (this.fullQueryEnabled ? 1 : 0);
		return hashcode;
	}

	@Override
	public String[] getEntryNames() {
		return new String[] { REQUEST_RESOLVERS_KEY, GENERIC_RESOLVERS_KEY };

	}

	/**
	 * The request chain's second child is the javax servlet request class, where the generic chain
	 * gets ProbeDescriptor.
	 */
	@Override
	public String[] getChildNames(String chainKey) {
		if (REQUEST_RESOLVERS_KEY.equals(chainKey)) {
			return new String[] { ValueAggregator.class.getName(), "javax.servlet.http.HttpServletRequest" };
		} else {
			return new String[] { ValueAggregator.class.getName(), ProbeDescriptor.class.getName() };
		}
	}

	/**
	 * The two chains differ only in their second dependency, servletRequest versus httpRequest.
	 */
	@Override
	public String[] getDependencies(String chainKey) {
		if (REQUEST_RESOLVERS_KEY.equals(chainKey)) {
			return new String[] { "scriptContext", "servletRequest" };
		} else {
			return new String[] { "scriptContext", "httpRequest" };
		}
	}

	@Override
	public Class getEntryClass(String chainKey) { // Return value
		return String.class;
	}

	@Override
	public Class getWrapperClass(String chainKey) { // Base class
		return ObjectRenderer.class;
	}

	/**
	 * Chain keys other than the two resolver chains fall through to BaseConfig.
	 */
	@Override
	public boolean isEnabled(String chainKey) {
		if (REQUEST_RESOLVERS_KEY.equals(chainKey)) {
			return splitType == ResolverType.SCRIPT_SERVLET;
		} else if(GENERIC_RESOLVERS_KEY.equals(chainKey)){
			return splitType == ResolverType.SCRIPT_GENERIC;
		}

		return super.isEnabled(chainKey);
	}

	/**
	 * Acts only for request resolvers under SCRIPT_SERVLET, and only when handlerName.class is a
	 * file in handlersDir. The bytes from JakartaClassTransformer.transform go beside it, so
	 * Foo.class yields Foo_Jakarta.class.
	 */
	@Override
	public void writeFile(String chainKey, String handlerName, File handlersDir) throws IOException {
		if (ScriptResolverConfig.REQUEST_RESOLVERS_KEY.equals(chainKey) && splitType == ResolverType.SCRIPT_SERVLET) {
			File classFile = new File(handlersDir, handlerName + CLASS_SUFFIX);
			if (classFile.isFile()) {
				byte[] originalClassContent = FileIo.readBytes(classFile);
				byte[] javaxClassContent = JakartaClassTransformer.transform(originalClassContent);
				File javaxFile = new File(handlersDir, handlerName + "_Jakarta" + CLASS_SUFFIX);
				FileIo.writeBytes(javaxFile, javaxClassContent);
			}
		}
	}
}
