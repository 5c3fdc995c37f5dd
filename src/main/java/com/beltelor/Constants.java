package com.beltelor;

/**
 * Values shared by the screens.
 */
public interface Constants {
    /** Background of the current recipient's row. */
    int SELECT_COLOR = 0x403399FF;
}
