// Stand-in for the platform's HTTP request: the request a failed call reports.
package ctrip.android.http;

public class BaseHTTPRequest {
    private final String url;

    public BaseHTTPRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
