// Stand-in for the platform share SDK: what one channel shares.
package ctrip.business.share;

public class CTShareModel {
    private final String title;
    private final String content;
    private final String webpageUrl;

    /** The system share sheet shares text only, so imageUrl is not kept. */
    public CTShareModel(String title, String content, String webpageUrl, String imageUrl) {
        this.title = title;
        this.content = content;
        this.webpageUrl = webpageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }
}
