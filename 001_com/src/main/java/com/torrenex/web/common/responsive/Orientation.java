/*
 * Chooses which browser window dimension, width or height, a size threshold is compared against.
 */
package com.torrenex.web.common.responsive;

public enum Orientation {

	HORIZONTAL {

		@Override
		public int pickDimension(int width, int height) {
			return width;
		}
	},
	VERTICAL {

		@Override
		public int pickDimension(int width, int height) {
			return height;
		}
	};

	public abstract int pickDimension(int width, int height);
}
