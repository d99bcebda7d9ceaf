/*
 * Keeps long timestamps in ascending order and finds or drops the ones before a given time,
 * working directly on the inherited elements array and size.
 */
package com.torrenex.dashboard.aggregation;

import com.torrenex.agent.support.longs.LongArrayList;

import java.util.Arrays;

class SortedTimestamps extends LongArrayList
{

  /**
   * Inserts the timestamp at its binary search position so the list stays sorted.
   */
  @Override
  public boolean add(long timestamp)
  {
    int index = Arrays.binarySearch(elements, 0, size, timestamp);
    add(index < 0 ? -index - 1 : index, timestamp);
    return true;
  }

  public int findIndex(long startTimestamp)
  {
    int timestampIndex = Arrays.binarySearch(elements, 0, size, startTimestamp);
    if (timestampIndex < 0)
      return -timestampIndex - 1;
    // binarySearch may land on any equal entry; stepping back gives the first, e.g. [5,7,7,9] with
    // 7 yields 1.
    while (timestampIndex > 0 && elements[timestampIndex - 1] == startTimestamp)
      timestampIndex--;
    return timestampIndex;
  }

  public void discardBefore(int timestampIndex)
  {
    System.arraycopy(elements, timestampIndex, elements, 0, size - timestampIndex);
    size = size - timestampIndex;
  }
}
