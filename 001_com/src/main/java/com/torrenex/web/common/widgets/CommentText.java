package com.torrenex.web.common.widgets;

public class CommentText extends WideLabel {

	public CommentText(String content) {
		super(content);
		applyFullWidth();
	}

	/**
	 * Despite the name, this only adds the comment-text style name; any width comes from the
	 * theme.
	 */
	private void applyFullWidth() {
		addStyleName("comment-text");
	}

}
