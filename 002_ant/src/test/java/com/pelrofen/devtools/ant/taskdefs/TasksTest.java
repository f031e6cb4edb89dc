/*
 * Runs each remaining task inside Ant from a small build file given to configure, then checks the
 * files, properties, log lines or naming bindings it leaves in the temporary folder. Most tests
 * follow the same order: write the inputs, configure the targets, run the target that should
 * succeed and assert its effects, then call assertFails on a target built to break one of the
 * task's rules and match its message. The lookup helper reads back what BindName bound. The last
 * test runs BindName's main in a separate JVM.
 */
package com.pelrofen.devtools.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import com.pelrofen.devtools.ant.AntTestSupport;
import com.pelrofen.devtools.ant.taskdefs.tests.DummyJSPMassage;

/**
 * The remaining tasks, each run in Ant from a small build file.
 */
public class TasksTest extends AntTestSupport {
	@Test
	public void jspMassageRewritesJspFiles() throws Exception {
		// The input has an old BEAN tag, an uppercase ACTION attribute, unquoted values and a
		// generateHtml scriptlet. The expected text shows each one rewritten: jsp:useBean, host
		// old replaced by new:8080 with the store path added, quotes added, and the call's
		// arguments replaced.
		write("jsp/sub/page.jsp", "<BEAN name=\"cart\" type=\"shop.Cart\" scope=session>\n"
			+ "  <form ACTION=\"http://old/buy\" method=post>\n<% harness.generateHtml(a, b); %>\n<p>body</p>\n");
		// The output keeps the fileset's relative path, so jsp/sub/page.jsp is expected at
		// out/sub/page.jsp.
		folder.newFolder("out");
		// The header and footer are escaped for the build file's XML, so they reach the task as
		// literal JSP comments that wrap the body in the expected text.
		configure("<target name=\"t\"><jspmassage dest=\"${basedir}/out\" webAppl=\"store\"><host from=\"old\" to=\"new:8080\"/>"
			+ "<header>&lt;%-- head --%&gt;\n</header><footer>&lt;%-- foot --%&gt;</footer><fileset dir=\"jsp\"/></jspmassage></target>", "JSPMassage");
		rule.executeTarget("t");
		assertEquals("<%-- head --%>\n<jsp:useBean id=\"cart\" class=\"shop.Cart\" scope=\"session\" />\n"
			+ "  <form action=\"http://new:8080/store/buy\" method=\"post\">\n"
			+ "harness.generateHtml(prop, request, new PrintWriter(out));\n<p>body</p>\n<%-- foot --%>",
			read(new File(folder.getRoot(), "out/sub/page.jsp")));
		// The helpers are called directly, without Ant. A single-quoted action gets the webAppl
		// prefix and double quotes, even when the closing bracket is missing. A quoted value with
		// a space stays whole. Text with nothing before the equals sign raises BuildException.
		DummyJSPMassage massage = new DummyJSPMassage();
		massage.setWebAppl("store");
		assertEquals("<form action=\"/store/a\">", massage.updateFormAction("<form action='/a'>"));
		assertEquals("<form action=\"/store/a\"", massage.updateFormAction("<form action='/a'"));
		assertEquals("x y", massage.parseTag("input", "<input name='x y'>").getAttribute("name"));
		assertThrows(BuildException.class, () -> massage.parseTag("form", "=x"));
	}

	@Test
	public void vxmlHostnameChangeRewritesHostsInPlace() throws Exception {
		// The base URL's port 8080 must survive the rewrite, and so must the query and fragment of
		// the first submit. The value that is not a URL must stay as it is and be logged as
		// ignored.
		File vxml = write("v/app.vxml", "<vxml base=\"http://old:8080/app/root.vxml\"><form><block>"
			+ "<submit next=\"http://old/app/next.vxml?x=1#top\"/><submit next=\"not a url\"/></block></form></vxml>");
		// The none target gives neither hostname nor uselocal, which the failure check at the end
		// relies on.
		configure("<target name=\"t\"><vxmlhostnamechange hostname=\"new\"><fileset dir=\"v\"/></vxmlhostnamechange></target>"
			+ "<target name=\"none\"><vxmlhostnamechange><fileset dir=\"v\"/></vxmlhostnamechange></target>", "VXMLHostnameChange");
		rule.executeTarget("t");
		String text = read(vxml);
		assertTrue(text, text.contains("base=\"http://new:8080/app/root.vxml\"") && text.contains("next=\"http://new/app/next.vxml?x=1#top\"")
			&& text.contains("next=\"not a url\""));
		assertTrue(rule.getLog().contains("Ignoring the malformed url not a url"));
		assertFails("none", "Either the hostname must be specified or the uselocal must be true");
	}

