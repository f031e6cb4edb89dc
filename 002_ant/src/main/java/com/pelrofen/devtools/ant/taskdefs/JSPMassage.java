/*
 * Copies each file chosen by the nested filesets into the dest directory under the same relative
 * path, rewriting it line by line on the way. execute scans the filesets, and migrateJSPFile
 * writes the optional header, passes each source line through convert, then writes the optional
 * footer. convert sends lines starting with "<bean " to updateBeanTag, and form-tag lines to
 * updateFormAction, which runs parseTag, substituteURL and DOMWriter in turn. The nested host
 * elements and webAppl are shared state read by substituteURL, and dest must be set before execute
 * runs.
 */
package com.pelrofen.devtools.ant.taskdefs;

import com.pelrofen.util.dom.DOMWriter;
import com.pelrofen.util.dom.DocumentFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/* ***********************************************
 * Ant task for massaging a set of JSP files.
 * 
 *   {dest} Destination directory for the massaged JSP files
 *   {webAppl} Name of the webAppl. Absolute-style URLs 
 *   that don't already start with the web application name will be prefixed
 *   with /{webAppl} 
 *   
 *        
 * ************************************************/

public class JSPMassage extends MatchingTask
{
    /* Headers and footers to add to all JSP files */
    private Scriptlet header = null;
    /**
     * Each createHeader or createFooter call replaces the earlier Scriptlet, so only the last of
     * each counts; while null, nothing is written.
     */
    private Scriptlet footer = null;

    /* Vector of hosts to map */
    protected Vector hosts = new Vector();

    /* Constants */
    protected static final String OLD_BEAN_TAG = "<bean ";
    /**
     * Compared case-insensitively with the start of the trimmed line; the trailing space means
     * "<form>" with no attributes and "<formx" are both left alone.
     */
    protected static final String FORM_TAG = "<form ";
    
    /* Values */
    private String webAppl = null;
    private Vector filesets = new Vector();
    /**
     * Stays null until setDest accepts an existing directory; execute refuses to run while it is
     * null.
     */
    private File destDir = null;
        
    /**
     * Hosts keep the order of the nested elements, and substituteURL stops at the first whose from
     * matches.
     */
    public Host createHost()
    {
        Host host = new Host();
        hosts.addElement( host );
        return host;
    }
    
    public Scriptlet createFooter()
    {
        footer = new Scriptlet();
        return footer;
    }
    
    public Scriptlet createHeader()
    {
        header = new Scriptlet();
        return header;
    }
    
    /**
     * The directory must already exist when the attribute is set; only subdirectories below it are
     * created later.
     */
    public void setDest( String destDir )
    {
        if( (destDir == null) || (destDir.trim().length() == 0) )
            throw new BuildException( "Destination directory cannot be empty!" );
        
        File tmp = new File( destDir );
        if( !(tmp.exists() && tmp.isDirectory()) )
            throw new BuildException( "Destination is not a valid directory." );
        
        this.destDir = tmp;
    }
        
    public void addFileset( FileSet set )
    {
        filesets.addElement( set );
    }

    public void setWebAppl( String webAppl )
    {
        this.webAppl = webAppl;
    }

    /**
     * Files are migrated one by one; the first IOException stops the run as a BuildException, and
     * files already written stay in dest.
     */
    public void execute() throws BuildException
    {
        if( destDir == null )
            throw new BuildException( "You must specify a destination directory" );

        try {
            for( int i = 0 ; (filesets != null) && (i < filesets.size()) ; i++ ){
                DirectoryScanner scanner = ((FileSet) filesets.elementAt( i )).getDirectoryScanner( project );
                File baseDir = scanner.getBasedir();
                String[] fileNames = scanner.getIncludedFiles();
                
                for( int j = 0 ; (fileNames != null) && (j < fileNames.length) ; j++ )
                    migrateJSPFile( baseDir, fileNames[j] );
            }
        } catch( IOException ex ){ throw new BuildException( ex.toString() ); }
    }

    /**
     * Only the first matching rule applies, tested in this order, and a line matching none comes
     * back unchanged. For example "  <BEAN name=x>" goes to updateBeanTag because the line is
     * trimmed and compared ignoring case, even if it also contains harness.generateHtml.
     */
    protected String convert( String line )
    {
        if( line.trim().regionMatches( true, 0, OLD_BEAN_TAG, 0,  OLD_BEAN_TAG.length() ) )
            line = updateBeanTag( line );
        else if( line.trim().regionMatches( true, 0, FORM_TAG, 0,  FORM_TAG.length() ) )
            line = updateFormAction( line );
        else if( line.indexOf( "harness.generateHtml") >= 0 )
            line = updateGenerateHtml( line );
        return line;
    }
    
