// Stand-in for the remote deploy agent that RemoteDeployCommand talks to, which can't be had here.
// Run it with the project's classes on the class path:
//   java -cp 002_ant/target/classes stubs/deploy-agent/DeployAgent.java <port>
// It listens on loopback. For each connection it reads one DeployCommand, writes the script and
// zip bytes to their remote locations (file paths, parent folders created), runs the command
// string with sh, and writes back one String: the command's output and its exit code.
import com.pelrofen.devtools.ant.agent.DeployCommand;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class DeployAgent {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket socket = server.accept()) {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				DeployCommand command = (DeployCommand) in.readObject();
				String reply;
				try {
					reply = deploy(command);
				} catch (Exception e) {
					reply = "deploy failed: " + e;
				}
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(reply);
				out.flush();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	static String deploy(DeployCommand command) throws Exception {
		write(command.getScriptFile(), command.getScriptFileRemoteLocation());
		write(command.getZipFile(), command.getZipRemoteLocation());
		if (command.getCommandString() == null) {
			return "no command";
		}
		Process process = new ProcessBuilder("sh", "-c", command.getCommandString()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		return output + "exit code: " + process.waitFor();
	}

	static void write(byte[] bytes, String location) throws Exception {
		if (bytes != null && location != null) {
			File file = new File(location);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.write(file.toPath(), bytes);
		}
	}
}
