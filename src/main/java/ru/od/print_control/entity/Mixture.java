package ru.od.print_control.entity;

import java.io.Serializable;

public class Mixture implements Serializable {
}