    /**
     * Any existing output file is overwritten. readLine drops line ends and newLine writes the
     * platform's own, so output line endings follow the build machine. Header and footer get no
     * added line break, so their text must carry its own.
     */
    protected void migrateJSPFile( File baseDir, String filename ) throws IOException
    {
        File jsp = new File( baseDir, filename );
        File output = new File( destDir, filename );

        File parent = new File( output.getParent() );
        if( !parent.exists() ) parent.mkdirs();

        BufferedReader reader = new BufferedReader( new FileReader( jsp ) );
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter( new FileWriter( output ) );
            writeHeader( writer );
            for( String line = reader.readLine() ; line != null ; line = reader.readLine() ){
                writer.write( convert( line ) );
                writer.newLine();
            }
            writeFooter( writer );
        } finally {
            // Errors while closing the reader are ignored. Closing the writer flushes its buffer,
            // so an error there fails the task.
            try {
                reader.close();
            } catch( IOException ex ){}
            if( writer != null ) writer.close();
        }
    }
    
    protected void writeFooter( BufferedWriter writer ) throws IOException
    { if( footer != null ) writer.write( footer.toString() ); }
    
    protected void writeHeader( BufferedWriter writer ) throws IOException
    { if( header != null ) writer.write( header.toString() ); }

    
    /**
     * Reads the tag one character at a time, splitting words on whitespace or '>' outside quotes;
     * the first word marks the tag name as seen, and later ones pair up as attribute name and
     * value. Names are lower-cased, and quoted text keeps spaces and the other quote kind.
     * Example: <form ACTION="/a b" method=post> sets action="/a b" and method="post" on the
     * returned root element. A value with no closing quote is dropped.
     */
    protected Element parseTag( String tagName, String tag )
    {
        if( (tagName == null) && (tagName.trim().length() == 0) )
            throw new IllegalArgumentException( "The tag name cannot be null" );
        
        Document document = DocumentFactory.createDocumentWithRoot( tagName );
        Element root = document.getDocumentElement();

        if( tag != null ){
            char[] buffer = tag.toCharArray();
            String name = null;
            String tmp = "";
            String attrName = null;
            String attrValue = null;
            boolean isInString = false;
            char stringStart = '"';

            for( int i = 0 ; (buffer != null) && (i < buffer.length) ; i++ ){
                char c = buffer[i];
                // '<' characters are skipped entirely
                if( c != '<' ){
                    if( ((c == '>') || Character.isWhitespace( c )) && !isInString ){
                        if( (tmp != null) && (tmp.length() != 0) ){
                            if( name == null ) name = tmp;
                            else if( attrName == null ) attrName = tmp;
                            else if( attrValue == null ) attrValue = tmp;
                        }
                                
                        tmp = "";
                    } else if( (c == stringStart) && isInString ){
                        isInString = false;
                        attrValue = tmp;
                        tmp = "";
                    } else {
                        if( isInString )
                            tmp += c;
                        else {
                            // An '=' before the tag name is read, or while a quoted value is
                            // waiting with no attribute name, ends the build.
                            if( (c == '=') && ((name == null) || (attrValue != null)) )
                                throw new BuildException( "Equals character (\"=\") found in the wrong place: " + tag );

                            if( c == '=' ){
                                if( attrName == null ) attrName = tmp;
                                tmp = "";
                            } else if( (c == '\'') || (c == '\"') ){
                                stringStart = c;
                                isInString = true;
                            } else tmp += c;
                        }
                    }
                }

                // An attribute is stored as soon as all three parts are known, then both slots are
                // cleared for the next pair; a repeated name overwrites the earlier value.
                if( (name != null) && (attrName != null) && (attrValue != null) ){
                    root.setAttribute( attrName.toLowerCase(), attrValue );
                    attrName = null;
                    attrValue = null;
                }
            }
        }

        return root;
    }
    
    protected String substituteURL( String url )
    {
        String host = null;

        if( url.regionMatches( true, 0, "http://", 0, 7 ) ){
            int endOfHost = url.indexOf( '/', 7 );
            if( endOfHost < 0 ){
                endOfHost = url.length();
                url += "/";
            }

            host = url.substring( 7, endOfHost );
            url = url.substring( endOfHost );
            boolean found = false;
            for( Enumeration e = hosts.elements() ; !found && e.hasMoreElements() ; ){
                Host tmp = (Host) e.nextElement();
                if( host.equalsIgnoreCase( tmp.getFrom() ) ){
                    host = tmp.getTo();
                    found = true;
                }
            }
        }

        // The limit of 3 keeps an empty second element, so index 1 always exists: a bare "/"
        // splits into two empty strings and becomes "/shop/".
        if( (webAppl != null) && (webAppl.trim().length() > 0) && url.startsWith( "/" ) ){
            // The first path segment is compared, so "/shop/x" counts as already prefixed when
            // webAppl is "shop", and "/shopping" does not.
            if( !url.split( "[/?#]", 3 )[1].equals( webAppl ) ) url = "/" + webAppl + url;
        }

        if( host != null ) url = "http://" + host + url;

        return url;
    }

    /**
     * Example: <bean name="cart" type="a.Cart" scope="session"> becomes <jsp:useBean id="cart"
     * class="a.Cart" scope="session" />; every other token, including "bean", is dropped. Tokens
     * split on whitespace, so a value with spaces keeps only its first word, and names must be
     * lower case to match. Indentation and other text on the line are lost.
     */
    protected String updateBeanTag( String line )
    {
        line = line.replace( '>', ' ' ).replace( '<', ' ' ).trim();
        String useBean = "<jsp:useBean ";
        for( StringTokenizer tokenizer = new StringTokenizer( line ) ; tokenizer.hasMoreTokens() ; ){
            String token = tokenizer.nextToken();
            String name = token;
            String value = "";
            int index = name.indexOf( "=" );
            if( index > 0 ){
                value = name.substring( index + 1 );
                name = name.substring( 0, index );
            }

            name = name.replace( '\"', ' ' ).trim();
            value = value.replace( '\"', ' ' ).trim();

            if( name.equals( "name" ) )
                useBean += "id=\"" + value + "\" ";
            else if( name.equals( "type" ) )
                useBean += "class=\"" + value + "\" ";
            else if( name.equals( "scope" ) )
                useBean += "scope=\"" + value + "\" ";
        }

        useBean += "/>";
        return useBean;
    }
    
    /**
     * Only the first '<' to '>' span on the line is rewritten. The text before and after it is
     * kept. A tag that goes on past this line is rewritten as far as this line holds it and left
     * open.
     */
    protected String updateFormAction( String line )
    {
        int index1 = line.indexOf( "<" );
        int index2 = line.indexOf( ">", index1 );
        boolean open = index2 < 0;
        // A '>' is appended so parseTag sees a whole tag, e.g. "<form action=x" becomes "<form
        // action=x>"; it is removed again at the end.
        if( open ) index2 = ( line += ">" ).length() - 1;

        String prefix = line.substring( 0, index1 );
        String formTag = line.substring( index1, index2 + 1 );
        String postfix = line.substring( index2 + 1 );

        Element form = parseTag( "form", formTag);
        String actionUrl = form.getAttribute( "action" );
        // For a closed tag action is always written, so a form without one gets action="" since
        // getAttribute returns an empty string for a missing attribute; an open tag is only
        // rewritten if this line held action.
        if( !open || form.hasAttribute( "action" ) ) form.setAttribute( "action", substituteURL( actionUrl) );
        StringWriter writer = new StringWriter();
        try {
            DOMWriter domWriter = new DOMWriter( true );
            domWriter.setPrintWriter( new PrintWriter(writer) );
            domWriter.print( form );
        } catch( IOException e ){ throw new BuildException( e.toString() ); }
        finally {
            try {
                writer.close();
            } catch( Exception e ){ throw new BuildException( e.toString() ); }
        }
        String tmp = writer.toString();

        // Both accepted printed forms of the childless element, with "</form>" (7 characters) or
        // "/>", are cut back to an opening tag ending in '>'; any other output ends the build.
        if( tmp.endsWith( "</form>" ) )
            formTag = tmp.substring( 0, tmp.length() - 7 );
        else if( tmp.endsWith( "/>" ) )
            formTag = tmp.substring( 0, tmp.length() - 2 ) + ">";
        else
            throw new BuildException( "The form tag wasn't correctly printed: " + tmp );
        // Drops that final '>' so a tag continued on the next line stays open as in the source.
        if( open ) formTag = formTag.substring( 0, formTag.length() - 1 );
        
        return prefix + formTag + postfix;
    }
    
    /**
     * The whole line is replaced, losing indentation and any other code on it.
     */
    protected String updateGenerateHtml( String line )
    {
        return "harness.generateHtml(prop, request, new PrintWriter(out));";
    }
    
    public class Host extends Task
    {
        protected String from = null;
        protected String to = null;
        
        public String getFrom() { return from; }
        public String getTo() { return to; }
        
        public void setFrom( String from ) { this.from = from; }
        public void setTo( String to ) { this.to = to; }
    }
    /**
     * Each addText call replaces the stored text; toString returns it to be written as-is.
     */
    public class Scriptlet extends Task
    {
        protected String text = null;
        
        public void addText( String text )
        {
            this.text = text;
        }
        
        @Override
        public String toString()
        { return text; }
    }
}
