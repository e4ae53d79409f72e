// Stand-in for EMI's EmiPlugin: only the members this project calls.
package dev.emi.emi.api;

/** A mod's EMI plugin. */
public interface EmiPlugin {
    void register(EmiRegistry registry);
}
