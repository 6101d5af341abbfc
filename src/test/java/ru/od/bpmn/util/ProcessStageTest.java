/*
 * Tests ProcessStage upload and download against the drive. Two uploads for one process keep a
 * single hotseat record: the record takes the newer local name and keeps the earlier upload in its
 * history. A download then restores a deleted local file from its drive copy. docx and drive come
 * from DocumentTest, and forgetEarlierRuns is the setup step passed to start.
 */
package ru.od.bpmn.util;

import static org.junit.jupiter.api.Assertions.*;
import static ru.od.bpmn.task.DocumentTest.docx;
import static ru.od.bpmn.task.DocumentTest.drive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.od.bpmn.OdgTestSupport;
import ru.od.bpmn.task.DocumentTest;
import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

class ProcessStageTest {
    @TempDir
    Path dir;

    @Test
    void uploadsKeepHistoryAndDownloadBringsTheDriveFileBack() throws Exception {
        ProcessInstance p = OdgTestSupport.start(OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id)
                .startEvent().endEvent().done()), Map.of(), DocumentTest::forgetEarlierRuns);
        // The two documents get different text, so their byte comparisons can tell them apart.
        File first = docx(dir.resolve("a.docx"), "первая", d -> { });
        File second = docx(dir.resolve("b.docx"), "вторая", d -> { });
        ProcessStage stage = new ProcessStage(p);

        stage.uploadFile(first);
        Word365Hotseat hotseat = DefaultService.getPrintControlService().findHotseatByProcessInstance(p);
        // The local name is "_", the process id, "___" and the file name, so process 5 gives
        // "_5___a.docx".
        assertEquals("_" + p.getId() + "___a.docx", hotseat.localName);
        String firstRemote = hotseat.remoteName;
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(drive(hotseat)));

        stage.uploadFile(second);
        // assertSame shows the second upload updates the same record instead of adding a new one.
        assertSame(hotseat, DefaultService.getPrintControlService().findHotseatByProcessInstance(p));
        assertEquals("_" + p.getId() + "___b.docx", hotseat.localName);
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(drive(hotseat)));
        List<Word365Hotseat> history = hotseat.getWord365HotseatList();
        assertEquals(2, history.size());
        // Index 1 of the two-entry history holds the first upload, which keeps its own remote
        // name.
        Word365Hotseat earlier = history.get(1);
        assertEquals(firstRemote, earlier.remoteName);
        // Each upload gets its own edit link, which also differs from its view link.
        assertNotEquals(earlier.shareLink, earlier.readOnlyShareLink);
        assertNotEquals(earlier.shareLink, hotseat.shareLink);

        Files.delete(Paths.get(hotseat.fullLocalHardDrivePath));
        stage.download();
        // After download, the local name equals the remote name, and the restored bytes are the
        // second document.
        assertEquals(hotseat.remoteName, hotseat.localName);
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(Paths.get(hotseat.fullLocalHardDrivePath)));
    }
}
