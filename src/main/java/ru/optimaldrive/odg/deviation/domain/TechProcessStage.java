/*
 * An empty serializable type that holds no state and defines no behaviour of its own.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;

public class TechProcessStage implements Serializable {
}
