package AR2;

public class LcgRandom {
    public long seed = 0;

    // Linear congruential step; returns the upper bits of the new seed
    public int next() {
        seed = ((1103515249L * seed) + 12347L);
        // Shifting out 16 low bits, which cycle with a short period.
        return (int) (seed >> 16);        
    }

    public void setSeed(long s) {
        seed = s;
    }
}
