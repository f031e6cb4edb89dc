// Stand-in for VisualAge for Java's remote tool servlet, which can't be had here.
//   java stubs/vaj-remote-tool/VAJRemoteTool.java <port>
// A small HTTP server on loopback. A request naming projects (vajprojectname=A|B&vajprojectversion=1.0|2.0)
// is answered with a text line per project, naming it and its version; an export request (with
// vajprojectpackagepattern, exportresources and exportdebuginfo) also names the pattern and flags.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class VAJRemoteTool {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	/** Reads one HTTP request (the query may hold a raw '|') and answers it. */
	static void answer(Socket socket) throws java.io.IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String requestLine = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
		}
		if (requestLine == null) {
			return;
		}
		String target = requestLine.split(" ")[1];
		String query = target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1);
		Map<String, String> parameters = new HashMap<>();
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		String[] names = parameters.getOrDefault("vajprojectname", "").split("\\|");
		String[] versions = parameters.getOrDefault("vajprojectversion", "").split("\\|");
		String pattern = parameters.get("vajprojectpackagepattern");
		StringBuilder body = new StringBuilder();
		int status = 200;
		if (names[0].isEmpty() || names.length != versions.length) {
			status = 400;
			body.append("vajprojectname and vajprojectversion must name the same number of projects\n");
		}
		for (int i = 0; status == 200 && i < names.length; i++) {
			String project = "project " + decode(names[i]) + " version " + decode(versions[i]);
			if (pattern == null) {
				body.append("Loaded ").append(project).append('\n');
			} else {
				body.append("Exported ").append(project).append(" packages ").append(decode(pattern))
					.append(" resources ").append(parameters.get("exportresources"))
					.append(" debuginfo ").append(parameters.get("exportdebuginfo")).append('\n');
			}
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\nContent-Type: text/plain\r\nContent-Length: "
			+ bytes.length + "\r\n\r\n").getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}

	static String decode(String value) throws java.io.UnsupportedEncodingException {
		return URLDecoder.decode(value, "UTF-8");
	}
}
