// Stand-in for BSP-Core's BspCoins: only the members this project calls.
package com.tortavik.bsp_core.api;

public class BspCoins {
}
