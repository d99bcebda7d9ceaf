package com.torrenex.agent.base.api.probe;

import com.torrenex.agent.base.util.NumericIdMasker;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UrlParamsTest {

	@Test
	void abbreviatesSegmentRangeAndMasksNumericIds() {
		assertEquals("users/<id>/orders", UrlParams.abbreviate("/users/123/orders/7", 1, 3, true));
		assertEquals("users/123/orders", UrlParams.abbreviate("/users/123/orders/7", 1, 3, false));
		assertEquals("<id>/orders/<id>", UrlParams.abbreviate("/users/123/orders/7", 2, 10, true));
		assertEquals("v2x/a1", UrlParams.abbreviate("v2x/a1", 1, 5, true));
		assertEquals("", UrlParams.abbreviate("/a/b", 3, 4, true));
	}

	@Test
	void aValueWithAStrayPercentSignLeavesTheOtherParameters() {
		assertEquals("3", UrlParams.getParameter("page", "discount=50%&page=3"));
	}

	@Test
	void leadingSlashIsKeptForFullUrls() {
		StringBuilder url = new StringBuilder("http://host");
		NumericIdMasker.appendMaskedPath(url, "/shop/42/", 1, 5, true, "#", true);
		assertEquals("http://host/shop/#", url.toString());
	}
}
