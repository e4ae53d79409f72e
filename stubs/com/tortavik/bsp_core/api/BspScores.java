// Stand-in for BSP-Core's BspScores: only the members this project calls.
package com.tortavik.bsp_core.api;

public class BspScores {
}
