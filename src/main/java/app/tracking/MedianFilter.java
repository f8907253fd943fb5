/*
 * Keeps a deque of int arrays and reports the median of one index across them.
 */
package app.tracking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MedianFilter {

	public volatile float[] samples;

	public volatile int count;

	public boolean ready;


	public final ArrayDeque<int[]> history = new ArrayDeque<>();


	public final float median(int axis) {

		List<Integer> list = new ArrayList<>(history.size());

		for (int[] sample : history) {
			list.add(sample[axis]);
		}

		List<Integer> ordered = CollectionsKt.sorted(list);
		// Upper median for even counts: values 1, 3, 5, 7 give index 2, so 5; an empty history
		// makes get throw IndexOutOfBoundsException.
		return ordered.get(ordered.size() / 2);

	}

}
