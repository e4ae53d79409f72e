// Stand-in for EMI's Bounds: only the members this project calls.
package dev.emi.emi.api.widget;

public class Bounds {
}
