package com.pelrofen.devtools.ant.taskdefs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.tools.ant.BuildException;

/**
 * Collection of utility methods for Ant.
 */
class FileUtils {
  /**
   * Sets the last modified time through reflection; returns false if the
   * method is not available.
   */
  static boolean setLastModified(File file, long lastModified) {
    boolean isSet = false;
    try
    {
      Method setLastModified = File.class.getMethod("setLastModified", new Class[] {
        long.class });
      Long[] time = { new Long(lastModified) };
      Object result = setLastModified.invoke(file, time);
      if (result instanceof Boolean)
      {
        isSet = ((Boolean) result).booleanValue();
      }
    }
    catch (NoSuchMethodException noSuchMethod)
    {
      // Method not available: leave the date unchanged.
    }
    catch (IllegalAccessException e)
    {
      throw new BuildException("Problem setting the last modified date: " + e.toString());
    }
    catch (InvocationTargetException e)
    {
      throw new BuildException("Problem setting the last modified date: " + e.getTargetException());
    }
    return isSet;
  }
}
