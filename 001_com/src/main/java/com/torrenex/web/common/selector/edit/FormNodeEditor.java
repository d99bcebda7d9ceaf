package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;

import java.util.function.Function;

/**
 * Edits a tree node through a form over the bean that the mapper takes out of the node.
 */
public class FormNodeEditor<N extends Bean, B extends Bean> implements EditFormBase<N> {

	private final AbstractEditForm<B> form;
	private final Function<N, ? extends B> mapper;

	public FormNodeEditor(AbstractEditForm<B> form, Function<N, ? extends B> mapper) {
		this.form = form;
		this.mapper = mapper;
	}

	@Override
	public void setHost(SelectionHost<N> host) {
		form.setHost(SelectionHosts.mapped(host, mapper));
	}

	@Override
	public AbstractEditForm<B> getForm() {
		return form;
	}
}
