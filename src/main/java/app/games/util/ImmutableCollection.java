/*
 * Read-only collection base whose add, addAll, clear, remove, removeAll and retainAll all throw
 * UnsupportedOperationException. Subclasses supply copyIntoArray plus the backing array and its
 * bounds. toArray copies a range of that backing array in one step when one exists, otherwise it
 * fills the result through copyIntoArray. Streams come from the java.util defaults, and the
 * spliterator is built over this collection.
 */
package app.games.util;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

public abstract class ImmutableCollection extends AbstractCollection implements Serializable {
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    public final void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * The stream, spliterator and forEach methods delegate to the java.util defaults.
     */
    public void forEach(Consumer consumer) {
        super.forEach(consumer);
    }

    public Stream parallelStream() {
        return parallelStream_2();
    }

    public final boolean remove(Object obj) {
        throw new UnsupportedOperationException();
    }

    public final boolean removeAll(java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean removeIf(Predicate predicate) {
        return super.removeIf(predicate);
    }

    private static final Object[] EMPTY_ARRAY = new Object[0];

    ImmutableCollection() {
    }

    public final boolean retainAll(java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    public Spliterator spliterator() {
        return spliterator_2();
    }

    public Stream stream() {
        return stream_2();
    }

    public Object[] toArray(IntFunction intFunction) {
        return super.toArray(intFunction);
    }

    public Stream parallelStream_2() {
        return super.parallelStream();
    }

    public final Spliterator spliterator_2() {
        return Spliterators.spliterator(this, 1296);
    }

    public Stream stream_2() {
        return super.stream();
    }

    public final Object[] toArray() {
        // An empty collection gets the shared EMPTY_ARRAY itself back, since its length already
        // equals size 0.
        return toArray(EMPTY_ARRAY);
    }

    public final Object[] toArray(Object[] objArr) {
        Objects.requireNonNull(objArr);
        int size = size();
        int length = objArr.length;
        Object[] copyOf;
        if (length < size) {
            // Copy straight from the backing array when there is one.
            Object[] objArr2 = internalArray();
            if (objArr2 != null) {
                return Arrays.copyOfRange(objArr2, internalArrayStart(), internalArrayEnd(), objArr.getClass());
            }
            // Shrinking to length 0 and then copying to size yields a new array of the caller's
            // runtime type: size 3 with a String[1] gives an empty String[3] for copyIntoArray to
            // fill.
            if (length != 0) {
                objArr = Arrays.copyOf(objArr, 0);
            }
            copyOf = Arrays.copyOf(objArr, size);
        } else if (length > size) {
            // The slot just past the last element is nulled to mark the end: size 2 into length 5
            // nulls index 2 and leaves indexes 3 and 4 untouched.
            objArr[size] = null;
            copyOf = objArr;
        } else {
            copyOf = objArr;
        }
        copyIntoArray(copyOf, 0);
        return copyOf;
    }

    abstract int copyIntoArray(Object[] objArr, int i);

    /**
     * Returns the array holding the elements, or null when there is none; internalArrayStart and
     * internalArrayEnd give the half-open range that toArray copies from it.
     */
    abstract Object[] internalArray();

    abstract int internalArrayStart();

    abstract int internalArrayEnd();
}
