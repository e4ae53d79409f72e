// Stand-in for EMI's EmiRegistry: only the members this project calls.
package dev.emi.emi.api;

public class EmiRegistry {
}
