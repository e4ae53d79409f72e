// Stand-in for EMI's EmiPlugin: only the members this project calls.
package dev.emi.emi.api;

public class EmiPlugin {
}
