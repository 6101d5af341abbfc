/*
 * Serializable class with no fields or methods of its own.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;

public class Deviation implements Serializable {
}
