// Stand-in for BSP-Core's BspPlayers: only the members this project calls.
package com.tortavik.bsp_core.api;

public class BspPlayers {
}
