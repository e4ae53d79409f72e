// Stand-in for BSP-Core's ScoreService: only the members this project calls.
package com.tortavik.bsp_core.score;

public class ScoreService {
}
