package com.pelrofen.devtools.ant.taskdefs;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;

/***********************************************
 * A very simplistic Ant-Task that simply writes the local hostname to a child property.
 *
 *  Other possibly interesting Public-Methods in the InetAddress Class:
 *
 *  	getCanonicalHostName
 *  	getAddress
 *  	getByName
 *  	getHostAddress
 *  	getHostName
 *  	getAllByName
 *  	getLocalHost
 *
 ***********************************************/

public class LocalHostNameGetter extends Task {

    private String propertyname;
	/**
	 * This uses a nested Property task, so Ant's usual rule applies: an existing property keeps
	 * its value.
	 */
	public void execute(){
		Property property = new Property();
		property.setProject(this.getProject());
		property.setName(this.propertyname);
		try{
			property.setValue(InetAddress.getLocalHost().getHostName());
			property.execute();
			log("succesfully set Local Host Name into provided property");
		}catch(UnknownHostException e){
			
			log("could not get localhost name because of exception" + e);		
		}
		
		
	}
    public void setPropertyname(final String newPropertyname) {
        this.propertyname = newPropertyname;
    }
}
