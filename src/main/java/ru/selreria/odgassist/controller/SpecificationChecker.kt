/*
 * Compares a process's recorded point results with the action levels and fault types of the
 * specification versions chosen for it. It fills the given CheckResult with one verdict per
 * specification, division and point. The versions are picked in this order: predefined versions,
 * then versions stored for the process, then the newest version of each specification of the
 * template. The companion functions go the other way: they create a division task for each
 * referenced division and store the versions for the process.
 */
package ru.selreria.odgassist.controller

import java.util.Date
import ru.selreria.odgassist.model.DesktopSweepMixture
import ru.selreria.odgassist.model.DesktopSweepPointV2
import ru.selreria.odgassist.model.FaultTypeEnum
import ru.selreria.odgassist.model.Point
import ru.selreria.odgassist.model.PointType
import ru.selreria.odgassist.model.process.DivisionTask
import ru.selreria.odgassist.model.process.ProcessInstance
import ru.selreria.odgassist.model.specifications.DivisionReferences
import ru.selreria.odgassist.model.specifications.SpecificationVersion
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.service.DivisionManagementService

/**
 * Checks a process against the specifications that apply to it; the check runs on construction
 * into the given CheckResult.
 */
class SpecificationChecker(
    private val processInstance: ProcessInstance,
    private val divisionManagementService: DivisionManagementService,
    val checkResult: CheckResult
) {

    init {
        // Results are keyed by each version's specification, so two versions of one specification
        // overwrite each other and the later one in the list wins.
        for (version in listSpecificationVersionsToUse()) {
            val specificationResult = SpecificationResult()
            for (reference in version.divisionReferences) {
                val divisionResult = DivisionResult()
                // A point with no result in the process is skipped by the continue, so it is
                // absent from perPointResult rather than marked as not accepted; a division with
                // no results still gets an empty DivisionResult.
                for (point in reference.division.points) {
                    // the newest result of the point in the process
                    val result = processInstance.points.filter { it.parentPoint == point }.maxByOrNull { it.id } ?: continue
                    divisionResult.perPointResult[point] = PointResult(accepted(point, result))
                }
                // Keyed by division, so if a version refers to the same division twice, the later
                // reference's result replaces the earlier one.
                specificationResult.perDivisionResult[reference.division] = divisionResult
            }
            checkResult.perSpecificationResult[version.specification] = specificationResult
        }
    }

    /**
     * The process's predefined specifications, else the versions stored for the process, else the
     * newest version of each specification of its template.
     */
    fun listSpecificationVersionsToUse(): List<SpecificationVersion> {
        // A non-empty predefined list is returned as it is, and stored versions are not looked at.
        if (processInstance.predefinedSpecifications.isNotEmpty()) {
            return processInstance.predefinedSpecifications
        }
        val stored = DefaultService.getProcessManagementService().findSpecificationVersionByProcessInstance(processInstance)
        // ifEmpty calls the template lookup only when nothing is stored. If both come back empty,
        // the init loop does nothing and checkResult is left unchanged.
        return stored.ifEmpty { divisionManagementService.findLastSpecificationVersionsByProcessTemplate(processInstance.template) }
    }

    private fun accepted(point: Point, result: DesktopSweepPointV2): Boolean {
        val value = result.doubleValue
        // Point types other than the three listed are accepted whatever the value is.
        return when (point.pointType) {
            // A missing number always fails. Each limit is optional and inclusive: with lo 2.0 and
            // hi 5.0, the values 2.0 and 5.0 pass and 1.9 fails; with only hi set, any value up to
            // hi passes.
            PointType.FLOAT -> value != null && (point.loActionLevel == null || value >= point.loActionLevel)
                    && (point.hiActionLevel == null || value <= point.hiActionLevel)
            // A selection passes when none of its selected parameters has ALARM as its leading
            // fault type, so an empty selection passes.
            PointType.SINGLE_SELECTION, PointType.MULTIPLE_SELECTION ->
                result.selectedParameters.none { it.leadFaultType == FaultTypeEnum.ALARM }
            else -> true
        }
    }

    companion object {

        /**
         * Adds to the process a division task for each division that the versions refer to, and
         * stores the versions for the process.
         */
        fun fillProcessInstanceWithSpecification(processInstance: ProcessInstance, versions: List<SpecificationVersion>) {
            // Every reference of every version becomes a task, so a division that two versions
            // both refer to gets two tasks.
            fill(processInstance, versions, versions.flatMap { it.divisionReferences })
        }

        /**
         * As fillProcessInstanceWithSpecification, for the referenced divisions the mixture lists.
         */
        fun fillProcessInstanceWithSpecificationByDesktopSweepMixture(
            processInstance: ProcessInstance,
            versions: List<SpecificationVersion>,
            mixture: DesktopSweepMixture
        ) {
            val listed = mixture.divisionReferences.map { it.division }
            // Membership uses equals on the division. Tasks follow the order of the versions, not
            // of the mixture, and a division referred to twice in the versions still gets two
            // tasks.
            fill(processInstance, versions, versions.flatMap { it.divisionReferences }.filter { it.division in listed })
        }

        /**
         * Appends to processInstance.tasks without looking at the tasks already there, so a second
         * call adds a second set. The versions are stored even when the filter leaves no
         * references.
         */
        private fun fill(processInstance: ProcessInstance, versions: List<SpecificationVersion>, references: List<DivisionReferences>) {
            for (reference in references) {
                val divisionTask = DivisionTask()
                divisionTask.process = processInstance
                divisionTask.division = reference.division
                // Each task gets its own Date taken as it is created, so tasks made in one call
                // can differ by milliseconds.
                divisionTask.creationDate = Date()
                processInstance.tasks.add(divisionTask)
            }
            DefaultService.getProcessManagementService().saveSpecificationVersionsForProcessInstance(processInstance, versions)
        }
    }
}
