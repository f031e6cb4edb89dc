package com.pelrofen.devtools.ant.taskdefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.FileSet;

/**
 * Task to perform stage substitution on properties files. The stage for a
 * host is set with nested 'host' elements which contain the 'name' and 
 * 'stage' attributes. The stage substitutions are set in the nested 'stage'
 * elements which have a name and a list of nested 'property' elements.
 * These property elements pick off the value from the corresponding property
 * in the properties file for the stage (see <property> from the ant core
 * tasks.)
 * 
 * The task defaults to the default stage if not running on a defined host.
 * If running on an undefined host and no default is set, the task will fail.
 * If running on a host that has an invalid stage (not defined in a stage
 * element) the task will fail.
 */
public class StageProperties extends MatchingTask {
    /**
     * Class to contain information about a host.
     */
    public class Host extends Task {
        /**
         * Constructor for Host
         * 
         */
        public Host() {
        }

        /**
         * Gets the name property
         * 
         * @return Returns a String
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the stage property
         * 
         * @return Returns a String
         */
        public String getStage() {
            return stage;
        }

        /**
         * Sets the name property
         * 
         * @param name The name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Sets the stage property
         * 
         * @param stage The stage to set
         */
        public void setStage(String stage) {
            this.stage = stage;
        }

        protected String name = null;
        protected String stage = null;
    }

    /**
     * Class to hold the property value substitutions for a stage.
     */
    public class Stage extends Task {
        /**
         * Constructor for Stage
         * 
         */
        public Stage() {
        }

        /**
         * Adds a property to the stage.
         * 
         * @param property The property (name/value pair) to add
         */
        public void addProperty(Property property) {
            properties.addElement(property);
        }

        /**
         * Gets the name property
         * 
         * @return Returns a String
         */
        public String getName() {
            return name;
        }

        /**
         * Gets a property by name.
         * 
         * @param key Name of the property to retrieve
         * @return Returns the value of named property
         */
        public String getProperty(String key) {
            // Properties with a null or blank name are skipped. The first one whose name matches
            // wins. Null means the stage has no value for the key.
            String value = null;
            Enumeration e = properties.elements();

            while (value == null && e.hasMoreElements()) {
                Property p = (Property) e.nextElement();
                if ((p.getName() != null)
                    && (p.getName().trim().length() != 0)) {
                    if (p.getName().equals(key))
                        value = p.getValue();
                }
            }

            return value;
        }

        /**
         * Sets the name property
         * 
         * @param name The name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        protected String name = null;
        protected Vector properties = new Vector();
    }

    private Vector hosts = new Vector();
    private Vector stages = new Vector();
    private Vector filesets = new Vector();
    private File destDir = null;
    private String defaultStage = null;

    /**
     * Adds a fileset to this task. 
     * 
     * @param set Fileset to add to task
     */
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }

    /**
     * Adds a host to the task
     */
    public Host createHost() {
        Host host = new Host();
        hosts.addElement(host);
        return host;
    }

    /**
     * Adds a stage to the task
     */
    public Stage createStage() {
        Stage stage = new Stage();
        stages.addElement(stage);
        return stage;
    }

    /**
     * Called by ant to perform this task.
     */
    public void execute() throws BuildException {
        validate();

        try {
            // Files are converted one at a time in fileset order. An IOException ends the whole
            // build.
            for (int i = 0; filesets != null && i < filesets.size(); i++) {
                FileSet fs = (FileSet) filesets.elementAt(i);
                DirectoryScanner ds = fs.getDirectoryScanner(project);
                File baseDir = ds.getBasedir();
                String[] includeFiles = ds.getIncludedFiles();

                for (int j = 0; includeFiles != null && j < includeFiles.length; j++) {
                    execute(baseDir, includeFiles[j]);
                }
            }
        } catch (IOException ex) {
            throw new BuildException(ex.toString());
        }
    }

