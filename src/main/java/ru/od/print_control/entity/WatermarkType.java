/*
 * Single-constant enum held by Document.watermarkType, which may be null.
 */
package ru.od.print_control.entity;

public enum WatermarkType {
    DOWNSIDE
}
