/*
 * Runs an Ant build file named by the request's translated path and streams the build log straight
 * into the HTTP response. doGet answers 404 for a blank or nonexistent path and otherwise hands
 * the file to runAntBuildfile. That method configures an AntRunner: the optional "ant" servlet
 * init parameter picks the executable, "target" and "logger" request parameters set those options,
 * and every other parameter becomes an Ant property. The build runs only if no setup step was
 * rejected, and a failed build is logged instead of changing the response status.
 */
package com.pelrofen.devtools.ant.servlet;

import com.pelrofen.devtools.ant.AntRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.ant.BuildException;

public class AntRunnerServlet extends HttpServlet {
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
    // getPathTranslated maps the extra path after the servlet mapping onto a filesystem path, and
    // is null when there is no extra path, hence the null check below.
    String buildFilename = request.getPathTranslated();
    log("Run ant on " + buildFilename);
    if (buildFilename == null || buildFilename.trim().length() == 0) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
    else {
      File buildFile = new File(buildFilename);
      if (!buildFile.exists()) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
      else {
        runAntBuildfile(request, response, buildFile);
      }
    }
  }

  public void runAntBuildfile(HttpServletRequest request, HttpServletResponse response, File buildFile)
        throws ServletException, IOException {
    // Turns false when the runner rejects the build file or target; the build is then skipped and
    // the response carries only the 404 status.
    boolean ok = true;
    AntRunner runner = new AntRunner();
    // The stream is handed to the runner before execute so the build log goes directly into the
    // response body.
    OutputStream outputStream = response.getOutputStream();
    runner.setOutputStream(outputStream);

    String executable = getServletConfig().getInitParameter("ant");
    if (executable != null && executable.trim().length() > 0) {
      runner.setExecutable(executable);
    }

    try {
      runner.setBuildFile(buildFile);
    }
    catch (IllegalArgumentException ex) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      ok = false;
    }

    if (ok) {
      for (Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
        String key = (String) parameterNames.nextElement();
        String value = request.getParameter(key);
        if (key.equals("target") && key.trim().length() > 0) {
          try {
            runner.setTarget(value);
          }
          catch (IllegalArgumentException ex) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            ok = false;
          }
        }
        else if (key.equals("logger") && key.trim().length() > 0) {
          runner.setLogger(value);
        }
        else {
          // For example, ?target=dist&version=1.2 selects the dist target and passes version=1.2
          // to the build as an Ant property.
          runner.addAntProperty(key, value);
        }
      }
    }

    if (ok) {
      response.setContentType("text/plain");
      try {
        runner.execute();
      }
      catch (BuildException ex) {
        // The streamed output already ends with BUILD FAILED, which the caller reads.
        log(ex.toString());
      }
    }
  }
}
