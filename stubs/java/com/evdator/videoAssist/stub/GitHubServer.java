/*
 * Stands in for GitHub's REST API (api.github.com), which cannot be reached here. It serves on
 * this machine, under /api/v3 as GitHub Enterprise does, only the calls GitHub.java makes through
 * egit: list and create the user's repositories, get a repository, and get and put contents. One
 * account, checked by basic auth; everything is kept in memory.
 */
package com.evdator.videoAssist.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replies carry only the few fields built below, where GitHub's carry many more, and every
 * request, reads included, needs this one account's basic-auth credentials, where GitHub lets
 * anyone read a public repository.
 */
public class GitHubServer implements HttpHandler {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String user;
    private final String authorization;
    /** repository name → description */
    private final Map<String, String> repositories = new LinkedHashMap<>();
    /** repository name → (path → base64 content) */
    private final Map<String, Map<String, String>> files = new LinkedHashMap<>();

    /**
     * Listens on a free port of the loopback address; see getPort.
     */
    public GitHubServer(String user, String password) throws IOException {
        this.user = user;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v3/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/v3/".length()).split("/", 5);
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, message("Bad credentials"));
        } else if (path.length == 2 && path[0].equals("user") && path[1].equals("repos")) {
            if (method.equals("POST")) {
                Map<?, ?> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
                String name = (String) body.get("name");
                if (repositories.containsKey(name)) {
                    reply(exchange, 422, message("name already exists on this account"));
                } else {
                    repositories.put(name, (String) body.get("description"));
                    files.put(name, new LinkedHashMap<String, String>());
                    reply(exchange, 201, repository(name));
                }
            } else {
                List<Object> list = new ArrayList<>();
                for (String name : repositories.keySet()) {
                    list.add(repository(name));
                }
                reply(exchange, 200, list);
            }
        } else if (path.length >= 3 && path[0].equals("repos") && path[1].equals(user) && repositories.containsKey(path[2])) {
            Map<String, String> repo = files.get(path[2]);
            if (path.length == 3) {
                reply(exchange, 200, repository(path[2]));
            } else if (path.length == 4 && path[3].equals("contents")) {
                // Lists every stored file, nested paths included, each as type file; GitHub lists
                // only the direct entries of the asked path and gives subfolders as type dir.
                List<Object> list = new ArrayList<>();
                for (String file : repo.keySet()) {
                    list.add(contents(file, repo.get(file), false));
                }
                reply(exchange, 200, list);
            } else if (path.length == 5 && path[3].equals("contents") && method.equals("PUT")) {
                Map<?, ?> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
                // as GitHub: replacing a file takes the sha of its current content
                if (repo.containsKey(path[4]) && !sha(repo.get(path[4])).equals(body.get("sha"))) {
                    reply(exchange, 409, message(path[4] + " does not match the sha"));
                } else {
                    repo.put(path[4], (String) body.get("content"));
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("content", contents(path[4], repo.get(path[4]), false));
                    // Always 201 here, where GitHub answers 200 when an existing file is replaced
                    // and 201 only when a file is created.
                    reply(exchange, 201, result);
                }
            } else if (path.length == 5 && path[3].equals("contents") && repo.containsKey(path[4])) {
                reply(exchange, 200, contents(path[4], repo.get(path[4]), true));
            } else {
                reply(exchange, 404, message("Not Found"));
            }
        } else {
            reply(exchange, 404, message("Not Found"));
        }
    }

    private Map<String, Object> repository(String name) {
        Map<String, Object> owner = new LinkedHashMap<>();
        owner.put("login", user);
        Map<String, Object> repository = new LinkedHashMap<>();
        repository.put("name", name);
        repository.put("description", repositories.get(name));
        repository.put("owner", owner);
        return repository;
    }

    private Map<String, Object> contents(String path, String content, boolean withContent) {
        Map<String, Object> contents = new LinkedHashMap<>();
        contents.put("type", "file");
        contents.put("name", path.substring(path.lastIndexOf('/') + 1));
        contents.put("path", path);
        contents.put("sha", sha(content));
        if (withContent) {
            contents.put("encoding", "base64");
            contents.put("content", content);
        }
        return contents;
    }

    private static String sha(String content) {
        // GitHub gives the 40-hex-digit SHA-1 of the git blob; this gives the hex of
        // String.hashCode over the stored base64 text, at most 8 digits.
        return Integer.toHexString(content.hashCode());
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("message", text);
        return message;
    }

    private void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
