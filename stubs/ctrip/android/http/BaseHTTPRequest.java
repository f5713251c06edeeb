// Stand-in for the platform's HTTP request: the request a failed call reports.
package ctrip.android.http;

public class BaseHTTPRequest {
    private final String url;
    private final String body;

    public BaseHTTPRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "POST " + url;
    }
}
