/*
 * Chooses which HeapData a view shows: CLASSES passes the data through unchanged, while PACKAGES
 * builds a new package-level aggregate on every call.
 */
package com.torrenex.data.snapshot.heap;

public enum HeapViewType {
	CLASSES("Classes") {
		@Override
		public HeapData getActualHeapData(HeapData heapData) {
			return heapData;
		}
	},
	PACKAGES("Packages") {
		@Override
		public HeapData getActualHeapData(HeapData heapData) {
			return heapData.getPackageLevelHeapData();
		}
	},
	;
	private String label;

	private HeapViewType(String label) {
		this.label = label;
	}
    
    public abstract HeapData getActualHeapData(HeapData heapData);
	 
    public String toString() {
        return label;
    }
}
