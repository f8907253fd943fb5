/*
 * Arithmetic in the prime field of 929 elements: power and log tables of the generator turn
 * multiplication and inversion into lookups, and ZERO and ONE wrap constants for this field.
 */
package app.galois;

import codec.RequestSigningParams;

public final class Gf929 {
    static final int Q = 929;
    private static final int G = 3; // primitive root
    public final int[] EXP = new int[Q];
    public final int[] LOG = new int[Q];
    public final RequestSigningParams ZERO, ONE;

    public Gf929() {
        int x = 1;
        for (int i = 0; i < Q; i++) { EXP[i] = x; x = (x * G) % Q; }
        for (int i = 0; i < Q - 1; i++) LOG[EXP[i]] = i;
        ZERO = new RequestSigningParams(this, new int[]{0});
        ONE = new RequestSigningParams(this, new int[]{1});
    }

    public static final Gf929 instance = new Gf929();

    public int add(int a, int b) { return (a + b) % Q; }

    public int multiply(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[(LOG[a] + LOG[b]) % (Q - 1)];
    }

    /**
     * Uses a^928 = 1, so a^-1 is EXP[928 - LOG[a]]: LOG[3] = 1 gives EXP[927] = 310, and 3 × 310 =
     * 930 ≡ 1.
     */
    public int inverse(int a) {
        if (a == 0) throw new ArithmeticException();
        return EXP[Q - 1 - LOG[a]];
    }

}
