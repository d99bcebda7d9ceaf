/*
 * Serves the agent's own endpoints under /__torrenex/ for one servlet context. One is a load-time
 * report that records a time against an id in CallTreeRegistry; the other is the tracker script.
 * The script text is taken from ScriptResources once per handler, with @LOAD_TIME@ replaced by
 * this context's load-time URL. handle claims every request whose servlet path has that prefix.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.CallTreeRegistry;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler that handles all requests below /__torrenex/.
 */
public class ResponseHandler {
    public static final String REQUEST_TYPE_TRACKER_JS = "tracker";
    private static final String REQUEST_TYPE_LOAD_TIME = "loadTime";

    /**
     * Class load time is used as the Last-Modified stamp for the tracker script.
     */
    private static final long START_TIME = System.currentTimeMillis();

    private final String trackerSource;

    /**
     * Creates the handler and prepares the tracker script for the context.
     * 
     * @param servletContext
     *            The servlet context.
     */
    public ResponseHandler(ServletContext servletContext) {
        // Example: with context path /shop the placeholder becomes /shop/__torrenex/loadTime.
        trackerSource = ScriptResources.lookup(ScriptResources.TRACKER_FILE)
            .getContent()
            .replaceAll("@LOAD_TIME@", servletContext.getContextPath() + "/__torrenex/" + REQUEST_TYPE_LOAD_TIME);
    }

    /**
     * Handle the request.
     * 
     * @param request
     *            The request.
     * @param response
     *            The response.
     * @return true if the request was handled, false if it was not handled.
     */
    public boolean handle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Any path below /__torrenex/ is consumed and never reaches the application, even when
        // unknown.
        if (request.getServletPath().startsWith("/__torrenex/")) {
            // Example: servlet path /__torrenex/tracker123.js gives the requestType tracker123.js.
            String requestType = request.getServletPath().substring("/__torrenex/".length());
            if (requestType.length() == 0) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return true;
            }

            if (requestType.equals(REQUEST_TYPE_LOAD_TIME)) {
                handleLoadTime(request, response);
            } else if (requestType.startsWith(REQUEST_TYPE_TRACKER_JS)) {
                handleTrackerJs(request, response, requestType);
            } else {
                // Unknown types get a 404 status with an empty body, yet are still reported as
                // handled.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }

            return true;
        }

        return false;
    }

    /**
     * Adds the load time for the current record.
     * 
     * @param loadTime
     *            The load time in milliseconds.
     */
    public static void addCurrentLoadTime(long loadTime) {
        CallTreeRegistry.getInstance().recordTime(CallTreeRegistry.getInstance().getCurrentPath(), loadTime);
    }

    private void handleLoadTime(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");
        String time = request.getParameter("t");
        // id must be non-empty and t present. t is trimmed and must parse as a non-negative long:
        // " 250 " records 250, while "-1" or "abc" get 400.
        if (id == null || id.length() == 0 || time == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        long loadTime;
        try {
            loadTime = Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (loadTime < 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        CallTreeRegistry.getInstance().recordTime(id, loadTime);
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void handleTrackerJs(HttpServletRequest request, HttpServletResponse response, String requestType) throws IOException {
        if (!checkMatchingConditionalGet(request, response, requestType, ScriptResources.TRACKER_FILE))
            writeCachedTextFile(response, "application/javascript", getTrackerSource());
    }

    private boolean checkMatchingConditionalGet(
        HttpServletRequest request,
        HttpServletResponse response,
        String requestType,
        String resourceId)
            throws IOException {
        // Only the current versioned name, whose hash follows the content, is answered as not
        // modified. Any If-Modified-Since value qualifies; no dates are compared.
        if (requestType.equals(ScriptResources.lookup(resourceId).getName())) {
            if (request.getHeader("If-Modified-Since") != null) {
                response.setDateHeader("Date", System.currentTimeMillis());
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                return true;
            }
        }
        return false;
    }

    private void writeCachedTextFile(HttpServletResponse response, String contentType, String content) throws IOException {
        response.setContentType(contentType);
        response.setDateHeader("Date", System.currentTimeMillis());
        // Caches for one year (31536000 seconds); changed content gets a new versioned name from
        // ScriptResources.
        response.setHeader("Cache-Control", "public, max-age=31536000");
        response.setDateHeader("Last-Modified", START_TIME);
        PrintWriter printWriter = response.getWriter();
        printWriter.print(content);
        printWriter.flush();
    }

    private String getTrackerSource() throws IOException {
        return trackerSource;
    }
}
