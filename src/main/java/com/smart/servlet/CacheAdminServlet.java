/*
 * Exposes the cache over HTTP as plain text: the path after the servlet mapping picks a call, and
 * name and key come from request parameters. GET accepts only the read calls and POST only the
 * changing ones, so a call sent with the other method gets 404. Each valid request looks up the
 * CacheTemplate bean in the web application context and writes the result one item per line.
 */
package com.smart.servlet;

import com.smart.cache.CacheTemplate;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class CacheAdminServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp, List.of("/names", "/keys", "/get"));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp, List.of("/del", "/rem", "/cls"));
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp, List<String> calls) throws IOException {
        String call = req.getPathInfo();
        String name = req.getParameter("name");
        String key = req.getParameter("key");
        resp.setContentType("text/plain;charset=UTF-8");
        // Checks run in order: an unknown call gets 404, then a missing name gets 400 unless the
        // call is /names or /cls, then a missing key gets 400 for /get and /del.
        if (!calls.contains(call)) {
            reply(resp, 404, List.of("unknown call: " + call));
        } else if (name == null && !call.equals("/names") && !call.equals("/cls")) {
            reply(resp, 400, List.of("missing name"));
        } else if (key == null && (call.equals("/get") || call.equals("/del"))) {
            reply(resp, 400, List.of("missing key"));
        } else {
            CacheTemplate cacheTemplate = WebApplicationContextUtils
                    .getRequiredWebApplicationContext(getServletContext()).getBean(CacheTemplate.class);
            reply(resp, 200, switch (call) {
                case "/names" -> cacheTemplate.names();
                case "/keys" -> cacheTemplate.keys(name);
                // A missing entry prints as "null".
                case "/get" -> List.of(String.valueOf(cacheTemplate.get(name, key)));
                case "/del" -> run(() -> cacheTemplate.del(name, key));
                case "/rem" -> run(() -> cacheTemplate.rem(name));
                // Only /cls reaches this branch, since the earlier checks limit the call to the
                // six listed names.
                default -> run(cacheTemplate::cls);
            });
        }
    }

    private static Collection<String> run(Runnable action) {
        action.run();
        return List.of("OK");
    }

    private static void reply(HttpServletResponse resp, int status, Collection<String> lines) throws IOException {
        resp.setStatus(status);
        for (String line : lines) {
            resp.getWriter().println(line);
        }
    }
}
