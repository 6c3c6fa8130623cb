/*
 * View over a range of a parent ImmutableList that stores only offset and length and maps each
 * index by adding the offset. Nested subList calls go straight to the parent: with offset 2,
 * subList(1, 3) asks the parent for 3 to 5, so views never stack.
 */
package app.games.util;

final class SubList extends ImmutableList {
  final transient int length;
  final transient int offset;
  final ImmutableList parent;

    SubList(ImmutableList parent, int offset, int length) {
      super();
      this.parent = parent;
      this.offset = offset;
      this.length = length;
  }

  final int internalArrayEnd() {
    return parent.internalArrayStart() + offset + length;
  }

  final int internalArrayStart() {
    return parent.internalArrayStart() + offset;
  }

  final Object[] internalArray() {
    return parent.internalArray();
  }

  public final ImmutableList subList(int i, int i2) {
    Preconditions.checkPositionIndexes(i, i2, length);
    int i3 = offset;
    return parent.subList(i + i3, i2 + i3);
  }

    public final Object get(int i) {
    Preconditions.checkElementIndex(i, length, "index");
    return parent.get(i + offset);
  }

  public final int size() {
    return length;
  }
}
