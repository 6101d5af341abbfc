/*
 * Gives every user read, write and execute permission on one local file. The path is passed in
 * directly or taken from the hotseat's fullLocalHardDrivePath.
 */
package ru.od.bpmn.task.file_resetter;

import java.io.File;

import ru.od.print_control.entity.Word365Hotseat;

public class FileRoleResetter {
    private final String path;
    private final Word365Hotseat hotseat;

    public FileRoleResetter(String fullLocalHardDrivePath, Word365Hotseat word365Hotseat) {
        this.path = fullLocalHardDrivePath;
        this.hotseat = word365Hotseat;
    }

    public FileRoleResetter(Word365Hotseat word365Hotseat){
        this.path = word365Hotseat.fullLocalHardDrivePath;
        this.hotseat = word365Hotseat;
    }

    public void run(){
        File file = new File(path);
        processFile(file);
    }

    private void processFile(File file){
        // Passing false for ownerOnly applies each permission to everybody. Each call's boolean
        // result goes unchecked, so run ends normally either way.
        file.setExecutable(true, false);
        file.setWritable(true, false);
        file.setReadable(true, false);
    }
}
