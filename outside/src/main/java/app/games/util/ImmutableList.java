/*
 * Read-only, random-access List base whose subclasses supply size() and get(i). Each mutator
 * throws UnsupportedOperationException, and lookup, equality, hashing and iteration are all built
 * on those two calls. subList returns a SubList view sharing this list instead of copying, and
 * iterators are ImmutableListIterator objects that read back through get.
 */
package app.games.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.function.UnaryOperator;

public abstract class ImmutableList extends ImmutableCollection implements java.util.List, RandomAccess {

  public static final int START_INDEX = 0;

  public static ImmutableList empty() {
    return EmptyImmutableList.EMPTY;
  }

  ImmutableList() {
  }

  @Override
  int copyIntoArray(Object[] objArr, int i) {
    int size = size();
    for (int i2 = 0; i2 < size; i2++) {
      objArr[i2] = get(i2);
    }
    return size;
  }

  public final void add(int i, Object obj) {
    throw new UnsupportedOperationException();
  }

  public final boolean addAll(int i, Collection collection) {
    throw new UnsupportedOperationException();
  }

  public final boolean contains(Object obj) {
    return indexOf(obj) >= 0;
  }

  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof java.util.List)) {
      return false;
    }
    java.util.List list = (java.util.List) obj;
    int size = size();
    if (size != list.size()) {
      return false;
    }
    // RandomAccess lists are compared by index; any other list is walked with both iterators in
    // step, and at the end the other iterator must be exhausted too.
    if (list instanceof RandomAccess) {
      for (int i = 0; i < size; i++) {
        if (!ObjectEquality.equal(
            get(i), list.get(i))) {
          return false;
        }
      }
      return true;
    }
    Iterator it = iterator();
    Iterator it2 = list.iterator();
    while (it.hasNext()) {
      if (!it2.hasNext()) {
        return false;
      }
      if (!ObjectEquality.equal(it.next(), it2.next())) {
        return false;
      }
    }
    return !it2.hasNext();
  }

  public ImmutableList subList(int i, int i2) {
    Preconditions.checkPositionIndexes(i, i2, size());
    int i3 = i2 - i;
    // For a list of 5, subList(0, 5) returns this, subList(2, 2) returns the shared empty list,
    // and subList(1, 4) gives a SubList with offset 1 and length 3.
    if (i3 == size()) {
      return this;
    }
    if (i3 == 0) {
      return EmptyImmutableList.EMPTY;
    }
    return new SubList(this, i, i3);
  }

  public final int hashCode() {
    int i = 1;
    int size = size();
    int i2 = 0;
    while (i2 < size) {
      // Starts at 1 and folds in each element as 31 times the running value plus its hash: hashes
      // 2 and 3 give (1*31+2)*31+3 = 1026.
      i = get(i2).hashCode() + (i * 31);
      i2++;
    }
    return i;
  }

  /**
   * Shared iterator returned by listIterator for any empty list; the position check has already
   * limited the index to 0 in that case.
   */
  private static final ListIteratorType EMPTY_ITERATOR = new ImmutableListIterator(EmptyImmutableList.EMPTY, 0);

  public final ListIteratorType listIterator(int i) {
    Preconditions.checkPositionIndex(i, size(), "index");
    return isEmpty() ? EMPTY_ITERATOR : new ImmutableListIterator(this, i);
  }

  public final int indexOf(Object obj) {
    // A null argument gives -1 without scanning the elements.
    if (obj == null) {
      return -1;
    }
    int size = size();
    for (int i = 0; i < size; i++) {
      if (obj.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  public final Iterator iterator() {
    return listIterator(0);
  }

  public final int lastIndexOf(Object obj) {
    if (obj == null) {
      return -1;
    }
    for (int i = size() - 1; i >= 0; i--) {
      if (obj.equals(get(i))) {
        return i;
      }
    }
    return -1;
  }

  public final ListIterator listIterator() {
    return listIterator(0);
  }

  public final Object remove(int i) {
    throw new UnsupportedOperationException();
  }

  /**
   * Both replaceAll and sort run the java.util.List default implementations.
   */
  public void replaceAll(UnaryOperator unaryOperator) {
    java.util.List.super.replaceAll(unaryOperator);
  }

  public final Object set(int i, Object obj) {
    throw new UnsupportedOperationException();
  }

  public void sort(Comparator comparator) {
    java.util.List.super.sort(comparator);
  }

}
