/*
 * Ant task that drives a CVS patch workflow chosen by its command attribute. The constructor
 * registers four Command objects under the names sync, prepare, commit and applypatch; setCommand
 * picks one and execute runs it. The commands share the task's helpers: newCvs builds Cvs tasks
 * carrying the cvsRoot, noexec and quiet settings, and patch paths come from the basedir and
 * "edition" project properties, the latter being the property the prompts are configured to set.
 * Prepare writes a cvs diff to patches/<edition>.patch and commits it, ApplyPatch applies such a
 * file to a clean working copy, and Commit commits the working copy with the edition as message.
 */
package com.pelrofen.devtools.ant.taskdefs;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Cvs;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Patch;
import org.apache.tools.ant.taskdefs.Tstamp;
import org.apache.tools.ant.types.FileSet;

public class Integrate extends Task {
  /**
   * Each command is an inner class so it can call the enclosing task's helpers and reach its
   * project.
   */
  private interface Command {
    public void execute() throws BuildException;
  }

  private class Sync implements Command {
    public void execute() throws BuildException {
      // -C replaces local changes with the repository copies, and CVS keeps the overwritten files
      // as .#name.revision, which removeDotFiles then deletes.
      executeCvs("update -P -d -C");
      removeDotFiles();
    }
    
    public String toString() { return "sync"; }
  }
  
  private class Prepare implements Command {
    private File patchFile;

    public void execute() throws BuildException {
      // cvsRoot is checked only here; the other commands pass whatever root is set, including
      // null, on to Cvs.
      if (getCvsRoot() == null) {
        throw new BuildException("You must specify the cvsRoot attribute.");
      }
      // The order matters: the edition must be known before the patch path is derived, the patch
      // file must exist before cvs add, and be added before it can be committed.
      getEdition();
      createPatchFile();
      addPatchFile();
      commitPatchFile();
      updateCvsDir();
      removeDotFiles();
    }

    private void getEdition() throws BuildException {
      Tstamp tstamp = new Tstamp();
      tstamp.setProject(getProject());
      // Tstamp sets the DSTAMP and TSTAMP properties read for the default edition just below, so
      // it has to run first.
      tstamp.execute();
      Prompt prompt = new Prompt();
      prompt.setProject(getProject());
      prompt.setTitle("Prepare developer changes");
      prompt.setLabel("Edition:");
      // The default joins initials, date stamp and time stamp with hyphens, giving
      // "XX-<DSTAMP>-<TSTAMP>" with the initials returned here.
      prompt.setDefaultValue(MessageFormat.format("{0}-{1}-{2}", new Object[] {
        getUserInitials(), getProperty("DSTAMP"), getProperty("TSTAMP") }));
      prompt.setPropertyName("edition");
      prompt.execute();
    }
    
    private void createPatchFile() throws BuildException {
      patchFile = getPatchFile();
      log("patchFile=" + patchFile);
      Cvs cvs = newCvs();
      // A context diff of the working copy is written to the patch file instead of the log.
      cvs.setCommand("diff -c");
      cvs.setOutput(patchFile);
      cvs.execute();
    }

    private void addPatchFile() throws BuildException {
      // Uses the basedir-relative path, naming the same file that getPatchFile wrote under
      // basedir/patches.
      executeCvs("add " + getPatchFileName());
    }
    
    private void commitPatchFile() throws BuildException {
      executeCvs("commit -m 'new patch' " + getPatchFileName());
    }
    
    private void updateCvsDir() throws BuildException {
      executeCvs("update -P -d");
    }
    
    protected String getUserInitials() { return "XX"; }
    

    public String toString() { return "prepare"; }
    
  }

  private class ApplyPatch implements Command {
    File patchFile = null;
    
    public void execute() throws BuildException {
      // The clean update runs first so the patch is applied to unmodified repository files.
      updateCleanCvsDir();
      promptForEdition();
      applyPatch();
    }

    private void applyPatch() throws BuildException {
      Patch patch = new Patch();
      patch.setProject(getProject());
      patchFile = getPatchFile();
      patch.setPatchfile(patchFile);
      // cvs diff writes paths relative to the working copy, so they are taken as they are.
      patch.setStrip(0);
      patch.execute();
    }
    
    private void promptForEdition () throws BuildException {
      Prompt prompt = new Prompt();
      prompt.setProject(getProject());
      prompt.setTitle("Apply the following patch edition?");
      prompt.setLabel("Edition:");
      prompt.setPropertyName("edition");
      // With no patch file yet there is no default edition.
      File latestPatchFile = getLatestPatchFile();
      prompt.setDefaultValue(latestPatchFile == null ? null : getPatchNameFromFileName(latestPatchFile.getName()));
      prompt.execute();
    }
    
    private void updateCleanCvsDir()  throws BuildException {
      executeCvs("update -P -d -C");
    }
    
    private void commitCvsDir() throws BuildException {
      executeCvs("commit -m '" + getProperty("edition") + "'");
    }
    
    public String toString() { return "applypatch"; }
  }

  private class Commit implements Command {
   
    public void execute() throws BuildException {
      // The edition entered here becomes the commit message, and the clean update afterwards drops
      // any leftover local state.
      promptForEdition();
      commitCvsDir();
      updateCleanCvsDir();
    }
    
