/*
 * Moves a date forward by a count of weekdays, one day at a time.
 */
package ru.selreria.odgassist.model.date_controllers;

import java.time.DayOfWeek;
import java.time.LocalDate;

/** Adds working days (Monday to Friday) to a date. */
public class WorkDateCalculator {

    public static LocalDate addWorkDays(LocalDate from, int days) {
        LocalDate date = from;
        // The start date is not counted. From a Friday with days 1, Saturday and Sunday are
        // skipped and Monday is returned. A zero or negative count returns the start date
        // unchanged.
        while (days > 0) {
            date = date.plusDays(1);
            DayOfWeek day = date.getDayOfWeek();
            if (day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY) {
                days--;
            }
        }
        return date;
    }
}
