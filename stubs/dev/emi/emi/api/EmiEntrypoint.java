// Stand-in for EMI's EmiEntrypoint: only the members this project calls.
package dev.emi.emi.api;

public @interface EmiEntrypoint {
}
