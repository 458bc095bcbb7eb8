/**
 * A list that grows as it is filled: the canvas's effect queue and the lines of wrapText.
 */
final class IndexedPool
{
    public int size;
    private Object[] items;

    IndexedPool(int capacity)
    {
        items = new Object[capacity];
    }

    /**
     * Appends item; with unique set, an item already held is not added again.
     */
    void add(Object item, boolean unique)
    {
        // Matches by identity, not equals, in a linear scan.
        for (int i = 0; unique && i < size; i++)
        {
            if (items[i] == item)
            {
                return;
            }
        }
        if (size == items.length)
        {
            // The + 1 lets a pool of capacity 0 grow. For example, 4 grows to 9.
            Object[] grown = new Object[size * 2 + 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    Object get(int index)
    {
        return items[index];
    }

    // drops the entry at index; the ones after it move down by one
    void remove(int index)
    {
        // index must be below size. Clearing the freed last slot drops its reference.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }
}
