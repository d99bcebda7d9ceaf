package com.torrenex.web.common.widgets;

public class CommentText extends WideLabel {

	public CommentText(String content) {
		super(content);
		applyStyle();
	}

	/**
	 * Only adds the comment-text style name; any width comes from the
	 * theme.
	 */
	private void applyStyle() {
		addStyleName("comment-text");
	}

}