    private void promptForEdition() throws BuildException {
      Prompt prompt = new Prompt();
      prompt.setProject(getProject());
      prompt.setTitle("Apply the following edition as a tag?");
      prompt.setLabel("Edition:");
      prompt.setPropertyName("edition");
      // With no patch file yet there is no default edition.
      File latestPatchFile = getLatestPatchFile();
      prompt.setDefaultValue(latestPatchFile == null ? null : getPatchNameFromFileName(latestPatchFile.getName()));
      prompt.execute();
    }
    
    private void updateCleanCvsDir()  throws BuildException {
      executeCvs("update -P -d -C");
    }
    
    private void commitCvsDir() throws BuildException {
      executeCvs("commit -m '" + getProperty("edition") + "'");
    }
    

    public String toString() { return "commit"; }
  }
  
  /**
   * Keys are the lower-case names setCommand accepts; the same Command instances serve every
   * execute call on this task.
   */
  private final Map commands = new HashMap();
  private Command command;
  private String cvsRoot;
  private boolean noexec = false;
  private boolean quiet = true;
  
  public Integrate() {
    commands.put("sync", new Sync());
    commands.put("prepare", new Prepare());
    commands.put("commit", new Commit());
    commands.put("applypatch", new ApplyPatch());
  }
  
  public void execute() throws BuildException {
    log("pwd=" + new File(".").getAbsolutePath());
    // Null only when setCommand was never called, since setCommand itself rejects unknown names.
    Command command = getCommand();
    if (command == null) {
      throw new BuildException("You must specify the command attribute.");
    }
    log("command: " + command.toString());
    command.execute();
  }
  
  protected void executeCvs(String command) throws BuildException {
    Cvs cvs = newCvs();
    cvs.setCommand(command);
    cvs.execute();
  }

  public Command getCommand() {
    return command;
  }
  
  protected Map getCommands() {
    return commands;
  }
  
  public String getCvsRoot() {
    return cvsRoot;
  }
  
  /**
   * Returns the most recently modified regular file in basedir/patches whose name contains
   * ".patch" after its first character, or null when the directory is missing, unreadable or has
   * no such file. Starting from Long.MIN_VALUE lets the first match win whatever its timestamp.
   */
  public File getLatestPatchFile() {
    File result = null;
    String baseDir = getProperty("basedir");
    String patchDir = baseDir + File.separator + "patches";
    File dir = new File(patchDir);
    File[] files = dir.listFiles();
    long latestFileModicationTime = Long.MIN_VALUE;
    for (int i=0; files != null && i < files.length; i++) {
      if (files[i].lastModified() > latestFileModicationTime && files[i].isFile()
          && files[i].getName().indexOf(".patch") > 0) {
        result = files[i];
        latestFileModicationTime = files[i].lastModified();
      }
    }
    return result;
  }
  
  public boolean getNoexec() {
    return noexec;
  }

  protected File getPatchFile() {
    // mkdir's result is ignored; an existing directory is fine. For example, basedir /work with
    // edition AB-1 gives /work/patches/AB-1.patch.
    File patchDir = new File(getProperty("basedir"), "patches");
    patchDir.mkdir();
    return new File(patchDir.getPath() + "/" + getProperty("edition") + ".patch");
  }
  
  protected String getPatchFileName() {
    String result = "patches/" + getProperty("edition") + ".patch";
    log("getPatchFileName(): result=" + result);
    return result;
  }
  
  public String getPatchNameFromFileName(String patchFileName) {
    String result = null;
    // Cuts at the first dot, so "AB-1.patch" gives "AB-1".
    result = patchFileName.substring(0, patchFileName.indexOf("."));
    return result;
    
  }
  
  protected String getProperty(String name) {
    return getProject().getProperty(name);
  }
  
  public boolean getQuiet() {
    return quiet;
  }
  
  /**
   * A fresh Cvs task per call, so a command set on one run never carries over to the next.
   */
  protected Cvs newCvs() {
    Cvs cvs = new Cvs();
    cvs.setProject(getProject());
    cvs.setCvsRoot(getCvsRoot());
    cvs.setNoexec(getNoexec());
    cvs.setQuiet(getQuiet());
    return cvs;
  }
  
  protected void removeDotFiles() {
    FileSet fileSet = new FileSet();
    fileSet.setDir(new File(getProperty("basedir")));
    // Matches .#* files in basedir and every subdirectory below it.
    fileSet.setIncludes("**/.#*");
    // Ant's default excludes leave out .#* files, which are just the ones to delete.
    fileSet.setDefaultexcludes(false);
    Delete delete = new Delete();
    delete.setProject(getProject());
    delete.addFileset(fileSet);
    delete.execute();
  }
  
  public void setCommand(String name) throws BuildException {
    // Lower-casing lets "Sync" or "SYNC" select the same command; an unknown name fails when the
    // attribute is set, before execute runs.
    name = name.toLowerCase();
    command = (Command)commands.get(name);
    if (command == null) {
      throw new BuildException("Unknown command: " + name);
    }
  }
  
  public void setCvsRoot(String cvsRoot) {
    this.cvsRoot = cvsRoot;
  }
  
  public void setNoexec(boolean noexec) {
    this.noexec = noexec;
  }

  public void setQuiet(boolean quiet) {
    this.quiet = quiet;
  }
  
}
