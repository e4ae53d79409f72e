// Stand-in for EMI's Bounds: only the members this project calls.
package dev.emi.emi.api.widget;

/** A rectangle: x, y, width, height. */
public record Bounds(int x, int y, int width, int height) {
}
