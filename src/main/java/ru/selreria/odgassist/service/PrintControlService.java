package ru.selreria.odgassist.service;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;

/**
 * Print-control records: Word documents worked on by processes (hotseats with their history),
 * document versions and wrappers, and the links of processes to wrappers; kept in memory.
 */
public class PrintControlService {
    private static final Logger logger = LoggerFactory.getLogger(PrintControlService.class);

    private final Map<Long, Word365Hotseat> hotseats = new ConcurrentSkipListMap<>();
    private final Map<Long, Document> documents = new ConcurrentSkipListMap<>();
    private final Map<Long, DocumentWrapper> documentWrappers = new ConcurrentSkipListMap<>();
    private final Map<Long, DivisionTaskToDocumentWrapperJoint> joints = new ConcurrentSkipListMap<>();

    /**
     * Stores the hotseat; a copy made for the history is a new record.
     */
    public void save(Word365Hotseat hotseat) {
        hotseat.setId(DefaultService.idFor(hotseat.getId()));
        hotseats.put(hotseat.getId(), hotseat);
    }

    /**
     * The process's current hotseat: the first stored one of the process that is not a history
     * copy kept in another hotseat's list; null when the process has none.
     */
    public Word365Hotseat findHotseatByProcessInstance(ProcessInstance processInstance) {
        if (processInstance == null) {
            return null;
        }
        return hotseats.values().stream()
                .filter(h -> h.processInstance == processInstance)
                .filter(h -> hotseats.values().stream().noneMatch(other -> other.getWord365HotseatList().contains(h)))
                .findFirst().orElse(null);
    }

    public void save(Document document) {
        document.setId(DefaultService.idFor(document.getId()));
        documents.put(document.getId(), document);
    }

    public void save(DocumentWrapper documentWrapper) {
        documentWrapper.setId(DefaultService.idFor(documentWrapper.getId()));
        documentWrappers.put(documentWrapper.getId(), documentWrapper);
    }

    public void save(DivisionTaskToDocumentWrapperJoint joint) {
        joint.setId(DefaultService.idFor(joint.getId()));
        joints.put(joint.getId(), joint);
    }

    /**
     * The joint of the process with a document wrapper, or null.
     */
    public DivisionTaskToDocumentWrapperJoint findByProcessInstance(ProcessInstance processInstance) {
        if (processInstance == null) {
            return null;
        }
        return joints.values().stream()
                .filter(j -> j.getProcessInstance() == processInstance)
                .reduce((first, second) -> second).orElse(null);
    }

    /**
     * Removes the document joints of the process.
     */
    public void clearAllProcessInstanceInformationAboutJoints(ProcessInstance processInstance) {
        joints.values().removeIf(j -> j.getProcessInstance() == processInstance);
        logger.debug("Document joints of process {} removed", processInstance == null ? null : processInstance.getId());
    }
}
