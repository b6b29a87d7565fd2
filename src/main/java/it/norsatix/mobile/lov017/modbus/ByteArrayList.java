package it.norsatix.mobile.lov017.modbus;

/**
 * Growable list of primitive bytes, used for the Modbus frames. Indexes work as in
 * java.util.ArrayList: an index outside the list throws IndexOutOfBoundsException.
 */
public class ByteArrayList {
    private byte[] data;
    private int size;

    public ByteArrayList() {
        this(16);
    }

    public ByteArrayList(int capacity) {
        this.data = new byte[capacity];
        this.size = 0;
    }

    /**
     * The contents are copied, so later changes to the array do not reach the list.
     */
    public ByteArrayList(byte[] contents) {
        this.data = contents.clone();
        this.size = contents.length;
    }

    public void add(byte value) {
        ensureCapacity(this.size + 1);
        this.data[this.size] = value;
        this.size++;
    }

    /**
     * Inserts value at index (0..size), moving the following bytes one place up.
     */
    public void add(int index, byte value) {
        checkPositionIndex(index);
        ensureCapacity(this.size + 1);
        System.arraycopy(this.data, index, this.data, index + 1, this.size - index);
        this.data[index] = value;
        this.size++;
    }

    public void addAll(byte[] values) {
        ensureCapacity(this.size + values.length);
        System.arraycopy(values, 0, this.data, this.size, values.length);
        this.size += values.length;
    }

    /**
     * Inserts values at index (0..size); {1, 4}.addAll(1, {2, 3}) gives {1, 2, 3, 4}.
     */
    public void addAll(int index, byte[] values) {
        checkPositionIndex(index);
        ensureCapacity(this.size + values.length);
        System.arraycopy(this.data, index, this.data, index + values.length, this.size - index);
        System.arraycopy(values, 0, this.data, index, values.length);
        this.size += values.length;
    }

    public byte get(int index) {
        checkElementIndex(index);
        return this.data[index];
    }

    /**
     * Removes the byte at index, moving the following bytes one place down, and returns it.
     */
    public byte remove(int index) {
        checkElementIndex(index);
        byte value = this.data[index];
        System.arraycopy(this.data, index + 1, this.data, index, this.size - index - 1);
        this.size--;
        return value;
    }

    /**
     * Removes the bytes from fromIndex (inclusive) to toIndex (exclusive).
     */
    public void removeRange(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex > this.size || fromIndex > toIndex) {
            throw new IndexOutOfBoundsException("From: " + fromIndex + ", To: " + toIndex + ", Size: " + this.size);
        }
        System.arraycopy(this.data, toIndex, this.data, fromIndex, this.size - toIndex);
        this.size -= (toIndex - fromIndex);
    }

    public void clear() {
        this.size = 0;
    }

    public int size() {
        return this.size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Returns a new array holding the whole list.
     */
    public byte[] toArray() {
        return toArray(0, this.size);
    }

    /**
     * Returns a new array holding length bytes starting at offset.
     */
    public byte[] toArray(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > this.size) {
            throw new IndexOutOfBoundsException("Offset: " + offset + ", Length: " + length + ", Size: " + this.size);
        }
        byte[] result = new byte[length];
        System.arraycopy(this.data, offset, result, 0, length);
        return result;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > this.data.length) {
            int newCapacity = Math.max(this.data.length * 2, minCapacity);
            byte[] newData = new byte[newCapacity];
            System.arraycopy(this.data, 0, newData, 0, this.size);
            this.data = newData;
        }
    }

    private void checkElementIndex(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
        }
    }

    private void checkPositionIndex(int index) {
        if (index < 0 || index > this.size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
        }
    }
}
