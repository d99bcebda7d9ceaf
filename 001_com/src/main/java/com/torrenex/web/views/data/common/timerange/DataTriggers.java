package com.torrenex.web.views.data.common.timerange;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per interval class, the last time range query of the session, so a newly opened view
 * shows the range that was chosen in the previous one.
 */
public class DataTriggers implements Serializable {

	private final Map<Class<?>, TimeRangeQuery<?>> queries = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <I> TimeRangeQuery<I> getQuery(Class<I> intervalClass) {
		return (TimeRangeQuery<I>) queries.get(intervalClass);
	}

	/**
	 * Stores the query under the class of its interval, replacing the previous one.
	 */
	public void trigger(TimeRangeQuery<?> query) {
		queries.put(query.getInterval().getClass(), query);
	}

	public void clear() {
		queries.clear();
	}
}
