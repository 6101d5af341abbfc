package ru.selreria.odgassist.model.date_controllers;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;

/** Adds working days (Monday to Friday) to a date. */
public class WorkDateCalculator implements Serializable {

    public static LocalDate addWorkDays(LocalDate from, int days) {
        int step = days >= 0 ? 1 : -1;
        int left = Math.abs(days);
        LocalDate date = from;
        while (left > 0) {
            date = date.plusDays(step);
            DayOfWeek day = date.getDayOfWeek();
            if (day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY) {
                left--;
            }
        }
        return date;
    }
}
