package com.torrenex.web.common.containers;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class StatisticsUtil {

  /**
   * Every item is cast to type, so a list that holds other types throws ClassCastException. An
   * empty list yields 0.
   */
  public static <T, S extends T> long maxLongOfType(List<T> items, Class<S> type, Function<S, Long> function) {
    Function<T, Long> delegate = item -> function.apply(type.cast(item));
    Stream<Long> longs = items.stream().map(delegate);
    Optional<Long> max = longs.max(Long::compare);
    return max.orElse(0L);
  }

  /**
   * An empty list yields 0. If every value is negative, the result is negative.
   */
  public static <T> long max(List<T> items, Function<T, Long> function) {
    Stream<Long> longs = items.stream().map(function);
    Optional<Long> max = longs.max(Long::compare);
    return max.orElse(0L);
  }

  /**
   * The total of the values; an empty list yields 0.
   */
  public static <T> long sum(List<T> items, Function<T, Long> function) {
    return items.stream().map(function).mapToLong(Long::longValue).sum();
  }

  /**
   * The total of the values of the items of the given type; every item is cast to type.
   */
  public static <T, S extends T> long sumLongs(List<T> items, Class<S> type, Function<S, Long> function) {
    return sum(items, item -> function.apply(type.cast(item)));
  }

  /**
   * An empty list yields 0.0.
   */
  public static <T> double maxDouble(List<T> items, Function<T, Double> function) {
    Stream<Double> doubles = items.stream().map(function);
    Optional<Double> max = doubles.max(Double::compare);
    return max.orElse(0.0);
  }
}
