// Stand-in for BSP-Core's KitEvent: only the members this project calls.
package com.tortavik.bsp_core.api.event;

public class KitEvent {
}
