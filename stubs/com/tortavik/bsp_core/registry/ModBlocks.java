// Stand-in for BSP-Core's ModBlocks: only the members this project calls.
package com.tortavik.bsp_core.registry;

public class ModBlocks {
}
