/*
 * Helpers that build URLs with Apache HttpClient's URIBuilder, either by joining a path onto a
 * base URL or by adding query parameters. The overloads that take a URI or String wrap it in a
 * builder and pass it to the URIBuilder version. The String overloads catch parse errors, print
 * the stack trace and return an empty builder.
 */
package se.evrato.communicator.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public final class UriUtils {

    private UriUtils() {
    }

    public static URIBuilder rel(URI baseUrl, String additionalPath) {
        return rel(new URIBuilder(baseUrl), additionalPath);
    }

    /**
     * Joins the two paths with exactly one slash between them, e.g. base path "api/" and "/users"
     * give "/api/users". Query parameters in additionalPath are added after the base's own, and a
     * non-empty fragment replaces the base fragment.
     */
    public static URIBuilder rel(URIBuilder baseUrl, String additionalPath) {
        URIBuilder retVal;
        try {
            URIBuilder additionalUri = new URIBuilder(additionalPath);
            // Copies the base through its string form, so the caller's builder is left unchanged
            // on this path.
            retVal = new URIBuilder(baseUrl.toString());
            retVal.setPath(new StringBuilder().append("/").append(baseUrl.getPath()
                    .replaceAll("([^/]*)/+$", "$1"))
                    .append("/")
                    .append(additionalUri.getPath().replaceAll("^/+(.*)", "$1")).toString());
            List<NameValuePair> params = additionalUri.getQueryParams();
            if (params != null && !params.isEmpty()) {
                retVal.addParameters(params);
            }
            if (additionalUri.getFragment() != null && !"".equals(additionalUri.getFragment())) {
                retVal.setFragment(additionalUri.getFragment());
            }
        } catch (URISyntaxException e) {
            // When additionalPath does not parse as a URI, the whole string is used as the path
            // part, and the caller's builder is modified and returned.
            retVal = baseUrl.setPath(new StringBuilder().append("/").append(baseUrl.getPath()
                    .replaceAll("([^/]*)/+$", "$1"))
                    .append("/").append(additionalPath.replaceAll("^/+(.*)", "$1")).toString());
        }
        return retVal;
    }

    public static URIBuilder rel(String baseUrl, String additionalPath) {
        URIBuilder retVal;
        try {
            retVal = rel(new URIBuilder(baseUrl), additionalPath);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            retVal = new URIBuilder();
        }
        return retVal;
    }

    public static URIBuilder param(URI uri, String paramKey, String paramValue) {
        return param(new URIBuilder(uri), paramKey, paramValue);
    }

    public static URIBuilder param(URIBuilder uriBuilder, String paramKey, String paramValue) {
        return uriBuilder.addParameter(paramKey, paramValue);
    }

    public static URIBuilder param(String originalUrl, String paramKey, String paramValue) {
        URIBuilder retVal;
        try {
            retVal = param(new URIBuilder(originalUrl), paramKey, paramValue);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            retVal = new URIBuilder();
        }
        return retVal;
    }

    public static URIBuilder param(URI uri, Map<String, String> params) {
        return param(new URIBuilder(uri), params);
    }

    /**
     * addParameter appends rather than replaces, so a key already in the URL ends up present
     * twice; the order follows the map's iteration order.
     */
    public static URIBuilder param(URIBuilder uriBuilder, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            uriBuilder = param(uriBuilder, param.getKey(), param.getValue());
        }
        return uriBuilder;
    }

    public static URIBuilder param(String originalUrl, Map<String, String> params) {
        URIBuilder retVal;
        try {
            retVal = param(new URIBuilder(originalUrl), params);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            retVal = new URIBuilder();
        }
        return retVal;
    }
}
