/*
 * Serves dark-theme resources that do not exist on their own by fetching the matching
 * default-theme resource and, for PNG and SVG files, transforming its bytes. A request under the
 * dark theme path or the dark icon path is rewritten to the default path and run down the chain
 * into a CapturingResponse. The captured body is then transformed and written to the real
 * response. Transformed bodies are stored as files in a temporary directory, found through a map
 * keyed by rewritten path and shared by all requests; destroy deletes that directory.
 */
package com.torrenex.web.servlet;

import com.welneria.framework.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dark mode filter for resources: we reuse the resources from the default theme and modify them on the fly.
 */
public class DarkModeFilter extends BaseFilter {

    public static final String DARK_THEME_PATH = TorrenexContextListener.THEMES_PATH + "torrenex-dark/";
    public static final String THEME_PATH = TorrenexContextListener.THEMES_PATH + "torrenex/";
    private static final String JS_PATH = "/js";
    private static final String ICONS_PATH = "/y/callgraph/icons/";
    public static final String DARK_ICONS_PATH = ICONS_PATH + "dark/";

    /**
     * Example: "/js" plus "/y/callgraph/icons/dark/" gives "/js/y/callgraph/icons/dark/", one of
     * the prefixes this filter is mapped to.
     */
    public static final String DARK_ICONS_URL_PATH = JS_PATH + DARK_ICONS_PATH;

    private static final PngDimmer PNG_TRANSFORM = new PngDimmer();
    private static final ByteTransform SVG_TRANSFORM = new ColorReplacer();

    private final File cacheDir;
    private Map<String, File> cachedFiles = new ConcurrentHashMap<>();

    public DarkModeFilter() {
        try {
            // createTempFile yields a unique name, and deleting the file and making a directory of
            // that name turns it into a fresh cache directory. The isDirectory check catches a
            // failed mkdir, and any failure aborts construction of the filter.
            cacheDir = File.createTempFile("torrenex_transform_cache", "");
            cacheDir.delete();
            cacheDir.mkdir();
            if (!cacheDir.isDirectory()) {
                throw new RuntimeException("Could not create transform cache directory");
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override public void destroy() {
        super.destroy();
        FileUtils.deleteRecursively(cacheDir);
    }

    @Override protected void doFilterRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String requestPath = getRequestPath(request);
        URL resource = request.getServletContext().getResource(requestPath);
        Function<String, String> urlRewriter = getUrlRewriter(requestPath);
        // Rewriting happens only when nothing exists at the requested path and the path has a dark
        // prefix; a dark resource that really exists, or any other path, passes through unchanged.
        if (resource == null && urlRewriter != null) {
            UrlRewritingRequest rewritten = new UrlRewritingRequest(request, urlRewriter);
            String rewrittenPath = getRequestPath(rewritten);
            // The transform is chosen by the rewritten path's extension; any other file is served
            // from the default path untouched.
            ByteTransform transform = selectTransform(rewrittenPath);
            if (transform != null) {
                byte[] transformedContent = getTransformedContent(rewrittenPath, rewritten, response, chain, transform);
                // Null means the backend answered 304, and that status was already set on the real
                // response through the wrapper, so no body is written.
                if (transformedContent != null) {
                    // The size of the transformed bytes replaces any length the backend set,
                    // because transforming changes the size.
                    response.setContentLength(transformedContent.length);
                    ServletOutputStream outputStream = response.getOutputStream();
                    outputStream.write(transformedContent);
                    outputStream.close();
                }
            } else {
                chain.doFilter(rewritten, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @NotNull
    private String getRequestPath(HttpServletRequest request) {
        // Strips the context path, e.g. URI "/app/VAADIN/themes/torrenex-dark/a.png" with context
        // "/app" gives "/VAADIN/themes/torrenex-dark/a.png".
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    @Nullable
    private Function<String, String> getUrlRewriter(String requestPath) {
        // The dark theme's styles.css is never rewritten. Every other dark theme path maps to the
        // same path in the default theme, e.g. ".../torrenex-dark/img/x.png" becomes
        // ".../torrenex/img/x.png".
        if (requestPath.startsWith(DARK_THEME_PATH) && !requestPath.endsWith("styles.css")) {
            return url -> url.replace(DARK_THEME_PATH, THEME_PATH);
        } else if (requestPath.startsWith(DARK_ICONS_URL_PATH)) {
            // Drops the dark segment: "/js/y/callgraph/icons/dark/x.svg" becomes
            // "/js/y/callgraph/icons/x.svg"; String.replace changes every occurrence in the full
            // URI or URL it is given.
            return url -> url.replace(DARK_ICONS_PATH, ICONS_PATH);
        }
        return null;
    }

    @Nullable private byte[] getTransformedContent(String requestPath, UrlRewritingRequest rewritten, HttpServletResponse response,
            FilterChain chain, ByteTransform transform) throws ServletException, IOException {
        File cachedFile = cachedFiles.get(requestPath);
        CapturingResponse backendResponse = new CapturingResponse(response);
        // The backend runs on every request, even when a cached file exists, so a 304 for a
        // conditional request is still honoured.
        chain.doFilter(rewritten, backendResponse);
        if (backendResponse.getStatus() == 304) {
            return null;
        } else {
            // The exists check covers a cache file removed from disk; in that case the body is
            // transformed again and a new file replaces the map entry.
            if (cachedFile != null && cachedFile.exists()) {
                return FileUtils.readBytes(cachedFile);
            } else {
                byte[] transformed = transform.transform(backendResponse.getContentBytes());
                // Each entry gets its own uniquely named file. When two first requests for one
                // path run at once, both transform and write, and the later put wins.
                File tempFile = File.createTempFile("cached", ".tmp", cacheDir);
                FileUtils.writeBytes(tempFile, transformed);
                // The map is a ConcurrentHashMap, shared by concurrent requests to this filter
                // instance.
                cachedFiles.put(requestPath, tempFile);
                return transformed;
            }
        }
    }

    /**
     * Picks the transform by case-sensitive extension: ".png" dims, ".svg" recolours, and anything
     * else gets null and is passed through.
     */
    @Nullable private ByteTransform selectTransform(String path) {
        if (path.endsWith(".png")) {
            return PNG_TRANSFORM;
        } else if (path.endsWith(".svg")) {
            return SVG_TRANSFORM;
        }
        return null;
    }
}
