// Stand-in for the mphys library's DynArray: a small list whose getArray() gives its items as a
// typed array sized to its contents, for the view states that loop over it every frame.
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 *  A list of items kept in a typed array of exactly its size, so getArray()
 *  can be looped over directly.  Unlike jME's SafeArrayList there is no separate
 *  write buffer: each change makes the new array at once.
 */
public class DynArray<T> {

    private final Class<T> type;
    private T[] array;

    @SuppressWarnings("unchecked")
    public DynArray( Class<T> type ) {
        this.type = type;
        this.array = (T[])Array.newInstance(type, 0);
    }

    public void add( T item ) {
        array = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = item;
    }

    @SuppressWarnings("unchecked")
    public boolean remove( T item ) {
        for( int i = 0; i < array.length; i++ ) {
            if( Objects.equals(array[i], item) ) {
                T[] result = (T[])Array.newInstance(type, array.length - 1);
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, array.length - i - 1);
                array = result;
                return true;
            }
        }
        return false;
    }

    /**
     *  Returns the items; the array is replaced, not changed, by later add()/remove() calls.
     */
    public T[] getArray() {
        return array;
    }
}
