/*
 * Comparator that picks one of three orderings from kind.
 */
package app.tracking;

import android.net.wifi.ScanResult;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

public final class RankComparator implements Comparator {
    public final int kind;
    public RankComparator(int kind) { this.kind = kind; }
    @Override
    public final int compare(Object a, Object b) { switch (kind) { case 0: return ComparisonsKt.compareValues((Double)((Pair) a).getFirst(), (Double)((Pair) b).getFirst()); case 1: return ComparisonsKt.compareValues((Integer)((Triple) b).getSecond(), (Integer)((Triple) a).getSecond()); default: return ComparisonsKt.compareValues(((ScanResult) b).level, ((ScanResult) a).level); } }
}
