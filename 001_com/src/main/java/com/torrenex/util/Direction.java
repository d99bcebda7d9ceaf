package com.torrenex.util;

/**
 * Direction for navigating within an ordered sequence.
 * 
 */
public enum Direction {
	/**
	 * PREVIOUS pairs "<" with max and NEXT pairs ">" with min, so each selects the nearest
	 * neighbour; CURRENT has no comparison and offset 0.
	 */
	PREVIOUS("<", "max", -1), NEXT(">", "min", 1), CURRENT("", "", 0);

	private String symbol;
	private String aggregate;
	private int offset;
	private Direction(String symbol, String aggregate, int offset) {
		this.symbol = symbol;
		this.aggregate = aggregate;
		this.offset = offset;
	}
	
	/**
	 * @return The comparison symbol, e.g. '>'.
	 */
	public String getSymbol() {
	    return symbol;
	}

	public int getOffset() {
		return offset;
	}

	/** Returns the aggregation for this Direction, i.e. max or min. */
	public String getAggregate() {
		return aggregate;
	}
}
