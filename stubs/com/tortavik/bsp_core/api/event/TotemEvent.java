// Stand-in for BSP-Core's TotemEvent: only the members this project calls.
package com.tortavik.bsp_core.api.event;

public class TotemEvent {
    public static class StealEnded {
    }
    public static class StealStarted {
    }
}
