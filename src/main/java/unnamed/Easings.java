/*
 * Cubic ease-out: maps elapsed t over duration d to b·((t/d−1)³+1).
 */
package unnamed;

public final class Easings {
    public static float easeOutCubic(float t, float b, float d) {
		float ts = (t = t / d - 1) * t * t;
        return  + b * (ts + 1);
    }
}
