/*
 * Copies answers from a child process instance onto the resource installation linked to that
 * process instance, then saves the installation. Each optional process variable, named after a
 * field, holds a tag. getTagResult resolves that tag to the newest matching answer point of the
 * inherited processInstance, and a field is set only when both the variable and the answer exist.
 * Numeric fields take FLOAT points directly or parse TEXT points; text that fails to parse is
 * printed and the field is skipped. A linked Expiration is saved on its own when an actuality date
 * arrives, and the installation is saved last.
 */
package ru.od.bpmn.task;

import java.util.Date;
import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceParametersChangeTask extends OdgExternalTask {

    /**
     * Holds the installation handled by the most recent run that found one; a run with no match
     * returns before assigning it.
     */
    private ResourceInstallation ri;

    @Override
    public void odgExecutionRoutine(DelegateExecution execution) {
        ResourceInstallation installation = DefaultService.getResourceManagementService()
                .findByChildProcessInstance(processInstance);
        // No linked installation means nothing to update, so nothing is saved and ri keeps any
        // earlier value.
        if (installation == null)
            return;
        ri = installation;
        // Each block below checks hasVariable first because getTagResult calls toString on the
        // variable's value. A null answer leaves the field unchanged.
        if (execution.hasVariable("installationDate")) {
            DesktopSweepPointV2 installationDate = getTagResult(execution, "installationDate");
            if (installationDate != null) {
                installation.setInstallationDate(installationDate.getDateValue());
            }
        }
        if (execution.hasVariable("removalDate")) {
            DesktopSweepPointV2 removalDate = getTagResult(execution, "removalDate");
            if (removalDate != null) {
                // A removal date also disables the installation. The enabled answer is applied
                // later, so it can override this.
                installation.setRemovalDate(removalDate.getDateValue());
                installation.setEnabled(false);
            }
        }
        if (execution.hasVariable("lastQualificationDate")) {
            DesktopSweepPointV2 qualificationDate = getTagResult(execution, "lastQualificationDate");
            if (qualificationDate != null) {
                installation.setLastQualificationDate(qualificationDate.getDateValue());
            }
        }
        if (execution.hasVariable("currentValue")) {
            DesktopSweepPointV2 currentValue = getTagResult(execution, "currentValue");
            if (currentValue != null) {
                PointType pt = currentValue.getParentPoint().getPointType();
                // FLOAT points carry the number in their double value, while TEXT points carry it
                // as free text. For example, "12.5" parses to 12.5, but "abc" throws, is printed,
                // and the current value is left as it was. Any other point type is ignored.
                if (pt == PointType.FLOAT) {
                    installation.setCurrentValue(currentValue.getDoubleValue());
                } else if (pt == PointType.TEXT) {
                    try {
                        installation.setCurrentValue(Double.parseDouble(currentValue.getSelectedFreeParameter()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (execution.hasVariable("dimensions")) {
            DesktopSweepPointV2 resourceDimensions = getTagResult(execution, "dimensions");
            if (resourceDimensions != null) {
                // Stored as free text; ResourceLevelNotification prints it after the current
                // value, or "-" when it is null.
                installation.setDimensions(resourceDimensions.getSelectedFreeParameter());
            }
        }
        if (execution.hasVariable("actualityDate")) {
            DesktopSweepPointV2 resourceActualityDate = getTagResult(execution, "actualityDate");
            if (resourceActualityDate != null) {
                Date actualityDate = resourceActualityDate.getDateValue();

                installation.setActualityDate(actualityDate);

                // The actuality date also becomes the fixed date of the linked expiration, which
                // has its own save call here, before the installation is saved.
                Expiration expiration = installation.getExpiration();
                if (expiration != null) {
                    expiration.setFixedDate(actualityDate);
                    DefaultService.getResourceManagementService().save(expiration);
                }
            }
        }
        if (execution.hasVariable("developer")) {
            DesktopSweepPointV2 developer = getTagResult(execution, "developer");
            if (developer != null) {
                installation.setDeveloper(developer.getSelectedFreeParameter());
            }
        }
        if (execution.hasVariable("serialNumber")) {
            DesktopSweepPointV2 serialNumber = getTagResult(execution, "serialNumber");
            if (serialNumber != null) {
                installation.setSerialNumber(serialNumber.getSelectedFreeParameter());
            }
        }
        if (execution.hasVariable("notes")) {
            DesktopSweepPointV2 notes = getTagResult(execution, "notes");
            if (notes != null) {
                installation.setNotes(notes.getSelectedFreeParameter());
            }
        }
        if (execution.hasVariable("activeMaterial")) {
            DesktopSweepPointV2 activeMaterial = getTagResult(execution, "activeMaterial");
            if (activeMaterial != null) {
                // Unlike currentValue, a missing double defaults to 0.0, so a FLOAT point with no
                // number sets the active material to 0.0. The TEXT branch parses the free text and
                // does not use this default.
                Double activeMaterialValue = activeMaterial.getDoubleValue();
                if (activeMaterialValue == null) {
                    activeMaterialValue = 0.0d;
                }
                PointType pt = activeMaterial.getParentPoint().getPointType();
                if (pt == PointType.FLOAT) {
                    installation.setActiveMaterial(activeMaterialValue);
                } else if (pt == PointType.TEXT) {
                    try {
                        installation.setActiveMaterial(Double.parseDouble(activeMaterial.getSelectedFreeParameter()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (execution.hasVariable("waterComponent")) {
            DesktopSweepPointV2 waterComponent = getTagResult(execution, "waterComponent");
            if (waterComponent != null) {
                Double waterComponentValue = waterComponent.getDoubleValue();
                if (waterComponentValue == null) {
                    waterComponentValue = 0.0d;
                }
                PointType pt = waterComponent.getParentPoint().getPointType();
                if (pt == PointType.FLOAT) {
                    // The water component is stored as a float, so the double is narrowed to the
                    // nearest float; the TEXT branch narrows its parsed value the same way.
                    installation.setWaterComponent(waterComponentValue.floatValue());
                } else if (pt == PointType.TEXT) {
                    try {
                        installation.setWaterComponent((float) Double.parseDouble(waterComponent.getSelectedFreeParameter()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (execution.hasVariable("enabled")) {
            DesktopSweepPointV2 enabled = getTagResult(execution, "enabled");
            if (enabled != null) {
                // Applied after removalDate, so when both are answered this answer decides the
                // final enabled flag.
                installation.setEnabled(enabled.getFlagValue());
            }
        }
        if (execution.hasVariable("hardwareAddress")) {
            DesktopSweepPointV2 hardwareAddress = getTagResult(execution, "hardwareAddress");
            if (hardwareAddress != null) {
                installation.setHardwareAddress(hardwareAddress.getSelectedFreeParameter());
            }
        }
        if (execution.hasVariable("hardwareConverterName")) {
            DesktopSweepPointV2 hardwareConverterName = getTagResult(execution, "hardwareConverterName");
            if (hardwareConverterName != null) {
                installation.setHardwareConverterName(hardwareConverterName.getSelectedFreeParameter());
            }
        }
        if (execution.hasVariable("processCreator")) {
            DesktopSweepPointV2 processCreator = getTagResult(execution, "processCreator");
            if (processCreator != null) {
                // The free text is treated as a login name. The creator changes only when that
                // user exists and the installation has a creation process instance; no separate
                // save call is made for that process instance here.
                MasterUser mu = DefaultService.getMasterUserManagementService().findByLoginName(processCreator.getSelectedFreeParameter());
                if (mu != null) {
                    ProcessInstance pi = installation.getStartedCreationProcessInstance();
                    if (pi != null) {
                        pi.setProcessCreator(mu);
                    }
                }
            }
        }

        if (execution.hasVariable("purity")) {
            DesktopSweepPointV2 purityTg = getTagResult(execution, "purity");
            // A non-null name is required. The first purity with that name is used, and when none
            // matches, the purity is set to null.
            if (purityTg != null && purityTg.getSelectedFreeParameter() != null) {
                Purity purity = DefaultService.getResourceManagementService().getPurityByName(purityTg.getSelectedFreeParameter()).stream()
                        .findFirst().orElse(null);
                installation.setPurity(purity);
            }
        }

        if (execution.hasVariable("nameOfResource")) {
            DesktopSweepPointV2 nameOfResource = getTagResult(execution, "nameOfResource");
            if (nameOfResource != null) {
                installation.setNameOfResource(nameOfResource.getSelectedFreeParameter());
            }
        }

        if (execution.hasVariable("internalIdentifier")) {
            DesktopSweepPointV2 internalIdentifier = getTagResult(execution, "internalIdentifier");
            if (internalIdentifier != null) {
                installation.setInternalIdentifier(internalIdentifier.getSelectedFreeParameter());
            }
        }

        // A single save at the end persists every change above; it still runs when no variable was
        // present.
        DefaultService.getResourceManagementService().save(installation);
    }

    private DesktopSweepPointV2 getTagResult(final DelegateExecution execution, String tagname) {
        // The variable's value is used as a tag, and all points carrying it are fetched. The
        // processInstance answers whose parent point is among them become candidates. A missing
        // variable makes toString fail, which is why every caller checks hasVariable first.
        List<Point> p = DefaultService.getPointManagementService().findPointByTag(execution.getVariable(tagname).toString());
        DesktopSweepPointV2 rv = processInstance.getPoints().stream()
                .filter(sp -> p.contains(sp.getParentPoint())).sorted((Point o1, Point o2) -> {
                    return (int) (((DesktopSweepPointV2) o2).getId() - ((DesktopSweepPointV2) o1).getId());
                }).findFirst().orElse(null);
        return rv;
    }
}
