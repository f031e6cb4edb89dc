/*
 * Parses every file included by the nested filesets, swaps the host part of its URLs and writes
 * the document back to the same file. execute checks the host settings first, then walks each
 * fileset's included files relative to its base directory and hands each file to
 * execute(File,String). That method calls migrateURL for every URL found, and migrateURL calls
 * getHostname each time. Malformed URLs are logged and kept, while parse and I/O errors stop the
 * build.
 */
package com.pelrofen.devtools.ant.taskdefs;

import com.pelrofen.util.dom.DOMWriter;
import com.pelrofen.util.dom.DocumentFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Rewrites the host of URLs in VXML files in place. It covers the root element's "base" attribute
 * and the "next" attribute of every submit element, and keeps protocol, port, file and fragment.
 */
public class VXMLHostnameChange extends MatchingTask {

    private Vector filesets = new Vector();
    /**
     * When true, getHostname ignores hostname and uses the local machine's IP address.
     */
    private boolean uselocal = false;
    private String hostname = null;
        
    private static final String VXML_ATTRIBUTE_NAME_BASE = "base";    
    private static final String VXML_ATTRIBUTE_NAME_NEXT = "next";    
    private static final String VXML_ELEMENT_NAME_SUBMIT = "submit";    

    public VXMLHostnameChange()
    {
    }
    
    public void addFileset(FileSet set)
    {
        filesets.addElement(set);
    }

    public void execute() throws BuildException
    { 
        // Runs before any file is read, so a missing host setting fails without rewriting
        // anything.
        validate();
    
        try
        {
            for (int i=0; filesets != null && i < filesets.size(); i++)
            {
                DirectoryScanner scanner = ((FileSet) filesets.elementAt(i)).getDirectoryScanner(project);
                File baseDir = scanner.getBasedir();
                String[] fileNames = scanner.getIncludedFiles();
                
                for (int j=0; fileNames != null && j < fileNames.length; j++)
                {
                    execute(baseDir, fileNames[j]);
                }
            } 
        }
        catch (IOException e)
        {
            // Files handled before the error stay rewritten; only the exception's string form is
            // carried into the BuildException.
            throw new BuildException(e.toString());
        }
    }

    protected void execute(File baseDir, String filename) throws IOException
    {
        File file = new File(baseDir, filename);
        
        try
        {
            Document document = DocumentFactory.createDocumentFromFile(file);
            Element element = document.getDocumentElement();
            
            // getAttribute returns an empty string for a missing attribute, so the length check
            // below skips both missing and blank values and leaves them untouched.
            String urlAsString = element.getAttribute(VXML_ATTRIBUTE_NAME_BASE);
            
            if ((urlAsString != null) && (urlAsString.trim().length() > 0)) 
            {
                try
                {
                    element.setAttribute(VXML_ATTRIBUTE_NAME_BASE, migrateURL(urlAsString));
                }
                catch (MalformedURLException mux)
                {
                    // The attribute keeps its old value; a relative URL with no protocol lands
                    // here too.
                    log("Ignoring the malformed url " + urlAsString + " in " + file.toString());
                }
            }

            // Matches submit elements at any depth, in document order.
            NodeList list = document.getElementsByTagName(VXML_ELEMENT_NAME_SUBMIT);
        
            for (int i=0; list != null && i < list.getLength(); i++)
            {
                try
                {
                    // Nodes from getElementsByTagName are elements, so this cast is not expected
                    // to fail.
                    Element submit = (Element) list.item(i);
                    urlAsString = submit.getAttribute(VXML_ATTRIBUTE_NAME_NEXT);
            
                    if ((urlAsString != null) && (urlAsString.trim().length() > 0)) 
                    {
                        try
                        {
                            submit.setAttribute(VXML_ATTRIBUTE_NAME_NEXT, migrateURL(urlAsString));
                        }
                        catch (MalformedURLException mux)
                        {
                            log("Ignoring the malformed url " + urlAsString + " in " + file.toString());
                        }
                    }                   
                }
                catch (ClassCastException cce)
                {
                    throw new BuildException("The impossible has happened: " + cce.toString());
                }
            }
        
            // The file is opened for writing only after all edits are made in memory. FileWriter
            // truncates it and uses the platform default encoding, and the file is rewritten even
            // when no attribute changed.
            PrintWriter printWriter = new PrintWriter(new FileWriter(file));
        
            try
            {
                DOMWriter domWriter = new DOMWriter();
                domWriter.setPrintWriter(printWriter);
                domWriter.print(document);
            }
            finally
            {
                printWriter.close();
            }
        }
        catch (SAXException sax)
        {
            throw new BuildException(sax.toString());
        }
    }

    public String getHostname()
    {
        // Resolved again on each call, so each migrated URL triggers a local address lookup. The
        // result is the numeric address, not a name.
        if (uselocal)
        {
            try
            {
                InetAddress address = InetAddress.getLocalHost();
                return address.getHostAddress();
            }
            catch (UnknownHostException ex)
            {
                throw new BuildException(ex.toString());
            }
        }
        else
        {
            return hostname;
        }
    }

    /**
     * Rebuilds the URL from its parts with only the host swapped. For protocol http, host oldhost,
     * port 8080, file /app/a.vxml?x=1 and ref top, the result keeps port 8080, the path, the query
     * ?x=1 and the fragment #top under the new host. With no explicit port getPort gives -1, and
     * the result then has no port either.
     */
    protected String migrateURL(String urlAsString) throws MalformedURLException
    {
        URL url = new URL(urlAsString);
        
        URL newUrl = new URL(url.getProtocol(),
                             getHostname(), 
                             url.getPort(), 
                             url.getRef() == null ? url.getFile() : url.getFile() + "#" + url.getRef());

        return newUrl.toExternalForm();
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public void setUselocal(boolean uselocal)
    {
        this.uselocal = uselocal;
    }
    
    /**
     * An empty hostname passes this check; only a null hostname without uselocal is rejected.
     */
    protected void validate()
    {
        if (!uselocal && (hostname == null))
        {
            throw new BuildException("Either the hostname must be specified or the uselocal must be true");
        }
    }
}