	@Test
	public void stagePropertiesTakesTheLocalHostsStage() throws Exception {
		// The input holds the dev value for url. Only the prod stage overrides it, so name passes
		// through unchanged in both outputs.
		write("in/app.properties", "url=dev-url\nname=app\n");
		folder.newFolder("prod");
		folder.newFolder("dev");
		String stages = "<stage name=\"dev\"/><stage name=\"prod\"><property name=\"url\" value=\"prod-url\"/></stage><fileset dir=\"in\"/>";
		// The listed target maps this machine's own host name to prod. The default target names
		// another host, so defaultStage dev applies. The undefined target's default stage qa is
		// not among the declared stages.
		configure("<target name=\"listed\"><stageproperties dest=\"${basedir}/prod\" defaultStage=\"dev\"><host name=\""
			+ InetAddress.getLocalHost().getHostName() + "\" stage=\"prod\"/>" + stages + "</stageproperties></target>"
			+ "<target name=\"default\"><stageproperties dest=\"${basedir}/dev\" defaultStage=\"dev\"><host name=\"elsewhere\" stage=\"prod\"/>"
			+ stages + "</stageproperties></target>"
			+ "<target name=\"undefined\"><stageproperties dest=\"${basedir}/dev\" defaultStage=\"qa\">" + stages + "</stageproperties></target>", "StageProperties");
		rule.executeTarget("listed");
		rule.executeTarget("default");
		Properties prod = new Properties();
		prod.load(new FileInputStream(new File(folder.getRoot(), "prod/app.properties")));
		assertEquals("prod-url", prod.getProperty("url"));
		assertEquals("app", prod.getProperty("name"));
		assertTrue(read(new File(folder.getRoot(), "dev/app.properties")).contains("url=dev-url"));
		new File(folder.getRoot(), "dev/app.properties").delete();
		assertFails("undefined", "Stage qa has not been defined!");
	}

	@Test
	public void pruneDirectoryKeepsTheNewest() throws Exception {
		for (int i = 0; i < 5; i++) {
			// The timestamps are one second apart, making 4.log the newest and 0.log the oldest.
			// Keeping 2 must therefore leave 3.log and 4.log.
			write("logs/" + i + ".log", "").setLastModified(1000000000000L + i * 1000);
		}
		configure("<target name=\"t\"><prunedirectory number=\"2\"><fileset dir=\"logs\"/></prunedirectory></target>"
			+ "<target name=\"zero\"><prunedirectory number=\"0\"/></target>", "PruneDirectory");
		rule.executeTarget("t");
		String[] kept = new File(folder.getRoot(), "logs").list();
		// File.list gives no fixed order, so the names are sorted before they are compared.
		java.util.Arrays.sort(kept);
		assertEquals("[3.log, 4.log]", java.util.Arrays.toString(kept));
		assertFails("zero", "The number cannot be zero");
	}

	@Test
	public void sleepWaitsAndLocalHostNameIsSet() throws Exception {
		configure("<target name=\"t\"><sleep seconds=\"1\"/><localhostnamegetter propertyname=\"host\"/></target>"
			+ "<target name=\"zero\"><sleep seconds=\"0\"/></target>", "Sleep", "LocalHostNameGetter");
		long start = System.currentTimeMillis();
		rule.executeTarget("t");
		// An elapsed time of at least 1000 ms shows that sleep waited the full second.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(InetAddress.getLocalHost().getHostName(), rule.getProject().getProperty("host"));
		assertFails("zero", "must be greater than zero");
	}

