/*
 * Appends non-null elements to an array that starts with capacity 4, and build wraps the current
 * array and size without copying. build sets forceCopy, so the next add clones the array first and
 * an already built list keeps its contents.
 */
package app.games.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Collects elements into an {@link ImmutableList}.
 */
public final class ImmutableListBuilder extends ImmutableListBuilderBase {

  public ImmutableListBuilder() {
    super(4);
  }

  public final ImmutableListBuilder add(Object element) {
    Objects.requireNonNull(element);
    int newLength = this.size + 1;
    Object[] objects = contents;
    int length = objects.length;
    if (length < newLength) {
      // Grow by about half of the current length.
      int newCapacity = length + (length >> 1) + 1;
      if (newCapacity < newLength) {
        int highestOneBit = Integer.highestOneBit(size);
        newCapacity = highestOneBit + highestOneBit;
      }

      // A negative capacity means the sum overflowed int, so it is capped at Integer.MAX_VALUE.
      if (newCapacity < 0) {
        newCapacity = Integer.MAX_VALUE;
      }

      forceCopy = false;
      contents = Arrays.copyOf(objects, newCapacity);
    } else if (forceCopy) {
      objects = objects.clone();
      forceCopy = false;
      contents = objects;
    }
    contents[size++] = element;

    return this;
  }

  public final ImmutableList build() {
    forceCopy = true;
    if (size == 0) {
      return EmptyImmutableList.EMPTY;
    }
    return new EmptyImmutableList(contents, size);
  }
}
