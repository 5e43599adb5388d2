// Stand-in for a Vorto repository, a server that can't be had here: it serves the model files of a folder over HTTP
// on this machine, answering the one request that the model access sends.
package vorto.repository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers GET {base}/model/file/{namespace}/{name}/{version}?output=DSL&amp;includeDependencies=true with a zip of the
 * model's DSL file and, with includeDependencies=true, of the files of the models it uses, transitively; 404 for a
 * model that the folder doesn't hold. Models are found by the namespace, name and version written in the files.
 */
public class VortoRepositoryStandIn {

	private static final String MODEL_FILE_PATH = "/model/file/";
	private static final Pattern NAMESPACE = Pattern.compile("^\\s*namespace\\s+(\\S+)", Pattern.MULTILINE);
	private static final Pattern VERSION = Pattern.compile("^\\s*version\\s+(\\S+)", Pattern.MULTILINE);
	private static final Pattern NAME = Pattern.compile("^\\s*(?:entity|enum|functionblock|infomodel)\\s+(\\w+)", Pattern.MULTILINE);
	private static final Pattern USING = Pattern.compile("^\\s*using\\s+([\\w.]+)\\s*;\\s*(\\S+)", Pattern.MULTILINE);

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: VortoRepositoryStandIn <port> <folder of model files>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Vorto repository stand-in serves " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/rest");
	}

	/**
	 * starts the server on 127.0.0.1; port 0 takes a free one
	 */
	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		int at = path.indexOf(MODEL_FILE_PATH);
		String[] id = at < 0 ? new String[0] : path.substring(at + MODEL_FILE_PATH.length()).split("/");
		Map<String, Path> files = modelFiles(folder);
		String key = id.length == 3 ? id[0] + "." + id[1] + ";" + id[2] : null;
		if (!files.containsKey(key)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		boolean dependencies = query != null && query.contains("includeDependencies=true");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			Set<String> done = new LinkedHashSet<>();
			Deque<String> todo = new ArrayDeque<>();
			todo.add(key);
			while (!todo.isEmpty()) {
				Path file = files.get(todo.poll());
				if (file == null || !done.add(file.getFileName().toString())) {
					continue;
				}
				byte[] content = Files.readAllBytes(file);
				out.putNextEntry(new ZipEntry(file.getFileName().toString()));
				out.write(content);
				out.closeEntry();
				Matcher using = USING.matcher(new String(content, "UTF-8"));
				while (dependencies && using.find()) {
					todo.add(using.group(1) + ";" + using.group(2));
				}
			}
		}
		exchange.getResponseHeaders().add("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, zip.size());
		try (OutputStream body = exchange.getResponseBody()) {
			zip.writeTo(body);
		}
	}

	/**
	 * @return the model files of the folder by "namespace.name;version", as written in each file
	 */
	private static Map<String, Path> modelFiles(Path folder) throws IOException {
		Map<String, Path> files = new HashMap<>();
		try (Stream<Path> list = Files.list(folder)) {
			for (Path file : (Iterable<Path>) list::iterator) {
				String name = file.getFileName().toString();
				if (name.endsWith(".type") || name.endsWith(".fbmodel") || name.endsWith(".infomodel")) {
					String content = new String(Files.readAllBytes(file), "UTF-8");
					Matcher namespace = NAMESPACE.matcher(content);
					Matcher version = VERSION.matcher(content);
					Matcher model = NAME.matcher(content);
					if (namespace.find() && version.find() && model.find()) {
						files.put(namespace.group(1) + "." + model.group(1) + ";" + version.group(1), file);
					}
				}
			}
		}
		return files;
	}
}
