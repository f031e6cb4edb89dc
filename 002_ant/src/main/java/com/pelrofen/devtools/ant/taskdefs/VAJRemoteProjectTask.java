/*
 * Collects project name and version pairs from nested elements and turns them into query
 * parameters for a servlet URL, then runs a RemoteAnt task against a URL. createVAJProject adds
 * each nested description to projectDescriptions before Ant fills in its attributes.
 * addProjectDescriptions later checks that vector and encodes it onto a given URL prefix, and
 * remoteAntCall runs the call; the work itself is left to each subclass's execute.
 */
package com.pelrofen.devtools.ant.taskdefs;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 *
 * Base class for tasks working on projects in a remote VAJ Workbench.
 * Builds the servlet url parameters from the project names and versions
 * and calls the resulting url through a RemoteAnt task.
 * 
 * The project descriptions are collected in the projectDescriptions vector
 * through nested VAJProject elements.
 * 
 */
public abstract class VAJRemoteProjectTask extends Task
                                                 implements VAJRemoteToolConstants
{
    
    /**
     * Servlet base URL taken from the task attribute; it stays null until setRemoteToolServletUrl
     * is called.
     */
    protected String remoteToolServletUrl;

    /**
     * Nested element created by createVAJProject. The setters reject null or empty values, and
     * addProjectDescriptions rejects a description whose name or version was left out.
     */
    public class VAJProjectDescription
    {
        private String name;
            
        private String version;
            
        public String getName()
        {
            return name;
        }
            
        public String getVersion()
        {
            return version;
        }
            
        public void setName(String newName)
        {
            if ((newName == null) || newName.equals(""))
            {
                throw new BuildException("name attribute must be set");
            }
        
            name = newName; 
        }
            
        public void setVersion(String newVersion)
        {
            if ((newVersion == null) || newVersion.equals(""))
            {
                throw new BuildException("version attribute must be set");
            }
        
            version = newVersion; 
        }
            
        /**
         * Used by createVAJProject, so both fields start as null and only the setters fill them.
         */
        public VAJProjectDescription() { }
        
        /**
         * Stores its arguments without the setter checks, so a null value given here is caught
         * only later by addProjectDescriptions.
         */
        public VAJProjectDescription(String n,String v) 
        {
            name = n;
            version = v;    
        }    
    }
    
    /**
     * Descriptions in the order their nested elements appeared. Names and versions are written as
     * two separate lists in this order, so the n-th name pairs with the n-th version.
     */
    protected Vector projectDescriptions = new java.util.Vector();
    
     /**
      * Appends the name list and then the version list to the prefix with no separator before the
      * first one, so the prefix must already end in '?' or '&'. With prefix P and projects A/1.0
      * and B/2.0 the result is P + vajprojectname=A|B&vajprojectversion=1.0|2.0; an empty vector
      * gives null.
      */
     public String addProjectDescriptions(String partialServletURL,java.util.Vector localProjectDescriptions)
    {
        String result = null;
        StringBuffer buffer = new java.lang.StringBuffer();
        VAJProjectDescription projectDescription = null;    
    
        if (localProjectDescriptions.isEmpty())
        {
            return null;
        }  
        
        buffer.append(partialServletURL);
        buffer.append(VAJ_PROJECT_NAME_PARAMETER);
        buffer.append("=");
        
        for (Enumeration e = localProjectDescriptions.elements();e.hasMoreElements();)
        {
            projectDescription = (VAJProjectDescription)e.nextElement();
            
            // Checked in the first pass for every entry, so the version loop below never meets a
            // null version. One bad entry throws, and no URL is returned.
            if ((projectDescription.getName() == null) || (projectDescription.getVersion() == null))
            {
                throw new BuildException("name and version attributes must be set");
            }
            
            log("Adding " + projectDescription.getName() + ", to servlet url",Project.MSG_VERBOSE);
            
            // Each value is URL-encoded but the '|' joining them is not, so a '|' inside a name
            // becomes %7C and can't be mistaken for a separator.
            buffer.append(java.net.URLEncoder.encode(projectDescription.getName()));    
        
            if (e.hasMoreElements())
            {
                buffer.append("|");
            }
        }
        
        buffer.append("&");
        buffer.append(VAJ_PROJECT_VERSION_PARAMETER);
        buffer.append("=");
        
        for (Enumeration e = localProjectDescriptions.elements();e.hasMoreElements();)
        {
            projectDescription = (VAJProjectDescription)e.nextElement();
            
            log("Adding" + projectDescription.getName() + " Version " + projectDescription.getVersion() + ", to servlet url",Project.MSG_VERBOSE);
            
            buffer.append(java.net.URLEncoder.encode(projectDescription.getVersion()));
            
            if (e.hasMoreElements())
            {
                buffer.append("|");
            }
        } 
       
       result =  buffer.toString();  
       
       return result;
    }
    
    /**
     * Ant calls this for each nested VAJProject element and then sets attributes on the returned
     * object. Since that same object is stored, the later values are what addProjectDescriptions
     * sees.
     */
    public VAJProjectDescription createVAJProject()
    {
        VAJProjectDescription d = new VAJProjectDescription(); 
        projectDescriptions.addElement(d);
        return d;
    }
    
    public abstract void execute();

    protected void remoteAntCall(String antCallUrl)
    {
        // A new RemoteAnt is made for each call and is given this task's project before it runs.
        RemoteAnt remoteAnt = new RemoteAnt();
        remoteAnt.setProject(getProject());
        remoteAnt.setUrl(antCallUrl);
        remoteAnt.execute();
    }
    
    public void setRemoteToolServletUrl(String newRemoteToolServletUrl)
    {
        this.remoteToolServletUrl = newRemoteToolServletUrl;
    }
}
