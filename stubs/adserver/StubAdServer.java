/*
 * A plain stand-in for the ad server that the banner library talks to; it is not that server.
 * Every answer is computed from the request:
 *   POST /ads                     RequestBean's JSON in, {"impResponses":[{"bid":{...}}]} out
 *   GET  /script/<creative>.js    a script naming the creative's images on one line, as minified
 *   GET  /image/<name>_<w>x<h>.png|jpg   a solid-colour placeholder image of w x h, Range honoured
 * Start it with: java stubs/adserver/StubAdServer.java PORT   (the ad url is http://localhost:PORT/ads)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class StubAdServer {

    private static final Pattern TAG_ID = Pattern.compile("\"tagid\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern WIDTH = Pattern.compile("\"width\":(\\d+)");
    private static final Pattern HEIGHT = Pattern.compile("\"height\":(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("/image/(\\w+)_(\\d+)x(\\d+)\\.(png|jpg)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/ads", exchange -> answerAd(exchange, base));
        server.createContext("/script/", exchange -> answerScript(exchange, base));
        server.createContext("/image/", StubAdServer::answerImage);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in ad server: http://localhost:" + server.getAddress().getPort() + "/ads");
    }

    // The bid for the slot that the request names; the creative id keeps no '-', which the
    // library's folder names split on.
    private static void answerAd(HttpExchange exchange, String base) throws IOException {
        String request = new String(readAll(exchange), "UTF-8");
        Matcher tagId = TAG_ID.matcher(request);
        Matcher width = WIDTH.matcher(request);
        Matcher height = HEIGHT.matcher(request);
        if (!"POST".equals(exchange.getRequestMethod()) || !tagId.find() || !width.find() || !height.find()) {
            send(exchange, 400, "text/plain", "expected a banner request".getBytes("UTF-8"));
            return;
        }
        String creativeId = "ad" + tagId.group(1).replaceAll("[^A-Za-z0-9]", "");
        String size = width.group(1) + "x" + height.group(1);
        String script = base + "/script/" + creativeId + "_" + size + ".js";
        String json = "{\"impResponses\":[{\"bid\":{\"creativeId\":\"" + creativeId + "\",\"creativeType\":\"html\","
                + "\"width\":\"" + width.group(1) + "\",\"height\":\"" + height.group(1) + "\","
                + "\"htmlSnippet\":\"<script src=\\\"" + script + "\\\"></script>\"}}]}";
        send(exchange, 200, "application/json", json.getBytes("UTF-8"));
    }

    // A full-size banner image and a small logo, shown in the page; the list is minified.
    private static void answerScript(HttpExchange exchange, String base) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/script/".length()).replace(".js", "");
        String[] parts = name.split("_");
        String js = "var images=[\"" + base + "/image/" + parts[0] + "banner_" + parts[parts.length - 1] + ".png\","
                + "\"" + base + "/image/" + parts[0] + "logo_32x32.jpg\"];\n"
                + "images.forEach(function (src) {\n"
                + "  var img = document.createElement('img'); img.src = src; document.body.appendChild(img);\n"
                + "});\n";
        send(exchange, 200, "application/javascript", js.getBytes("UTF-8"));
    }

    private static void answerImage(HttpExchange exchange) throws IOException {
        Matcher m = IMAGE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            send(exchange, 404, "text/plain", "no such image".getBytes("UTF-8"));
            return;
        }
        byte[] image = placeholder(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
        String type = m.group(4).equals("png") ? "image/png" : "image/jpeg";
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range);
        if (r == null || !r.matches()) {
            send(exchange, 200, type, image);
            return;
        }
        int from = Integer.parseInt(r.group(1));
        int to = r.group(2).isEmpty() ? image.length - 1 : Math.min(Integer.parseInt(r.group(2)), image.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + image.length);
        send(exchange, 206, type, Arrays.copyOfRange(image, from, to + 1));
    }

    // One solid colour taken from the name, so each image looks the same at every request. The
    // png is stored without compression: its size follows its area.
    private static byte[] placeholder(String name, int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(1f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = exchange.getRequestBody().read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
