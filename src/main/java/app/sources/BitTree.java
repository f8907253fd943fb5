/*
 * Serves two roles chosen by kind. One is an unbounded bit sequence of 64-bit words linked through
 * child, with set, clear, rank counting, and shifting insert and remove. The other is a thread
 * launcher whose bits field counts started workers. The bit operations recurse into child once an
 * index reaches 64, subtracting 64 at each level, and they cast child to BitTree, so they only
 * work on kind 2 objects. startWorker casts child to List and so needs kind 1.
 */
package app.sources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD.ClientHandler;

/**
 * Kind 1 keeps the list of started request tasks in `child`; kind 2 is a 64-bit
 * bucket whose higher bits continue in the chained `child` bucket.
 */
public final class BitTree {
    /**
     * For kind 2, bit i of this word is element i of this level; for kind 1 it counts the workers
     * started so far and numbers their thread names.
     */
    public long bits;

    public final int kind;
    /**
     * For kind 2 this stays null until an operation first reaches past position 63.
     */
    public Object child;

    public BitTree(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2: this.bits = 0l; break;
            case 1: this.child = Collections.synchronizedList(new ArrayList()); break;
        }
    }   

    public boolean getBit(int bit)
    {
        if (bit >= 64)
        {
            // Reading past this word allocates an empty next block instead of just returning
            // false, so querying a high index grows the chain by one block per 64 positions.
            ensureChild();
            return ((BitTree) this.child).getBit(bit - 64);
        }
        else
        {
            return (this.bits & (1l << bit)) != 0l;
        }
    }

    public void ensureChild()
    {
        if (this.child == null)
        {
            this.child = new BitTree(2);
        } 
    }

    public void setBit(int bit)
    {
        if (bit >= 64)
        {
            ensureChild();
            ((BitTree) this.child).setBit(bit - 64);
        }
        else
        {
            this.bits |= (1l << bit);
        }
    }

    public void clearAll()
    {
        // Blocks are zeroed but stay allocated, so the chain length is unchanged.
        this.bits = 0l;
        if (this.child != null) ((BitTree) this.child).clearAll();
    }

    public void clearBit(int index)
    {
        if (index >= 64)
        {
            // Clearing beyond the allocated blocks does nothing, since those positions already
            // read as zero.
            if (this.child != null) ((BitTree) this.child).clearBit(index - 64);
        }
        else
        {
            this.bits &= ~(1l << index);
        }
    }

    /**
     * Counts set bits at positions strictly below index across the chain; e.g. bits 0b1011 with
     * index 2 gives mask 0b11 and a count of 2, while an index of 64 or more adds this whole
     * word's count to the child's count for index - 64.
     */
    public int countBelow(int index) {
        if (this.child == null) {
            if (index >= 64) {
                return Long.bitCount(this.bits);
            } else {
                return Long.bitCount(this.bits & ((1l << index) - 1l));
            }
        } else {
            if (index < 64) {
                return Long.bitCount(this.bits & ((1l << index) - 1l));
            } else {
                return ((BitTree) this.child).countBelow(index - 64) + Long.bitCount(this.bits);
            }
        }
    }

    @Override
    public String toString()
    {
        // Higher blocks print first, joined by "xx"; Long.toBinaryString drops leading zeros, so
        // block widths vary. Kind 1 falls through to Object.toString.
        switch (this.kind) {
            case 2:
                if (this.child == null)
                {
                    return Long.toBinaryString(this.bits);
                }
                else
                {
                    return ((BitTree) this.child).toString() + "xx" + Long.toBinaryString(this.bits);
                }
        }
        return super.toString();
    }

    /**
     * Shifts every element at index and above up by one and puts bit at index; e.g. bits 0b101
     * with insertBit(1, true) becomes (0b100 << 1) | 0b1 = 0b1001, then setBit(1) gives 0b1011.
     */
    public void insertBit(int index, boolean bit) {
        if (index >= 64) {
            ensureChild();
            ((BitTree) this.child).insertBit(index - 64, bit);
            return;
        }
        // The top bit must be read before the shift, which discards it; it is then carried into
        // the child's position 0.
        boolean overflow = (this.bits & 0x8000000000000000L) != 0;
        long mask = (1l << index) - 1; 
        this.bits = (this.bits & ~mask) << 1 | (this.bits & mask);
        if (bit)
        {
            setBit(index);
        }
        else
        {
            clearBit(index);
        }
        // A zero carry is still pushed when a child exists, because the child's own elements must
        // also move up one to keep positions contiguous.
        if (overflow || this.child != null)
        {
            ensureChild();
            ((BitTree) this.child).insertBit(0, overflow);
        }
    }

    /**
     * Removes the element at index and returns it, shifting higher elements down; e.g. bits 0b1011
     * with removeBit(1) returns true and leaves 0b101.
     */
    public boolean removeBit(int index) {
        if (index >= 64) {
            ensureChild();
            return ((BitTree) this.child).removeBit(index - 64);
        }
        long bit = (1l << index);
        boolean result = (this.bits & bit) != 0;
        this.bits &= ~bit;
        long mask = bit - 1l;
        long overflow = (this.bits & ~mask);
        // The removed position was cleared first, so the bit that rotates round into position 63
        // is always zero and rotateRight acts as a plain right shift of the upper part.
        this.bits = (this.bits & mask) | Long.rotateRight(overflow, 1);
        if (this.child != null)
        {
            // The child's first element refills position 63, then is removed from the child, which
            // repeats the shift down the rest of the chain.
            if (((BitTree) this.child).getBit(0))
            {
                setBit(64 - 1);
            }
            ((BitTree) this.child).removeBit(0);
        }
        return result;
    }

    public void startWorker(ClientHandler task)
    {
        // The count is increased before naming, so the first thread is "#1".
        this.bits++;
        Thread worker = new Thread(task);
        // Daemon threads do not keep the JVM alive once all non-daemon threads have ended.
        worker.setDaemon(true);
        worker.setName("NanoHttpd Request Processor (#" + this.bits + ")");
        ((List) this.child).add(task);
        worker.start();

    }
}
