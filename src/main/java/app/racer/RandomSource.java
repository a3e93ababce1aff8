/*
 * Linear congruential generator: next updates a 64-bit seed and returns its bits from bit 16
 * upward.
 */
package app.racer;

public class RandomSource {
    
    /** The seed */
    public long seed = 0;

    public RandomSource() {
    }
    
    public int next() {
        seed = (seed * 0x41C64E71L) + 0x303BL;
        return (int)(seed >> 16);
    }
    
    public void setSeed(long seed) {
        this.seed = seed;
    }
}
