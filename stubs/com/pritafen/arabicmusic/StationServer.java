// Stand-in for the internet radio stations (SHOUTcast servers), their .pls/.m3u playlists and the remote audio files the app plays.
package com.pritafen.arabicmusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP/1.0 server on localhost:8047. Routes:
 * GET /&lt;station&gt;/stream -> audio/mpeg (a few KB of silent MPEG frames);
 * GET /&lt;station&gt;/7.html -> SHOUTcast v1 status CSV (stations named "nostatus..." -> 404);
 * GET /playlists/arabic.pls, /playlists/maghreb.m3u -> two stations of this server each;
 * GET /files/&lt;name&gt;.mp3 -> audio/mpeg; GET /files/&lt;name&gt;.html -> text/html. HEAD answers headers only.
 */
public class StationServer {

    public static final int PORT = 8047;

    // Playlist name -> two stations of this server
    private static final Map<String, String[]> PLAYLISTS = new ConcurrentHashMap<String, String[]>();
    static {
        PLAYLISTS.put("arabic", new String[]{"cairo", "beirut"});
        PLAYLISTS.put("maghreb", new String[]{"rabat", "tunis"});
    }

    private static StationServer running;

    private final ServerSocket socket;
    // Station -> streams served so far; reported as the listener count of its status page
    private final Map<String, AtomicInteger> listeners = new ConcurrentHashMap<String, AtomicInteger>();

    private StationServer(ServerSocket socket) {
        this.socket = socket;
    }

    /**
     * Start the server, or return the one already running.
     */
    public static synchronized StationServer start() {
        if (running == null) {
            try {
                ServerSocket serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
                final StationServer server = new StationServer(serverSocket);
                Thread acceptor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.acceptLoop();
                    }
                }, "StationServer");
                acceptor.setDaemon(true);
                acceptor.start();
                running = server;
            } catch (IOException e) {
                throw new UncheckedIOException("StationServer cannot listen on port " + PORT, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            running = null;
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                }, "StationServer-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    private void handle(Socket client) {
        try {
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                // headers are not needed
            }
            String[] parts = (requestLine == null) ? new String[0] : requestLine.split(" ");
            String method = parts.length > 0 ? parts[0] : "";
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            respond(client.getOutputStream(), method, path);
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private void respond(OutputStream out, String method, String path) throws IOException {
        String[] segments = path.substring(1).split("/");
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(out, method, 405, "text/plain", bytes("Method not allowed\n"));
        } else if (segments.length == 2 && "playlists".equals(segments[0])) {
            String name = baseName(segments[1]);
            String[] stations = PLAYLISTS.get(name);
            if (stations == null) {
                notFound(out, method);
            } else if (segments[1].endsWith(".pls")) {
                send(out, method, 200, "audio/x-scpls", bytes(pls(stations)));
            } else if (segments[1].endsWith(".m3u")) {
                send(out, method, 200, "audio/x-mpegurl", bytes(m3u(stations)));
            } else {
                notFound(out, method);
            }
        } else if (segments.length == 2 && "files".equals(segments[0])) {
            String name = baseName(segments[1]);
            if (segments[1].endsWith(".mp3")) {
                send(out, method, 200, "audio/mpeg", silentMp3(16));
            } else if (segments[1].endsWith(".html")) {
                send(out, method, 200, "text/html", bytes("<html><head><title>" + name + "</title></head><body><h1>"
                        + name + "</h1></body></html>"));
            } else {
                notFound(out, method);
            }
        } else if (segments.length == 2 && "stream".equals(segments[1]) && segments[0].length() > 0) {
            if ("GET".equals(method)) {
                counter(segments[0]).incrementAndGet();
            }
            // The stream body is a finite run of silent frames sent with a Content-Length and then
            // closed: 8 frames of 417 bytes is about 0.2 s at 128 kbit/s, so a player reaches the
            // end of the stream almost at once, whereas a live SHOUTcast stream keeps sending
            // audio until the client disconnects.
            send(out, method, 200, "audio/mpeg", silentMp3(8));
        } else if (segments.length == 2 && "7.html".equals(segments[1]) && segments[0].length() > 0) {
            String station = segments[0];
            if (station.startsWith("nostatus")) {
                notFound(out, method);
            } else {
                // In this stub, current, peak and unique listeners all report the number of GET
                // streams served so far, a count that never drops when a player disconnects, and
                // the song title is fixed per station; a real SHOUTcast server reports the
                // listeners connected now and the track that is playing.
                int current = counter(station).get();
                // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
                String csv = current + ",1," + current + ",100," + current + ",128," + title(station) + " - Live";
                send(out, method, 200, "text/html", bytes("<html><body>" + csv + "</body></html>"));
            }
        } else {
            notFound(out, method);
        }
    }

    private AtomicInteger counter(String station) {
        AtomicInteger count = listeners.get(station);
        if (count == null) {
            listeners.putIfAbsent(station, new AtomicInteger());
            count = listeners.get(station);
        }
        return count;
    }

    private static String pls(String[] stations) {
        StringBuilder text = new StringBuilder("[playlist]\n");
        for (int i = 0; i < stations.length; i++) {
            text.append("File").append(i + 1).append("=").append(streamUrl(stations[i])).append("\n");
            text.append("Title").append(i + 1).append("=").append(title(stations[i])).append(" Radio\n");
            text.append("Length").append(i + 1).append("=-1\n");
        }
        return text.append("NumberOfEntries=").append(stations.length).append("\nVersion=2\n").toString();
    }

    private static String m3u(String[] stations) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (String station : stations) {
            text.append("#EXTINF:-1,").append(title(station)).append(" Radio\n").append(streamUrl(station)).append("\n");
        }
        return text.toString();
    }

    private static String streamUrl(String station) {
        return "http://localhost:" + PORT + "/" + station + "/stream";
    }

    private static String title(String station) {
        return Character.toUpperCase(station.charAt(0)) + station.substring(1);
    }

    private static String baseName(String file) {
        int dot = file.lastIndexOf('.');
        return (dot > 0) ? file.substring(0, dot) : file;
    }

    /**
     * Silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, 417 bytes each.
     */
    private static byte[] silentMp3(int frames) {
        byte[] data = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            data[i * 417] = (byte) 0xFF;
            data[i * 417 + 1] = (byte) 0xFB;
            data[i * 417 + 2] = (byte) 0x90;
            data[i * 417 + 3] = (byte) 0x64;
        }
        return data;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void notFound(OutputStream out, String method) throws IOException {
        send(out, method, 404, "text/html", bytes("<html><body>404 Not Found</body></html>"));
    }

    private static void send(OutputStream out, String method, int code, String contentType, byte[] body) throws IOException {
        String reason = (code == 200) ? "OK" : (code == 404) ? "Not Found" : "Method Not Allowed";
        String head = "HTTP/1.0 " + code + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            out.write(body);
        }
        out.flush();
    }
}
