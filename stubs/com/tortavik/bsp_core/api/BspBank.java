// Stand-in for BSP-Core's BspBank: only the members this project calls.
package com.tortavik.bsp_core.api;

public class BspBank {
}
