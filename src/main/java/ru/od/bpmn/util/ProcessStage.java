/*
 * Keeps a process instance's Word document record in step between the shared local folder and a
 * remote drive reached through RestOneDriveAPI. uploadFile copies a file into rootFolder under a
 * process-specific name, saves the record and then calls upload. upload pushes the file and sets
 * edit links. download pulls the remote file back and records its local path and link. Each method
 * reloads the record through the print control service, so changes must be saved before the next
 * call. Replaced versions are kept as saved copies in the record's history list.
 */
package ru.od.bpmn.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.controller.RestOneDriveAPI;
import ru.selreria.odgassist.controller.RestOneDriveAPIInterface;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

public class ProcessStage {

  public static final Logger logger = LoggerFactory.getLogger(ProcessStage.class);
  private final ProcessInstance processInstance;
  private Word365Hotseat word365Hotseat;
  private final RestOneDriveAPIInterface restOneDriveAPI = RestOneDriveAPI.getInstance();
  /**
   * localName is stored relative to this folder: download strips this prefix, and uploadFile
   * prepends it.
   */
  public static String rootFolder = "/srv/assist/sharedfiles/";

  public ProcessStage(ProcessInstance processInstance) {
    this.processInstance = processInstance;
  }

  public void download() throws IOException {
    Word365Hotseat odgHotseat = DefaultService.getPrintControlService()
            .findHotseatByProcessInstance(processInstance);
    // Assumes a record exists for the process; a null record throws here.
    File fullpath = restOneDriveAPI.downloadFile(odgHotseat.remoteName);

    logger.debug("New file path is {} ", fullpath);

    // Example: "/srv/assist/sharedfiles/_7___a.docx" becomes "_7___a.docx".
    odgHotseat.localName = fullpath.getAbsolutePath().replace(rootFolder, "");
    odgHotseat.fullLocalHardDrivePath = fullpath.getAbsolutePath();
    odgHotseat.shareLink = restOneDriveAPI.getEditLink(odgHotseat.remoteName).toString();
    // The current version's read-only link equals its edit link; only archived copies get a
    // view-only link.
    odgHotseat.readOnlyShareLink = odgHotseat.shareLink;
    logger.debug("Set share link {} ", fullpath);

    DefaultService.getPrintControlService().save(odgHotseat);
  }

  public void uploadFile(File file) throws IOException {
    Word365Hotseat odgHotseat = DefaultService.getPrintControlService()
            .findHotseatByProcessInstance(processInstance);
    if (odgHotseat == null) {
      odgHotseat = new Word365Hotseat();
      odgHotseat.processInstance = processInstance;
    } else {
        // The previous state is saved as a separate copy and added to the history list before its
        // fields are overwritten.
        Word365Hotseat preservationHotseat = new Word365Hotseat(odgHotseat);
        DefaultService.getPrintControlService().save(preservationHotseat);
        odgHotseat.getWord365HotseatList().add(preservationHotseat);
    }
    String nameValue = createNameValue(file.getName());
    String fullPath = rootFolder + nameValue;
    // Files.copy without options throws if the target already exists, which happens before the
    // record is changed.
    Files.copy(Paths.get(file.getAbsolutePath()), Paths.get(fullPath));
    odgHotseat.fullLocalHardDrivePath = fullPath;
    odgHotseat.localName = nameValue;
    // Saved before upload() because upload reloads the record from the service.
    DefaultService.getPrintControlService().save(odgHotseat);

    upload();
  }

  @NotNull
  public String createNameValue(String name) {
    String nameValue;
    if (!name.contains(String.valueOf(processInstance.getId()))) {
      nameValue = "_" + processInstance.getId() + "___" + name;
    } else {
      nameValue = "_" + name;
    }
    return nameValue;
  }

  public void upload() throws IOException {
    Word365Hotseat odgHotspot = DefaultService.getPrintControlService()
            .findHotseatByProcessInstance(processInstance);
    // The file is uploaded by its localName, the path relative to rootFolder.
    String remoteName = restOneDriveAPI.uploadFileAndGetName(odgHotspot.localName);
    logger.debug("Upload file {} to remote name {} ", odgHotspot.localName, remoteName);
    // A record that already has a share link was uploaded before; a copy of it with a view-only
    // link to the old remote name is archived.
    if (odgHotspot.getShareLink() != null) {
        Word365Hotseat oldHotseat = new Word365Hotseat(odgHotspot);
      //устанавливаем ссылке только для просмотра
      oldHotseat.readOnlyShareLink = restOneDriveAPI.getViewLink(odgHotspot.remoteName).toString();
        DefaultService.getPrintControlService().save(oldHotseat);
        odgHotspot.getWord365HotseatList().add(oldHotseat);
    }
    odgHotspot.remoteName = remoteName;
    odgHotspot.shareLink = restOneDriveAPI.getEditLink(remoteName).toString();
    logger.debug("Update share link to file {} ", remoteName);
    odgHotspot.readOnlyShareLink = odgHotspot.shareLink;
    DefaultService.getPrintControlService().save(odgHotspot);
  }
}
