/*
 * Gives public access to JSPMassage's parseTag and updateFormAction by delegating each call
 * unchanged to the superclass, so tests can invoke them directly.
 */
package com.pelrofen.devtools.ant.taskdefs.tests;

import com.pelrofen.devtools.ant.taskdefs.JSPMassage;

import org.w3c.dom.Element;

public class DummyJSPMassage extends JSPMassage {
    public DummyJSPMassage() {
    }

    public Element parseTag(String type, String tag) {
        return super.parseTag(type, tag);
    }

    public String updateFormAction(String line) {
        return super.updateFormAction(line);
    }
}