    /**
     * Performs stage substitution on a properties file.
     * 
     * @param baseDir Base directory of the fileset
     * @param filename Name of the properties file relative to the base directory
     */
    protected void execute(File baseDir, String filename)
        throws BuildException, IOException {
        File prop = new File(baseDir, filename);
        // The output keeps the file's path relative to the fileset base, placed under destDir.
        File convertedProp = new File(destDir, filename);
        File parent = new File(convertedProp.getParent());

        if (!parent.exists())
            // Create the parent dirs for new output file.
            parent.mkdirs();

        // An existing directory at the output path would make the write fail, so it is reported
        // explicitly.
        if (convertedProp.exists() && convertedProp.isDirectory())
            throw new BuildException(
                "The output file " + convertedProp.getAbsolutePath() + " is a directory");

        // Converts only when the output is missing or older than the source. With the timestamp
        // copied below, a source and output both at 1000 give 1000 > 1000, false, so the file is
        // skipped. Changing host or stage settings alone does not trigger a new conversion.
        if (!convertedProp.exists()
            || prop.lastModified() > convertedProp.lastModified()) {
            InputStream input = new FileInputStream(prop);
            OutputStream output = null;

            try {
                output = new FileOutputStream(convertedProp);
                Properties properties = new Properties();
                properties.load(input);
                replaceProperties(properties);
                // Properties writes entries in hash order, and comments from the source are not
                // kept. The header records the source path.
                properties.save(output, "Properties converted by Ant (original: " + prop.getCanonicalPath() + ")");
            } finally {
                try {
                    input.close();
                    if (output != null) output.close();
                } catch (IOException ex) {
                }
            }

            // The output's timestamp is set from the source's, which is what the freshness check
            // above compares.
            FileUtils.setLastModified(convertedProp, prop.lastModified());
        }
    }

    /**
     * Gets the stage for local host as defined in nested host elements and
     * corresponding stage elements. Will use the default stage if the local
     * host is not defined in a host element. Will fail if it cannot determine
     * the local host. Will fail if local host is defined with a stage
     * that is not defined in a stage element.
     */
    protected Stage getStageForLocalhost() throws BuildException {
        Stage stage = null;

        try {
            // Fails the build if the local host name cannot be resolved.
            String localHost = InetAddress.getLocalHost().getHostName();
            String stageName = defaultStage;
            boolean found = false;

            // Host names match the local name case-insensitively, and the first match wins. Host
            // entries after the match are not checked for a blank name or stage.
            for (Enumeration e = hosts.elements(); !found && e.hasMoreElements();) {
                Host host = (Host) e.nextElement();

                if (host.getName() == null || host.getName().trim().length() == 0)
                    throw new BuildException("name not set for host");
                if (host.getStage() == null || host.getStage().trim().length() == 0)
                    throw new BuildException(
                        "stage not set for host: " + host.getName());
                if (host.getName().equalsIgnoreCase(localHost)) {
                    found = true;
                    stageName = host.getStage();
                }
            }

            log("Stage for localhost, " + localHost + ", is " + stageName);

            // Stage names match exactly, case included, and the first stage with that name is
            // used.
            for (Enumeration e = stages.elements(); stage == null && e.hasMoreElements();) {
                Stage tmp = (Stage) e.nextElement();

                if (tmp.getName().equals(stageName))
                    stage = tmp;
            }

            // A host pointing to an undefined stage, or an undefined default stage, ends the build
            // here.
            if (stage == null)
                throw new BuildException("Stage " + stageName + " has not been defined!");
        } catch (UnknownHostException ex) {
            throw new BuildException(ex.toString());
        }

        return stage;
    }

    /**
     * Replaces the values (values only) in a properties collection using the
     * values corresponding in the stage that corresponds to the localhost.
     * 
     * @param properties The properties to replace.
     */
    protected void replaceProperties(Properties properties) {
        // The stage is resolved again for every converted file.
        Stage stage = getStageForLocalhost();

        // Only keys already in the file are changed. Stage properties missing from the file are
        // not added. Putting an existing key adds no entry, so this key enumeration is unaffected.
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String newValue = stage.getProperty(key);

            if (newValue != null) {
                properties.put(key, newValue);
            }
        }
    }

    /**
     * Sets the staging property that will be used if the local host is undefined.
     * 
     * @param defaultStage The default stage
     */
    public void setDefaultStage(String defaultStage) {
        this.defaultStage = defaultStage;
    }

    /**
     * Sets the destination property
     * 
     * @param destDir The destination directory for stage converted files
     */
    public void setDest(String destDir) {
        // The directory must already exist. This is checked when the attribute is set, not at
        // execute time.
        if (destDir != null && destDir.trim().length() != 0) {
            File tmp = new File(destDir);

            if (tmp.exists() == false || tmp.isDirectory() == false) {
                throw new BuildException("Destination is not a valid directory.");
            } else {
                this.destDir = tmp;
            }
        } else {
            throw new BuildException("Destination directory cannot be empty!");
        }
    }

    /**
     * Validates the attributes for this task
     */
    protected void validate() throws BuildException {
        if (destDir == null) {
            throw new BuildException("You must specify a destination directory");
        }

        // A default stage is required even when every host is listed.
        if (defaultStage == null) {
            throw new BuildException("You must specify a default stage");
        }
    }

}
