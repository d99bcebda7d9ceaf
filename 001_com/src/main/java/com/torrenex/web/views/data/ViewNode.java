package com.torrenex.web.views.data;

import com.torrenex.web.views.data.common.DataView;

import java.io.Serializable;

/**
 * A node of the navigator's view tree: the class of the view it opens, its history id and its
 * caption. The view is created on first use, with a (DataViewContext) constructor or else a
 * constructor without arguments.
 */
public class ViewNode implements Serializable {

	private final Class<? extends DataView> viewClass;
	private final String id;
	private final String name;

	public ViewNode(Class<? extends DataView> viewClass, String id, String name) {
		this.viewClass = viewClass;
		this.id = id;
		this.name = name;
	}

	public Class<? extends DataView> getViewClass() {
		return viewClass;
	}

	public String getId() {
		return id;
	}

	public DataView createView(DataViewContext context) throws Exception {
		try {
			return viewClass.getConstructor(DataViewContext.class).newInstance(context);
		} catch (NoSuchMethodException e) {
			return viewClass.getConstructor().newInstance();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
