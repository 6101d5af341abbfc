/*
 * Checks that a delegate class packed into a jar in the plugin directory can be run by its class
 * name. The test compiles a small JavaDelegate that sets plugin_ran to yes, and writes it into a
 * uniquely named jar. It then starts the engine, loads plugins and runs a template whose only
 * delegate is ExternalJarExecutorTask, once with that class name and once with an unknown one.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

class ExternalJarExecutorTaskTest {

    @Test
    void runsDelegateOfPluginJarNamedByClassName() throws Exception {
        Path sources = Files.createTempDirectory("plugin");
        Path source = Files.writeString(sources.resolve("MarksRun.java"), "package odgplugin; public class MarksRun implements "
                + "org.camunda.bpm.engine.delegate.JavaDelegate { public void execute(org.camunda.bpm.engine.delegate.DelegateExecution e)"
                + " { e.setVariable(\"plugin_ran\", \"yes\"); } }");
        // The Camunda jar that holds JavaDelegate goes on the compile classpath so the plugin
        // source can name the interface.
        String camunda = new File(JavaDelegate.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Zero is the compiler's success status; the class file is written under
        // sources/odgplugin.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", camunda, "-d", sources.toString(), source.toString()));
        File jar = new File("/srv/assist/jars/odgplugin" + System.nanoTime() + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry path must mirror the package odgplugin so the class can be found as
            // odgplugin.MarksRun.
            out.putNextEntry(new JarEntry("odgplugin/MarksRun.class"));
            out.write(Files.readAllBytes(sources.resolve("odgplugin/MarksRun.class")));
        }
        try {
            OdgTestSupport.engine();
            ExternalJarExecutorTask.loadBpmnPlugins(DefaultService.class.getClassLoader());
        } finally {
            // The jar is deleted in finally, after loading, so the directory is left as found even
            // when loading fails.
            jar.delete();
        }
        ProcessTemplate template = OdgTestSupport.delegateTemplate(ExternalJarExecutorTask.class);

        assertEquals("yes", OdgTestSupport.variable(OdgTestSupport.start(template, Map.of("class_name", "odgplugin.MarksRun"), p -> { }), "plugin_ran"));
        // An unknown class name leaves the variable unset, and the process start does not fail.
        assertNull(OdgTestSupport.variable(OdgTestSupport.start(template, Map.of("class_name", "odgplugin.Unknown"), p -> { }), "plugin_ran"));
    }
}
