/*
 * Serializable record pairing one process instance with one print-control document wrapper, under
 * its own id; both ends are set independently and either may be null.
 */
package ru.selreria.odgassist.model.process.joint_classes;

import java.io.Serializable;

import ru.od.print_control.entity.DocumentWrapper;
import ru.selreria.odgassist.model.process.ProcessInstance;

/** Links a process to a print-control document wrapper. */
public class DivisionTaskToDocumentWrapperJoint implements Serializable {

    /**
     * Key of this pairing itself, not of either linked object.
     */
    private Long id;
    /**
     * Nothing here checks that this instance matches the wrapper.
     */
    private ProcessInstance processInstance;
    private DocumentWrapper documentWrapper;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }
}
