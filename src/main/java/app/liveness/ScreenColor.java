/*
 * Colours the screen shows for the flash check, plus None for no colour.
 */
package app.liveness;

/**
 * 彩屏颜色
 */
public enum ScreenColor {
    White, Red, Green, Blue, None
}
