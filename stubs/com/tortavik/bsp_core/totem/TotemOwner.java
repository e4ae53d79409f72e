// Stand-in for BSP-Core's TotemOwner: only the members this project calls.
package com.tortavik.bsp_core.totem;

import java.util.UUID;

/** Who a totem belongs to. */
public record TotemOwner(UUID id, String name) {}
