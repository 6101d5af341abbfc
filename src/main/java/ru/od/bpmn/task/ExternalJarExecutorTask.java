package ru.od.bpmn.task;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a JavaDelegate loaded from external jars, picked by the process variable class_name.
 */
public class ExternalJarExecutorTask implements JavaDelegate {
    private static final Logger logger = LoggerFactory.getLogger(ExternalJarExecutorTask.class);
    /**
     * Static registry filled by loadBpmnPlugins and keyed by fully qualified class name. A later
     * jar overwrites an earlier entry with the same name.
     */
    private static Map<String, Class> jarLoadedClasses = new HashMap<>();

    /**
     * Loads every class of every .jar in /srv/assist/jars, and a missing directory means no
     * plugins. Each jar gets its own class loader with the given parent. A class that cannot be
     * loaded is logged and skipped; any other error stops loading of all remaining jars and is
     * only logged.
     */
    static public void  loadBpmnPlugins(ClassLoader classLoader) {
        try {
            logger.debug("Start loading external jar files and classes from srv directory");
            File jarsDirectory = new File("/srv/assist/jars");
            if (!jarsDirectory.exists()) return;
            String[] jarFileNames = jarsDirectory.list();
            for (String fileName : jarFileNames) {
                if(fileName.endsWith(".jar")) {
                    String jarPath = jarsDirectory.getAbsolutePath()+"/"+fileName;
                    //load all calsses from that jar
                    processJarFile(jarPath,classLoader);
                }
            }
            logger.debug("Loading finished");
        } catch (Exception e) {
            logger.error("Error during class loading",e);
        }
    }

    private static void processJarFile(String jarPath,ClassLoader classLoader) throws ClassNotFoundException, IOException {
        try (JarFile jarFile = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            URL[] urls = { new URL("jar:file:" + jarPath+"!/") };
            URLClassLoader cl = URLClassLoader.newInstance(urls,classLoader);
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if(je.isDirectory() || !je.getName().endsWith(".class")){
                    continue;
                }
                // -6 because of .class
                String className = je.getName().substring(0,je.getName().length()-6);
                className = className.replace('/', '.');
                try {
                    Class c = cl.loadClass(className);
                    logger.debug("----load class: {}",className);
                    jarLoadedClasses.put(className,c);
                } catch (ClassNotFoundException | LinkageError ex) {
                    logger.error("Could not load class {} from {}", className, jarPath, ex);
                }
            }
        }
    }


    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        delegateExecution.getCurrentActivityId();
        try {
            String externalClassName = (String) delegateExecution.getVariable("class_name");
            logger.debug("External class to load {} " , externalClassName);
            Class classToLoad = jarLoadedClasses.get(externalClassName);
            // For an unknown name the available keys are logged at debug level, and the step
            // completes without running anything.
            if(classToLoad == null) {
                logger.error("Could not find class name: {} " ,externalClassName);
                logger.debug("Enabled classes to load");
                jarLoadedClasses.forEach((s, aClass) -> {
                    logger.debug("---- {} ", s);
                });
                return;
            }
            // The class needs an accessible no-argument constructor and must implement
            // JavaDelegate. Failures here and inside the delegate are logged and rethrown.
            JavaDelegate javaDelegate = (JavaDelegate) classToLoad.newInstance();
            javaDelegate.execute(delegateExecution);
        } catch (Exception exception) {
            logger.error("Exception during execution of external loaded java delegate", exception);
            throw exception;
        }
    }

}
