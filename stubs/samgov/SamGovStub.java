/*
 * Stand-in for SAM.gov, for the opportunities downloader's tests and example; it is not the real
 * site. Pure JDK, plain HTTP on loopback only.
 *
 *   java stubs/samgov/SamGovStub.java [--port 8088] [--data stubs/samgov/data]
 *
 * The data folder is read at each request: datagov/ holds the data files that the Contract
 * Opportunities data-services page lists (in name order), and notices/NOTICE_ID.tsv lists a
 * notice's attachments, one a line: name, type (file or link), access level (public or private), size.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SamGovStub {

    static final String PAGE = "/data-services/Contract Opportunities/datagov";
    static final String DOWNLOAD = "/data-services/download";
    static final Pattern RESOURCES = Pattern.compile("^/api/prod/opps/v3/opportunities/([^/]+)/resources$");

    static Path data;

    public static void main(String[] args) throws Exception {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            flags.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(flags.getOrDefault("--port", "8088"));
        data = Path.of(flags.getOrDefault("--data", "stubs/samgov/data")).toAbsolutePath();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SamGovStub::handle);
        server.start();
        System.out.println("SAM.gov stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        Matcher resources = RESOURCES.matcher(path);
        try {
            if (path.equals(PAGE)) {
                send(exchange, 200, "text/html;charset=utf-8", page().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(DOWNLOAD) && dataFiles().stream().anyMatch(file -> file.getFileName().toString().equals(query.get("file")))) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + query.get("file") + "\"");
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(data.resolve("datagov").resolve(query.get("file"))));
            } else if (resources.matches()) {
                send(exchange, 200, "application/hal+json", attachments(resources.group(1)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "application/json", "{\"error\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "application/json", ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static List<Path> dataFiles() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("datagov"))) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /** The data-services page: a link per data file; a link shows the terms of use, whose Accept downloads the file. */
    static String page() throws IOException {
        StringBuilder links = new StringBuilder();
        for (Path file : dataFiles()) {
            String name = file.getFileName().toString();
            links.append("<li><a class=\"data-service-file-link\" href=\"#\" data-file=\"").append(name).append("\">")
                    .append(name).append("</a> (").append(Files.size(file)).append(" bytes)</li>\n");
        }
        return """
                <!DOCTYPE html>
                <html><head><title>Contract Opportunities - Data Services</title></head>
                <body>
                <h1>Contract Opportunities</h1>
                <ul>
                %s</ul>
                <script>
                  for (const link of document.querySelectorAll('a.data-service-file-link')) {
                    link.addEventListener('click', event => {
                      event.preventDefault();
                      document.querySelectorAll('terms-of-use').forEach(terms => terms.remove());
                      const terms = document.createElement('terms-of-use');
                      terms.innerHTML = '<div><div>Terms of use</div><div>Data from this site is provided as is.</div>'
                          + '<div>Read to the end to accept.</div></div><button type="button">Accept</button>';
                      terms.querySelector('button').addEventListener('click', () => {
                        window.location.href = '%s?file=' + encodeURIComponent(link.dataset.file);
                      });
                      document.body.appendChild(terms);
                    });
                  }
                </script>
                </body></html>
                """.formatted(links, DOWNLOAD);
    }

    /** A notice's attachments as HAL JSON; a notice with no entries in the data folder has none. */
    static String attachments(String noticeId) throws IOException {
        Path entries = data.resolve("notices").resolve(noticeId + ".tsv");
        List<String> attachments = new ArrayList<>();
        if (entries.normalize().startsWith(data.resolve("notices")) && Files.isRegularFile(entries)) {
            for (String line : Files.readAllLines(entries)) {
                String[] cells = line.split("\t");
                if (line.isBlank() || line.startsWith("#") || cells.length < 4) {
                    continue;
                }
                String resourceId = UUID.nameUUIDFromBytes((noticeId + "/" + cells[0]).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                attachments.add(String.format("{\"resourceId\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"accessLevel\":\"%s\",\"size\":%s}",
                        resourceId, cells[0].replace("\"", "\\\""), cells[1], cells[2], Long.parseLong(cells[3])));
            }
        }
        return String.format("{\"_embedded\":{\"opportunityAttachmentList\":[{\"opportunityId\":\"%s\",\"attachments\":[%s]}]},"
                + "\"_links\":{\"self\":{\"href\":\"/api/prod/opps/v3/opportunities/%s/resources\"}}}", noticeId, String.join(",", attachments), noticeId);
    }
}
