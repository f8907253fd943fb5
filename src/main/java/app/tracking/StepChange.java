/*
 * Immutable pair of from and to doubles with value-based equality.
 */
package app.tracking;

public final class StepChange {

	public final double from;

	public final double to;


	public StepChange(double from, double to) {

		this.from = from;
		this.to = to;

	}


	@Override
	public boolean equals(Object o) {

		if (this == o) return true;
		if (!(o instanceof StepChange)) return false;

		StepChange that = (StepChange) o;

		// Double.compare makes NaN equal to itself and 0.0 differ from -0.0, matching the
		// bit-based hash below.
		if (Double.compare(that.from, from) != 0) return false;

		return Double.compare(that.to, to) == 0;

	}


	@Override
	public int hashCode() {

		// Each double's 64-bit pattern is folded to 32 bits, the same as Double.hashCode, then
		// combined with a factor of 31.
		long longFrom = Double.doubleToLongBits(from);
		long longTo = Double.doubleToLongBits(to);

		return 31 * (int)(longFrom ^ (longFrom >>> 32)) + (int)(longTo ^ (longTo >>> 32));

	}


	@Override
	public String toString() {

		return "StepChange(from=" + from + ", to=" + to + ")";

	}

}