	@Test
	public void launchTaskStartsProcesses() throws Exception {
		File work = folder.newFolder("work");
		// The wait target passes WHO through env and waits for the process, so out.txt is ready
		// when executeTarget returns. The spawn target does not wait. The otheros target names an
		// os that must not match, so nothing runs. The nodir target points at a folder that does
		// not exist.
		configure("<target name=\"wait\"><launchtask executable=\"sh\" dir=\"work\" waitForProcessToEnd=\"true\"><env key=\"WHO\" value=\"launched\"/>"
			+ "<arg value=\"-c\"/><arg value=\"echo $WHO > out.txt\"/></launchtask></target>"
			+ "<target name=\"spawn\"><launchtask executable=\"sh\" dir=\"work\"><arg value=\"-c\"/><arg value=\"echo spawned > spawned.txt\"/></launchtask></target>"
			+ "<target name=\"otheros\"><launchtask executable=\"sh\" os=\"Plan9\" dir=\"work\"><arg value=\"-c\"/><arg value=\"echo > other.txt\"/></launchtask></target>"
			+ "<target name=\"nodir\"><launchtask executable=\"sh\" dir=\"missing\"/></target>", "LaunchTask");
		rule.executeTarget("wait");
		assertEquals("launched\n", read(new File(work, "out.txt")));
		rule.executeTarget("spawn");
		File spawned = new File(work, "spawned.txt");
		// The spawned process may still be running, so the file is polled up to 100 times, 100 ms
		// apart (about ten seconds), until it has content.
		for (int i = 0; i < 100 && spawned.length() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("spawned\n", read(spawned));
		rule.executeTarget("otheros");
		assertFalse(new File(work, "other.txt").exists());
		assertFails("nodir", "The directory you specified does not exist");
	}

	/**
	 * Opens a JNDI context with the same file-system factory and provider URL the build file gives
	 * BindName, rooted at the temporary folder, so bound references can be read back.
	 */
	private Object lookup(String name) throws Exception {
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
		environment.put(Context.PROVIDER_URL, folder.getRoot().toURI().toString());
		return new InitialContext(environment).lookup(name);
	}

	@Test
	public void bindNameBindsReferences() throws Exception {
		// With rebind true, an existing jdbc binding can be replaced. The refAddr becomes an
		// address named url on the Reference. The nameless target's reference has no bindName,
		// which triggers the failure message.
		configure("<target name=\"t\"><bindname namingFactoryInitial=\"com.sun.jndi.fscontext.RefFSContextFactory\" providerURL=\""
			+ folder.getRoot().toURI() + "\" rebind=\"true\"><reference bindName=\"jdbc\" className=\"javax.sql.DataSource\""
			+ " factoryName=\"shop.DataSourceFactory\" factoryLocation=\"file:/opt/lib/\"><refAddr name=\"url\" value=\"jdbc:shop\"/></reference></bindname></target>"
			+ "<target name=\"nameless\"><bindname namingFactoryInitial=\"com.sun.jndi.fscontext.RefFSContextFactory\" providerURL=\""
			+ folder.getRoot().toURI() + "\"><reference className=\"java.lang.Object\"/></bindname></target>", "BindName");
		rule.executeTarget("t");
		Reference reference = (Reference) lookup("jdbc");
		assertEquals("javax.sql.DataSource", reference.getClassName());
		assertEquals("shop.DataSourceFactory", reference.getFactoryClassName());
		assertEquals("file:/opt/lib/", reference.getFactoryClassLocation());
		assertEquals("jdbc:shop", reference.get("url").getContent());
		assertFails("nameless", "You must specify a bind name for all references");
	}

	@Test
	public void bindNameMainBindsFred() throws Exception {
		// Runs BindName's main in a new JVM with this JVM's class path, passing the naming factory
		// and provider URL as system properties. It must exit with 0 and leave a Reference bound
		// as fred.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Djava.naming.factory.initial=com.sun.jndi.fscontext.RefFSContextFactory",
			"-Djava.naming.provider.url=" + folder.getRoot().toURI(), BindName.class.getName()).inheritIO().start();
		assertEquals(0, process.waitFor());
		assertEquals("java.lang.Object", ((Reference) lookup("fred")).getClassName());
	}
}
