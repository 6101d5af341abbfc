/*
 * Pairs a division, field user and process instance with a creation time, treating two wrappers as
 * equal when those parts match and the times are at most a minute apart.
 */
package ru.od.bpmn.util

import java.util.Date
import kotlin.math.abs
import ru.selreria.odgassist.model.Division
import ru.selreria.odgassist.model.FieldUser
import ru.selreria.odgassist.model.process.ProcessInstance

class DivisionProcessUserWrapper(
    val division: Division,
    val fieldUser: FieldUser,
    val processInstance: ProcessInstance,
    val creationDate: Date = Date()
) {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as DivisionProcessUserWrapper

        if (division != other.division) return false
        if (fieldUser != other.fieldUser) return false
        if (processInstance != other.processInstance) return false

        // The gap in milliseconds is cut down to whole seconds, so 60999 ms gives 60 and still
        // matches, while 61000 ms gives 61.
        val diffCreationDates = abs(other.creationDate.time - this.creationDate.time) / 1000

        if (diffCreationDates > 60) return false // если дата создания отличается мнее чем на одну минуту, одна и та же обертка

        return true
    }

    /**
     * The creation date is left out so that wrappers equal under the one-minute rule share a hash.
     */
    override fun hashCode(): Int {
        var result = division.hashCode()
        result = 31 * result + fieldUser.hashCode()
        result = 31 * result + processInstance.hashCode()
        return result
    }
}
