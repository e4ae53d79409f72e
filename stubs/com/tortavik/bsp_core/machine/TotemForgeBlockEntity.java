// Stand-in for BSP-Core's TotemForgeBlockEntity: only the members this project calls.
package com.tortavik.bsp_core.machine;

public class TotemForgeBlockEntity {
}
