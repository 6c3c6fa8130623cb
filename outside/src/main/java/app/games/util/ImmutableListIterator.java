/*
 * Iterates an ImmutableList from a start index, reading each element through its get.
 */
package app.games.util;

final class ImmutableListIterator extends IndexedListIterator {
  private final ImmutableList list;

  ImmutableListIterator(ImmutableList list, int i) {
    super(list.size(), i);
    this.list = list;
  }

  @Override
  protected final Object elementAt(int i) {
    return list.get(i);
  }
}
