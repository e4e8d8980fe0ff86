/*
 * Keeps a growable list of primitive floats in a public array with a public size count. Adding
 * grows the array by about half when it is full. Clearing only resets size, and get reads the
 * array directly, so callers keep each index below size.
 */
package com.galdazo.stella.bio.components;

public class FloatArrayList {
    public float[] array;
    public int size;

    public FloatArrayList(int capacity)
    {
        array = new float[capacity];
    }

    private void ensureCapacity(int minCapacity)
    {
        if(minCapacity > array.length)
        {
            final int oldCapacity = array.length;
            // Multiplication binds before the shift, so capacity 10 becomes 30 >> 1 + 1 = 16 and
            // capacity 0 becomes 1; if that is still short, the array jumps straight to
            // minCapacity.
            int newCapacity = (oldCapacity * 3 >> 1) + 1;
            if(newCapacity < minCapacity)
                newCapacity = minCapacity;
            float[] oldArray = array;
            array = new float[newCapacity];
            System.arraycopy(oldArray, 0, array, 0, size);
        }
    }

    public void add(float value)
    {
        ensureCapacity(size + 1);
        array[size++] = value;
    }

    public void clear()
    {
        size = 0;
    }

    public float get(int index)
    {
        return array[index];
    }

    public boolean isEmpty()
    {
        return size == 0;
    }
}
