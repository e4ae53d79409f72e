// Stand-in for BSP-Core's TotemOwner: only the members this project calls.
package com.tortavik.bsp_core.totem;

public class TotemOwner {
}
