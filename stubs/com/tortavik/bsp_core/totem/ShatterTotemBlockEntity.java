// Stand-in for BSP-Core's ShatterTotemBlockEntity: only the members this project calls.
package com.tortavik.bsp_core.totem;

public class ShatterTotemBlockEntity {
}
